package app.selvitro.mobile

import android.net.Uri
import android.util.Base64
import android.util.Log
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.solana.mobilewalletadapter.clientlib.ActivityResultSender
import com.solana.mobilewalletadapter.clientlib.AdapterOperations
import com.solana.mobilewalletadapter.clientlib.ConnectionIdentity
import com.solana.mobilewalletadapter.clientlib.MobileWalletAdapter
import com.solana.mobilewalletadapter.clientlib.Solana
import com.solana.mobilewalletadapter.clientlib.TransactionResult
import com.solana.mobilewalletadapter.clientlib.protocol.MobileWalletAdapterClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Drives the Solana Mobile Wallet Adapter (Phantom / Solflare / Backpack) from the Capacitor
 * web view. This bridge owns one ActivityResultSender and routes the
 * authorize / sign request the page asks for, then hands the result back.
 */
@CapacitorPlugin(name = "SolanaMwa")
class SolanaMwaPlugin : Plugin() {

    private lateinit var sender: ActivityResultSender
    /**
     * SupervisorJob keeps one failed session from cancelling others; Main suits launching wallet
     * activities. Cancelled in handleOnDestroy, which stops sessions still running.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private val mwa: MobileWalletAdapter = MobileWalletAdapter(
        ConnectionIdentity(
            identityUri = Uri.parse("https://www.dapp.example"),
            iconRelativeUri = Uri.parse("favicon.ico"),
            identityName = "SelviTro"
        )
    ).apply {
        blockchain = Solana.Mainnet
    }

    override fun load() {
        // One sender, built when the plugin loads, is shared by every session.
        sender = ActivityResultSender(activity)
    }

    override fun handleOnDestroy() {
        scope.cancel()
    }

    // --- helpers ---

    private fun b64(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.NO_WRAP)
    /**
     * DEFAULT decoding also accepts input broken across lines, unlike the NO_WRAP encoding used
     * for output.
     */
    private fun unb64(s: String) = Base64.decode(s, Base64.DEFAULT)

    private fun authJson(auth: MobileWalletAdapterClient.AuthorizationResult): JSObject {
        val acct = auth.accounts.firstOrNull()
        return JSObject().apply {
            // Addresses go to the page as Base64 of the raw public key bytes; with no accounts
            // listed, the result's own publicKey and accountLabel are used, and a missing label
            // becomes "".
            put("address", b64(acct?.publicKey ?: auth.publicKey))
            put("label", acct?.accountLabel ?: auth.accountLabel ?: "")
        }
    }

    /**
     * Opens a wallet session, runs [block] against it, and resolves the Capacitor call with
     * the shaped result — keeps authorize-then-act to one connection instead of two.
     *
     * If a stored auth token fails to authorize (the wallet doesn't recognise this token
     * any more), the token is cleared and the session retried once, fresh.
     */
    private fun <T> session(
        call: PluginCall,
        block: suspend AdapterOperations.(MobileWalletAdapterClient.AuthorizationResult) -> T,
        onSuccess: (T, MobileWalletAdapterClient.AuthorizationResult) -> JSObject
    ) {
        scope.launch {
            var result = mwa.transact(sender, block = block)
            // Retry only when a stored token existed and the wallet's failure text mentions "auth
            // token"; the second transact runs block again from the start and is never retried.
            if (result is TransactionResult.Failure &&
                mwa.authToken != null &&
                result.message.contains("auth token", ignoreCase = true)
            ) {
                mwa.authToken = null  // clear the stale token and retry once with a clean connection
                result = mwa.transact(sender, block = block)
            }
            when (result) {
                is TransactionResult.Success ->
                    call.resolve(onSuccess(result.payload, result.authResult))
                is TransactionResult.NoWalletFound ->
                    call.reject("No Solana wallet app on this phone. Install Phantom, Solflare or Backpack.", "NO_WALLET")
                is TransactionResult.Failure -> {
                    // These failure messages mean the user didn't approve — treat as cancel.
                    Log.w(TAG, "MWA failure: ${result.message}", result.e)
                    val msg = result.message
                    // Declines are recognised only by these substrings in the wallet's message;
                    // any other failure reaches the page with its raw text and code "FAILED".
                    val declined = msg.contains("did not authorize", ignoreCase = true) ||
                        msg.contains("interrupted", ignoreCase = true) ||
                        msg.contains("cancelled", ignoreCase = true)
                    call.reject(
                        if (declined) "Cancelled in the wallet" else msg,
                        if (declined) "DECLINED" else "FAILED"
                    )
                }
            }
        }
    }

    companion object { const val TAG = "SelviTroMWA" }

    // --- methods called from the JS side ---

    @PluginMethod
    fun authorize(call: PluginCall) {
        Log.i(TAG, "authorize requested from the page")
        // Empty block: the session only authorizes, and the page gets just the account fields.
        session(call, block = { }) { _, auth -> authJson(auth) }
    }

    @PluginMethod
    fun signAndSend(call: PluginCall) {
        val txB64 = call.getString("tx") ?: return call.reject("tx missing")
        // One transaction is sent, so only the first signature is returned.
        session(
            call,
            block = { signAndSendTransactions(arrayOf(unb64(txB64))) },
            onSuccess = { res, auth ->
                authJson(auth).apply { put("signature", b64(res.signatures.first())) }
            }
        )
    }

    @PluginMethod
    fun signTransaction(call: PluginCall) {
        val txB64 = call.getString("tx") ?: return call.reject("tx missing")
        session(
            call,
            block = { signTransactions(arrayOf(unb64(txB64))) },
            onSuccess = { res, auth ->
                authJson(auth).apply { put("tx", b64(res.signedPayloads.first())) }
            }
        )
    }

    /** Sign an arbitrary off-chain message with the given address, or the first authorized account. */
    @PluginMethod
    fun signMessage(call: PluginCall) {
        val msgB64 = call.getString("message") ?: return call.reject("message missing")
        val addrB64 = call.getString("address")
        // Without an address, the first authorized account signs; a given address must be Base64,
        // like the one authJson returns.
        session(
            call,
            block = { authResult ->
                val signer = if (addrB64 != null) unb64(addrB64) else authResult.accounts.first().publicKey
                signMessagesDetached(arrayOf(unb64(msgB64)), arrayOf(signer))
            },
            onSuccess = { res, auth ->
                authJson(auth).apply { put("signature", b64(res.messages.first().signatures.first())) }
            }
        )
    }

    /** Wipe the cached wallet connection so the next call re-prompts from scratch (recovers stale tokens). */
    @PluginMethod
    fun disconnect(call: PluginCall) {
        // Clears only the local token; the wallet is not contacted.
        mwa.authToken = null
        call.resolve()
    }
}
