package executors

import java.util.concurrent.Semaphore

interface Permit

class SemaphorePermit(val semaphore: Semaphore) : Permit

/**
 * lastRunAt stays zero until a start is recorded.
 */
class TimedTask {
    // Epoch milliseconds of the last start.
    @Volatile var lastRunAt = 0L
}
