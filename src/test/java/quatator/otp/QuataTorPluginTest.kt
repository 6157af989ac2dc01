/*
 * Runs each channel job end to end. FlutterHost sends calls to the plug-in, the plug-in's requests
 * reach the local HTTPS service started once before all tests, and each test checks the printed
 * reply string, such as "success: null" or "error: Client Bad Request, 400". Every test shares the
 * one service process, whose standard output feeds sms, and the code that sendOtp sends is read
 * from there. Each test gets a new FlutterHost and activity, but keys and tokens persist in the
 * service from one test to the next.
 */
package quatator.otp

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Each job through the plug-in's channel, as the example joins it, against the stand-in service
 * started as README.md says. VerificationClient is one object for the whole run, so the one test
 * that needs init not yet called sorts first.
 */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class QuataTorPluginTest {
    /**
     * JUnit makes a new instance for every test, so each test gets its own host, plug-in and
     * activity.
     */
    private val host = FlutterHost()

    /** init, then initialize: the service's body, with a new verification key and its link. */
    private fun initialize(): JSONObject {
        host.send("init", mapOf("clientKey" to "test-client-key"))
        // The reply is "success: " followed by the body, so stripping the prefix leaves the JSON
        // to parse; a null reply fails on the !!.
        return JSONObject(host.send("initialize")!!.removePrefix("success: "))
    }

    /** Sends the link call for a new key, which holds it until the activity resumes. */
    private fun startLinkVerification() {
        val body = initialize()
        val arguments = mapOf(
            "link" to body.getString("link"), "verificationKey" to body.getString("verificationKey"),
            "browserPackageName" to "com.example.browser",
        )
        // The short wait is expected to end with no reply, because verifyWithLink only answers
        // after the activity resumes.
        assertNull(host.send("verifyWithLink", arguments, waitMillis = 100))
    }

    /**
     * Interpolating the reply turns null into "null", which no pattern here matches, and it also
     * shows the reply in the failure message.
     */
    private fun assertMatches(pattern: String, reply: String?) = assertTrue("$reply", Regex(pattern).matches("$reply"))

    @Test
    fun beforeInitInitializeAnswersClientKeyNotSet() {
        // Relies on sorting first by name, before any test has called init on the shared
        // VerificationClient.
        assertEquals("error: ClientKeyNotSet clientKey is not initialized", host.send("initialize"))
    }

    @Test
    fun initializeAnswersTheBodyForAKnownKeyAndNullForAnUnknownOne() {
        assertTrue(initialize().getString("verificationKey").isNotEmpty())
        host.send("init", mapOf("clientKey" to "unknown-key"))
        // The service answers 401 for the unknown client key, and the test expects this to reach
        // the channel as success with null, not as an error.
        assertEquals("success: null", host.send("initialize"))
    }

    @Test
    fun sendOtpWithAnEmptyNumberOrAnUnknownKeyAnswersAClientError() {
        assertEquals(
            "error: Client Phone number is required for SMS OTP verification method",
            host.send("sendOtp", mapOf("phoneNumber" to "", "verificationKey" to "any")),
        )
        // The unknown key "any" gets 401 with no body, so once trimmed the message ends after
        // "Client error: ".
        assertEquals("error: Client Client error: ", host.send("sendOtp", mapOf("phoneNumber" to "+15550100", "verificationKey" to "any")))
    }

    @Test
    fun sendOtpThenValidateOtpWithTheSentCodeAnswersAToken() {
        val key = initialize().getString("verificationKey")
        // Drops earlier output, so the next line polled is this call's SMS.
        sms.clear()
        assertEquals("success: null", host.send("sendOtp", mapOf("phoneNumber" to "+15550100", "verificationKey" to key)))
        // The service prints "SMS to +15550100: " followed by six digits, so the code is whatever
        // follows that prefix.
        val code = sms.poll(5, TimeUnit.SECONDS)!!.substringAfter("SMS to +15550100: ")
        // Tokens are 16 random bytes written as 32 lowercase hex digits.
        assertMatches("success: [0-9a-f]{32}", host.send("validateOtp", mapOf("code" to code, "verificationKey" to key)))
    }

    @Test
    fun validateOtpWithAWrongCodeOrAnUnknownKeyAnswersAClientError() {
        val key = initialize().getString("verificationKey")
        host.send("sendOtp", mapOf("phoneNumber" to "+15550100", "verificationKey" to key))
        // A wrong code with a known key gets 400, whose responseMessage is "Bad Request"; the
        // unknown key "any" below gets 401, "Unauthorized".
        assertEquals("error: Client Bad Request, 400", host.send("validateOtp", mapOf("code" to "wrong", "verificationKey" to key)))
        assertEquals("error: Client Unauthorized, 401", host.send("validateOtp", mapOf("code" to "wrong", "verificationKey" to "any")))
    }

    @Test
    fun verifyWithLinkVisitedThenResumedAnswersTheTokenAndOpensTheNamedBrowser() {
        val browser = ComponentName("com.example.browser", "com.example.browser.Main")
        // Registers an activity of the named browser that handles https views, so an intent for
        // that package can resolve.
        shadowOf(host.activity.get().packageManager).addActivityIfNotPresent(browser)
        shadowOf(host.activity.get().packageManager).addIntentFilterForActivity(
            browser,
            IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addDataScheme("https")
            },
        )
        startLinkVerification()
        assertEquals("com.example.browser", host.openedLink().`package`)
        host.visit()
        host.resume()
        // The reply arrived during resume(), so it is read from replies; the send call itself
        // returned null.
        assertMatches("success: [0-9a-f]{32}", host.replies["verifyWithLink"])
    }

    @Test
    fun verifyWithLinkResumedWithoutAVisitAnswersVerificationFailed() {
        startLinkVerification()
        // No browser is registered in this test's fresh package manager, and the test expects the
        // opened intent to name no package.
        assertNull(host.openedLink().`package`)
        host.resume()
        // Without a visit the service holds no token for the key, and the test expects
        // VerificationFailed.
        assertEquals("error: VerificationFailed Verification failed", host.replies["verifyWithLink"])
    }

    @Test
    fun bindActivityAnswersTheTokenOfAVerifiedKeySavedWithinFiveMinutesAndNullForAnOlderOne() {
        startLinkVerification()
        host.visit()
        // The token arrives inside a map, whose toString gives "{token=...}".
        assertMatches("success: \\{token=[0-9a-f]{32}}", host.send("bindActivity"))
        startLinkVerification()
        host.visit()
        host.activity.get().getSharedPreferences("QuataTor", Context.MODE_PRIVATE).edit()
            .putLong("verification_key_timestamp", System.currentTimeMillis() - 5 * 60 * 1000 - 1000).commit()
        assertEquals("success: null", host.send("bindActivity"))
    }

    companion object {
        /**
         * Set in startService, which runs before any test.
         */
        private lateinit var service: Process
        /** What the stand-in service prints after it starts listening: the SMS codes that it "sends". */
        val sms = LinkedBlockingQueue<String>()

        @BeforeClass
        @JvmStatic
        fun startService() {
            // Runs the stubs/VerificationService.java source directly with the JDK's own java
            // launcher, with a keystore for its TLS and test-client-key as its only client key.
            service = ProcessBuilder(
                System.getProperty("java.home") + "/bin/java", "-Djavax.net.ssl.keyStore=target/tls.p12",
                "-Djavax.net.ssl.keyStorePassword=changeit", "stubs/VerificationService.java", "test-client-key",
            ).redirectErrorStream(true).start()
            // A daemon thread, so it never keeps the test JVM alive; every output line, the start
            // message included, goes to sms.
            thread(isDaemon = true) { service.inputStream.bufferedReader().forEachLine { sms.put(it) } }
            // Waits up to 30 seconds for the first line, which must be the start message for the
            // tests to proceed.
            val first = sms.poll(30, TimeUnit.SECONDS)
            assertTrue("the stand-in service did not start (is one already running?): $first", first?.startsWith("Listening") == true)
        }

        @AfterClass
        @JvmStatic
        fun stopService() {
            // Stops the service, so a later run can bind its port again.
            service.destroy()
        }
    }
}
