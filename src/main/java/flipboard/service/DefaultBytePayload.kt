/*
 * Byte payload whose not-modified flag is always passed as false.
 */
package flipboard.service

class DefaultBytePayload(bytes: ByteArray) : BytePayload(bytes, false)
