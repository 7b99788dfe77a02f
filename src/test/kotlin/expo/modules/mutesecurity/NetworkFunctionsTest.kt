package expo.modules.mutesecurity

import android.graphics.Bitmap
import expo.modules.backend.ChatBackend
import expo.modules.host.ExpoHost
import java.io.File
import java.net.URI
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NetworkFunctionsTest {
  private val context = RuntimeEnvironment.getApplication()
  private val host = ExpoHost(context)
  private val media = "/api/chats/${UUID.randomUUID()}/media"
  private val token = "user.secret"

  @Before
  fun startBackend() = ChatBackend.start()

  private fun api(path: String, method: String, body: String?) = host.call("apiRequest", path, method, body, token) as Map<*, *>

  @Test
  fun apiRequestWritesThenReadsDocument() {
    val path = "/api/notes/${UUID.randomUUID()}"
    assertEquals(201, api(path, "POST", """{"text":"hi"}""")["status"])
    val read = api(path, "GET", null)
    assertEquals(200 to "hi", read["status"] to JSONObject(read["body"] as String).getString("text"))
  }

  @Test
  fun apiRequestSendsFeedbackAsFormData() {
    val sent = api("/api/feedback", "POST", """{"type":"bug","title":"Crash on start"}""")
    assertEquals(201, sent["status"])
    val fields = JSONObject(sent["body"] as String)
    assertEquals("bug" to "Crash on start", fields.getString("type") to fields.getString("title"))
  }

  @Test
  fun apiRequestChecksPathMethodCredentialBodyAndFeedback() {
    for (path in listOf("/api/../keys", "/api//keys", "/keys")) {
      assertEquals("Invalid path", errorOf { api(path, "GET", null) })
    }
    assertEquals("Invalid method", errorOf { api("/api/keys", "PUT", null) })
    assertEquals("Invalid credential", errorOf { host.call("apiRequest", "/api/keys", "GET", null, "no token") })
    // 8,193 characters, but 16,386 UTF-8 bytes.
    assertEquals("Body too large", errorOf { api("/api/keys", "POST", "é".repeat(8_193)) })
    assertEquals("Invalid feedback field", errorOf { api("/api/feedback", "POST", """{"rating":"5"}""") })
    assertEquals("Invalid feedback field", errorOf { api("/api/feedback", "POST", """{"title":5}""") })
  }

  @Test
  fun photoRequestUploadsThenDownloadsJpeg() {
    val photo = image(100, 80)
    val clientId = UUID.randomUUID().toString()
    assertEquals(201, (host.call("photoRequest", media, token, photo, "chat", clientId) as Map<*, *>)["status"])
    val download = host.call("photoRequest", "$media/$clientId", token, null, "chat", clientId) as Map<*, *>
    assertEquals(listOf(200, photo, "image/jpeg"), listOf(download["status"], download["base64"], download["mime"]))
  }

  @Test
  fun photoRequestChecksJpegSizeAndDimensions() {
    val clientId = UUID.randomUUID().toString()
    val upload = { photo: String -> host.call("photoRequest", media, token, photo, "chat", clientId) }
    assertEquals("Invalid photo", errorOf { upload(image(100, 80, Bitmap.CompressFormat.PNG)) })
    assertEquals("Photo too large", errorOf { upload("A".repeat(5_592_412)) })
    assertEquals("Invalid photo dimensions", errorOf { upload(image(1081, 10)) })
  }

  @Test
  fun mediaRequestUploadsThenDownloadsIntoCache() {
    val source = place(context, "${UUID.randomUUID()}.mp4")
    val clientId = UUID.randomUUID().toString()
    val upload = host.call("mediaRequest", media, token, source.toURI().toString(), "video", "video/mp4", "chat", clientId) as Map<*, *>
    assertEquals(201, upload["status"])
    val download = host.call("mediaRequest", "$media/$clientId", token, null, "video", "video/mp4", "chat", clientId) as Map<*, *>
    assertEquals(listOf(200, "video/mp4", mp4.size), listOf(download["status"], download["mime"], download["size"]))
    val file = File(URI(download["uri"] as String))
    assertEquals(source.parentFile, file.parentFile)
    assertArrayEquals(mp4, file.readBytes())
  }

  @Test
  fun mediaRequestChecksKindFormatSizeAndResponse() {
    val clientId = UUID.randomUUID().toString()
    val upload = { file: File, kind: String, mime: String ->
      host.call("mediaRequest", media, token, file.toURI().toString(), kind, mime, "chat", clientId)
    }
    val video = place(context, "${UUID.randomUUID()}.mp4")
    assertEquals("Invalid media kind", errorOf { upload(video, "image", "video/mp4") })
    assertEquals("Unsupported upload format", errorOf { upload(video, "video", "video/webm") })
    val noBox = place(context, "${UUID.randomUUID()}.mp4", ByteArray(24))
    assertEquals("Invalid MPEG-4 file", errorOf { upload(noBox, "video", "video/mp4") })
    val long = place(context, "${UUID.randomUUID()}.m4a", mp4 + ByteArray(12 * 1024 * 1024 - mp4.size + 1))
    assertEquals("File too large or missing", errorOf { upload(long, "audio", "audio/mp4") })
    // A photo downloaded as a video has a type that no media file takes.
    host.call("photoRequest", media, token, image(10, 10), "chat", clientId)
    assertEquals("Unsupported response format", errorOf {
      host.call("mediaRequest", "$media/$clientId", token, null, "video", "video/mp4", "chat", clientId)
    })
  }
}
