/*
 * Checks the app's resources under Robolectric. Each id in the checked-in R class must match what
 * a lookup by name returns, and the funds-shortfall message must end with the fee clause only for
 * TRX.
 */
package app.ralnotor.wallet.beta

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @Test
    fun everyIdOfTheCheckedInRResolvesToItsResource() {
        val context = RuntimeEnvironment.getApplication()
        val res = context.resources
        for (type in R::class.java.declaredClasses) {
            for (field in type.declaredFields) {
                // Style names may hold dots, which R field names spell with underscores, so only
                // style fields are turned back to dotted names before the lookup.
                val name = field.name.replace('_', '.').takeIf { type.simpleName == "style" } ?: field.name
                assertEquals("${type.simpleName}.$name", field.getInt(null), res.getIdentifier(name, type.simpleName, context.packageName))
            }
        }
        assertTrue(context.getString(R.string.app_name).isNotBlank())
    }

    @Test
    fun shortfallMessageEndsRightWithAndWithoutTheFeeClause() {
        val res = RuntimeEnvironment.getApplication().resources
        // The message gets 1 unit available against 3 required; only the asset differs between the
        // two calls.
        fun message(asset: String) = walletFundsMessage(
            org.json.JSONObject("{\"funds\":{\"asset\":\"$asset\",\"available_units\":\"1\",\"required_units\":\"3\"}}"), asset,
        ).resolve(res)
        assertTrue(message("USDT"), message("USDT").endsWith("to cover the transfer."))
        assertTrue(message("TRX"), message("TRX").endsWith("to cover the transfer and fee changes."))
    }
}
