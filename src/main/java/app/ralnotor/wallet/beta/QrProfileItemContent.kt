/*
 * Renders one clickable list row per index from label pairs: the second value is shown and the
 * first is stored on click. Both MutableState holders are shared with the caller, so it sees the
 * new country and the closed list.
 */
package app.ralnotor.wallet.beta

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Country row: picking it stores the country code and closes the list.
class QrProfileItemContent(
    private val items: List<Pair<String, String>>,
    private val countryDelegate: MutableState<String>,
    private val countriesOpenDelegate: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index is outside items, so the list's item count must come from this same
        // items list.
        val pair = items[index]
        Text(
            text = pair.second,
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    countryDelegate.value = pair.first
                    countriesOpenDelegate.value = false
                }
                .padding(vertical = 12.dp)
        )
    }
}
