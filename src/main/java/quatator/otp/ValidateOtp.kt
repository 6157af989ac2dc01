/*
 * Posts the entered code with the verification key and turns the service's answer into a reply on
 * the channel result, through a ResultResponder that is also VerificationClient's error listener
 * while the request runs. A 2xx body with a real token answers that token, and an empty or missing
 * token answers VerificationFailed. 4xx and 5xx statuses answer Client or Server errors built from
 * the status line, and an exception answers Unknown. Unlike sendOtp, errors are reported here
 * rather than thrown, so the plug-in's catch is not reached.
 */
package quatator.otp

import app.verification.ErrorKind
import app.verification.PluginException
import app.verification.VerificationClient
import io.flutter.plugin.common.MethodChannel
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject

/**
 * Installs the responder as VerificationClient's error listener for this call; every handled path
 * below clears it again.
 */
@JvmField
var validateOtp: suspend (code: String, verificationKey: String, plugin: QuataTorPlugin, result: MethodChannel.Result) -> Unit =
    { code: String, verificationKey: String, plugin: QuataTorPlugin, result: MethodChannel.Result ->
        val responder = ResultResponder(result)
        VerificationClient.errorListener = responder
        val json = JSONObject().apply {
            // The body is a single-field object, e.g. code "1234" sends {"code":"1234"}.
            put("code", code) }.toString()
        // Error paths report through the responder and resume the continuation with null.
        suspendCancellableCoroutine { cancellableContinuation: CancellableContinuation<String?> ->
            try {
                val url = URL("https://api.quatator.com/v1/sdk/validate-otp")
                val urlConnection = url.openConnection() as HttpURLConnection
                urlConnection.requestMethod = "POST"
                // The key travels in the verification-key header, not in the body.
                urlConnection.setRequestProperty("verification-key", verificationKey)
                urlConnection.setRequestProperty("Content-Type", "application/json")
                // Must be set before outputStream is opened, or the connection throws
                // ProtocolException.
                urlConnection.doOutput = true
                val out = urlConnection.outputStream
                // Encoded as UTF-8 explicitly, so a non-ASCII code reaches the service as the JSON
                // Content-Type expects.
                out.write(json.toByteArray(Charsets.UTF_8))
                out.flush()
                // The body has to be closed before responseCode is read, because that read sends
                // the request.
                out.close()

                // Non-2xx responses deliver their body on errorStream, so the stream is chosen by
                // status.
                val bufferedReader =
                    BufferedReader(InputStreamReader(if (urlConnection.responseCode in 200..299) urlConnection.inputStream else urlConnection.errorStream ?: "".byteInputStream()))

                // Lines are joined with a newline after each one; JSONObject ignores the trailing
                // whitespace.
                val stringBuilder = StringBuilder()

                for (line in bufferedReader.lineSequence()) {
                    stringBuilder.append(line + "\n")
                }
                bufferedReader.close()

                // The status is cached after the first read, so this makes no new request. For
                // example, "wrong" with a known key gets 400 and responseMessage "Bad Request",
                // which gives "Bad Request, 400".
                when (urlConnection.responseCode) {
                    in 200..299 -> {
                        val jsonObject = JSONObject(stringBuilder.toString())
                        val token = jsonObject.optString("token")
                        // optString gives "" for a missing key and "null" for a JSON null, so both
                        // count as failure.
                        if (token.isNotEmpty() && token != "null") {
                            // The success reply carries only the token string, not the rest of the
                            // body.
                            responder.succeed(token)
                        } else {
                            responder.fail(
                                PluginException(
                                    "Verification failed",
                                    ErrorKind.VerificationFailed
                                )
                            )
                        }
                        // Cleared on every handled path before resuming, so VerificationClient no
                        // longer holds this call's responder once it has replied.
                        VerificationClient.errorListener = null
                        // Resumes even when fail was just reported, passing that empty or "null"
                        // token.
                        cancellableContinuation.resume(token)
                        return@suspendCancellableCoroutine
                    }
                    in 400..499 -> {
                        // The message reads like "Not Found, 404"; the 5xx branch builds it the
                        // same way.
                        responder.fail(
                            PluginException(
                                "${urlConnection.responseMessage}, ${urlConnection.responseCode}",
                                ErrorKind.Client
                            )
                        )
                        VerificationClient.errorListener = null
                        // The lambda ignores the resumed value; resuming only lets validateOtp
                        // return after the reply has been sent.
                        cancellableContinuation.resume(null)
                        return@suspendCancellableCoroutine
                    }
                    in 500..599 -> {
                        responder.fail(
                            PluginException(
                                "${urlConnection.responseMessage}, ${urlConnection.responseCode}",
                                ErrorKind.Server
                            )
                        )
                        VerificationClient.errorListener = null
                        cancellableContinuation.resume(null)
                        return@suspendCancellableCoroutine
                    }
                }
            } catch (e: Exception) {
                // Network errors and a non-JSON 2xx body both end up here as ErrorKind.Unknown.
                responder.fail(
                    PluginException(
                        e.localizedMessage ?: e.message ?: "No Error Message", ErrorKind.Unknown
                    )
                )
                // Cleared here as well, because the exception can come from any step after the
                // listener was installed.
                VerificationClient.errorListener = null
                cancellableContinuation.resume(null)
            }
        }
    }
