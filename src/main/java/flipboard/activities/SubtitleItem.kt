/*
 * A TextListItem built with the constant 2 and the given text; TitleItem uses 1.
 */
package flipboard.activities

class SubtitleItem(text: String) : TextListItem(2, text)
