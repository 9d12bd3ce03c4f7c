// Stand-in for the Office API: a tiny JSON reader and writer, so the stand-in needs no JSON library.
// Objects are LinkedHashMaps, arrays Lists, numbers BigDecimal when read (any Number when written).
package standin

import java.math.BigDecimal

internal object OfficeStandInJson {
    fun write(value: Any?): String = StringBuilder().also { write(it, value) }.toString()

    private fun write(out: StringBuilder, value: Any?) {
        when (value) {
            null -> out.append("null")
            is Boolean -> out.append(value)
            is BigDecimal -> out.append(value.toPlainString())
            is Number -> out.append(value.toString())
            is String -> {
                out.append('"')
                for (c in value) when {
                    c == '"' -> out.append("\\\"")
                    c == '\\' -> out.append("\\\\")
                    c < ' ' -> out.append(String.format("\\u%04x", c.code))
                    else -> out.append(c)
                }
                out.append('"')
            }
            is Map<*, *> -> {
                out.append('{')
                value.entries.forEachIndexed { index, (key, child) ->
                    if (index > 0) out.append(',')
                    write(out, key as String); out.append(':'); write(out, child)
                }
                out.append('}')
            }
            is List<*> -> {
                out.append('[')
                value.forEachIndexed { index, child -> if (index > 0) out.append(','); write(out, child) }
                out.append(']')
            }
            else -> throw IllegalArgumentException("Not JSON")
        }
    }

    fun read(text: String): Any? = Reader(text).run { value().also { space(); require(at == text.length) } }

    private class Reader(val text: String) {
        var at = 0
        fun space() { while (at < text.length && text[at] in " \t\r\n") at++ }
        fun expect(c: Char) { space(); require(at < text.length && text[at] == c); at++ }
        fun value(): Any? {
            space(); require(at < text.length)
            return when (text[at]) {
                '{' -> {
                    at++; val map = LinkedHashMap<String, Any?>(); space()
                    if (text[at] == '}') { at++; return map }
                    do {
                        space(); val key = string(); expect(':')
                        // A repeated key in an object makes the read fail here, while the JSON
                        // standard only advises that names in an object be unique.
                        require(map.put(key, value()) == null)
                        space()
                    } while (text[at++] == ',')
                    require(text[at - 1] == '}'); map
                }
                '[' -> {
                    at++; val list = ArrayList<Any?>(); space()
                    if (text[at] == ']') { at++; return list }
                    do { list.add(value()); space() } while (text[at++] == ',')
                    require(text[at - 1] == ']'); list
                }
                '"' -> string()
                't' -> word("true", true)
                'f' -> word("false", false)
                'n' -> word("null", null)
                else -> {
                    val start = at
                    // The scan takes any run of sign, digit, dot and exponent characters and
                    // leaves the check to BigDecimal, which also accepts forms JSON does not, such
                    // as "+1", "01", "1." or ".5".
                    while (at < text.length && text[at] in "+-0123456789.eE") at++
                    BigDecimal(text.substring(start, at))
                }
            }
        }
        fun word(word: String, result: Any?): Any? { require(text.startsWith(word, at)); at += word.length; return result }
        fun string(): String {
            require(text[at] == '"'); at++
            val out = StringBuilder()
            while (true) {
                val c = text[at++]
                when {
                    c == '"' -> return out.toString()
                    c == '\\' -> when (val e = text[at++]) {
                        'u' -> { out.append(text.substring(at, at + 4).toInt(16).toChar()); at += 4 }
                        'n' -> out.append('\n'); 't' -> out.append('\t'); 'r' -> out.append('\r')
                        'b' -> out.append('\b'); 'f' -> out.append('\u000c')
                        else -> out.append(e)
                    }
                    else -> { require(c >= ' '); out.append(c) }
                }
            }
        }
    }
}

@Suppress("UNCHECKED_CAST")
internal fun Any?.obj(): Map<String, Any?> = this as Map<String, Any?>
internal fun Map<String, Any?>.str(key: String): String = this[key] as String
internal fun Map<String, Any?>.strOrNull(key: String): String? = this[key] as String?
internal fun Map<String, Any?>.obj(key: String): Map<String, Any?> = this[key].obj()

/** Checks that a request object carries exactly these keys. */
internal fun Map<String, Any?>.exactly(vararg keys: String): Map<String, Any?> = also { require(it.keys == keys.toSet()) }
