package app.ralnotor.wallet.beta

/**
 * Only one acceptance policy is named; any other policy value belongs in UNKNOWN.
 */
enum class OrderAcceptancePolicy { CONFIRMED_BEFORE_DEADLINE_ELSE_MANUAL_REVIEW,
    /** A policy value this build does not understand. */
    UNKNOWN
}
