/*
 * Byte payload where the caller sets the not-modified flag explicitly.
 */
package flipboard.service

class FlaggedBytePayload(bytes: ByteArray, notModified: Boolean) : BytePayload(bytes, notModified)
