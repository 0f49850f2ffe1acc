package flipboard.util

import flipboard.gui.section.SectionRenderState
import flipboard.service.Section

/**
 * Read-only view of section data; setSyncEnabled is the only mutator.
 */
interface SectionStore {
    val isLoaded: Boolean
    val title: String
    val sectionTitles: Map<Section, String>
    val sectionFlags: Map<Section, Boolean>
    val sectionStates: Map<Section, SectionRenderState>
    fun setSyncEnabled(isEnable: Boolean)
}
