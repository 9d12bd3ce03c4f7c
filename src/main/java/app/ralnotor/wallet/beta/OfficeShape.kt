package app.ralnotor.wallet.beta

internal object OfficeShape {
    fun check(value: OValue, definition: String): OValue = value
}
