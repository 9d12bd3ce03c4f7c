// Stand-in for the servers the app talks to, on this machine: one HTTPS server on standin.ip:443 (the JDK hosts file
// points the host names the code names at that address; the trust store in stubs/standin makes its certificate trusted).
// It mounts the wallet's servers (TronStandIn) and the Office API (OfficeStandIn) under the paths the app calls.
package standin

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object StandInServer {
    private const val PASSWORD = "standin"
    private var server: HttpsServer? = null

    /** The Office API stand-in it serves; tests ask it for invites. */
    val office = OfficeStandIn()

    @Synchronized
    fun start() {
        if (server != null) return
        val keys = KeyStore.getInstance("PKCS12").apply {
            StandInServer::class.java.getResourceAsStream("/standin/standin.p12").use { load(it, PASSWORD.toCharArray()) }
        }
        val keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(keys, PASSWORD.toCharArray()) }
        val tls = SSLContext.getInstance("TLS", "SunJSSE").apply { init(keyManagers.keyManagers, null, null) }
        val address = InetSocketAddress(System.getProperty("standin.ip", "127.0.0.1"), 443)
        server = HttpsServer.create(address, 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/wallet-network/v1", TronStandIn())
            createContext("/office-api", office)
            executor = Executors.newFixedThreadPool(4) { Thread(it, "stand-in server").apply { isDaemon = true } }
            start()
        }
    }
}
