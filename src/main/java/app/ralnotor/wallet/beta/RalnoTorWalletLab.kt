package app.ralnotor.wallet.beta

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.DateFormat
import java.util.Date

@Composable
internal fun ScreenTitle(title: String, subtitle: String) {
    Text(title, color = deepNavy, fontSize = 28.sp, fontWeight = FontWeight.SemiBold)
    Detail(subtitle)
}

@Composable
internal fun WalletCard(content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(surfaceColor, RoundedCornerShape(16.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        content = content,
    )
}

@Composable
internal fun Detail(text: String) {
    Text(text, color = muted, fontSize = 14.sp, lineHeight = 20.sp)
}

@Composable
internal fun Detail(text: WalletText) = Detail(text.localized())

@Composable
internal fun PrimaryButton(text: String, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: () -> Unit) {
    Button(onClick, modifier.fillMaxWidth(), enabled, RoundedCornerShape(16.dp)) {
        Text(text, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
internal fun SecondaryButton(text: String, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: () -> Unit) {
    OutlinedButton(onClick, modifier.fillMaxWidth(), enabled, RoundedCornerShape(16.dp)) {
        Text(text, color = navy, fontWeight = FontWeight.SemiBold)
    }
}

/** Date and time of an epoch-millisecond instant, in the wallet's language. */
@Composable
@ReadOnlyComposable
internal fun timeLabel(time: Long): String =
    DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, LocalConfiguration.current.locales[0]).format(Date(time))

/** Time of day only, for rows already grouped by date. */
@Composable
@ReadOnlyComposable
internal fun shortTimeLabel(time: Long): String =
    DateFormat.getTimeInstance(DateFormat.SHORT, LocalConfiguration.current.locales[0]).format(Date(time))
