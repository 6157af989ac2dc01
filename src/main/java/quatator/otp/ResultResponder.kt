/*
 * Adapts a channel Result to ErrorListener, so one object answers both direct calls and
 * VerificationClient's callbacks.
 */
package quatator.otp

import app.verification.ErrorListener
import app.verification.PluginException
import io.flutter.plugin.common.MethodChannel

/** Answers one channel call: a token as its success, a PluginException as an error of its kind. */
class ResultResponder(private val result: MethodChannel.Result) : ErrorListener {
    fun succeed(token: String) = result.success(token)

    /**
     * For example, ErrorKind.VerificationFailed gives code "VerificationFailed"; no details are
     * sent.
     */
    fun fail(exception: PluginException) = result.error(exception.kind.name, exception.message, null)

    override fun onSuccess(token: String) = succeed(token)

    override fun onError(exception: PluginException) = fail(exception)
}
