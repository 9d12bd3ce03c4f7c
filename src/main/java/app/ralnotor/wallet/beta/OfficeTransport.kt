/*
 * Abstracts one HTTP exchange with an optional bearer token, body and cancellation handle;
 * failures surface as checked I/O, interruption, execution or timeout exceptions.
 */
package app.ralnotor.wallet.beta

import java.io.Closeable
import java.io.IOException
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeoutException

internal interface OfficeTransport : Closeable {
    @Throws(IOException::class, InterruptedException::class, ExecutionException::class, TimeoutException::class)
    fun send(method: String, path: String, bearer: String?, body: ByteArray?, cancellation: OfficeCancellation): OfficeHttpResponse
}
