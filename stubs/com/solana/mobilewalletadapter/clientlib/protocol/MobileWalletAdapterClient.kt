// Stand-in: the protocol's messages (see ../MobileWalletAdapter.kt).
package com.solana.mobilewalletadapter.clientlib.protocol

/**
 * Only result types here; the library's client also sends wallet requests.
 */
class MobileWalletAdapterClient {
    class AuthorizedAccount(val publicKey: ByteArray, val accountLabel: String?)
    class AuthorizationResult(
        val authToken: String, val publicKey: ByteArray, val accountLabel: String?, val accounts: List<AuthorizedAccount>
    )
    class SignPayloadsResult(val signedPayloads: Array<ByteArray>)
    class SignAndSendTransactionsResult(val signatures: Array<ByteArray>)
    class SignedMessage(val signatures: Array<ByteArray>)
    class SignMessagesResult(val messages: Array<SignedMessage>)
    class WalletRefusal(message: String) : Exception(message)
}
