package flipboard.gui

import android.app.Activity
import android.content.Context
import android.text.Spanned
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText
import flipboard.gui.comments.CommentReplyHelper
import flipboard.model.MentionLink

/**
 * Comment field that keeps "@username" mentions of users as spans, so a posted comment carries
 * them as links (offsets into the stripped text).
 */
class FLMentionEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        AppCompatEditText(context, attrs) {
    private class MentionSpan(val userid: String, val username: String)

    private var service: String? = null
    var replyHelper: CommentReplyHelper? = null
        private set

    /** Mentions work only for comments posted through the "flipboard" service. */
    fun setupMentions(activity: Activity, service: String?, helper: CommentReplyHelper?) {
        this.service = service
        replyHelper = helper
    }

    /** Inserts "@username " at the start of the text as a mention. */
    fun addMention(userid: String, username: String) {
        if (service != "flipboard") return
        val editable = text ?: return
        val token = "@$username"
        editable.insert(0, "$token ")
        editable.setSpan(MentionSpan(userid, username), 0, token.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        setSelection(editable.length)
    }

    /** Drops the mentions and the reply target: the next comment is a plain one. */
    fun resetMentions() {
        replyHelper?.clearReply()
        val editable = text ?: return
        editable.getSpans(0, editable.length, MentionSpan::class.java).forEach { editable.removeSpan(it) }
    }

    /** Mentions whose text is still intact, with offsets into [getStrippedText]. */
    fun getMentions(): List<MentionLink> {
        val editable = text ?: return emptyList()
        val lead = editable.length - editable.trimStart().length
        return editable.getSpans(0, editable.length, MentionSpan::class.java)
                .filter { editable.substring(editable.getSpanStart(it), editable.getSpanEnd(it)) == "@${it.username}" }
                .sortedBy { editable.getSpanStart(it) }
                .map { span ->
                    MentionLink().apply {
                        userid = span.userid
                        username = span.username
                        offset = editable.getSpanStart(span) - lead
                        length = editable.getSpanEnd(span) - editable.getSpanStart(span)
                    }
                }
    }

    /** The text without surrounding blanks. */
    fun getStrippedText(): String = text?.toString()?.trim() ?: ""
}
