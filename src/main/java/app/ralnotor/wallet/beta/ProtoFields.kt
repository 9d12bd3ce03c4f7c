/*
 * Parses a flat protobuf message once, at construction, into at most one varint or byte-string
 * value per allowed field number. Unknown, repeated, truncated or unsupported fields throw, and
 * the accessors then only read the stored map.
 */
package app.ralnotor.wallet.beta

class ProtoFields(bytes: ByteArray, allowed: Set<Int>) {
    private data class Value(val number: Long? = null, val bytes: ByteArray? = null)
    private val fields = mutableMapOf<Int, Value>()
    init {
        val i = intArrayOf(0)
        while (i[0] < bytes.size) {
            val key = readVarint(i, bytes)
            // The low three bits are the wire type and the rest is the field number; for example,
            // key 0x12 gives field 2 with wire type 2.
            val fieldLong = key ushr 3
            // Checked before toInt so that a large field number cannot wrap around to an allowed
            // field.
            require(fieldLong <= Int.MAX_VALUE)
            val field = fieldLong.toInt()
            require(field in allowed && !fields.containsKey(field)) { "Unknown or duplicate transaction field" }
            when (key and 7) {
                0L -> fields[field] = Value(number = readVarint(i, bytes))
                2L -> {
                    val length = readVarint(i, bytes)
                    // Keeps the slice inside the input, which also guarantees that length fits in
                    // an Int for the toInt below.
                    require(length <= bytes.size - i[0])
                    val end = i[0] + length.toInt()
                    fields[field] = Value(bytes = bytes.copyOfRange(i[0], end))
                    i[0] = end
                }
                else -> error("Unsupported protobuf wire type")
            }
        }
    }
    // Reads a base-128 varint of at most nine bytes, rejecting a trailing zero byte.
    private fun readVarint(i: IntArray, bytes: ByteArray): Long {
        var shift = 0
        var value = 0L
        while (shift < 63) {
            require(i[0] < bytes.size) { "Truncated protobuf" }
            val next = bytes[i[0]++].toInt() and 0xff
            value = value or ((next and 0x7f).toLong() shl shift)
            if (next and 0x80 == 0) {
                require(shift == 0 || next != 0) { "Non-canonical protobuf" }
                return value
            }
            shift += 7
        }
        error("Protobuf integer overflow")
    }
    fun bytes(field: Int) = requireNotNull(fields[field]?.bytes) { "Missing byte field" }
    fun number(field: Int) = requireNotNull(fields[field]?.number) { "Missing number field" }
    /**
     * A present field holding bytes still throws here, because number() requires a varint value.
     */
    fun optionalNumber(field: Int) = if (fields.containsKey(field)) number(field) else null
}
