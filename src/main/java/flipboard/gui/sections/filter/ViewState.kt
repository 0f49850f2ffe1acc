package flipboard.gui.sections.filter

/** Which items of a feed are shown. */
enum class FilterMode { ALL }

/** Where a set of sections comes from. */
enum class SourceType { USER_DEFINED }

/** Filter and header state of a feed screen, kept across configuration changes. */
interface ViewState {
    fun getFilterMode(): FilterMode
    fun setFilterMode(filterMode: FilterMode)
    fun getSourceType(): SourceType
    fun setSourceType(sourceType: SourceType)
    fun getHeaderText(): CharSequence
    fun setHeaderText(headerText: CharSequence)
    fun hasPendingPrompt(): Boolean
    fun setPendingPrompt(pendingPrompt: Boolean)
}
