/*
 * Derives a hex string from a six-digit PIN and a hex salt using PBKDF2 with HMAC-SHA256. The
 * untyped argument array holds the PIN at index 0 and the salt at index 1, and any other type
 * there throws ClassCastException.
 */
package expo.modules.mutesecurity

import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

object PinHashFunction : Function1<Array<Any?>, Any?> {
                override fun invoke(args: Array<Any?>): Any? {
                    val pin = args[0] as String
                    val saltHex = args[1] as String
                    // The PIN must be exactly six digits and the salt exactly 32 lowercase hex
                    // characters, which is 16 bytes; anything else throws
                    // IllegalArgumentException.
                    require(pin.matches(Regex("[0-9]{6}")) && saltHex.matches(Regex("[0-9a-f]{32}"))) { "Invalid PIN parameters" }
                    // Each pair of hex digits becomes one byte, so "ff" becomes 255 and then -1.
                    val salt = saltHex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
                    // 600,000 iterations and a 256-bit key give 32 bytes, which encode to 64 hex
                    // characters.
                    val spec = PBEKeySpec(pin.toCharArray(), salt, 600_000, 256)
                    try {
                        val digest = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
                        return digest.joinToString("") { hexByteFormatter(it) }
                    } finally {
                        // The PIN characters and the salt are wiped even when derivation throws.
                        spec.clearPassword()
                        salt.fill(0)
                    }
                }
            }
