/*
 * Validates a payment order snapshot and returns its frozen form. check walks the identifiers,
 * payer, quote, rate, fees, funding and refunds, and each rule goes through require or a string
 * check helper, so the first broken rule throws before anything is returned. The funding mode
 * picks the shape the order must have: office treasury, which has no funding, or customer
 * transfer, which needs the customerTransfer policy, an owner address and funding that matches the
 * quote. UNKNOWN mode still gets the quote and refund checks.
 */
package app.ralnotor.wallet.beta

import java.math.BigDecimal
import java.math.BigInteger

data class PaymentOrderPolicy(
    val customerTransfer: OrderCustomerTransferPolicy?
) {
    fun check(snapshot: PaymentOrderSnapshot): PaymentOrderSnapshot {
        snapshot.id.orderToken()
        require(snapshot.revision >= 0L)
        val terms = snapshot.terms
        terms.route.providerId.orderToken()
        terms.route.accountRef.orderToken()
        terms.route.environment.orderToken()
        terms.payer.subjectId.orderToken()
        terms.payer.customerBindingRef.orderToken()
        terms.payer.bindingRevision.orderToken()
        terms.payer.ownerAddress?.canonicalOrderAddress()
        val quote = terms.quote
        quote.id.orderToken()
        quote.termsHash.orderToken()
        // The recipient display name must be 1 to 200 characters, not all whitespace, with no
        // control characters.
        require(
            quote.recipient.displayName.isNotBlank() &&
                quote.recipient.displayName.length <= 200 &&
                quote.recipient.displayName.none(Char::isISOControl)
        )
        quote.recipient.reference.orderToken()
        quote.debit.checked(positive = true)
        quote.payee.checked(positive = true)
        // There can be at most 32 fee lines, and their codes must be unique. For example, two
        // lines coded "FX" map to one distinct code against a size of 2, so the check fails.
        require(quote.fees.size <= 32 && quote.fees.map(OrderFee::code).distinct().size == quote.fees.size)
        quote.fees.forEach { line ->
            line.code.orderToken()
            line.amount.checked()
        }
        val rate = quote.rate
        rate.sourceRef.orderToken()
        // The rate must convert exactly from the debit asset to the payee asset. Its text has at
        // most 38 integer digits with no leading zero and an optional fraction of 1 to 18 digits,
        // so "0.5" passes and "00.5" or "1." fail. "0" matches the pattern but fails the
        // greater-than-zero test.
        require(
            rate.baseAssetId == quote.debit.assetId &&
                rate.quoteAssetId == quote.payee.assetId &&
                rate.quoteUnitsPerBaseUnit.matches(Regex("(?:0|[1-9][0-9]{0,37})(?:\\.[0-9]{1,18})?")) &&
                BigDecimal(rate.quoteUnitsPerBaseUnit) > BigDecimal.ZERO &&
                rate.asOfMillis > 0L
        )
        // Both the quote expiry and the provider expiry must come strictly after the rate
        // timestamp. If they are equal, the check fails.
        require(quote.expiresAtMillis > rate.asOfMillis && quote.providerExpiresAtMillis > rate.asOfMillis)
        val funding = terms.funding
        when (terms.mode) {
            OrderFundingMode.OFFICE_TREASURY -> {
                // Treasury mode forbids funding in both the terms and the snapshot, and forbids a
                // payer owner address.
                require(funding == null && snapshot.funding == null && terms.payer.ownerAddress == null)
                require(terms.treasuryAuthorizationRef != null)
                terms.treasuryAuthorizationRef.orderToken()
                require(snapshot.treasury != null)
                val treasury = snapshot.treasury
                treasury.availableLimit?.checked()
                treasury.sourceLabel?.let { label ->
                    require(label.isNotBlank() && label.length <= 200 && label.none(Char::isISOControl))
                }
            }
            OrderFundingMode.CUSTOMER_TRANSFER -> {
                // A policy built with a null customerTransfer rejects every customer-transfer
                // order here.
                val policy = requireNotNull(customerTransfer)
                requireNotNull(terms.payer.ownerAddress)
                require(funding != null && snapshot.funding != null && snapshot.treasury == null)
                require(terms.treasuryAuthorizationRef == null)
                funding.intentId.orderToken()
                require(
                    funding.network == policy.network &&
                        funding.amount == quote.debit &&
                        funding.deadlineMillis > rate.asOfMillis
                )
                // The amount must fit in a Long, so "9223372036854775808" fails. Units that are
                // not numeric throw NumberFormatException from BigInteger.
                require(
                    funding.amount.assetId in setOf("TRX", "USDT") &&
                        funding.amount.decimals == 6 &&
                        BigInteger(funding.amount.units) <= BigInteger.valueOf(Long.MAX_VALUE)
                )
                funding.recipientAddress.canonicalOrderAddress()
                // The deposit address must differ from the payer's own address.
                require(funding.recipientAddress != terms.payer.ownerAddress)
                require(funding.requiredConfirmations in 1..10_000)
                // USDT funding must name the policy's official contract, and TRX funding must
                // carry no contract.
                if (funding.amount.assetId == "USDT") {
                    require(funding.tokenContract == policy.officialUsdtContract)
                } else {
                    require(funding.tokenContract == null)
                }
                snapshot.funding.transactionId?.orderTransactionId()
                snapshot.funding.receiptReference?.orderToken()
                snapshot.funding.confirmations?.let { value -> require(value >= 0) }
                snapshot.funding.confirmedAtMillis?.let { value -> require(value > 0L) }
                // A confirmed funding needs a transaction id, a receipt, a timestamp and enough
                // confirmations. A missing count is treated as -1 and fails, and with 20 required,
                // 19 fails.
                if (snapshot.funding.state == OrderFundingState.CONFIRMED) {
                    require(snapshot.funding.transactionId != null && snapshot.funding.receiptReference != null)
                    require(
                        snapshot.funding.confirmedAtMillis != null &&
                            (snapshot.funding.confirmations ?: -1) >= funding.requiredConfirmations
                    )
                }
            }
            // Funding checks are skipped in this mode.
            OrderFundingMode.UNKNOWN -> Unit
        }
        // There can be at most 100 refunds, and their ids must be unique.
        require(snapshot.refunds.size <= 100 && snapshot.refunds.map(PaymentOrderRefund::id).distinct().size == snapshot.refunds.size)
        snapshot.refunds.forEach { refund ->
            refund.id.orderToken()
            refund.amount.checked(positive = true)
            refund.transactionId?.orderTransactionId()
            refund.recipient?.canonicalOrderAddress()
            // An on-chain refund to the payer needs funding, the policy network, a recipient, the
            // funding asset and 6 decimals.
            if (refund.leg == OrderRefundLeg.PAYER_ONCHAIN) {
                require(
                    funding != null &&
                        refund.network == customerTransfer?.network &&
                        refund.recipient != null &&
                        refund.amount.assetId == funding.amount.assetId &&
                        refund.amount.decimals == 6
                )
                // A refund marked SUCCEEDED must record its transaction id.
                require(refund.status != OrderRefundState.SUCCEEDED || refund.transactionId != null)
            }
        }
        return snapshot.frozen()
    }
}

// The receiver forms of the check functions in PaymentOrderModel.kt, as the checks above call them.
internal fun String.orderToken() = orderToken(this)
internal fun String.orderTransactionId() = orderTransactionId(this)
internal fun String.canonicalOrderAddress() = canonicalOrderAddress(this)
