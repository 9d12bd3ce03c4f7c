/*
 * Runs one QR scan at a time for the send draft: begin issues a ticket, received parses the scan,
 * and choose completes a payment with an amount after an asset pick. Results count only while the
 * ticket is current and the screen, draft, asset and send state still match the scan's start.
 * Every finishing path cancels, so each ticket or choice is used at most once.
 */
package app.ralnotor.wallet.beta

import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

class WalletQrDraftScan {
    private var attached = true
    private var ticket: WalletQrTicket? = null
    private var choice: WalletQrAssetChoice? = null

    /**
     * Cancels any earlier scan; after detach the new ticket is not stored, so its results are
     * ignored.
     */
    fun begin(draft: WalletSendDraft, asset: TronAsset): WalletQrTicket {
        cancel()
        return WalletQrTicket(draft, asset).also { created ->
            if (attached) {
                ticket = created
            }
        }
    }

    fun cancel() {
        ticket = null
        choice = null
    }

    fun detach() {
        attached = false
        cancel()
    }

    fun dismiss(expected: WalletQrAssetChoice): Boolean {
        if (choice !== expected) return false
        cancel()
        return true
    }

    /**
     * Ticket and asset are checked by identity and the draft by equality; a consumed draft or a
     * busy send also makes the scan stale.
     */
    private fun current(expected: WalletQrTicket, state: WalletQrScanState): Boolean =
        attached &&
            state.attached &&
            ticket === expected &&
            state.draft == expected.draft &&
            state.asset === expected.asset &&
            !state.draft.consumed(state.owner, state.revision) &&
            !state.sendingBusy

    fun received(
        expected: WalletQrTicket,
        input: String?,
        state: WalletQrScanState,
    ): WalletQrScanResult {
        if (ticket !== expected || choice != null) {
            return WalletQrScanResult.Ignored
        }
        if (!current(expected, state)) {
            cancel()
            return WalletQrScanResult.Ignored
        }
        val payload = input ?: return WalletQrScanResult.Ignored.also { cancel() }
        val payment = runCatching { walletPaymentQr(payload) }.getOrNull()
            ?: return WalletQrScanResult.Invalid.also { cancel() }
        // Without an amount only the address is filled and no asset is chosen.
        if (payment.amount == null) {
            cancel()
            return WalletQrScanResult.Apply(state.draft.copy(recipient = payment.address), null)
        }
        val nextChoice = WalletQrAssetChoice(expected, payment)
        choice = nextChoice
        return WalletQrScanResult.ChooseAsset(nextChoice)
    }

    fun choose(
        expected: WalletQrAssetChoice,
        asset: TronAsset,
        state: WalletQrScanState,
    ): WalletQrScanResult {
        if (choice !== expected) return WalletQrScanResult.Ignored
        if (!current(expected.ticket, state)) {
            cancel()
            return WalletQrScanResult.Ignored
        }
        // Never null here, since a choice is only created when the amount exists; the cursor lands
        // after the amount's last character.
        val amount = requireNotNull(expected.payment.amount)
        cancel()
        return WalletQrScanResult.Apply(
            draft = state.draft.copy(
                recipient = expected.payment.address,
                amount = TextFieldValue(amount, TextRange(amount.length)),
            ),
            asset = asset,
        )
    }
}
