// Stand-in for the Mobile Wallet Adapter client library (not served here): what SolanaMwaPlugin calls.
// Once its association intent launches, it reaches the stand-in wallet app in-process.
package com.solana.mobilewalletadapter.clientlib

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult
import com.solana.mobilewalletadapter.clientlib.protocol.MobileWalletAdapterClient.*
import walletapp.WalletApp

class ConnectionIdentity(val identityUri: Uri, val iconRelativeUri: Uri, val identityName: String)

object Solana { const val Mainnet = "solana:mainnet" }

class ActivityResultSender(activity: ComponentActivity) {
    private val launcher = activity.registerForActivityResult(StartActivityForResult()) { }
    fun launch(intent: Intent) = launcher.launch(intent)
}

interface AdapterOperations {
    fun signTransactions(transactions: Array<ByteArray>): SignPayloadsResult
    fun signAndSendTransactions(transactions: Array<ByteArray>): SignAndSendTransactionsResult
    fun signMessagesDetached(messages: Array<ByteArray>, addresses: Array<ByteArray>): SignMessagesResult
}

sealed class TransactionResult<out T> {
    class Success<T>(val payload: T, val authResult: AuthorizationResult) : TransactionResult<T>()
    class Failure(val message: String, val e: Exception) : TransactionResult<Nothing>()
    object NoWalletFound : TransactionResult<Nothing>()
}

class MobileWalletAdapter(private val identity: ConnectionIdentity) {
    var blockchain = Solana.Mainnet
    var authToken: String? = null

    /** Authorizes (with [authToken] if set), keeps the new token and runs [block]. */
    suspend fun <T> transact(
        sender: ActivityResultSender,
        block: suspend AdapterOperations.(AuthorizationResult) -> T
    ): TransactionResult<T> = try {
        sender.launch(Intent(Intent.ACTION_VIEW, Uri.parse("solana-wallet:/v1/associate/local")))
        // Reaches the wallet in-process right after the intent launches and never passes
        // blockchain, unlike the real client, which connects to the wallet app and authorizes for
        // that chain.
        val auth = WalletApp.authorize(identity.identityName, authToken)
        authToken = auth.authToken
        TransactionResult.Success(WalletApp.block(auth), auth)
    } catch (e: ActivityNotFoundException) {
        TransactionResult.NoWalletFound
    } catch (e: WalletRefusal) {
        TransactionResult.Failure(e.message!!, e)
    }
}
