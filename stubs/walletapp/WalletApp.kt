// Stand-in for a wallet app, another program on the phone. Its account's address is the raw 32-byte public
// key of its one Ed25519 key. No cluster here: signAndSendTransactions signs but sends nothing.
package walletapp

import com.solana.mobilewalletadapter.clientlib.AdapterOperations
import com.solana.mobilewalletadapter.clientlib.protocol.MobileWalletAdapterClient.*
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.UUID

object WalletApp : AdapterOperations {
    private val key = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
    private val address = key.public.encoded.copyOfRange(12, 44)
    private val tokens = mutableSetOf<String>()
    /** Its user's answer to a fresh authorization */
    var userApproves = true

    /** Its user's other choice: the tokens it gave go stale */
    fun clearSessions() = tokens.clear()

    fun authorize(appName: String, authToken: String?): AuthorizationResult {
        if (authToken == null && !userApproves) throw WalletRefusal("The user did not authorize $appName")
        if (authToken != null && authToken !in tokens) throw WalletRefusal("Unknown auth token")
        val token = UUID.randomUUID().toString().also { tokens += it }
        return AuthorizationResult(token, address, "Main account", listOf(AuthorizedAccount(address, "Main account")))
    }

    private fun sign(data: ByteArray) = Signature.getInstance("Ed25519").run { initSign(key.private); update(data); sign() }

    /** Count byte (below 128 in any transaction that fits a packet), 64-byte signatures, message. */
    private fun signed(tx: ByteArray) = tx.copyOf().also { sign(it.copyOfRange(1 + 64 * tx[0], tx.size)).copyInto(it, 1) }

    override fun signTransactions(transactions: Array<ByteArray>) =
        SignPayloadsResult(transactions.map(::signed).toTypedArray())

    override fun signAndSendTransactions(transactions: Array<ByteArray>) =
        SignAndSendTransactionsResult(transactions.map { signed(it).copyOfRange(1, 65) }.toTypedArray())

    override fun signMessagesDetached(messages: Array<ByteArray>, addresses: Array<ByteArray>): SignMessagesResult {
        if (addresses.any { !it.contentEquals(address) }) throw WalletRefusal("No account with that address in this wallet")
        return SignMessagesResult(messages.map { m -> SignedMessage(addresses.map { sign(m) }.toTypedArray()) }.toTypedArray())
    }
}
