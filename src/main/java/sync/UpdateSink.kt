package sync

class UpdateSink {
    // Each update delivered, in order.
    val delivered = ArrayList<Any>()

    /**
     * Duplicates are kept; each delivery adds one element.
     */
    fun deliver(update: Any) { delivered.add(update) }
}
