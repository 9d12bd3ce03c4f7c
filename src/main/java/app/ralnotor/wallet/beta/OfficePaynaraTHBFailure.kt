/*
 * An exception that carries a numeric status and an optional code behind a fixed generic message.
 */
package app.ralnotor.wallet.beta

class OfficePaynaraTHBFailure(val status: Int, val code: String?) :
    Exception("QR payment unavailable")
