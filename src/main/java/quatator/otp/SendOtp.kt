/*
 * Posts the phone number as JSON, with the verification key in a header, and answers null on a 2xx
 * status. Every other status, and any I/O failure, is thrown as a PluginException for the caller
 * to report, so nothing is sent on result in that case. The whole request runs synchronously on
 * the calling thread inside suspendCancellableCoroutine.
 */
package quatator.otp

import app.verification.ErrorKind
import app.verification.PluginException
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlin.coroutines.resume

/**
 * Sends a POST request with the specified phone number and reports success on [result].
 *
 * @param phoneNumber The phone number to send in the request body.
 * @param verificationKey The key sent in the `verification-key` header.
 * @param result The method channel result completed with `null` once the request succeeded.
 *
 * @throws PluginException if the request fails with specific HTTP error codes or unexpected issues.
 */
@Throws(PluginException::class)
suspend fun sendOtp(phoneNumber: String, verificationKey: String, result: MethodChannel.Result) {
    // Validate phone number
    if (phoneNumber.isEmpty()) {
        // An empty number is rejected as a Client error before any network request is made.
        throw PluginException("Phone number is required for SMS OTP verification method", ErrorKind.Client)
    }

    val requestBody = JSONObject().apply {
        put("phoneNumber", phoneNumber)
    }.toString()

    // The request runs inside this block before the coroutine resumes, so any exception thrown
    // here leaves sendOtp without calling result.success.
    suspendCancellableCoroutine<Unit> { continuation ->
        try {
            val url = URL("https://api.otp-provider.example/v1/sdk/send-otp")
            val connection = url.openConnection() as HttpURLConnection

            connection.requestMethod = "POST"
            connection.setRequestProperty("verification-key", verificationKey)
            connection.setRequestProperty("Content-Type", "application/json")
            // Needed before outputStream can be opened; without it, HttpURLConnection throws
            // ProtocolException there.
            connection.doOutput = true

            // The body must be written and closed before responseCode is read.
            connection.outputStream.apply {
                // Kotlin's toByteArray encodes as UTF-8, as the JSON Content-Type expects.
                write(requestBody.toByteArray())
                flush()
                close()
            }

            // Reading responseCode sends the request and waits for the status; a connection
            // failure throws here and becomes an Unknown error below.
            val responseCode = connection.responseCode
            // HttpURLConnection throws on inputStream for error codes, so non-2xx bodies are read
            // from errorStream to put in the message; an empty body gives no errorStream.
            val inputStream = if (responseCode in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream ?: "".byteInputStream()
            }

            val response = StringBuilder()
            // Each line is appended with a newline, and messages trim the result, so a one-line
            // body appears unchanged.
            BufferedReader(InputStreamReader(inputStream)).apply {
                var line: String?

                while (readLine().also { line = it } != null) {
                    response.append(line).append("\n")
                }
                close()
            }

            // HttpURLConnection caches the status, so this second read makes no new request. For
            // example, an unknown key gets 401 with an empty body, which gives the message "Client
            // error: ".
            when (connection.responseCode) {
                in 200..299 -> {
                    // Success: No further action required
                }
                in 400..499 -> {
                    // Client error: throw a client-specific PluginException
                    throw PluginException("Client error: ${response.toString().trim()}", ErrorKind.Client)
                }
                in 500..599 -> {
                    // Server error: throw a server-specific PluginException
                    throw PluginException("Server error: ${response.toString().trim()}", ErrorKind.Server)
                }
                else -> {
                    // Unexpected error: throw a generic PluginException
                    throw PluginException("Unexpected error with response code $responseCode: ${response.toString().trim()}", ErrorKind.Unknown)
                }
            }
            // Reached only on the 2xx path; every other branch throws before this line, so the
            // exception leaves the suspend call instead of a resume.
            continuation.resume(Unit)
        } catch (e: PluginException) {
            // Rethrown as is, so the generic catch below does not rewrap it as Unknown and the
            // Client or Server kind is kept.
            throw e
        } catch (e: Exception) {
            // Handle any exceptions not caught by the specific checks above
            throw PluginException("Unexpected error: ${e.localizedMessage ?: e.message ?: "No Error Message"}", ErrorKind.Unknown)
        }
    }

    // Reached only after a 2xx response; the caller receives null, not the response body.
    result.success(null)
}
