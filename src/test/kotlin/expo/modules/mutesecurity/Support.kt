package expo.modules.mutesecurity

import android.content.Context
import android.graphics.Bitmap
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertThrows

// The message of the error that a call throws; fails the test when it throws none.
fun errorOf(call: () -> Any?): String? = assertThrows(Exception::class.java) { call() }.message

// A Base64 image of the given size and format.
fun image(width: Int, height: Int, format: Bitmap.CompressFormat = Bitmap.CompressFormat.JPEG): String {
  val output = ByteArrayOutputStream()
  Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(format, 90, output)
  return Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP)
}

// A short MPEG-4 file: its "ftyp" box alone.
val mp4 = byteArrayOf(0, 0, 0, 24) + "ftypisom\u0000\u0000\u0000\u0000isommp42".toByteArray()

// A file in the private media cache, as the app's recorder leaves it.
fun place(context: Context, name: String, bytes: ByteArray = mp4, folder: File = File(context.cacheDir, "MuteMedia")): File =
  File(folder.also(File::mkdirs), name).apply { writeBytes(bytes) }
