package app.ralnotor.wallet.beta

/**
 * UNKNOWN stands for a value outside the five named states.
 */
enum class OrderFundingState { REQUIRED, OBSERVED, CONFIRMED, MISMATCH, EXPIRED,
    /** A funding state this build does not understand. */
    UNKNOWN
}
