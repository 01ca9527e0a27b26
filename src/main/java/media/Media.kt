package media

import android.os.Handler
import app.dispatch.StateHolder
import java.util.concurrent.CountDownLatch

// Whether the device is connected, as the last connectivity broadcast said.
class ConnectivityWatcher {
    /**
     * Starts true, so before any broadcast the device counts as connected.
     */
    @Volatile var connected = true
}

class HandlerWrapper(val handler: Handler) {
    fun post(runnable: Runnable) = handler.post(runnable)
}

class Initializer {
    // Whoever waits for the initialization awaits this.
    val done = CountDownLatch(1)

    fun complete() = done.countDown()
}

class StateRunnable(val holder: StateHolder, val state: Map<String, Any?>, val kind: Int) : Runnable {
    /**
     * kind is ignored; only the state reference is published.
     */
    override fun run() { holder.published = state }
}
