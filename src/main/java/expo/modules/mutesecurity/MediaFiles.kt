/*
 * Keeps audio and video files in a private MuteMedia folder under a given cache directory, and
 * moves them to and from an HTTPS backend. Every file URI a caller supplies passes through owned.
 * It accepts only a plain file URI that resolves to a UUID-named file with a listed media
 * extension directly inside that folder. remove and clear delete such files, and publicRequest
 * describes one. request either uploads one with POST, or sends a GET whose 200 binary reply is
 * streamed into a new UUID-named file there.
 */
package expo.modules.mutesecurity

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.URI
import java.net.URL
import java.util.UUID
import javax.net.ssl.HttpsURLConnection

object MediaFiles {
  /**
   * Lowercase hex only; UUID.randomUUID().toString() produces that form, so generated names pass
   * the checks.
   */
  private val uuid = "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"

  // A downloaded file's extension by its type; a cached file's type is the first one of its
  // extension.
  private val extensions = mapOf(
    "video/mp4" to "mp4",
    "video/quicktime" to "mov",
    "video/webm" to "webm",
    "audio/mp4" to "m4a",
    "audio/x-m4a" to "m4a",
    "audio/mpeg" to "mp3",
    "audio/aac" to "aac",
    "audio/ogg" to "ogg",
    "audio/wav" to "wav",
    "audio/webm" to "webm"
  )

  /**
   * Creates the folder if missing and returns its canonical form, so it compares equal to the
   * canonical parent computed in owned.
   */
  private fun directory(cache: File): File {
    return File(cache, "MuteMedia").also(File::mkdirs).canonicalFile
  }

  /**
   * Canonicalizing resolves ".." and symlinks, so ".../MuteMedia/../x.mp4" fails the parent check;
   * files in subfolders fail too, because the parent must be the folder itself.
   */
  private fun owned(cache: File, value: String): File {
    val uri = URI(value)
    require(uri.scheme == "file" && uri.authority == null && uri.query == null && uri.fragment == null) { "Invalid media file" }
    val file = File(uri).canonicalFile
    require(
      file.parentFile == directory(cache) &&
        file.name.matches(Regex("$uuid\\.(m4a|mp4|mov|webm|mp3|aac|ogg|wav)"))
    ) { "File outside private media cache" }
    return file
  }

  fun remove(cache: File, uri: String) {
    val file = owned(cache, uri)
    // A missing file counts as removed; only a failed delete raises.
    if (file.exists()) require(file.delete()) { "Could not remove media" }
  }

  /**
   * listFiles returns null for an unreadable folder, and then nothing happens; each match is still
   * re-checked through remove.
   */
  fun clear(cache: File) {
    directory(cache).listFiles()
      ?.filter { it.isFile && it.name.matches(Regex("$uuid\\.(m4a|mp4|mov|webm|mp3|aac|ogg|wav)")) }
      ?.forEach { remove(cache, it.toURI().toString()) }
  }

  fun publicRequest(
    cacheDir: File,
    requestedID: String,
    requestedSourceGeneration: String?,
    requestedMime: String,
    requestedBytes: Int?,
    requestedSensitive: Boolean?,
    requestedRole: String
  ): Map<String, Any?> {
    val file = owned(cacheDir, requestedID)
    require(file.isFile) { "Media file missing" }
    // Reverse lookup by extension; owned allows only extensions present in the map, so first finds
    // one. "m4a" gives "audio/mp4".
    val mime = extensions.entries.first { it.value == file.extension }.key
    // application/octet-stream takes any type; any other value must begin the file's type.
    require(requestedMime == "application/octet-stream" || mime.startsWith(requestedMime)) { "Unsupported media type" }
    // A null limit skips the check; a 5 MB file against a 4 MB limit fails.
    require(requestedBytes == null || file.length() <= requestedBytes) { "File too large" }
    return mapOf(
      "uri" to file.toURI().toString(),
      "mime" to mime,
      "size" to file.length().toInt(),
      "role" to requestedRole,
      "sensitive" to requestedSensitive,
      "sourceGeneration" to requestedSourceGeneration
    )
  }

  fun request(
    cache: File,
    path: String,
    token: String,
    uri: String?,
    kind: String,
    mime: String,
    visibility: String,
    clientId: String
  ): Map<String, Any?> {
    require(kind == "audio" || kind == "video") { "Invalid media kind" }
    // 50 MiB (52,428,800 bytes) for video, 12 MiB (12,582,912) for audio; this also caps a binary
    // download.
    val maxUpload = (if (kind == "video") 50 else 12) * 1024 * 1024
    // A GET path must end with a second UUID after /media, as "/api/chats/<uuid>/media/<uuid>"; an
    // upload path ends at /media.
    val pathTail = if (uri == null) "/$uuid" else ""
    require(Regex("/api/chats/$uuid/media$pathTail").matches(path)) { "Invalid media path" }
    // Two segments of letters, digits, "_" or "-" joined by one dot, at most 1024 characters.
    require(token.length <= 1024 && token.matches(Regex("[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+"))) { "Invalid credential" }
    require(visibility in listOf("chat", "once") && clientId.matches(Regex(uuid))) { "Invalid media parameters" }
    val file = uri?.let { owned(cache, it) }
    if (file != null) {
      // The range starts at 1, so an empty file is rejected.
      require(file.isFile && file.length() in 1..maxUpload) { "File too large or missing" }
      require(if (kind == "audio") mime == "audio/mp4" else mime in listOf("video/mp4", "video/quicktime")) { "Unsupported upload format" }
      // MPEG-4 containers carry an "ftyp" box type at byte offset 4
      val header = ByteArray(12)
      // A file shorter than 12 bytes makes read return fewer bytes and fails.
      val isMp4 = file.inputStream().use { it.read(header) == header.size && String(header, 4, 4, Charsets.US_ASCII) == "ftyp" }
      require(isMp4) { "Invalid MPEG-4 file" }
    }
    // Holds the download target until the result is built; the finally block deletes it if any
    // step throws first.
    var response: File? = null
    val connection = URL("https://backend.example$path").openConnection() as HttpsURLConnection
    return try {
      // Redirects are not followed, so a 3xx status reaches the check after responseCode and is
      // rejected.
      connection.instanceFollowRedirects = false
      connection.connectTimeout = 15_000
      connection.readTimeout = 45_000
      connection.requestMethod = if (file == null) "GET" else "POST"
      connection.setRequestProperty("Origin", "capacitor://localhost")
      connection.setRequestProperty("X-Mute-Locale", "es")
      connection.setRequestProperty("Authorization", "Bearer $token")
      connection.setRequestProperty("Cache-Control", "no-store")
      if (file != null) {
        connection.doOutput = true
        // Sends the file's length as Content-Length and streams the body without buffering it
        // whole.
        connection.setFixedLengthStreamingMode(file.length())
        connection.setRequestProperty("Content-Type", mime)
        connection.setRequestProperty(if (kind == "video") "X-Video-Visibility" else "X-Audio-Visibility", visibility)
        connection.setRequestProperty("X-Client-Id", clientId)
        file.inputStream().use { source -> connection.outputStream.use { target -> source.copyTo(target, 16 * 1024) } }
      }
      val status = connection.responseCode
      require(status !in 300..399) { "Redirect rejected" }
      // Only a GET answered with 200 is saved as a file; POST replies and error bodies are read as
      // text.
      val binary = file == null && status == 200
      val info = connection.contentType?.substringBefore(';')?.trim()?.lowercase().orEmpty()
      // "audio/mpeg; charset=x" becomes "audio/mpeg" and gives "mp3" for kind audio; "video/mp4"
      // for kind audio gives null.
      val extension = extensions[info]?.takeIf { info.startsWith("$kind/") }
      val maxResponse = if (binary) maxUpload else 16 * 1024
      response = if (binary) {
        require(extension != null) { "Unsupported response format" }
        File(directory(cache), "${UUID.randomUUID()}.$extension")
      } else null
      var bytes = 0L
      // An unknown length reads as -1 and passes; the loop then enforces the cap while streaming.
      require(connection.contentLengthLong <= maxResponse) { "Response too large" }
      val body = ByteArrayOutputStream()
      (if (status >= 400) connection.errorStream else connection.inputStream)?.use { input ->
        (if (response != null) FileOutputStream(response) else body).use { output ->
          val buffer = ByteArray(16 * 1024)
          while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            bytes += read
            require(bytes <= maxResponse) { "Response too large" }
            output.write(buffer, 0, read)
          }
        }
      }
      // An empty download throws, and the finally block deletes the empty file.
      require(!binary || bytes > 0) { "Empty media response" }
      val result = mapOf(
        "status" to status,
        "body" to if (binary) "" else body.toString("UTF-8"),
        "uri" to response?.toURI()?.toString(),
        "mime" to if (binary) info else null,
        "size" to if (binary) bytes.toInt() else 0,
        "retryAfter" to connection.getHeaderField("retry-after")
      )
      // Keep the downloaded file once the result is built
      response = null
      result
    } finally {
      connection.disconnect()
      response?.delete()
    }
  }
}
