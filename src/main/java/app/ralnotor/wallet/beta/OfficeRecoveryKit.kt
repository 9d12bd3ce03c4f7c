/*
 * Keeps a user's recovery codes in a read-only copy, and its toString hides them.
 */
package app.ralnotor.wallet.beta

import java.util.Collections

class OfficeRecoveryKit(
    val userId: String,
    codes: List<String>,
) {
    val codes: List<String> = Collections.unmodifiableList(ArrayList(codes))

    override fun toString(): String = "OfficeRecoveryKit(redacted)"
}
