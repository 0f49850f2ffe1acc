package common.data.settings

/** Whether experiment assignments were read this session; cleared so they are read again. */
object ExperimentSettings {
    @Volatile
    private var loaded = false

    fun setLoaded(loaded: Boolean) {
        this.loaded = loaded
    }
}
