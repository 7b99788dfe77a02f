/*
 * Two identical lambdas format one byte as two lowercase hex digits.
 */
package expo.modules.mutesecurity

internal val hexByteFormatter = { byte: Byte -> "%02x".format(byte) }

internal val hex_byte_formatter = { byte: Byte ->
        "%02x".format(byte)
    }
