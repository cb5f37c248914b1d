/*
 * Runs SolanaMwaPlugin under Robolectric as the page would: each call posts a Capacitor message to
 * the androidBridge interface and waits for the reply script the bridge evaluates. Tests steer
 * WalletApp's approval and sessions, and they verify signatures against the returned address.
 */
package app.selvitro.mobile

import com.getcapacitor.MessageHandler
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import walletapp.WalletApp
import java.security.*
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class SolanaMwaPluginTest {
    private lateinit var activity: MainActivity
    /**
     * Raised for each call, so each reply is matched to its request by callbackId.
     */
    private var id = 0
    private val msg = "pay 1 SOL".toByteArray()
    private val tx = byteArrayOf(1) + ByteArray(64) + msg // one empty signature slot, then the message
    private val txOption = """{"tx":"${b64(tx)}"}"""
    /**
     * Left unclosed: callers append } on its own, or an address field and then }.
     */
    private val msgOption = """{"message":"${b64(msg)}""""

    @Before
    fun start() {
        // WalletApp is shared by all tests and one test turns approval off, so it is reset here.
        WalletApp.userApproves = true
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** Returns the reply to the page, as window.Capacitor.fromNative gets it. */
    private fun call(method: String, options: String = "{}"): JSONObject {
        val webView = shadowOf(activity.bridge.webView)
        (webView.getJavascriptInterface("androidBridge") as MessageHandler).postMessage(
            """{"type":"message","callbackId":"${++id}","pluginId":"SolanaMwa","methodName":"$method","options":$options}"""
        )
        // Up to 500 rounds of 10 ms: each round runs pending main-looper work, looks for this
        // callbackId in the last evaluated script, then strips the fromNative( wrapper.
        repeat(500) {
            ShadowLooper.idleMainLooper()
            val js = webView.lastEvaluatedJavascript ?: ""
            if (js.contains("\"callbackId\":\"$id\"")) return JSONObject(js.substringAfter("fromNative(").dropLast(1))
            Thread.sleep(10)
        }
        throw AssertionError("no reply")
    }

    private fun ok(reply: JSONObject) = reply.apply { assertTrue("$this", getBoolean("success")) }.getJSONObject("data")

    /**
     * optString gives an empty code when none is set, as the missing-field test expects.
     */
    private fun error(reply: JSONObject, code: String) =
        reply.getJSONObject("error").apply { assertEquals(code, optString("code")) }.getString("message")

    private fun b64(bytes: ByteArray) = Base64.getEncoder().encodeToString(bytes)
    private fun unb64(s: String) = Base64.getDecoder().decode(s)

    private fun assertSigned(res: JSONObject, signature: ByteArray = unb64(res.getString("signature"))) {
        // The prefix is 16 base64 characters, which are whole groups, so joined with the base64
        // address it decodes to an X.509 key spec.
        val x509 = unb64("MCowBQYDK2VwAyEA" + res.getString("address"))
        val key = KeyFactory.getInstance("Ed25519").generatePublic(X509EncodedKeySpec(x509))
        assertTrue(Signature.getInstance("Ed25519").run { initVerify(key); update(msg); verify(signature) })
    }

    @Test
    fun authorize() {
        val reply = call("authorize")
        println(reply)
        assertEquals("Main account", ok(reply).getString("label"))
    }

    @Test
    fun signAndSend() = assertSigned(ok(call("signAndSend", txOption)))

    @Test
    fun signTransaction() {
        val res = ok(call("signTransaction", txOption))
        val signed = unb64(res.getString("tx"))
        // Byte 0 counts one slot, bytes 1 to 64 hold its signature, and the message follows.
        assertEquals(b64(msg), b64(signed.copyOfRange(65, signed.size)))
        assertSigned(res, signed.copyOfRange(1, 65))
    }

    @Test
    fun signMessageWithAndWithoutAddressAndNotWithOneTheWalletLacks() {
        val address = ok(call("authorize")).getString("address")
        assertSigned(ok(call("signMessage", "$msgOption}")))
        assertSigned(ok(call("signMessage", """$msgOption,"address":"$address"}""")))
        // Thirty-two zero bytes are not WalletApp's address, so it refuses.
        val reply = call("signMessage", """$msgOption,"address":"${b64(ByteArray(32))}"}""")
        assertEquals("No account with that address in this wallet", error(reply, "FAILED"))
    }

    @Test
    fun staleTokenIsRetriedFreshAndDisconnectMakesTheNextCallAskAfresh() {
        ok(call("authorize"))
        WalletApp.clearSessions()
        // WalletApp no longer knows the kept token, yet this call must succeed.
        ok(call("signAndSend", txOption))
        WalletApp.userApproves = false
        // With approval off, this passes only through the kept token; after disconnect, authorize
        // asks afresh and is declined.
        ok(call("authorize"))
        call("disconnect")
        assertEquals("Cancelled in the wallet", error(call("authorize"), "DECLINED"))
    }

    @Test
    fun noWalletApp() {
        // Makes Robolectric throw ActivityNotFoundException for intents that no activity resolves,
        // like the wallet's.
        shadowOf(activity.application).checkActivities(true)
        error(call("authorize"), "NO_WALLET")
    }

    @Test
    fun missingTxOrMessageIsRejected() {
        for ((method, text) in listOf("signAndSend" to "tx", "signTransaction" to "tx", "signMessage" to "message"))
            assertEquals("$text missing", error(call(method), ""))
    }
}
