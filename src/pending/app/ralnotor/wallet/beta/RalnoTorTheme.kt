package app.ralnotor.wallet.beta

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
internal fun RalnoTorTheme(content: @Composable () -> Unit) {
    // Only a light scheme is built; roles not set here keep the lightColorScheme defaults.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = navy,
            onPrimary = Color.White,
            secondary = green,
            background = cloud,
            onBackground = deepNavy,
            surface = surfaceColor,
            onSurface = deepNavy,
            surfaceVariant = Color(0xFFEDE8F5),
            onSurfaceVariant = muted,
            error = danger,
            outline = Color(0xFFB9B5C8),
        ),
        content = content,
    )
}
