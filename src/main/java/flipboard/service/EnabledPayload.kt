/*
 * Payload with no bytes that always passes true as its not-modified flag.
 */
package flipboard.service

class EnabledPayload: BaseFlagged(true)
