// Stand-in for the download hosts (hub.spigotmc.org, maven.elmakers.com, raw.githubusercontent.com,
// maven.fabricmc.net), which no machine here reaches: a small HTTP server on this machine that
// answers <host>/<path> from a folder laid out the same way, for use with -Dmappings.mirror.
package hosts

import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Serves [root] on [port] (0 takes a free one). A BuildData request with ?at=<commit> is answered
 * from that commit's folder under browse/, and a .jar that is a folder is sent zipped.
 */
class HostsServer(private val root: File, port: Int = 0) {
    /** Requests answered so far. */
    val hits = AtomicInteger()

    private val server = HttpServer.create(InetSocketAddress("localhost", port), 0)

    val port: Int get() = server.address.port

    init {
        server.createContext("/") { exchange ->
            hits.incrementAndGet()
            val at = exchange.requestURI.query?.split("&")?.firstOrNull { it.startsWith("at=") }?.substring(3)
            val path = if (at == null) exchange.requestURI.path else exchange.requestURI.path.replace("/browse/", "/browse/$at/")
            val file = File(root, path)
            val body = when {
                file.isFile -> file.readBytes()
                file.isDirectory && path.endsWith(".jar") -> zip(file)
                else -> null
            }
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            exchange.responseBody.use { out -> body?.let { out.write(it) } }
        }
        server.start()
    }

    private fun zip(dir: File): ByteArray {
        val bytes = ByteArrayOutputStream()
        ZipOutputStream(bytes).use { zip ->
            for (file in dir.walk().filter { it.isFile }) {
                zip.putNextEntry(ZipEntry(file.relativeTo(dir).invariantSeparatorsPath))
                zip.write(file.readBytes())
            }
        }
        return bytes.toByteArray()
    }
}

/** Arguments: the data folder and the port. */
fun main(args: Array<String>) {
    val server = HostsServer(File(args[0]), args[1].toInt())
    println("Serving ${args[0]} on http://localhost:${server.port}")
}
