/*
 * Runs VerificationClient's initialization and sends whatever it returns back as the Flutter
 * call's success result.
 */
package quatator.otp

import app.verification.VerificationClient
import io.flutter.plugin.common.MethodChannel

@JvmField
val initialize: suspend (result: MethodChannel.Result) -> Unit =
    { result: MethodChannel.Result ->
        val body = VerificationClient.initialize()
        result.success(body)
    }
