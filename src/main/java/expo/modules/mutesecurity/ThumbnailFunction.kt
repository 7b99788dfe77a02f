/*
 * Turns base64 image text into a JPEG thumbnail whose longer side is at most 320 px, returned as a
 * map of base64 text, width and height. The input is validated first, and its bounds are read
 * without decoding pixels. It is then decoded with power-of-two subsampling, scaled, and
 * compressed at quality 80. Nested finally blocks release each bitmap and zero the byte array on
 * every exit.
 */
package expo.modules.mutesecurity

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import java.io.ByteArrayOutputStream
import kotlin.math.max
import kotlin.math.min

object ThumbnailFunction : Function1<Array<Any?>, Any?> {
                override fun invoke(args: Array<Any?>): Any? {
                    val imageData = args[0] as String
                    val mime = args[1] as String
                    // Only three MIME types pass, and the text must be padded standard-alphabet
                    // base64 of at most 16,777,216 characters.
                    require(mime in listOf("image/jpeg", "image/png", "image/webp") && imageData.length <= 16_777_216 && imageData.matches(Regex("[A-Za-z0-9+/]+={0,2}"))) { "Invalid thumbnail source" }
                    val bytes = Base64.decode(imageData, Base64.NO_WRAP)
                    try {
                        // 16,777,216 base64 characters decode to at most 12,582,912 bytes, so this
                        // check mainly rejects empty data.
                        require(bytes.size in 1..12_582_912) { "Thumbnail source too large" }
                        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
                        // Each side must be between 1 and 8192 px and the total area at most 32
                        // million pixels, so a failed bounds read stops here too.
                        require(bounds.outWidth in 1..8_192 && bounds.outHeight in 1..8_192 && bounds.outWidth.toLong() * bounds.outHeight.toLong() <= 32_000_000) { "Invalid thumbnail dimensions" }
                        // Power-of-two downsampling so the decoded bitmap's longer side is at most 640px
                        var sample = 1
                        // For example, a 4000x3000 image gives 4000, 2000, 1000 and then 500, so
                        // the sample size ends at 8.
                        while (max(bounds.outWidth, bounds.outHeight) / sample > 640) {
                            sample *= 2
                        }
                        // A null decode means the pixels could not be read and is turned into an
                        // exception.
                        val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
                            ?: throw IllegalStateException("Invalid thumbnail pixels")
                        try {
                            // For example, a 500x375 decode scales by 0.64 to 320x240; smaller
                            // images keep a scale of 1 and are never enlarged.
                            val scale = min(1.0, 320.0 / maxOf(decoded.width, decoded.height))
                            // max(1, ...) keeps a very thin side from truncating to zero.
                            val resized = Bitmap.createScaledBitmap(decoded, max(1, (decoded.width * scale).toInt()), max(1, (decoded.height * scale).toInt()), true)
                            try {
                                val output = ByteArrayOutputStream()
                                // Output larger than 256 KiB is rejected just like a failed
                                // compression.
                                require(resized.compress(Bitmap.CompressFormat.JPEG, 80, output) && output.size() <= 262_144) { "Thumbnail encoding failed" }
                                return mapOf("base64" to Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP), "width" to resized.width, "height" to resized.height)
                            } finally {
                                // createScaledBitmap can return the source bitmap itself when the
                                // size is unchanged, so only a distinct copy is recycled here.
                                if (resized !== decoded) resized.recycle()
                            }
                        } finally {
                            decoded.recycle()
                        }
                    } finally {
                        // The decoded image bytes are zeroed however the method exits.
                        bytes.fill(0)
                    }
                }
            }
