/*
 * Sealed root of the payload types, given a not-modified flag when constructed.
 */
package flipboard.service

sealed class BaseFlagged(notModified: Boolean)
