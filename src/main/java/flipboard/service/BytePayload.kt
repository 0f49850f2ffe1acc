/*
 * Open payload that carries raw bytes and passes its not-modified flag up to BaseFlagged.
 */
package flipboard.service

open class BytePayload(val bytes: ByteArray, notModified: Boolean): BaseFlagged(notModified)
