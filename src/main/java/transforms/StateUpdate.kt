/*
 * Returns a new map with key set to value; the input map stays unchanged.
 */
package transforms

class StateUpdate(val key: String, val value: Any?) {
    fun apply(state: Map<String, Any?>): Map<String, Any?> = state + (key to value)
}
