// Stand-in for the chat backend behind api.host.example and backend.example, which can't be had
// here. It serves both names over HTTPS on 127.0.0.1:443: the hosts file beside it points them at
// this machine (-Djdk.net.hosts.file), and backend.p12, made once with keytool for both names, is
// its key and the callers' trust store (-Djavax.net.ssl.trustStore). It keeps everything in memory:
// chat media by chat and client id, feedback answered with its fields, and any other /api/... path
// as a JSON document.
package expo.modules.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONException
import org.json.JSONObject

object ChatBackend {
  private class Media(val type: String, val visibility: String, val bytes: ByteArray)

  private val media = ConcurrentHashMap<String, Media>()
  private val documents = ConcurrentHashMap<String, JSONObject>()
  private val mediaPath = Regex("/api/chats/([^/]+)/media(?:/([^/]+))?")

  // Starts the server once for the whole JVM, whichever class loader asks.
  @Synchronized
  fun start() {
    if (System.getProperty("chat.backend") != null) return
    val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
    val keys = KeyStore.getInstance("PKCS12").apply {
      File(System.getProperty("javax.net.ssl.trustStore")).inputStream().use { load(it, password) }
    }
    val tls = SSLContext.getInstance("TLS").apply {
      init(KeyManagerFactory.getInstance("SunX509").apply { init(keys, password) }.keyManagers, null, null)
    }
    HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
      httpsConfigurator = HttpsConfigurator(tls)
      createContext("/") { exchange ->
        try {
          handle(exchange)
        } finally {
          exchange.close()
        }
      }
      start()
    }
    System.setProperty("chat.backend", "127.0.0.1:443")
  }

  private fun handle(exchange: HttpExchange) {
    val path = exchange.requestURI.path
    val body = exchange.requestBody.readBytes()
    val match = mediaPath.matchEntire(path)
    try {
      when {
        match != null -> media(exchange, match.groupValues[1], match.groupValues[2], body)
        path == "/api/feedback" && exchange.requestMethod == "POST" -> feedback(exchange, body)
        path.startsWith("/api/") -> document(exchange, path, body)
        else -> error(exchange, 404, "Not found")
      }
    } catch (_: JSONException) {
      error(exchange, 400, "Invalid JSON")
    }
  }

  private fun media(exchange: HttpExchange, chat: String, id: String, body: ByteArray) {
    val headers = exchange.requestHeaders
    if (headers.getFirst("Authorization")?.startsWith("Bearer ") != true) return error(exchange, 401, "Unauthorized")
    when {
      exchange.requestMethod == "POST" && id.isEmpty() -> {
        val type = headers.getFirst("Content-Type")
        val kind = type?.substringBefore('/')?.replaceFirstChar(Char::uppercase)
        val visibility = headers.getFirst("X-$kind-Visibility")
        val clientId = headers.getFirst("X-Client-Id")
        if (type == null || visibility == null || clientId == null || body.isEmpty()) {
          return error(exchange, 400, "Invalid media upload")
        }
        media["$chat/$clientId"] = Media(type, visibility, body)
        send(exchange, 201, JSONObject().put("id", clientId))
      }
      exchange.requestMethod == "GET" && id.isNotEmpty() -> {
        val item = media["$chat/$id"] ?: return error(exchange, 404, "Unknown media")
        // Media seen once is gone after its first download.
        if (item.visibility == "once") media.remove("$chat/$id")
        send(exchange, 200, item.type, item.bytes)
      }
      else -> error(exchange, 405, "Method not allowed")
    }
  }

  private fun feedback(exchange: HttpExchange, body: ByteArray) {
    val boundary = exchange.requestHeaders.getFirst("Content-Type")?.substringAfter("boundary=", "")
    if (boundary.isNullOrEmpty()) return error(exchange, 400, "Not multipart form data")
    val fields = JSONObject()
    // Each part starts after a boundary line; the closing boundary ends with "--".
    String(body).split("--$boundary").filter { it.startsWith("\r\n") }.forEach { part ->
      val head = part.substringBefore("\r\n\r\n")
      val name = Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: return error(exchange, 400, "Part without a name")
      fields.put(name, part.substringAfter("\r\n\r\n").removeSuffix("\r\n"))
    }
    send(exchange, 201, fields)
  }

  private fun document(exchange: HttpExchange, path: String, body: ByteArray) {
    when (exchange.requestMethod) {
      "POST" -> send(exchange, 201, JSONObject(String(body)).also { documents[path] = it })
      "PATCH" -> {
        val stored = documents[path] ?: return error(exchange, 404, "Not found")
        val patch = JSONObject(String(body))
        patch.keys().forEach { stored.put(it, patch.get(it)) }
        send(exchange, 200, stored)
      }
      "GET" -> send(exchange, 200, documents[path] ?: return error(exchange, 404, "Not found"))
      "DELETE" -> if (documents.remove(path) != null) send(exchange, 204, null, ByteArray(0)) else error(exchange, 404, "Not found")
      else -> error(exchange, 405, "Method not allowed")
    }
  }

  private fun error(exchange: HttpExchange, status: Int, message: String) =
    send(exchange, status, JSONObject().put("error", message))

  private fun send(exchange: HttpExchange, status: Int, json: JSONObject) =
    send(exchange, status, "application/json", json.toString().toByteArray())

  private fun send(exchange: HttpExchange, status: Int, type: String?, bytes: ByteArray) {
    type?.let { exchange.responseHeaders.set("Content-Type", it) }
    exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
    exchange.responseBody.use { it.write(bytes) }
  }
}
