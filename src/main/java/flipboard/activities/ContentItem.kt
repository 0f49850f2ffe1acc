package flipboard.activities

/** Kinds of rows in a content list. */
enum class ContentItemType { TEXT, VIDEO_ITEM, CURRENT_VIDEO_INFO }

/** One row of a content list. */
open class ContentItem(val type: ContentItemType)

/** A text row; [style] 1 is a title, 2 a subtitle. */
open class TextListItem(val style: Int, val text: String) : ContentItem(ContentItemType.TEXT)
