/*
 * Immutable list node of the OValue tree, compared element by element in order.
 */
package app.ralnotor.wallet.beta

import java.util.ArrayList
import java.util.Collections

class OArray(values: List<OValue>) : OValue {
    /**
     * Copying before wrapping keeps later changes to the caller's list out.
     */
    val values: List<OValue> = Collections.unmodifiableList(ArrayList(values))
    override fun equals(other: Any?): Boolean = other is OArray && values == other.values
    override fun hashCode(): Int = values.hashCode()
}
