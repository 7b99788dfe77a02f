package expo.modules.mutesecurity

/**
 * Same formatting as hexByteFormatter: a byte of 10 gives "0a".
 */
internal val hex_byte_formatter = { byte: Byte ->
        "%02x".format(byte)
    }
