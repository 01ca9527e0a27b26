/*
 * Mirrors each connectivity broadcast into the watcher: connected turns false only when
 * EXTRA_NO_CONNECTIVITY is true, and a missing extra counts as connected.
 */
package receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import media.ConnectivityWatcher

class ConnectivityReceiver(val watcher: ConnectivityWatcher, val kind: Int) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        watcher.connected = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)
    }
}
