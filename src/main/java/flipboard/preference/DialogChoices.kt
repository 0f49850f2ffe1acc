package flipboard.preference

/**
 * getChoices returns this same array instance each time; callers must not modify it.
 */
private val choices = arrayOf("one", "two", "three")

fun getChoices() = choices
