package app.ralnotor.wallet.beta

/**
 * UNKNOWN keeps an unrecognised mode apart from both known funding sources.
 */
enum class OrderFundingMode { OFFICE_TREASURY,
    CUSTOMER_TRANSFER,
    /** A funding mode this build does not understand. */
    UNKNOWN
}
