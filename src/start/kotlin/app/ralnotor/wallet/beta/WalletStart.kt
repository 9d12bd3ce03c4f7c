// The start: runs the app under Robolectric as a phone would, with the stand-ins and the stand-in servers, and takes
// the person's input line by line (see README), and plays the parts of the outside world: the office that invites,
// another wallet that pays, the phone's screen lock setting, and the loss of the phone's passkeys.
package app.ralnotor.wallet.beta

import android.app.KeyguardManager
import java.math.BigDecimal
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.PasskeyStandIn
import standin.StandInServer
import standin.TronStandIn

/**
 * JUnitCore runs the class below, so the Robolectric runner builds the Android environment before
 * run starts. Each failure's trace is printed, and the process exits 1 unless every test passed.
 */
fun main() {
    val result = JUnitCore().run(WalletStart::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class WalletStart {
    @Test
    fun run() {
        // A daemon thread reads stdin into this queue. The loop can then keep the phone moving
        // while no input comes, and the reader does not hold the JVM open. At end of input it
        // queues quit, which ends the loop.
        val lines = LinkedBlockingQueue<String>()
        Thread {
            System.`in`.bufferedReader().forEachLine { lines.put(it) }
            lines.put("quit")
        }.apply { isDaemon = true }.start()
        val phone = PhoneScreen().launch()
        var shown: List<String>? = null
        while (true) {
            phone.news().forEach(::println)
            val screen = phone.texts()
            // The screen is printed only when its texts change or after a command, since shown is
            // cleared at the end of each pass.
            if (screen != shown) {
                shown = screen
                println("---- ${phone.top}\n" + screen.joinToString("\n") + "\n> ")
            }
            // Waits up to 100 ms for a line. When none comes, the phone is advanced 100 ms and the
            // loop starts again.
            val line = lines.poll(100, TimeUnit.MILLISECONDS)?.trim() ?: run { phone.wait(100); null } ?: continue
            // For example, "type Name = Bob" gives command "type" and rest "Name = Bob". An empty
            // line gives the command "", which does nothing.
            val (command, rest) = line.split(' ', limit = 2).let { it[0] to it.getOrElse(1) { "" }.trim() }
            // A failing command prints "! " and its message, and the loop carries on.
            runCatching {
                when (command) {
                    "tap" -> phone.tap(rest)
                    "type" -> if ('=' in rest) phone.type(rest.substringBefore('=').trim(), rest.substringAfter('=').trim()) else phone.type(null, rest)
                    "scan" -> phone.scan(rest.ifEmpty { null })
                    "back" -> phone.back()
                    "launch" -> phone.launch()
                    // The phone's clock and real time pass together, so that the app's network calls are answered.
                    "wait" -> {
                        val start = System.nanoTime()
                        // wait 2.5 gives 25 steps of 100 ms, and a non-number waits 1 s. wait 0.05
                        // gives 0 steps and so does nothing.
                        val steps = (rest.toDoubleOrNull() ?: 1.0).times(10).toLong()
                        for (step in 1..steps) {
                            phone.wait(100)
                            // Each step sleeps until step × 100 ms have passed since start, not a
                            // fixed 100 ms, so slow steps do not add up. The sleep is clamped at 0
                            // when behind.
                            Thread.sleep(maxOf(0L, step * 100 - (System.nanoTime() - start) / 1_000_000))
                        }
                    }
                    "invite" -> println("(office invitation) " + StandInServer.office.invite(rest))
                    "pay" -> {
                        // Anything other than exactly three whitespace-separated words fails the
                        // require, and its message shows the usage.
                        val (address, amount, asset) = rest.split(Regex("\\s+")).also { require(it.size == 3) { "pay ADDRESS AMOUNT TRX|USDT" } }
                        // Six decimals: "1.5" gives 1 500 000. longValueExact throws on a seventh
                        // decimal or on overflow.
                        val units = BigDecimal(amount).movePointRight(6).longValueExact()
                        // Another wallet with enough for the amount and its fee.
                        val other = TronPublicAddress.canonical("41" + "33".repeat(20))
                        // pay … 2 TRX funds 102 000 000 TRX units and no USDT. Any other asset
                        // funds only the 100 000 000.
                        TronStandIn.fund(other, 100_000_000 + if (asset == "TRX") units else 0, if (asset == "USDT") units else 0)
                        println("(another wallet sent $amount $asset) " + TronStandIn.transfer(other, address, asset, units))
                    }
                    "screenlock" -> shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager::class.java))
                        .setIsDeviceSecure(rest != "off")
                    "passkeys" -> {
                        // Only "passkeys lost" is accepted.
                        require(rest == "lost") { "passkeys lost" }
                        PasskeyStandIn.reset()
                        println("(the phone's passkey provider holds no passkeys now)")
                    }
                    "quit" -> return
                    "" -> Unit
                    else -> println(
                        "commands: tap TEXT | type TEXT | type FIELD = TEXT | scan TEXT | scan | back | launch | wait SECONDS | " +
                            "invite | invite PREFIX | pay ADDRESS AMOUNT TRX|USDT | screenlock off|on | passkeys lost | quit",
                    )
                }
            }.onFailure { println("! ${it.message}") }
            // Forces the screen to print after every command, even when it is unchanged.
            shown = null
        }
    }
}
