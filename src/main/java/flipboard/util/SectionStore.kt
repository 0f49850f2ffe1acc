/*
 * Declares read access to a loaded section set's title and per-section titles, flags and render
 * states, plus a sync switch.
 */
package flipboard.util

import flipboard.gui.section.SectionRenderState
import flipboard.service.Section

interface SectionStore {
    fun isLoaded(): Boolean
    fun getTitle(): String
    fun getSectionTitles(): Map<Section, String>
    fun getSectionFlags(): Map<Section, Boolean>
    fun getSectionStates(): Map<Section, SectionRenderState>
    fun setSyncEnabled(isEnable: Boolean)
}
