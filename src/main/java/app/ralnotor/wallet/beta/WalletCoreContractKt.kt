package app.ralnotor.wallet.beta

/**
 * Counts runs of non-whitespace, so "  a  b " gives 2 and empty input gives 0.
 */
fun recoveryWordCount(input: CharSequence): Int {
    var count = 0
    var inWord = false
    for (char in input) {
        if (char.isWhitespace()) {
            inWord = false
        } else if (!inWord) {
            inWord = true
            count++
        }
    }
    return count
}
