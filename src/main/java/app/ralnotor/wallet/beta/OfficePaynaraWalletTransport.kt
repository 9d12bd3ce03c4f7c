package app.ralnotor.wallet.beta

import java.io.IOException
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeoutException

/** Transport that can send a request with a Paynara wallet bearer and an optional device proof. */
internal interface OfficePaynaraWalletTransport : OfficeTransport {
    /**
     * A null proof sends the request without device headers.
     */
    @Throws(IOException::class, InterruptedException::class, ExecutionException::class, TimeoutException::class)
    fun sendWithPaynaraWallet(
        method: String,
        path: String,
        bearer: String,
        body: ByteArray?,
        cancellation: OfficeCancellation,
        proof: OfficeDeviceHeaders?,
    ): OfficeHttpResponse
}
