/*
 * Provides a recovery-secret text field whose storage is wiped when it leaves composition, whose
 * semantics carry bullets instead of the text, and whose edits are length-limited. Callers get
 * state from rememberRecoveryInput and pass it to RecoverySecretInput. They may wrap the subtree
 * in RecoveryInputPrivacy so the autofill composition locals are null. clearRecoveryInput empties
 * both the text and its undo history, and it runs when the remembered state is disposed.
 */
package app.ralnotor.wallet.beta

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicSecureTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.input.InputTransformation
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.foundation.text.input.TextObfuscationMode
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalAutofill
import androidx.compose.ui.platform.LocalAutofillManager
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.editableText
import androidx.compose.ui.semantics.inputText
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/** Remembers recovery input storage and clears it when the input leaves composition. */
@Composable
fun rememberRecoveryInput(): TextFieldState {
    // The buffer is remembered once per call site, so recompositions keep editing the same text.
    val state = remember { TextFieldState() }
    // Keyed on the state, so the wipe is tied to this buffer and runs when the caller leaves
    // composition.
    DisposableEffect(state) { onDispose { state.clearRecoveryInput() } }
    return state
}

/** Replaces the recovery input with an empty text and clears its undo history. */
@OptIn(ExperimentalFoundationApi::class)
fun TextFieldState.clearRecoveryInput() {
    // edit leaves edit mode even if the commit throws.
    edit { replace(0, length, "") }
    // Without this, undo history would still hold the earlier text, and an undo could bring it
    // back after clearing.
    undoState.clearHistory()
}

/**
 * Secure recovery field that exposes only bullet placeholders to semantics. With [showWords] the entered text is
 * also shown below the field, hidden from semantics.
 */
@Composable
fun RecoverySecretInput(
    state: TextFieldState,
    label: String,
    modifier: Modifier = Modifier,
    maxChars: Int = 512,
    showWords: Boolean = false,
    singleWord: Boolean = false,
) {
    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(label, color = Muted, style = MaterialTheme.typography.labelLarge)
        // Remembered per state and label; the lambda reads state.text whenever semantics are
        // computed, so the bullet count follows the current length.
        val secretSemantics: SemanticsPropertyReceiver.() -> Unit = remember(state, label) {
            {
                // The field is named by its label, so it can be found and read out.
                contentDescription = label
                // Same length as the real text, so a 12-character entry gives 12 bullets and the
                // characters themselves are never put into semantics.
                val hiddenText = AnnotatedString("•".repeat(state.text.length))
                editableText = hiddenText
                inputText = hiddenText
            }
        }
        val textStyle = MaterialTheme.typography.bodyLarge.copy(color = DeepNavy)
        val keyboardOptions = KeyboardOptions(
            autoCorrectEnabled = false,
            keyboardType = KeyboardType.Password,
            imeAction = if (singleWord) ImeAction.Next else ImeAction.Done,
        )
        // Runs on each edit against the whole resulting text; rejecting restores the text as it
        // was before that edit.
        val inputTransformation = remember(singleWord, maxChars) {
            InputTransformation {
                // With maxChars 512, a paste that would make 520 characters is rejected whole
                // rather than truncated.
                if (length > maxChars) {
                    revertAllChanges()
                } else if (singleWord && asCharSequence().any { it !in 'a'..'z' && it !in 'A'..'Z' }) {
                    // Reached when singleWord is set and any character falls outside ASCII a–z or
                    // A–Z, such as a space or digit, so pasting "two words" leaves the field
                    // unchanged.
                    revertAllChanges()
                }
            }
        }
        BasicSecureTextField(
            state = state,
            modifier = Modifier.fillMaxWidth().padding(top = 6.dp).semantics(properties = secretSemantics).border(1.dp, Muted, RoundedCornerShape(16.dp)).padding(16.dp),
            inputTransformation = inputTransformation,
            textStyle = textStyle,
            keyboardOptions = keyboardOptions,
            textObfuscationMode = TextObfuscationMode.Hidden,
        )
        // The plain text appears only when showWords is set; clearAndSetSemantics with an empty
        // block keeps it out of the semantics tree.
        if (showWords) {
            Text(
                state.text.toString(),
                modifier = Modifier.fillMaxWidth().padding(top = 12.dp).clearAndSetSemantics {},
                color = DeepNavy,
            )
        }
    }
}

/** Strip autofill from the entire recovery subtree. */
@Composable
fun RecoveryInputPrivacy(content: @Composable () -> Unit) {
    // Both autofill locals read null anywhere inside content, including nested fields.
    CompositionLocalProvider(
        LocalAutofill provides null,
        LocalAutofillManager provides null,
        content = content,
    )
}
