/*
 * Uploads a JPEG photo by POST or downloads one chat media item by GET, chosen by whether a Base64
 * photo is passed. Every argument is validated first; for an upload this includes decoding the
 * photo and reading only its header to check its size in pixels. The response is read under a byte
 * cap, which depends on whether an image is expected. A 200 download is returned as Base64 with
 * its MIME type, and anything else is returned as text. The finally block zeroes the upload bytes
 * and disconnects.
 */
package expo.modules.mutesecurity

import android.graphics.BitmapFactory
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.net.URL
import javax.net.ssl.HttpsURLConnection

internal class ChatMediaRequestFunction : (Array<out Any?>) -> Any? {

  override fun invoke(args: Array<out Any?>): Any? {
    val path = args[0] as String
    val token = args[1] as String
    val photoBase64 = args[2] as String?
    val visibility = args[3] as String
    val clientId = args[4] as String
    // Uploads go to the media collection, downloads address a single media id
    val allowedPath = "/api/chats/[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}/media(?:${if (photoBase64 == null) "/[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}" else ""})"
    require(allowedPath.toRegex().matches(path)) { "Invalid media path" }
    require(token.length <= 1024 && "[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+".toRegex().matches(token)) { "Invalid credential" }
    require(visibility == "once" || visibility == "chat") { "Invalid media parameters" }
    require("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}".toRegex().matches(clientId)) { "Invalid media parameters" }
    
    val photoBytes = photoBase64?.let {
    // The length and alphabet are checked before decoding, so oversized or malformed text is
    // rejected without allocating the decoded array.
    require(it.length <= 5592408 && "[A-Za-z0-9+/]+={0,2}".toRegex().matches(it)) { "Photo too large" }
    val decoded = Base64.decode(it, Base64.NO_WRAP)
    // Must start with the JPEG SOI marker
    require(
    decoded.size in 2..<4194305 &&
    decoded[0] == 0xFF.toByte() &&
    decoded[1] == 0xD8.toByte()
    ) { "Invalid photo" }
    
    val dimensions = BitmapFactory.Options().apply {
    inJustDecodeBounds = true
    }
    // Only the header is parsed and no bitmap is allocated; unparseable data leaves the width at
    // -1, which the next check rejects.
    BitmapFactory.decodeByteArray(decoded, 0, decoded.size, dimensions)
    // Each side must be 1 to 1080 pixels.
    require(dimensions.outWidth in 1..<1081 && dimensions.outHeight in 1..<1081) { "Invalid photo dimensions" }
    decoded
    }
    
    val connection = URL("https://api.host.example$path")
    .openConnection() as HttpsURLConnection

    return try {

      connection.apply {
        instanceFollowRedirects = false
        connectTimeout = 15_000
        readTimeout = 30_000
        requestMethod = if (photoBytes == null) "GET" else "POST"
        setRequestProperty("Origin", "capacitor://localhost")
        setRequestProperty("X-Mute-Locale", "es")
        setRequestProperty("Authorization", "Bearer $token")
        setRequestProperty("Cache-Control", "no-store")
      }

      photoBytes?.let {
        connection.doOutput = true
        connection.setFixedLengthStreamingMode(it.size)
        connection.setRequestProperty("Content-Type", "image/jpeg")
        connection.setRequestProperty("X-Image-Visibility", visibility)
        connection.setRequestProperty("X-Client-Id", clientId)
        connection.outputStream.use { output -> output.write(it) }
      }

      val status = connection.responseCode
      require(status !in 300..399) { "Redirect rejected" }
      // Only a GET answered with 200 is treated as an image; an upload reply or error is read as
      // text.
      val imageResponse = photoBytes == null && status == 200
      val mime = connection.contentType
      ?.substringBefore(';')
      ?.trim()
      ?.lowercase()
      require(!imageResponse || mime in setOf("image/jpeg", "image/png", "image/webp")) { "Invalid image response" }
      // The cap is 12 MiB for images and 16 KiB for text.
      val maxBytes = if (imageResponse) (12 * 1024 * 1024).toLong() else 16 * 1024L
      // An unknown length reads as -1 and passes, so the read loop below still enforces the cap.
      require(connection.contentLengthLong <= maxBytes) { "Response too large" }

      val bytes = ByteArrayOutputStream().let { output ->
        val stream = if (status < 400) connection.inputStream else connection.errorStream
        stream?.use { input ->
          val buffer = ByteArray(16 * 1024)
          while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            require(output.size() + read <= maxBytes) { "Response too large" }
            output.write(buffer, 0, read)
          }
        }
        output.toByteArray()
      }

      if (imageResponse) {
        val dimensions = BitmapFactory.Options().apply {
          inJustDecodeBounds = true
        }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, dimensions)
        // Each side may be up to 8192 pixels, with a total area of at most 32,000,000 pixels:
        // 8000x4000 passes, while 8192x8192 (67,108,864) fails.
        require(
          dimensions.outWidth in 1..<8193 &&
            dimensions.outHeight in 1..<8193 &&
            dimensions.outWidth.toLong() * dimensions.outHeight <= 32_000_000
        ) { "Invalid image dimensions" }
      }

      // For images, body is empty and the data is in base64 and mime; for text, those two are
      // null.
      mapOf(
        "status" to status,
        "body" to if (imageResponse) "" else String(bytes),
        "base64" to if (imageResponse) Base64.encodeToString(bytes, Base64.NO_WRAP) else null,
        "mime" to if (imageResponse) mime else null,
        "retryAfter" to connection.getHeaderField("retry-after")
      )
    } finally {
      // Wipe the uploaded photo from memory
      photoBytes?.fill(0)
      // Runs after the wipe, on success or on any thrown check.
      connection.disconnect()
    }
  }
}
