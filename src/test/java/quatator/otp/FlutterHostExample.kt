/*
 * Drives the real plug-in as the Flutter engine would, inside Robolectric, for both the example
 * run and the tests. FlutterHost attaches a QuataTorPlugin to a messenger and to a started
 * activity, sends calls through the handler stored for "quatator_otp", and counts in held the
 * calls still waiting for a reply. Replies come through MainThreadResult as main-looper tasks, so
 * they are seen only while await idles that looper, and every wait goes through await for that
 * reason.
 */
package quatator.otp

import android.app.Activity
import android.content.Intent
import android.os.Looper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The example: it does the Flutter engine's part under Robolectric, sending each call of the file
 * that -Dcalls names (one a line: the method, then name=value arguments) and printing each reply.
 * Two lines are the device's steps instead: `visit` and `resume`.
 * Run it as README.md says.
 */
@RunWith(RobolectricTestRunner::class)
class FlutterHostExample {
    @Test
    fun run() {
        val host = FlutterHost()
        // Blank lines are skipped and each line is trimmed, so a calls file may be indented or
        // spaced freely.
        for (line in File(System.getProperty("calls")).readLines().map { it.trim() }.filter { it.isNotEmpty() }) {
            // Any run of whitespace separates words. For example, "sendOtp phoneNumber=+15550100
            // verificationKey=k" sends sendOtp with two arguments; a word without "=" maps to
            // itself as both name and value.
            val words = line.split(Regex("\\s+"))
            when (words[0]) {
                "visit" -> host.visit()
                "resume" -> host.resume()
                else -> host.send(words[0], words.drop(1).associate { it.substringBefore("=") to it.substringAfter("=") })
            }
        }
        // Without this wait, calls still held, such as verifyWithLink before a resume, could end
        // the run without being printed; the wait gives up after five seconds.
        host.await { host.held == 0 }
    }
}

/** The engine's part: the real plug-in attached to the stand-in engine and to a Robolectric activity. */
class FlutterHost {
    /**
     * setup() takes the activity through create, start and resume before the plug-in attaches.
     */
    val activity = Robolectric.buildActivity(Activity::class.java).setup()
    private val messenger = BinaryMessenger()
    val replies = HashMap<String, String>()
    var held = 0

    init {
        val plugin = QuataTorPlugin()
        plugin.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(messenger))
        // Attaching to the activity is what gives init an activity to pass on.
        plugin.onAttachedToActivity(ActivityPluginBinding(activity.get()))
    }

    /** Sends one call as the engine does, and returns its reply, or null when the call is still held. */
    fun send(method: String, arguments: Map<String, String> = emptyMap(), waitMillis: Long = 5000): String? {
        // Removed first, so a reply left over from an earlier call of the same method is not
        // mistaken for this one's.
        replies.remove(method)
        // Counts calls sent but not yet answered; answer decrements it, so held returns to zero
        // once every call has replied.
        held++
        messenger.handlers["quatator_otp"]!!.onMethodCall(MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) = answer("success: $result")

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = answer("error: $errorCode $errorMessage")

            override fun notImplemented() = answer("not implemented")

            fun answer(reply: String) {
                println("$method -> $reply")
                replies[method] = reply
                held--
            }
        })
        // If no reply comes within waitMillis, null is returned while the call stays held; its
        // reply can still land in replies later, as verifyWithLink's does after resume.
        await(waitMillis) { replies.containsKey(method) }
        return replies[method]
    }

    /** The intent with which the activity last opened a link, once it has. */
    fun openedLink(): Intent {
        // peek leaves the intent in place, so openedLink can be called again; visit clears it, so
        // the next call waits for a new link.
        await { shadowOf(activity.get()).peekNextStartedActivity() != null }
        return shadowOf(activity.get()).peekNextStartedActivity()
    }

    /** The user's browser visiting the link that the activity last opened. */
    fun visit() {
        val link = openedLink().dataString
        shadowOf(activity.get()).clearNextStartedActivities()
        // Reading responseCode makes the GET request, as a browser would when it loads the page.
        println("visit $link -> ${(URL(link).openConnection() as HttpURLConnection).responseCode}")
    }

    /** The activity pausing and resuming, as when the user comes back from the browser. */
    fun resume() {
        // Pausing and then resuming fires onActivityResumed on the plug-in, which launches
        // resumePendingState.
        activity.pause().resume()
        await { held == 0 }
    }

    /** Runs the main looper, where replies come, until [done] or for [millis] at most. */
    fun await(millis: Long = 5000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + millis
        while (!done() && System.currentTimeMillis() < end) {
            // Runs the replies that MainThreadResult posted, and the sleep gives the IO threads
            // time to progress. Reaching the deadline does not fail anything; callers check the
            // outcome themselves.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
