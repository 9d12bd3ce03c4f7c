@file:JvmName("OfficeJsonKt")

package app.ralnotor.wallet.beta

/**
 * Argument order is kept. A repeated key keeps its first position and takes the last value.
 */
internal fun officeObject(vararg values: Pair<String, OValue>): OObject =
    OObject(linkedMapOf(*values))

internal fun officeString(value: String): OString = OString(value)

internal fun officeNullable(value: String?): OValue = value?.let(::OString) ?: ONull
