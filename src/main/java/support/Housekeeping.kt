package support

object Housekeeping {
    // The app-wide cache.
    val cache = HashMap<String, Any?>()

    /**
     * Drops every entry; the map itself is kept.
     */
    fun reset() { cache.clear() }
}
