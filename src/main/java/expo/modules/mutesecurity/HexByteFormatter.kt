package expo.modules.mutesecurity

/**
 * Two lowercase hex digits per byte; a byte of -1 gives "ff".
 */
internal val hexByteFormatter = { byte: Byte -> "%02x".format(byte) }
