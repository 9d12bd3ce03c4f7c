/*
 * Hides its whole subtree from autofill and, on Android 11 and later, from content capture. When
 * asked for its view structure, it reports a single empty node.
 */
package app.ralnotor.wallet.beta

import android.content.Context
import android.os.Build
import android.view.ViewStructure
import android.widget.FrameLayout

internal class WalletPrivateViewRoot(context: Context) : FrameLayout(context) {
    init {
        importantForAutofill = IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            importantForContentCapture = IMPORTANT_FOR_CONTENT_CAPTURE_NO_EXCLUDE_DESCENDANTS
        }
    }

    override fun dispatchProvideAutofillStructure(structure: ViewStructure, flags: Int) {
        structure.apply {
            setAutofillId(this@WalletPrivateViewRoot.autofillId)
            // The node keeps the view's autofill id but has no type or value and is marked
            // sensitive, and it is then emptied like the assist structure.
            setAutofillType(AUTOFILL_TYPE_NONE)
            setAutofillValue(null)
            setDataIsSensitive(true)
        }
        emptyStructure(structure)
    }

    override fun dispatchProvideStructure(structure: ViewStructure) {
        emptyStructure(structure)
    }

    private fun emptyStructure(structure: ViewStructure) {
        // Both structure paths report only the generic FrameLayout class, no text and zero
        // children, so descendants are never described.
        structure.setClassName(FrameLayout::class.java.name)
        structure.text = null
        structure.childCount = 0
    }
}
