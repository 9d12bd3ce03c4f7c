/*
 * Allows only one prompt at a time. begin hands out a new serial id only when none is active,
 * cancel marks the active prompt, and complete clears it only for the matching id.
 */
package app.ralnotor.wallet.beta

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel

class WalletPromptSession : ViewModel() {
    var cancelling = false
        private set
    private var serial = 0L
    var id by mutableStateOf<Long?>(null)
        private set

    fun begin(): Long? {
        if (id != null) return null
        serial += 1
        id = serial
        cancelling = false
        return id
    }

    fun cancel() {
        if (id != null) cancelling = true
    }

    fun complete(expected: Long): Boolean {
        // A stale id from an earlier prompt returns false and leaves the current prompt active.
        if (id != expected) return false
        id = null
        cancelling = false
        return true
    }
}
