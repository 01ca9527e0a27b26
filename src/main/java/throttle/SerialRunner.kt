/*
 * Holds a semaphore that starts with one permit.
 */
package throttle

import java.util.concurrent.Semaphore

class SerialRunner {
    val permits = Semaphore(1)
}
