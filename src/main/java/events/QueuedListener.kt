package events

import app.dispatch.SyncListener
import java.util.concurrent.Executor

// Hands each event to the listener on the executor.
class QueuedListener(val executor: Executor, val listener: SyncListener) : SyncListener {
    override fun onEvent(value: Any?, error: Exception?) {
        // Nothing reaches the listener until the executor runs it.
        executor.execute { listener.onEvent(value, error) }
    }
}
