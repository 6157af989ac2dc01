/*
 * Gives VerificationClient the plugin's activity, then fetches a token and answers the Flutter
 * call with a map holding the token, or with null.
 */
package quatator.otp

import app.verification.VerificationClient
import io.flutter.plugin.common.MethodChannel
import java.lang.ref.WeakReference

@JvmField
var bindActivity: suspend (plugin: QuataTorPlugin, result: MethodChannel.Result) -> Unit =
    { plugin: QuataTorPlugin, result: MethodChannel.Result ->
        VerificationClient.activityRef = WeakReference(plugin.activityRef.get()!!)
        VerificationClient.fetchToken { token ->
            if (token != null) {
                result.success(mapOf("token" to token))
            } else {
                result.success(null)
            }
        }
    }
