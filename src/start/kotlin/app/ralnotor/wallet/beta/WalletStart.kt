// The start: runs the app under Robolectric as a phone would, with the stand-ins and the stand-in servers, and takes
// the person's input line by line (see README).
package app.ralnotor.wallet.beta

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

fun main() {
    val result = JUnitCore().run(WalletStart::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class WalletStart {
    @Test
    fun run() {
        val lines = LinkedBlockingQueue<String>()
        Thread {
            System.`in`.bufferedReader().forEachLine { lines.put(it) }
            lines.put("quit")
        }.apply { isDaemon = true }.start()
        val phone = PhoneScreen().launch()
        var shown = emptyList<String>()
        while (true) {
            val screen = phone.texts()
            if (screen != shown) {
                shown = screen
                println("---- ${phone.activity.javaClass.simpleName}\n" + screen.joinToString("\n") + "\n> ")
            }
            val line = lines.poll(100, TimeUnit.MILLISECONDS)?.trim() ?: run { phone.wait(100); null } ?: continue
            val (command, rest) = line.split(' ', limit = 2).let { it[0] to it.getOrElse(1) { "" }.trim() }
            runCatching {
                when (command) {
                    "tap" -> phone.tap(rest)
                    "type" -> if ('=' in rest) phone.type(rest.substringBefore('=').trim(), rest.substringAfter('=').trim()) else phone.type(null, rest)
                    "scan" -> phone.scan(rest.ifEmpty { null })
                    "back" -> phone.back()
                    "wait" -> phone.wait((rest.toDoubleOrNull() ?: 1.0).times(1000).toLong())
                    "quit" -> return
                    "" -> Unit
                    else -> println("commands: tap TEXT | type TEXT | type FIELD = TEXT | scan TEXT | scan | back | wait SECONDS | quit")
                }
            }.onFailure { println("! ${it.message}") }
            shown = emptyList()
        }
    }
}
