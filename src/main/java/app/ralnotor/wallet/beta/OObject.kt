/*
 * Wraps an ordered, read-only copy of the fields and reads them through typed accessors that fail
 * fast. A missing key throws IllegalArgumentException, and a value of the wrong type throws
 * ClassCastException. Extensions build on these to read lists, positive revisions, instants and
 * numbers.
 */
package app.ralnotor.wallet.beta

import java.math.BigInteger
import java.time.Instant
import java.util.Collections

class OObject(fields: Map<String, OValue>) : OValue {
    val fields: Map<String, OValue> = Collections.unmodifiableMap(LinkedHashMap(fields))

    operator fun get(key: String): OValue = fields[key] ?: throw IllegalArgumentException("Missing field")
    fun string(key: String): String = (get(key) as OString).value
    fun bool(key: String): Boolean = (get(key) as OBoolean).value
    fun obj(key: String): OObject = get(key) as OObject
    fun array(key: String): List<OValue> = (get(key) as OArray).values
    /**
     * An ONull value becomes null, yet an absent key still throws from get.
     */
    fun nullableObject(key: String): OObject? = when (val value = get(key)) {
        ONull -> null
        else -> value as OObject
    }
    fun nullableString(key: String): String? = when (val value = get(key)) {
        ONull -> null
        else -> (value as OString).value
    }
    /**
     * Returns a new object and leaves the receiver unchanged. An existing key keeps its position
     * and takes the new value.
     */
    fun with(key: String, value: OValue): OObject = OObject(fields + (key to value))
    override fun equals(other: Any?): Boolean = other is OObject && fields == other.fields
    override fun hashCode(): Int = fields.hashCode()
}

fun OObject.objects(key: String): List<OObject> = array(key).map { it as OObject }

fun OObject.strings(key: String): List<String> = array(key).map { (it as OString).value }

/**
 * "42" gives 42, "0" or a negative fails require, and non-digits fail toLong.
 */
fun OObject.rev(key: String = "revision"): Long = string(key).toLong().also { require(it > 0) }

fun OObject.time(key: String): Instant = Instant.parse(string(key))

fun OObject.units(): BigInteger = BigInteger(string("units"))

fun OObject.number(key: String): Long = (get(key) as ONumber).value.toLong()
