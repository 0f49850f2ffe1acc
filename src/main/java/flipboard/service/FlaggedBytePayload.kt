package flipboard.service

/**
 * Same as DefaultBytePayload, except the caller chooses the flag.
 */
class FlaggedBytePayload(arg: ByteArray, value: Boolean) : BytePayload(arg, value)
