/*
 * Exposes an Expo native module named MuteSecurity that hands JavaScript calls to Android APIs and
 * to sibling helpers. It covers random identifiers and salts, PBKDF2 key derivation, a boot-scoped
 * clock, an installation marker file, and media, photo and API requests. Each function looks up
 * the React context when it runs, so it throws if none is attached. markInstallation writes the
 * marker that installationMarker later reads back and checks. The request function picks its
 * settings from the purpose string, and for photo purposes it calls PhotoPicker if
 * MediaFiles.publicRequest throws.
 */
package expo.modules.mutesecurity

import android.content.Context
import android.os.SystemClock
import android.provider.Settings
import android.util.AtomicFile
import android.util.Base64
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.security.SecureRandom
import java.util.UUID
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

class MuteSecurityModule : Module() {
  /**
   * checkNotNull throws IllegalStateException with this message when reactContext is null, so
   * callers get an error instead of a null context.
   */
  private fun context(): Context =
    checkNotNull(appContext.reactContext) { "Application context unavailable" }

  /**
   * noBackupFilesDir is left out of Android auto backup, so a restored app does not inherit the
   * marker.
   */
  private fun marker(): AtomicFile =
    AtomicFile(File(context().noBackupFilesDir, "mute-installation-v1"))

  override fun definition() = ModuleDefinition {
    Name("MuteSecurity")

    Function("uuid") { -> UUID.randomUUID().toString() }

    AsyncFunction("mediaRequest") { path: String, token: String, uri: String?, kind: String, mime: String, visibility: String, clientId: String ->
      MediaFiles.request(context().cacheDir, path, token, uri, kind, mime, visibility, clientId)
    }

    AsyncFunction("removeMediaFile") { uri: String ->
      MediaFiles.remove(context().cacheDir, uri)
    }

    AsyncFunction("clearMediaFiles") {
      MediaFiles.clear(context().cacheDir)
    }

    AsyncFunction("photoThumbnail") { imageData: String, mime: String ->
      PhotoPicker.thumbnail(context().cacheDir, imageData, mime)
    }

    Function("clock") {
      // The -1 default stands for an absent setting, which the require turns into an error. The
      // boot count is paired with elapsedRealtime, which restarts at each boot, so readings from
      // different boots can be told apart; boot 7 gives "boot:7".
      val bootCount = Settings.Global.getInt(context().contentResolver, Settings.Global.BOOT_COUNT, -1)
      require(bootCount >= 0) { "Secure clock unavailable" }
      mapOf(
        "uptimeMs" to SystemClock.elapsedRealtime().toDouble(),
        "bootID" to "boot:$bootCount"
      )
    }

    Function("randomSalt") { ->
      val bytes = ByteArray(32).also { SecureRandom().nextBytes(it) }
      // 32 bytes encode to 44 Base64 characters, which derive decodes back to exactly 32 bytes.
      Base64.encodeToString(bytes, Base64.NO_WRAP)
    }

    AsyncFunction("derive") { secret: String, salt: String ->
      require(secret.isNotEmpty()) { "Secret is empty" }
      val saltBytes = Base64.decode(salt, Base64.NO_WRAP)
      require(saltBytes.size == 32) { "Invalid salt" }
      // This uses 210,000 iterations with a 512-bit key length, so the result is 64 bytes, or 88
      // Base64 characters.
      val spec = PBEKeySpec(secret.toCharArray(), saltBytes, 210_000, 512)
      val material = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA512").generateSecret(spec).encoded
      val output = Base64.encodeToString(material, Base64.NO_WRAP)
      // Clear best-effort; secret Strings cannot be overwritten.
      spec.clearPassword()
      material.fill(0)
      output
    }

    AsyncFunction("pinHash") { pin: String, saltHex: String ->
      PinHashFunction(arrayOf(pin, saltHex))
    }

    AsyncFunction("installationMarker") {
      val file = marker()
      // A missing base file means no marker was ever committed, so null is returned instead of an
      // error.
      if (!file.baseFile.exists()) {
        return@AsyncFunction null
      }
      file.openRead().use { stream ->
        val value = stream.reader(Charsets.UTF_8).readText()
        // fromString throws on malformed input. The round-trip comparison also rejects uppercase
        // hex, so only the lowercase form that uuid() produces passes.
        require(value.length == 36 && UUID.fromString(value).toString() == value) { "Invalid installation marker" }
        value
      }
    }

    AsyncFunction("markInstallation") { value: String ->
      require(value.length == 36 && UUID.fromString(value).toString() == value) { "Invalid installation marker" }
      val file = marker()
      // finishWrite commits the new contents atomically. failWrite throws away the partial write
      // and keeps the earlier marker before the failure is rethrown.
      val stream = file.startWrite()
      try {
        stream.write(value.toByteArray(Charsets.UTF_8))
        file.finishWrite(stream)
      } catch (failure: Exception) {
        file.failWrite(stream)
        throw failure
      }
    }

    AsyncFunction("apiRequest") { path: String, method: String, body: String?, token: String? ->
      ApiRequestFunction()(arrayOf(path, method, body, token))
    }

    AsyncFunction("photoRequest") { path: String, token: String, photoBase64: String?, visibility: String, clientId: String ->
      PhotoPicker.request(context(), path, token, photoBase64, visibility, clientId)
    }

    // Each purpose sets the MIME type, the size cap (30 * 1024 * 1024 = 31,457,280 bytes for
    // photos) and sensitivity. An unrecognised purpose is passed on as the role, with octet-stream
    // and no size cap.
    AsyncFunction("request") { purpose: String, mediaID: String, selector: String?, sourceGeneration: String? ->
      when (purpose) {
        "chat.attachment" -> {
          MediaFiles.publicRequest(
            cacheDir = context().cacheDir,
            requestedID = mediaID,
            requestedSourceGeneration = sourceGeneration,
            requestedMime = "application/octet-stream",
            requestedBytes = null,
            requestedSensitive = true,
            requestedRole = "chat.attachment"
          )
        }
        "profile.photo" -> {
          // Any exception from publicRequest sends the call to PhotoPicker, with mediaID as the
          // path and an empty token and clientId.
          try {
            MediaFiles.publicRequest(
              cacheDir = context().cacheDir,
              requestedID = mediaID,
              requestedSourceGeneration = sourceGeneration,
              requestedMime = "image/",
              requestedBytes = 30 * 1024 * 1024,
              requestedSensitive = null,
              requestedRole = "profile.photo"
            )
          } catch (_: Exception) {
            PhotoPicker.request(
              context = context(),
              path = mediaID,
              photoBase64 = sourceGeneration ?: "",
              token = "",
              clientId = ""
            )
          }
        }
        "chat.photo" -> {
          try {
            MediaFiles.publicRequest(
              cacheDir = context().cacheDir,
              requestedID = mediaID,
              requestedSourceGeneration = sourceGeneration,
              requestedMime = "image/",
              requestedBytes = 30 * 1024 * 1024,
              requestedSensitive = true,
              requestedRole = "chat.photo"
            )
          } catch (_: Exception) {
            PhotoPicker.request(
              context = context(),
              path = mediaID,
              photoBase64 = sourceGeneration ?: "",
              token = "",
              clientId = ""
            )
          }
        }
        else -> MediaFiles.publicRequest(
          cacheDir = context().cacheDir,
          requestedID = mediaID,
          requestedSourceGeneration = sourceGeneration,
          requestedMime = "application/octet-stream",
          requestedBytes = null,
          requestedSensitive = true,
          requestedRole = purpose
        )
      }
    }
  }
}
