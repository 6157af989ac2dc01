/*
 * Receives channel calls from the Flutter engine, runs each job in a coroutine on the IO
 * dispatcher, and routes every reply through MainThreadResult so that it is posted back to the
 * main looper. The plug-in also holds the current activity weakly and registers for that
 * activity's lifecycle callbacks; each resume launches resumePendingState, which finishes a link
 * verification left pending. The "init" call copies the client key and the current activity into
 * VerificationClient, so it has to come after attachment to an activity; called earlier, it stores
 * a reference to null.
 */
package quatator.otp

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import app.verification.PluginException
import app.verification.VerificationClient
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The plug-in that the Flutter engine creates: one method on channel "quatator_otp" per job. The
 * jobs run off the main thread, which Android keeps free of network calls, and answer on it, where
 * the engine takes replies.
 */
class QuataTorPlugin : FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler, Application.ActivityLifecycleCallbacks {
    /**
     * Weak, so the plug-in never keeps a destroyed activity alive; it starts empty, and get()
     * gives null until an activity attaches.
     */
    var activityRef = WeakReference<Activity>(null)
    private var channel: MethodChannel? = null
    /**
     * Jobs run on IO threads because they make blocking network calls; calls from the engine are
     * not serialized, so several jobs can run at once.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Only calls sent on this exact channel name reach onMethodCall.
        channel = MethodChannel(binding.binaryMessenger, "quatator_otp")
        channel?.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel?.setMethodCallHandler(null)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activityRef = WeakReference(binding.activity)
        // Activity.registerActivityLifecycleCallbacks reports only this activity's events, so
        // onActivityResumed fires for this one activity.
        binding.activity.registerActivityLifecycleCallbacks(this)
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) = onAttachedToActivity(binding)

    /**
     * A configuration change detaches and then reattaches, so the callbacks are unregistered from
     * the old activity before they are registered on the new one, never twice.
     */
    override fun onDetachedFromActivityForConfigChanges() = onDetachedFromActivity()

    override fun onDetachedFromActivity() {
        // Unregisters before clearing, because once the reference is cleared the activity can no
        // longer be reached to unregister.
        activityRef.get()?.unregisterActivityLifecycleCallbacks(this)
        activityRef.clear()
    }

    /** The user is back, from the browser that verifyWithLink opened among others. */
    override fun onActivityResumed(activity: Activity) {
        // Launched off the main thread because resumePendingState is a suspend function that calls
        // VerificationClient.getToken.
        scope.launch { resumePendingState() }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Wrapped once, before the coroutine starts, so every reply of every job, including
        // notImplemented and errors, is posted to the main thread.
        val reply = MainThreadResult(result)
        scope.launch {
            try {
                when (call.method) {
                    "init" -> {
                        VerificationClient.clientKey = call.argument<String>("clientKey")!!
                        // A fresh WeakReference to the same activity, so clearing the plug-in's
                        // own reference later does not clear VerificationClient's.
                        VerificationClient.activityRef = WeakReference(activityRef.get())
                        reply.success(null)
                    }
                    "initialize" -> initialize(reply)
                    "sendOtp" -> sendOtp(call.argument("phoneNumber")!!, call.argument("verificationKey")!!, reply)
                    "validateOtp" -> validateOtp(call.argument("code")!!, call.argument("verificationKey")!!, this@QuataTorPlugin, reply)
                    "bindActivity" -> bindActivity(this@QuataTorPlugin, reply)
                    "verifyWithLink" -> VerificationClient.verifyWithLink(
                        call.argument("link")!!, call.argument("verificationKey")!!,
                        call.argument("browserPackageName")!!, ResultResponder(reply),
                    )
                    else -> reply.notImplemented()
                }
            } catch (e: PluginException) {
                // A PluginException from any job becomes an error reply whose code is the kind's
                // name. For example, ErrorKind.Client gives code "Client" with the exception's
                // message.
                ResultResponder(reply).fail(e)
            }
        }
    }

    private class MainThreadResult(private val result: MethodChannel.Result) : MethodChannel.Result {
        private val main = Handler(Looper.getMainLooper())

        override fun success(result: Any?) {
            // The parameter shadows the field, so this.result names the wrapped engine Result; the
            // other two methods have no such clash.
            main.post { this.result.success(result) }
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            main.post { result.error(errorCode, errorMessage, errorDetails) }
        }

        override fun notImplemented() {
            main.post { result.notImplemented() }
        }
    }
}
