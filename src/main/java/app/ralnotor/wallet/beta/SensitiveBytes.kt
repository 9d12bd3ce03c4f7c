/*
 * Holds a secret byte array that close zeroes once, after which useBytes throws
 * IllegalStateException.
 */
package app.ralnotor.wallet.beta

abstract class SensitiveBytes private constructor(
    private val bytes: ByteArray,
    expectedSize: Int?
) : AutoCloseable {
    private var closed = false

    protected constructor(bytes: ByteArray) : this(bytes, null)
    /**
     * The cast selects the private constructor, which checks the length.
     */
    protected constructor(bytes: ByteArray, expectedSize: Int) : this(bytes, expectedSize as Int?)

    init {
        if (expectedSize != null) require(bytes.size == expectedSize) { "Unexpected sensitive value length" }
    }

    fun <T> useBytes(block: (ByteArray) -> T): T {
        check(!closed) { "Sensitive value is no longer available" }
        // The block gets the held array itself, which close later zeroes.
        return block(bytes)
    }

    override fun close() {
        if (!closed) {
            bytes.fill(0)
            closed = true
        }
    }
}
