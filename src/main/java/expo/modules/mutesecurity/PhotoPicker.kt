package expo.modules.mutesecurity

import android.content.Context
import java.io.File

object PhotoPicker {
  // A chat photo upload (selector is the media path, sourcePhotosHash the JPEG's Base64) or, without
  // a photo, its download.
  fun request(
    context: Context,
    selector: String,
    verifier: String,
    sourcePhotosHash: String?,
    payloadHash: String = "chat",
    nonce: String
  ): Any? = ChatMediaRequestFunction()(arrayOf(selector, verifier, sourcePhotosHash, payloadHash, nonce))

  // A JPEG thumbnail of the Base64 image in selector, whose type is cropRevision.
  fun thumbnail(cache: File, selector: String, cropRevision: String): Any? =
    ThumbnailFunction(arrayOf(selector, cropRevision))
}
