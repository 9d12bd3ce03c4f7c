package app.ralnotor.wallet.beta

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.os.PersistableBundle
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import kotlin.text.Charsets

// Clip description extra that marks the copied recovery kit as sensitive.
private const val OFFICE_CLIP_EXTRA_IS_SENSITIVE = "android.content.extra.IS_SENSITIVE"

/**
 * Any failure, including a missing clipboard service, yields false instead of throwing; true means
 * the clip was set.
 */
private fun officeCopyRecoveryKit(context: Context, kit: OfficeRecoveryKit): Boolean = runCatching {
    val manager = requireNotNull(context.getSystemService(ClipboardManager::class.java))
    val text = "RalnoTor Recovery Kit\nuserId: " + kit.userId + "\ncodes:\n" +
        kit.codes.joinToString("\n")
    val data = ClipData.newPlainText("RalnoTor Recovery Kit", text)
    // The sensitive flag is attached only on API 33 and above; older versions get a plain clip.
    if (Build.VERSION.SDK_INT >= 33) {
        data.description.extras = PersistableBundle().apply {
            putBoolean(OFFICE_CLIP_EXTRA_IS_SENSITIVE, true)
        }
    }
    manager.setPrimaryClip(data)
    true
}.getOrDefault(false)

@Composable
private fun OfficePasteSecretButton(
    state: TextFieldState,
    maxChars: Int,
) {
    val context = LocalContext.current
    var unavailable by remember { mutableStateOf(false) }
    val paste = remember(context, maxChars, state) {
        {
            // Any error while reading the clipboard is treated like an empty clip.
            val s: String? = try {
                val cm: ClipboardManager? =
                    context.getSystemService(ClipboardManager::class.java)
                val clip: ClipData? = cm?.primaryClip
                val text = clip
                    ?.takeIf { it.itemCount > 0 }
                    ?.getItemAt(0)
                    ?.text
                // Trimming happens before the length check, so surrounding whitespace does not
                // count toward maxChars.
                text?.toString()?.trim()
            } catch (_: Throwable) {
                null
            }
            // Only a non-empty clip within maxChars and free of control
            // characters replaces the field's content.
            if (s == null || s.length !in 1..maxChars || s.any { Character.isISOControl(it) }) {
                unavailable = true
            } else {
                clearRecoveryInput(state)
                state.edit {
                    replace(0, length, s)
                }
                unavailable = false
            }
        }
    }
    TextButton(
        onClick = paste,
    ) {
        Text(text = stringResource(R.string.qrp_paste))
    }
    if (unavailable) {
        Text(
            text = stringResource(R.string.qrp_paste_unavailable),
            color = muted,
        )
    }
}

@Composable
private fun OfficeInputs(
    resolution: OObject,
    choice: OObject?,
    amount: String,
    setAmount: (String) -> Unit,
    recipient: String,
    setRecipient: (String) -> Unit,
) {
    if (resolution.bool("amountEditable")) {
        OutlinedTextField(
            value = amount,
            onValueChange = { next ->
                if (next.length <= 78 && next.all { it in '0'..'9' }) setAmount(next)
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.office_amount)) },
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Number,
            ),
        )
    } else {
        resolution.nullableObject("inputAmount")?.let { money ->
            Text(moneyDisplay(money))
        }
    }
    // The recipient field shows once a name was entered or a required
    // recipient_name is listed.
    val wantsRecipient = recipient.isNotBlank() ||
        objects(resolution, "requirements").any {
            it.bool("required") && it.string("field") == "recipient_name"
        }
    // The field also needs recipientName both allowed by the resolution and listed in the choice's
    // capabilities; a null choice hides it.
    if (wantsRecipient &&
        strings(resolution, "allowedPaymentFields").contains("recipientName") &&
        choice?.obj("capabilities")?.let { strings(it, "paymentFields") }
            ?.contains("recipientName") == true
    ) {
        Column {
            OutlinedTextField(
                value = recipient,
                onValueChange = { next ->
                    if (next.length <= 512 && next.toByteArray(Charsets.UTF_8).size <= 1024) {
                        setRecipient(next)
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.office_recipient)) },
            )
            // The hint stays only while the text still equals the decoded name; any edit removes
            // it.
            if (resolution.obj("recipient").string("verification") == "decoded_unverified" &&
                recipient == resolution.obj("recipient").string("name")
            ) {
                Text(
                    stringResource(R.string.qrp_decoded_recipient),
                    color = muted,
                )
            }
        }
    }
    // A required entry whose field is neither amount nor recipient_name always counts as unmet, so
    // the requirements text shows.
    if (objects(resolution, "requirements").any {
            it.bool("required") && when (it.string("field")) {
                "amount" -> if (resolution.bool("amountEditable")) {
                    amount.isBlank()
                } else {
                    resolution.nullableObject("inputAmount") == null
                }
                "recipient_name" -> recipient.isBlank()
                else -> true
            }
        }) {
        Text(stringResource(R.string.office_requirements))
    }
}
