package quatator.otp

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

/**
 * Each job through the plug-in's channel, as the example joins it, against the stand-in service
 * started as README.md says. VerificationClient is one object for the whole run, so the one test
 * that needs init not yet called sorts first.
 */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class QuataTorPluginTest {
    private val host = FlutterHost()

    private fun initialize(): String {
        host.send("init", mapOf("clientKey" to "test-client-key"))
        return JSONObject(host.send("initialize")!!.removePrefix("success: ")).getString("verificationKey")
    }

    @Test
    fun beforeInitInitializeAnswersClientKeyNotSet() {
        assertEquals("error: ClientKeyNotSet clientKey is not initialized", host.send("initialize"))
    }

    @Test
    fun initializeAnswersTheBodyForAKnownKeyAndNullForAnUnknownOne() {
        assertTrue(initialize().isNotEmpty())
        host.send("init", mapOf("clientKey" to "unknown-key"))
        assertEquals("success: null", host.send("initialize"))
    }

    @Test
    fun sendOtpWithAnEmptyNumberAnswersAClientError() {
        assertEquals(
            "error: Client Phone number is required for SMS OTP verification method",
            host.send("sendOtp", mapOf("phoneNumber" to "", "verificationKey" to "any")),
        )
    }

    @Test
    fun sendOtpThenValidateOtpWithTheSentCodeAnswersAToken() {
        val key = initialize()
        assertEquals("success: null", host.send("sendOtp", mapOf("phoneNumber" to "+15550100", "verificationKey" to key)))
        val code = sms.poll(5, TimeUnit.SECONDS)!!.substringAfter("SMS to +15550100: ")
        val reply = host.send("validateOtp", mapOf("code" to code, "verificationKey" to key))!!
        assertTrue(reply, Regex("success: [0-9a-f]{32}").matches(reply))
    }

    @Test
    fun validateOtpWithAWrongCodeAnswersAClientError() {
        val key = initialize()
        host.send("sendOtp", mapOf("phoneNumber" to "+15550100", "verificationKey" to key))
        assertEquals("error: Client Bad Request, 400", host.send("validateOtp", mapOf("code" to "wrong", "verificationKey" to key)))
    }

    companion object {
        private lateinit var service: Process
        /** What the stand-in service prints after it starts listening: the SMS codes that it "sends". */
        val sms = LinkedBlockingQueue<String>()

        @BeforeClass
        @JvmStatic
        fun startService() {
            service = ProcessBuilder(
                System.getProperty("java.home") + "/bin/java", "-Djavax.net.ssl.keyStore=target/tls.p12",
                "-Djavax.net.ssl.keyStorePassword=changeit", "stubs/VerificationService.java", "test-client-key",
            ).redirectErrorStream(true).start()
            thread(isDaemon = true) { service.inputStream.bufferedReader().forEachLine { sms.put(it) } }
            val first = sms.poll(30, TimeUnit.SECONDS)
            assertTrue("the stand-in service did not start (is one already running?): $first", first?.startsWith("Listening") == true)
        }

        @AfterClass
        @JvmStatic
        fun stopService() {
            service.destroy()
        }
    }
}
