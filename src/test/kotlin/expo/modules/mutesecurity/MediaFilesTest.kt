package expo.modules.mutesecurity

import expo.modules.host.ExpoHost
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MediaFilesTest {
  private val context = RuntimeEnvironment.getApplication()
  private val host = ExpoHost(context)

  @Test
  fun removeAndClearDeleteCachedMedia() {
    val first = place(context, "0f8fad5b-d9cb-469f-a165-70867728950e.mp4")
    val second = place(context, "7c9e6679-7425-40de-944b-e07fc1f90ae7.m4a")
    val other = place(context, "notes.txt")
    host.call("removeMediaFile", first.toURI().toString())
    assertFalse(first.exists())
    assertTrue(second.exists())
    host.call("clearMediaFiles")
    assertFalse(second.exists())
    assertTrue(other.exists())
  }

  @Test
  fun onlyOwnMediaFilesAreTouched() {
    val outside = place(context, "0f8fad5b-d9cb-469f-a165-70867728950e.mp4", folder = context.cacheDir)
    val named = place(context, "recording.mp4")
    for (uri in listOf(
      outside.toURI().toString(),
      named.toURI().toString(),
      "file://${context.cacheDir}/MuteMedia/../0f8fad5b-d9cb-469f-a165-70867728950e.mp4"
    )) {
      assertEquals("File outside private media cache", errorOf { host.call("removeMediaFile", uri) })
    }
    assertEquals("Invalid media file", errorOf { host.call("removeMediaFile", "content://media/0f8fad5b-d9cb-469f-a165-70867728950e.mp4") })
    assertTrue(outside.exists() && named.exists())
  }

  @Test
  fun requestDescribesCachedFile() {
    val uri = place(context, "0f8fad5b-d9cb-469f-a165-70867728950e.mp4").toURI().toString()
    assertEquals(
      mapOf("uri" to uri, "mime" to "video/mp4", "size" to 24, "role" to "chat.attachment", "sensitive" to true, "sourceGeneration" to "g1"),
      host.call("request", "chat.attachment", uri, null, "g1")
    )
  }

  @Test
  fun requestChecksFileTypeAndSize() {
    val file = place(context, "7c9e6679-7425-40de-944b-e07fc1f90ae7.m4a")
    val uri = file.toURI().toString()
    assertEquals("audio/mp4", MediaFiles.publicRequest(context.cacheDir, uri, null, "audio/", 24, null, "voice")["mime"])
    assertEquals("Unsupported media type", errorOf { MediaFiles.publicRequest(context.cacheDir, uri, null, "video/", null, null, "voice") })
    assertEquals("File too large", errorOf { MediaFiles.publicRequest(context.cacheDir, uri, null, "audio/", 23, null, "voice") })
    file.delete()
    assertEquals("Media file missing", errorOf { host.call("request", "voice", uri, null, null) })
  }

  @Test
  fun photoPurposesFallBackToPhotoRequest() {
    val uri = place(context, "0f8fad5b-d9cb-469f-a165-70867728950e.mp4").toURI().toString()
    // The file is no image, so the photo request takes the id as a media path and refuses it.
    assertEquals("Invalid media path", errorOf { host.call("request", "profile.photo", uri, null, null) })
  }
}
