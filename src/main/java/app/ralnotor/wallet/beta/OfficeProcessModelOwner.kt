package app.ralnotor.wallet.beta

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

/** Process-wide owner of a single ViewModelStore. */
internal object OfficeProcessModelOwner : ViewModelStoreOwner {
    /**
     * Created once per process and never cleared here, so its ViewModels live as long as the
     * process.
     */
    override val viewModelStore: ViewModelStore = ViewModelStore()
}
