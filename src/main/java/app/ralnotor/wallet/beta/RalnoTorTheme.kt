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

// The palette: lavender-tinted neutrals around a navy brand colour.
internal val navy = Color(0xFF2F3F8F)
internal val deepNavy = Color(0xFF1A1F47)
internal val muted = Color(0xFF6E6A82)
internal val danger = Color(0xFF9B3B32)
internal val green = Color(0xFF34735A)
internal val cloud = Color(0xFFF6F4FA)
internal val surfaceColor = Color(0xFFFFFFFF)
internal val softGreen = Color(0xFFE5F2E9)

// The same colours under the names some screens use; JvmName keeps their getters apart from the
// lower-case ones, which the JVM would otherwise give the same names.
@get:JvmName("getNavyAlias")
internal val Navy get() = navy
@get:JvmName("getDeepNavyAlias")
internal val DeepNavy get() = deepNavy
@get:JvmName("getMutedAlias")
internal val Muted get() = muted
@get:JvmName("getDangerAlias")
internal val Danger get() = danger
@get:JvmName("getSoftGreenAlias")
internal val SoftGreen get() = softGreen
