/*
 * Records, one way only, that a session has finished.
 */
package lifecycle

class Session {
    var finished = false
        private set

    fun finish() { finished = true }
}
