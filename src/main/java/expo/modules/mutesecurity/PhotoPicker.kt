package expo.modules.mutesecurity

import android.content.Context
import java.io.File

object PhotoPicker {
  // A chat photo upload (photoBase64 is the JPEG's Base64) or, without a photo, its download.
  fun request(
    context: Context,
    path: String,
    token: String,
    photoBase64: String?,
    visibility: String = "chat",
    clientId: String
  ): Any? = ChatMediaRequestFunction()(arrayOf(path, token, photoBase64, visibility, clientId))

  // A JPEG thumbnail of the Base64 image in imageData, whose type is mime.
  fun thumbnail(cache: File, imageData: String, mime: String): Any? =
    ThumbnailFunction(arrayOf(imageData, mime))
}
