// Stand-in for the cloud database's client instance (an outside library that the registries here
// don't serve): only the members that DispatchRunnable calls.
package com.google.firebase.firestore

import access.ClientProvider
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseFirestore(val clientProvider: ClientProvider) {
    // Waits for the client's pending work.
    fun waitForPendingWrites(): Task<Void?> = synchronized(clientProvider) {
        clientProvider.ensureConfigured()
        clientProvider.client!!.asyncQueue.enqueue {}
    }

    // Terminates the client.
    fun terminate(): Task<Void?> {
        synchronized(clientProvider) { clientProvider.client?.terminate() }
        return Tasks.forResult(null)
    }

    // Clears local data, only while no client runs.
    fun clearPersistence(): Task<Void?> = synchronized(clientProvider) {
        if (clientProvider.client?.terminated == false) Tasks.forException(IllegalStateException("Persistence can't be cleared while the client runs"))
        else Tasks.forResult(null)
    }
}
