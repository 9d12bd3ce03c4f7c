/*
 * Filters and normalizes typed decimal amounts for a Compose text field. The field passes each
 * proposed edit through normalizeAmountEdit together with the current value, so the caller only
 * ever receives accepted text. amountForTransfer then trims an unfinished trailing dot before the
 * amount is used.
 */
package app.ralnotor.wallet.beta

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.material3.LocalTextStyle

internal fun normalizeAmountEdit(previous: TextFieldValue, proposed: TextFieldValue): TextFieldValue {
    // The length cap is checked on the raw edit, before any comma is converted.
    if (proposed.text.length > 64) return previous
    val text = proposed.text.replace(',', '.')
    // Commas have already become dots, so any other character rejects the edit, and the previous
    // value is kept with its selection.
    if (text.any { it !in '0'..'9' && it != '.' }) return previous
    if (text.count { it == '.' } > 1) return previous
    // Empty text is accepted unchanged so the field can be cleared.
    if (text.isEmpty()) return proposed

    // Leading zeros are dropped, and an empty whole part becomes "0", so ".5" turns into "0.5".
    val wholeDigits = text.substringBefore('.').trimStart('0').ifEmpty { "0" }
    val fractionDigits = text.substringAfter('.', "")
    if (wholeDigits.length > 13 || fractionDigits.length > 6) {
        return previous
    }

    // A dot with no fraction is kept, so "12." survives while the user is still typing.
    val normalized = wholeDigits + if ('.' in text) ".$fractionDigits" else ""
    // Example: "007.5" has shift 3 − 1 = 2, so a cursor at 5 moves to 3 in "7.5". For ".5" the
    // shift is −1, which moves offsets right.
    val shift = text.substringBefore('.').length - wholeDigits.length
    fun translated(offset: Int) = (offset - shift).coerceIn(0, normalized.length)
    // The selection and the IME composition range are both moved by the same shift, so they stay
    // aligned with the rewritten text.
    return proposed.copy(
        text = normalized,
        selection = TextRange(translated(proposed.selection.start), translated(proposed.selection.end)),
        composition = proposed.composition?.let { composition ->
            TextRange(translated(composition.start), translated(composition.end))
        },
    )
}

/**
 * Turns "12." into "12". Empty text stays empty.
 */
internal fun amountForTransfer(value: TextFieldValue): String = value.text.removeSuffix(".")

@Composable
internal fun WalletAmountField(
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    asset: TronAsset,
    enabled: Boolean = true,
    supportingText: @Composable (() -> Unit)? = null,
) {
    // Done closes the keyboard by clearing focus.
    val focusManager = LocalFocusManager.current
    OutlinedTextField(
        value = value,
        onValueChange = { onValueChange(normalizeAmountEdit(value, it)) },
        modifier = Modifier.fillMaxWidth().testTag("send_amount"),
        enabled = enabled,
        textStyle = LocalTextStyle.current.copy(fontSize = 24.sp, fontWeight = FontWeight.Medium),
        label = { Text("Amount") },
        placeholder = { Text("0.00") },
        suffix = { Text(asset.name, color = muted, fontSize = 14.sp) },
        supportingText = supportingText,
        singleLine = true,
        shape = RoundedCornerShape(16.dp),
        keyboardOptions = KeyboardOptions(
            autoCorrectEnabled = false,
            keyboardType = KeyboardType.Decimal,
            imeAction = ImeAction.Done,
        ),
        keyboardActions = KeyboardActions(onDone = { focusManager.clearFocus() }),
        colors = OutlinedTextFieldDefaults.colors(cursorColor = navy, focusedBorderColor = navy, unfocusedBorderColor = Color(0xFFD4CCE5), focusedLabelColor = navy),
    )
}
