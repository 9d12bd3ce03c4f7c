/*
 * Holds a send form's in-progress state, including the amount field's cursor selection, and lets
 * Compose keep it across recreation. The companion's Saver flattens the draft into one list and
 * rebuilds it by position.
 */
package app.ralnotor.wallet.beta

import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

// A draft is tied to the owner and revision it was created for; once either
// differs, the draft counts as consumed.
data class WalletSendDraft(
    val owner: String,
    val revision: Long,
    val recipient: String = "",
    val amount: TextFieldValue = TextFieldValue(),
    val separateFrom: List<String> = emptyList()
) {
    /**
     * Returns true when either argument differs, so a draft made for revision 3 counts as consumed
     * when checked against revision 4, even with the same owner.
     */
    fun consumed(owner: String, revision: Long): Boolean =
        this.owner != owner || this.revision != revision

    /**
     * Restore reads indices 0 to 5 by position, so a new field must be added at the same position
     * in both lambdas. From index 6 on, only String entries are kept, and an empty separateFrom
     * list saves just six values.
     */
    companion object {
        // Saved as: owner, revision, recipient, amount text, selection start,
        // selection end, then the separateFrom entries.
        val Saver: Saver<WalletSendDraft, Any> = listSaver(
            save = { draft ->
                listOf(
                    draft.owner,
                    draft.revision,
                    draft.recipient,
                    draft.amount.text,
                    draft.amount.selection.start,
                    draft.amount.selection.end
                ) + draft.separateFrom
            },
            restore = { values ->
                WalletSendDraft(
                    owner = values[0] as String,
                    revision = values[1] as Long,
                    recipient = values[2] as String,
                    amount = TextFieldValue(
                        text = values[3] as String,
                        selection = TextRange(values[4] as Int, values[5] as Int)
                    ),
                    separateFrom = values.drop(6).filterIsInstance<String>()
                )
            }
        )
    }
}
