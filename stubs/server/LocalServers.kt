// Stands in for the servers the app calls (campus portal, ERP, face ID, S3, MyGuardian, Google Maps web APIs):
// one HTTP (port 80) and one HTTPS (port 443) server on 127.0.0.1, answering from stubs/server/data.json and from
// what earlier requests stored. The test JVM reaches it through stubs/server/hosts (-Djdk.net.hosts.file) and
// trusts its certificate (target/server-keystore.p12, made by scripts/server-keystore.sh) as its trust store.
package server

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.BindException
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.zip.GZIPInputStream
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

internal class Req(val method: String, val path: String, val host: String, val query: Map<String, String>,
                   val body: ByteArray, val form: Map<String, String>, val auth: String)

internal class Reply(val code: Int, val body: JsonElement?, val headers: Map<String, String> = emptyMap(), val raw: ByteArray? = null)

internal val gson = Gson()
internal val data: JsonObject by lazy { JsonParser.parseString(File("stubs/server/data.json").readText()).asJsonObject }

internal fun obj(vararg fields: Pair<String, Any?>): JsonObject = gson.toJsonTree(mapOf(*fields)).asJsonObject
internal fun ok(vararg fields: Pair<String, Any?>) = Reply(200, obj(*fields))
internal fun fail(code: Int, reason: String) = Reply(code, obj("error" to true, "reason" to reason))
internal fun JsonObject.str(key: String): String? = get(key)?.takeUnless { it.isJsonNull }?.asString
internal fun JsonArray.objects(): List<JsonObject> = map { it.asJsonObject }

object LocalServers {
    /** Starts both servers once per JVM; later calls (also from other Robolectric sandboxes) do nothing. */
    @JvmStatic
    @Synchronized
    fun start() {
        if (System.getProperty("local.servers.started") != null) return
        System.setProperty("local.servers.started", "true")
        val https = HttpsServer.create()
        https.httpsConfigurator = HttpsConfigurator(sslContext())
        for ((server, port) in listOf(HttpServer.create() to 80, https to 443)) {
            try {
                server.bind(InetSocketAddress("127.0.0.1", port), 0)
            } catch (e: BindException) {
                println("LocalServers: port $port is taken, another JVM serves it")
                continue
            }
            server.createContext("/") { handle(it) }
            server.start()
        }
    }

    private fun sslContext(): SSLContext {
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val keys = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("javax.net.ssl.trustStore")).use { keys.load(it, password) }
        val factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        factory.init(keys, password)
        return SSLContext.getInstance("TLS").apply { init(factory.keyManagers, null, null) }
    }

    private fun handle(ex: HttpExchange) {
        val reply = try {
            var body = ex.requestBody.readBytes()
            if (ex.requestHeaders.getFirst("Content-Encoding") == "gzip") body = GZIPInputStream(body.inputStream()).readBytes()
            val form = if (ex.requestHeaders.getFirst("Content-Type")?.startsWith("application/x-www-form-urlencoded") == true)
                decode(String(body)) else emptyMap()
            val req = Req(ex.requestMethod, ex.requestURI.path, ex.requestHeaders.getFirst("Host")?.substringBefore(':') ?: "",
                decode(ex.requestURI.rawQuery ?: ""), body, form, ex.requestHeaders.getFirst("Authorization") ?: "")
            // -Dlocal.servers.down=<path,...> (or System.setProperty in a test): those paths answer 503
            if (req.path in System.getProperty("local.servers.down", "").split(',')) fail(503, "Service unavailable")
            else synchronized(this) { route(req) }
        } catch (e: Exception) {
            fail(500, e.toString())
        }
        val bytes = reply.raw ?: reply.body?.toString()?.toByteArray() ?: ByteArray(0)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        reply.headers.forEach { (name, value) -> ex.responseHeaders.set(name, value) }
        ex.sendResponseHeaders(reply.code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun decode(s: String): Map<String, String> = s.split('&').filter { '=' in it }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
    }

    private fun route(r: Req): Reply = when {
        // Path-style S3 requests, which put the bucket name in the path and which S3 also accepts,
        // are not recognized here. They fall through to Campus.handle.
        r.host.startsWith("example-face-bucket.") -> Campus.s3(r)
        r.path.startsWith("/myGuardian/") -> MyGuardian.handle(r)
        r.path.startsWith("/maps/api/") -> Maps.handle(r)
        else -> Campus.handle(r)
    }
}
