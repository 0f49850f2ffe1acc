package flipboard.gui.comments

/** What a comment being written answers: the item itself, or one of its comments. */
enum class CommentType { COMMENT, REPLY_TO_COMMENT }
