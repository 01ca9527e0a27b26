/*
 * Models the remote side's streams and network switch. Each stream moves between Initial, Open and
 * Error; closing in Error sets a backoff flag that makes start do nothing until inhibitBackoff
 * clears it. RemoteStore enables or disables both streams together, and NetworkReceiver turns each
 * connectivity broadcast into a reachability status that it hands, synchronously, to dispatch kind
 * 22 with the store.
 */
package remote

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import app.dispatch.DispatchRunnable
import rpc.RpcStatus

enum class StreamState { Initial, Open, Error }

enum class NetworkStatus { REACHABLE, UNREACHABLE }

open class AbstractStream {
    @Volatile var state = StreamState.Initial
        private set
    // Set when the stream closes in Error: the next start waits until inhibitBackoff.
    @Volatile private var backingOff = false

    fun start() {
        // While backing off the call is ignored, so the state stays as close left it, for example
        // Error.
        if (!backingOff) state = StreamState.Open
    }

    fun isStarted() = state == StreamState.Open

    fun stop() { state = StreamState.Initial }

    fun close(finalState: StreamState, status: RpcStatus) {
        state = finalState
        // Only Error sets the flag; any other final state clears it.
        backingOff = finalState == StreamState.Error
    }

    fun inhibitBackoff() { backingOff = false }
}

class WatchStream : AbstractStream()

class WriteStream : AbstractStream()

object HeaderFilter {
    // The response headers worth logging, in lowercase.
    val loggedHeaders = setOf("date", "x-google-backends", "x-google-service", "x-google-gfe-request-trace", "x-google-netmon-label")
}

class OnlineStateTracker {
    // 1 unknown, 2 online, 3 offline.
    @Volatile var state = 1
        private set

    fun updateState(state: Int) { this.state = state }
}

class RemoteStore {
    val watchStream = WatchStream()
    val writeStream = WriteStream()
    val onlineStateTracker = OnlineStateTracker()
    @Volatile var networkEnabled = false

    fun enableNetwork() {
        networkEnabled = true
        watchStream.start()
        writeStream.start()
    }

    fun disableNetworkInternal() {
        watchStream.stop()
        writeStream.stop()
    }
}

class NetworkMonitorCallback : ConnectivityManager.NetworkCallback()

// Hands each connectivity broadcast's reachability to the remote store.
class NetworkReceiver(val remoteStore: RemoteStore) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A broadcast without the extra counts as reachable.
        val unreachable = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)
        DispatchRunnable(22, remoteStore, if (unreachable) NetworkStatus.UNREACHABLE else NetworkStatus.REACHABLE).run()
    }
}
