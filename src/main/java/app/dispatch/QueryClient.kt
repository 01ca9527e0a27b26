/*
 * Gathers a query client's parts: a listener set, a queue that runs work serially on one thread,
 * and a remote store whose streams NetworkToggle starts or stops by mode. The terminated flag only
 * goes from false to true, and verifyNotTerminated turns it into an IllegalStateException.
 * StateHolder keeps the working state apart from the copy last published on its handler's thread.
 */
package app.dispatch

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.HashSet
import java.util.concurrent.Executors
import media.HandlerWrapper
import remote.AbstractStream
import remote.RemoteStore

fun interface SyncListener {
    fun onEvent(value: Any?, error: Exception?)
}

class EventManager {
    val syncListeners = HashSet<SyncListener>()
}

// Runs its runnables one at a time, in order, on its own thread.
class AsyncQueue {
    private val executor = Executors.newSingleThreadExecutor()

    /**
     * The task succeeds with null once the runnable returns, or fails with what it threw.
     */
    fun enqueue(runnable: Runnable): Task<Void?> = Tasks.call(executor) { runnable.run(); null }
}

class QueryClient {
    val eventManager = EventManager()
    val asyncQueue = AsyncQueue()
    val remoteStore = RemoteStore()
    var terminated = false
        private set

    fun terminate() { terminated = true }

    fun verifyNotTerminated() {
        if (terminated) throw IllegalStateException("The client has already been terminated")
    }
}

class NetworkToggle(val client: QueryClient, val mode: Int) : Runnable {
    override fun run() {
        val store = client.remoteStore
        when (mode) {
            1 -> store.enableNetwork()
            2 -> { store.networkEnabled = false; store.disableNetworkInternal() }
        }
    }
}

class StreamCallback(val stream: AbstractStream)

class StateHolder(val handler: HandlerWrapper) {
    var state: Map<String, Any?> = emptyMap()
    // The state as last published on the handler's thread.
    @Volatile var published: Map<String, Any?>? = null
}
