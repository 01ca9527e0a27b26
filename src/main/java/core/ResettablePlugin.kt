package core

interface ResettablePlugin {
    fun teardown()

    companion object {
        // The shared plugins, by name.
        val registry = HashMap<String, ResettablePlugin>()
    }
}

// The reply of a call that returns nothing: success(), or the error that Globals.reportError records.
class VoidResult {
    /**
     * success() and a reported error can both be set; neither clears the other.
     */
    var succeeded = false
        private set
    var error: Exception? = null

    fun success() { succeeded = true }
}
