/*
 * Validates text at the Unicode scalar level. scalarCount walks UTF-16 units, counting a surrogate
 * pair once and rejecting unpaired surrogates; recipient relies on it for length bounds, then
 * screens each code point.
 */
package app.ralnotor.wallet.beta

object OfficeUnicode {
    /** Returns the Unicode scalar count, rejecting malformed UTF-16 pairs. */
    fun scalarCount(value: String): Int {
        var index = 0
        var count = 0
        while (index < value.length) {
            val first = value[index++]
            if (first.isHighSurrogate()) {
                require(index < value.length && value[index].isLowSurrogate())
                index++
            } else {
                require(!first.isLowSurrogate())
            }
            count++
        }
        return count
    }

    fun recipient(value: String) {
        // For example, "a😀" counts 2 scalars but is 5 UTF-8 bytes; both bounds must hold.
        require(scalarCount(value) in 1..256 && value.toByteArray(Charsets.UTF_8).size <= 1024)
        var hasVisible = false
        var index = 0
        while (index < value.length) {
            val codePoint = Character.codePointAt(value, index)
            index += Character.charCount(codePoint)
            val type = Character.getType(codePoint)
            require(type !in setOf(Character.CONTROL.toInt(), Character.FORMAT.toInt(), Character.SURROGATE.toInt(), Character.LINE_SEPARATOR.toInt(), Character.PARAGRAPH_SEPARATOR.toInt()))
            // At least one code point must be neither whitespace nor a space character, so an
            // all-space value fails.
            if (!Character.isWhitespace(codePoint) && !Character.isSpaceChar(codePoint)) hasVisible = true
        }
        require(hasVisible)
    }
}
