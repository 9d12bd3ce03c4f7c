package app.ralnotor.wallet.beta

import java.math.BigInteger
import java.time.Instant

// The plain forms of the field readers in OObject.kt, for callers that pass the object as
// the first argument. A separate file, because both forms compile to the same JVM signature.

fun objects(value: OObject, key: String): List<OObject> = value.objects(key)

fun strings(value: OObject, key: String): List<String> = value.strings(key)

fun rev(value: OObject, key: String = "revision"): Long = value.rev(key)

fun time(value: OObject, key: String): Instant = value.time(key)

fun units(value: OObject): BigInteger = value.units()

fun number(value: OObject, key: String): Long = value.number(key)
