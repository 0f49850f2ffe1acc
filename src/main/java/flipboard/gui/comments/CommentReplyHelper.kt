package flipboard.gui.comments

import flipboard.gui.FLMentionEditText
import flipboard.model.Commentary
import flipboard.model.FeedItem

/** Tracks what the comment being written replies to. */
class CommentReplyHelper(private val editText: FLMentionEditText) {
    /** The item the comment goes on, when not the screen's primary item. */
    var replyItem: FeedItem? = null
    var selectedComment: Commentary? = null
        private set

    val commentType: CommentType
        get() = if (selectedComment != null) CommentType.REPLY_TO_COMMENT else CommentType.COMMENT

    fun clearReply() {
        selectedComment = null
        replyItem = null
    }

    /** Starts a reply to [comment], mentioning its author, and focuses the field. */
    fun replyTo(comment: Commentary) {
        selectedComment = comment
        val author = comment.sectionLinks?.firstOrNull { it.remoteid != null }
        val username = comment.authorUsername ?: author?.username
        // A user's section link id ends with the user id, e.g. "flipboard/user/42".
        val userid = author?.remoteid?.substringAfterLast('/')
        if (userid != null && username != null) editText.addMention(userid, username)
        editText.requestFocus()
    }
}
