/*
 * Holds a recovery phrase in the caller's char array and splits it into word ranges once, at
 * construction. Words are shown and compared from those ranges, so no joined string is built. The
 * constructor rejects phrases with an unsupported word count or an empty word. After close
 * zero-fills the array, both reading methods throw.
 */
package app.ralnotor.wallet.beta

internal class MnemonicSession(private val phrase: CharArray) : AutoCloseable {
    private val wordRanges: List<IntRange>
    private var closed = false

    init {
        val ranges = mutableListOf<IntRange>()
        var start = 0
        // Splits on single spaces only. "ab cd" gives 0..1 and 3..4, while a doubled, leading or
        // trailing space gives an empty range that fails the check below.
        phrase.forEachIndexed { index, character ->
            if (character == ' ') {
                ranges += start until index
                start = index + 1
            }
        }
        ranges += start until phrase.size
        wordRanges = ranges
        if (TronWalletSpec.SUPPORTED_MNEMONIC_WORDS.none { it == ranges.size } ||
            ranges.any { it.isEmpty() }
        ) {
            throw IllegalArgumentException("Unexpected recovery phrase length")
        }
    }

    val wordCount: Int get() = wordRanges.size

    fun displayWords(): List<String> {
        check(!closed) { "Recovery phrase is no longer available" }
        return wordRanges.map { range -> phrase.concatToString(range.first, range.last + 1) }
    }

    fun matches(wordIndex: Int, candidate: CharSequence): Boolean {
        check(!closed) { "Recovery phrase is no longer available" }
        val range = wordRanges.getOrNull(wordIndex) ?: return false
        var edgeStart = 0
        var edgeEnd = candidate.length
        // Whitespace around the candidate is ignored, so " abc " is compared as three characters.
        while (edgeStart < edgeEnd && candidate[edgeStart].isWhitespace()) edgeStart++
        while (edgeEnd > edgeStart && candidate[edgeEnd - 1].isWhitespace()) edgeEnd--
        val count = edgeEnd - edgeStart
        // Unequal lengths fail before any character is compared. An unknown index has already
        // returned false rather than thrown.
        if (count != range.count()) return false
        for (offset in 0 until count) {
            // Only ASCII capitals are folded to lower case.
            val raw = candidate[edgeStart + offset]
            val entered = if (raw in 'A'..'Z') raw + 32 else raw
            if (entered != phrase[range.first + offset]) return false
        }
        return true
    }

    override fun close() {
        if (!closed) {
            // This clears the caller's own array, because the constructor keeps that reference. A
            // second close does nothing, and wordCount still answers.
            phrase.fill('\u0000')
            closed = true
        }
    }
}
