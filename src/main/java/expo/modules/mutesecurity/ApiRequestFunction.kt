/*
 * Sends one HTTPS request to a fixed API host and returns the result as a map of status, body text
 * and Retry-After header. The caller passes four positional arguments: path, method, an optional
 * body and an optional bearer token. All four are checked before any connection opens. A feedback
 * POST body is sent as multipart form fields, and any other body is sent as JSON text. Once the
 * connection is opened, it is disconnected whether the call succeeds or throws.
 */
package expo.modules.mutesecurity

import java.io.ByteArrayOutputStream
import java.net.URL
import java.util.UUID
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

internal class ApiRequestFunction : (Array<out Any?>) -> Any? {
  override fun invoke(args: Array<out Any?>): Any? {
    
    // Arguments are cast by position, so a wrong type or a short array throws before any check
    // runs.
    val path = args[0] as String
    val method = args[1] as String
    val body = args[2] as String?
    val token = args[3] as String?
    require("/api/[A-Za-z0-9_/-]+(?:\\?[^#]*)?".toRegex().matches(path) && !path.contains("..") && !path.contains("//")) { "Invalid path" }
    require(method == "GET" || method == "POST" || method == "PATCH" || method == "DELETE") { "Invalid method" }
    // The limit counts encoded bytes rather than characters.
    require(body == null || body.toByteArray().size <= 16 * 1024) { "Body too large" }
    // The token must be exactly two segments of letters, digits, underscore or hyphen joined by
    // one dot, at most 1024 characters.
    require(token == null || ("[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+".toRegex().matches(token) && token.length <= 1024)) { "Invalid credential" }
    val connection = URL("https://api.host.example$path")
    .openConnection() as HttpsURLConnection

    return try {

    connection.apply {
    // Redirects are not followed, so a 3xx status arrives here and is rejected once the response
    // code is read.
    instanceFollowRedirects = false
    connectTimeout = 15_000
    readTimeout = 15_000
    requestMethod = method
    setRequestProperty("Origin", "capacitor://localhost")
    setRequestProperty("X-Mute-Locale", "es")
    setRequestProperty("Accept", "application/json")
    token?.let { setRequestProperty("Authorization", "Bearer $it") }
    }

    body?.let {
    connection.doOutput = true
    // Only an exact POST to /api/feedback is multipart; the same path with a query string is sent
    // as JSON.
    val isFeedback = path == "/api/feedback" && method == "POST"
    val boundary = "mute-${UUID.randomUUID()}"
    // Feedback is sent as multipart form data built from a fixed set of string fields
    val payload = if (isFeedback) JSONObject(it).let { json ->
    val allowed = setOf("clientId", "type", "title", "description", "reproduction", "repeatability", "technical")
    // Every key must be allowed and hold a JSON string, so a number under an allowed key also
    // fails.
    require(json.keys().asSequence().all { key ->
    key in allowed && json.get(key) is String
    }) { "Invalid feedback field" }
    buildString {
    json.keys().forEach { key ->
    append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(key).append("\"\r\n\r\n")
    append(json.getString(key)).append("\r\n")
    }
    append("--").append(boundary).append("--\r\n")
    }.toByteArray()
    } else {
    it.toByteArray()
    }
    connection.setRequestProperty(
    "Content-Type",
    if (isFeedback) "multipart/form-data; boundary=$boundary" else "application/json"
    )
    // Content-Length is fixed up front, so writing a different byte count fails.
    connection.setFixedLengthStreamingMode(payload.size)
    try {
    connection.outputStream.use { output -> output.write(payload) }
    } finally {
    // Runs even if the write throws.
    payload.fill(0)
    }
    }
    val status = connection.responseCode
    require(status !in 300..399) { "Redirect rejected" }
    val response = ByteArrayOutputStream().let { output ->
    val stream = if (status < 400) connection.inputStream else connection.errorStream
    stream?.use { input ->
    val buffer = ByteArray(4096)
    while (true) {
    val read = input.read(buffer)
    if (read < 0) break
    // Checked before each write, so exactly 2,097,152 bytes is accepted and one more byte throws.
    require(output.size() + read <= 2_097_152) { "Response too large" }
    output.write(buffer, 0, read)
    }
    }
    output.toString(Charsets.UTF_8.name())
    }
    mapOf("status" to status, "body" to response, "retryAfter" to connection.getHeaderField("retry-after"))
    } finally {
    connection.disconnect()
    }
  }
}
