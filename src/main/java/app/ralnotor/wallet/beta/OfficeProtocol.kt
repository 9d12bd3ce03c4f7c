package app.ralnotor.wallet.beta

import java.math.BigInteger
import java.time.Instant

/**
 * Throws ClassCastException if any array element is not an object.
 */
fun OObject.objects(key: String): List<OObject> = array(key).map { it as OObject }

fun OObject.strings(key: String): List<String> = array(key).map { (it as OString).value }

/**
 * Non-numeric text throws NumberFormatException; zero or negative throws IllegalArgumentException.
 */
fun OObject.rev(key: String = "revision"): Long = string(key).toLong().also { require(it > 0) }

fun OObject.time(key: String): Instant = Instant.parse(string(key))

fun OObject.units(): BigInteger = BigInteger(string("units"))

fun OObject.number(key: String): Long = (get(key) as ONumber).value.toLong()
