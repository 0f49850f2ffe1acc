/*
 * A TextListItem built with the constant 1 and the given text; SubtitleItem uses 2.
 */
package flipboard.activities

class TitleItem(text: String) : TextListItem(1, text)
