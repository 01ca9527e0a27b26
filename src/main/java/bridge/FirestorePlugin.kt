/*
 * Caches one FirebaseFirestore per app name, each with its own fresh ClientProvider, and keeps
 * update sinks by key. getFirestore searches the cache by value under its lock, so the lookup is
 * linear and the first match wins. teardown runs kind 9 synchronously and rethrows the failure
 * recorded on its completion source, so a failed termination reaches the caller as an exception.
 */
package bridge

import access.ClientProvider
import app.dispatch.DispatchRunnable
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.firestore.FirebaseFirestore
import core.ResettablePlugin
import sync.UpdateSink

class AppRef(val appName: String)

data class DocumentUpdate(val path: String, val data: Map<String, Any?>)

class FirestorePlugin : ResettablePlugin {
    val listeners = HashMap<String, UpdateSink>()

    fun removeListeners() {
        listeners.clear()
    }

    // Terminates every cached instance through kind 9 and throws what that failed with.
    override fun teardown() {
        val tcs = TaskCompletionSource<Void?>()
        DispatchRunnable(9, this, tcs).run()
        tcs.task.exception?.let { throw it }
    }

    companion object {
        // Each instance, with its app's name.
        val instanceCache = HashMap<FirebaseFirestore, String>()

        fun getFirestore(app: AppRef): FirebaseFirestore = synchronized(instanceCache) {
            instanceCache.entries.firstOrNull { it.value == app.appName }?.key
                ?: FirebaseFirestore(ClientProvider()).also { instanceCache[it] = app.appName }
        }
    }
}
