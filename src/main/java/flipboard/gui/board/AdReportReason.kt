package flipboard.gui.board

/** Reasons a user can give when reporting an ad; the name is sent to the server. */
enum class AdReportReason { deceptive, broken, irrelevant, inappropriate, fake_story }
