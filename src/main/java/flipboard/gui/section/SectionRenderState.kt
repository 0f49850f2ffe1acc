package flipboard.gui.section

/** How far a section's page has been drawn; kept per section by a SectionStore. */
enum class SectionRenderState { NOT_RENDERED, RENDERING, RENDERED }
