package app.ralnotor.wallet.beta

import java.text.Normalizer
import java.util.Locale

/**
 * Folds a choice label to the form a user would read: two labels that fold alike cannot be told
 * apart on screen.
 */
internal object OfficeLabelFold {
    fun fold(label: String): String =
        Normalizer.normalize(label, Normalizer.Form.NFKC)
            .uppercase(Locale.ROOT).lowercase(Locale.ROOT)
            .replace(Regex("\\s+"), " ")
            .trim()
}
