/*
 * Throws an AssertionError, with a fixed prefix, when the condition is false.
 */
package assertions

object Assert {
    fun hardAssert(message: String, condition: Boolean) {
        if (!condition) throw AssertionError("INTERNAL ASSERTION FAILED: $message")
    }
}
