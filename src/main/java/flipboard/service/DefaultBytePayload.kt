package flipboard.service

/**
 * Wraps the bytes with the flag always set to false.
 */
class DefaultBytePayload(arg: ByteArray) : BytePayload(arg, false)
