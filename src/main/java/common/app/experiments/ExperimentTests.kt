package common.app.experiments

// Experiments whose treatment a developer can force. overrideOptions maps the stored code to its
// label; "0" means no override.

/** Experiment 638: first launch flow. */
object FirstLaunchTest {
    val overrideOptions: Map<String, String> = linkedMapOf("0" to "No Override", "1" to "Control", "2" to "Topic picker first")
}

/** Experiment 689: the home feed replaced on first launch. */
object FtvHomeReplaceTest {
    val overrideOptions: Map<String, String> = linkedMapOf("0" to "No Override", "1" to "Control", "2" to "Replace home")
}

/** Experiment 700: briefing conversions need an account. */
object BriefingConversionsRequireAccountCreationTest {
    val overrideOptions: Map<String, String> = linkedMapOf("0" to "No Override", "1" to "Control", "2" to "Require account")
}
