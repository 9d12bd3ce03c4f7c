package app.ralnotor.wallet.beta

interface PaymentAccountPort {
    /**
     * Null means no authenticated session is currently held.
     */
    fun current(): PaymentAccountSession?
    /** Clear only if `expected` is still current; a newer login/wallet session survives. */
    fun rejectUnauthorized(expected: PaymentAccountSession)
}
