/*
 * Picks three distinct word positions of a recovery phrase for the user to confirm. generate
 * shuffles every position with a SecureRandom, keeps the first three and sorts them. The
 * constructor checks again that there are exactly three distinct indices inside the word count, so
 * challenges built by hand follow the same rules.
 */
package app.ralnotor.wallet.beta

import java.security.SecureRandom

/** Random three-word recovery-phrase confirmation without retaining the phrase or answers. */
internal class BackupChallenge(
    val wordIndices: List<Int>,
    wordCount: Int = TronWalletSpec.MNEMONIC_WORDS,
) {
    init {
        require(wordCount in TronWalletSpec.SUPPORTED_MNEMONIC_WORDS)
        require(wordIndices.size == REQUIRED_WORDS && wordIndices.distinct().size == REQUIRED_WORDS)
        require(wordIndices.all { it in 0 until wordCount })
    }

    companion object {
        private const val REQUIRED_WORDS = 3

        fun generate(random: SecureRandom, wordCount: Int = TronWalletSpec.MNEMONIC_WORDS): BackupChallenge {
            require(wordCount in TronWalletSpec.SUPPORTED_MNEMONIC_WORDS)
            val indices = (0 until wordCount).toMutableList()
            // Fisher-Yates shuffle
            for (i in indices.lastIndex downTo 1) {
                // j runs from 0 to i inclusive, so an element may also stay in place.
                val j = random.nextInt(i + 1)
                val swapped = indices[i]
                indices[i] = indices[j]
                indices[j] = swapped
            }
            // Sorting puts the asked words in phrase order, for example positions 3, 7 and 11.
            return BackupChallenge(indices.take(REQUIRED_WORDS).sorted(), wordCount)
        }
    }
}
