/*
 * Converts between UTF-8 JSON bytes and the OValue tree, enforcing fixed bounds in both
 * directions. parse checks the raw byte count, decodes strictly as UTF-8, then hands the text to a
 * single-use recursive-descent Parser that moves one cursor forward and counts every value it
 * builds. encode walks the tree recursively into one shared StringBuilder, checking depth and
 * running length on each node, then checks the exact UTF-8 byte size at the end. Every violation
 * throws instead of returning a partial result.
 */
package app.ralnotor.wallet.beta

import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction

/** RFC 8259 text with UTF-8, strict duplicate rejection, and exact size bounds. */
internal object OfficeJson {
    /**
     * 32 × 1024 = 32,768 bytes.
     */
    const val REQUEST_LIMIT = 32 * 1024
    /**
     * 256 × 1024 = 262,144 bytes; this is the default limit for both parse and encode.
     */
    const val RESPONSE_LIMIT = 256 * 1024

    fun parse(bytes: ByteArray, limit: Int = RESPONSE_LIMIT): OValue {
        // The limit counts raw input bytes and is checked before decoding, so oversized input is
        // never decoded.
        require(bytes.size <= limit)
        // REPORT makes decode throw a CharacterCodingException on invalid UTF-8, instead of
        // silently substituting replacement characters.
        val decoder = Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
        return Parser(decoder.decode(ByteBuffer.wrap(bytes)).toString()).parse()
    }

    fun encode(value: OValue, limit: Int = RESPONSE_LIMIT): ByteArray {
        val output = StringBuilder()
        fun write(value: OValue, depth: Int) {
            // Checked on entry to every node. Depth 0 is the root, so values may sit at depths 0
            // to 32. output.length counts UTF-16 chars, so this check only stops runaway growth
            // early; the exact byte check comes after the walk.
            require(depth <= 32 && output.length <= limit)
            when (value) {
                is OString -> writeString(output, value.value)
                is ONumber -> {
                    // Only JSON number grammar is accepted: "-0.5e+3" passes, while "01", "1." and
                    // "+1" throw.
                    require(Regex("-?(?:0|[1-9][0-9]*)(?:\\.[0-9]+)?(?:[eE][+-]?[0-9]+)?").matches(value.value))
                    output.append(value.value)
                }
                is OBoolean -> output.append(value.value)
                ONull -> output.append("null")
                is OArray -> {
                    output.append('[')
                    // A comma is written before every element except the first, so no trailing
                    // comma appears.
                    value.values.forEachIndexed { index, child ->
                        if (index != 0) output.append(',')
                        write(child, depth + 1)
                    }
                    output.append(']')
                }
                is OObject -> {
                    output.append('{')
                    // Keys are written in the map's iteration order, so a LinkedHashMap from
                    // officeObject keeps insertion order.
                    value.fields.entries.forEachIndexed { index, (key, child) ->
                        if (index != 0) output.append(',')
                        writeString(output, key)
                        output.append(':')
                        write(child, depth + 1)
                    }
                    output.append('}')
                }
            }
        }
        write(value, 0)
        // Char count and UTF-8 length differ: "é" is 1 char but 2 bytes, so only this check
        // enforces the byte limit.
        return output.toString().toByteArray(Charsets.UTF_8).also {
            require(it.size <= limit)
        }
    }

    private fun writeString(output: StringBuilder, value: String) {
        // The result is discarded, so anything scalarCount throws aborts the write before the
        // opening quote is appended.
        OfficeUnicode.scalarCount(value)
        output.append('"')
        // Iterates UTF-16 chars; '/' and all non-ASCII chars are written unescaped.
        value.forEach { character ->
            when (character) {
                '"' -> output.append("\\\"")
                '\\' -> output.append("\\\\")
                '\b' -> output.append("\\b")
                '\u000C' -> output.append("\\f")
                '\n' -> output.append("\\n")
                '\r' -> output.append("\\r")
                '\t' -> output.append("\\t")
                else -> {
                    if (character.code < 32) output.append("\\u")
                        .append(character.code.toString(16).padStart(4, '0'))
                    else output.append(character)
                }
            }
        }
        output.append('"')
    }

    private class Parser(private val text: String) {
        private var index = 0
        /**
         * Counts every value in the whole document, across all depths, not per container.
         */
        private var nodes = 0
        /**
         * After the root value only whitespace may remain, so "1 2" throws.
         */
        fun parse(): OValue = value(0).also { space(); require(index == text.length) }

        private fun space() {
            // Only the four JSON whitespace chars are skipped.
            while (index < text.length && text[index] in " \t\r\n") index += 1
        }

        private fun take(character: Char): Boolean {
            space()
            if (index >= text.length || text[index] != character) return false
            index += 1
            return true
        }

        private fun value(depth: Int): OValue {
            // nodes is incremented before the comparison, so the 65,536th value passes and the
            // 65,537th throws.
            require(depth <= 32 && ++nodes <= 65_536)
            space()
            // Empty or all-whitespace input fails here.
            require(index < text.length)
            return when (text[index]) {
                '{' -> {
                    index += 1
                    val fields = mutableMapOf<String, OValue>()
                    if (!take('}')) {
                        do {
                            // string() does not skip whitespace itself, so it is skipped here
                            // before the key.
                            space()
                            val key = string()
                            // A repeated key throws even with an equal value, e.g. {"a":1,"a":1};
                            // take(':') runs only when the key is new.
                            require(key !in fields && take(':'))
                            fields[key] = value(depth + 1)
                        } while (take(','))
                        // A trailing comma as in {"a":1,} already fails in string(), which
                        // requires a quote.
                        require(take('}'))
                    }
                    OObject(fields)
                }
                '[' -> {
                    index += 1
                    val values = mutableListOf<OValue>()
                    if (!take(']')) {
                        // "[1,]" fails because value() reaches ']' in the number branch and fails
                        // the digit check.
                        do { values += value(depth + 1) } while (take(','))
                        require(take(']'))
                    }
                    OArray(values)
                }
                '"' -> OString(string())
                't' -> { literal("true"); OBoolean(true) }
                'f' -> { literal("false"); OBoolean(false) }
                'n' -> { literal("null"); ONull }
                else -> {
                    val start = index
                    if (text[index] == '-') index += 1
                    require(index < text.length)
                    // A leading 0 ends the integer part, so "012" leaves "12" unconsumed and the
                    // caller throws.
                    if (text[index] == '0') index += 1
                    else {
                        require(text[index] in '1'..'9')
                        while (index < text.length && text[index] in '0'..'9') index += 1
                    }
                    if (index < text.length && text[index] == '.') {
                        index += 1
                        val fractionStart = index
                        while (index < text.length && text[index] in '0'..'9') index += 1
                        require(index > fractionStart)
                    }
                    if (index < text.length && text[index] in "eE") {
                        index += 1
                        if (index < text.length && text[index] in "+-") index += 1
                        val exponentStart = index
                        while (index < text.length && text[index] in '0'..'9') index += 1
                        require(index > exponentStart)
                    }
                    // The cap of 256 chars covers sign, fraction and exponent. The text is kept
                    // unconverted, so no precision is lost.
                    require(index - start <= 256)
                    ONumber(text.substring(start, index))
                }
            }
        }

        private fun literal(value: String) {
            require(text.startsWith(value, index))
            index += value.length
        }

        private fun string(): String {
            require(index < text.length && text[index++] == '"')
            val output = StringBuilder()
            while (index < text.length) {
                val character = text[index++]
                when {
                    // scalarCount runs on the decoded text and its result is discarded; the
                    // decoded text itself is returned.
                    character == '"' -> return OfficeUnicode.scalarCount(output.toString())
                        .let { output.toString() }
                    // Raw control chars below 0x20 must be escaped; this throws the same exception
                    // type as require.
                    character.code < 32 -> throw IllegalArgumentException("Failed requirement.")
                    character != '\\' -> output.append(character)
                    else -> {
                        require(index < text.length)
                        when (val escape = text[index++]) {
                            '"', '\\', '/' -> output.append(escape)
                            'b' -> output.append('\b')
                            'f' -> output.append('\u000C')
                            'n' -> output.append('\n')
                            'r' -> output.append('\r')
                            't' -> output.append('\t')
                            'u' -> {
                                require(index + 4 <= text.length)
                                val hex = text.substring(index, index + 4)
                                // Digits are checked first because toInt(16) alone would accept a
                                // leading sign such as "+041".
                                require(hex.all { it in "0123456789abcdefABCDEF" })
                                output.append(hex.toInt(16).toChar())
                                index += 4
                            }
                            else -> error("Invalid JSON escape")
                        }
                    }
                }
            }
            // Reached when the text ends before a closing quote.
            error("Unterminated JSON string")
        }
    }
}

/**
 * When keys repeat in the pairs, the last value wins but keeps the first key's position.
 */
internal fun officeObject(vararg values: Pair<String, OValue>): OObject =
    OObject(linkedMapOf(*values))

internal fun officeString(value: String): OString = OString(value)

/**
 * A null input gives ONull; any string, including an empty one, gives an OString.
 */
internal fun officeNullable(value: String?): OValue = value?.let(::OString) ?: ONull
