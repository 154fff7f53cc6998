/*
 * Runs a local HTTP server for tests. The object starts it on first use, at the port of the
 * mirage.cloud system property. Tests set key, calls and answered between requests while the
 * handler reads them on the server's thread, hence @Volatile and a copy-on-write list for posts. A
 * wrong bearer key gets 401 first; any POST is recorded as "path body"; GET /api/bridge reports
 * answered; every other GET returns calls.
 */
package ai.melsara.mirage

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI
import java.util.concurrent.CopyOnWriteArrayList

/** A test HTTP server on 127.0.0.1, at the port the build gave `mirage.cloud`. */
object TestCloud {
    @Volatile var key = "k1"
    @Volatile var calls = """{"calls":[]}"""
    @Volatile var answered = true
    val posts = CopyOnWriteArrayList<String>()

    init {
        HttpServer.create(InetSocketAddress("127.0.0.1", URI(System.getProperty("mirage.cloud")).port), 0).apply {
            createContext("/") { ex ->
                val path = ex.requestURI.path
                val (code, body) = when {
                    ex.requestHeaders.getFirst("Authorization") != "Bearer $key" -> 401 to ""
                    ex.requestMethod == "POST" -> { posts += path + " " + ex.requestBody.readBytes().decodeToString(); 200 to "{}" }
                    path == "/api/bridge" -> 200 to """{"answered":$answered}"""
                    else -> 200 to calls
                }
                val bytes = body.toByteArray()
                // Length -1 tells HttpExchange there is no body, while 0 would mean chunked.
                ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            }
            start()
        }
    }

    /**
     * An ended call lasts one minute, so start 1000 gives end 61000, and an open one gets null.
     * extra must begin with a comma.
     */
    fun call(id: String, from: String, start: Long, ended: Boolean = true, extra: String = "") =
        """{"id":"$id","from":"$from","start":$start,"end":${if (ended) start + 60_000 else null},"kind":"SCAM"$extra}"""

    /**
     * Replaces the whole list of calls served.
     */
    fun serve(vararg call: String) { calls = """{"calls":[${call.joinToString(",")}]}""" }

    /** Waits for a condition that another thread makes true. */
    fun until(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        // Polls every 20 ms and fails with "timed out" after 10 s.
        while (!what()) { check(System.currentTimeMillis() < end) { "timed out" }; Thread.sleep(20) }
    }
}
