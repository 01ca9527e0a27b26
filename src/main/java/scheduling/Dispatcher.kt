/*
 * Keeps one process-wide, synchronized set of listeners, from which unregister removes one.
 */
package scheduling

import java.util.Collections

class Dispatcher {
    val listeners: MutableSet<Any?> = Collections.synchronizedSet(HashSet())

    fun unregister(listener: Any?) {
        listeners.remove(listener)
    }

    companion object {
        val shared = Dispatcher()
    }
}
