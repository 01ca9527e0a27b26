// Stand-in for the cloud database's client instance (an outside library that no registry serves
// under these names): only the members that DispatchRunnable calls.
package com.google.firebase.firestore

import access.ClientProvider
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseFirestore(val k: ClientProvider) {
    // Waits for the client's pending work.
    fun a(): Task<Void?> = synchronized(k) {
        k.ensureConfigured()
        k.client!!.asyncQueue.enqueue {}
    }

    // Terminates the client.
    fun j(): Task<Void?> {
        synchronized(k) { k.client?.terminate() }
        return Tasks.forResult(null)
    }

    // Clears local data, only while no client runs.
    fun l(): Task<Void?> = synchronized(k) {
        if (k.client?.terminated == false) Tasks.forException(IllegalStateException("Persistence can't be cleared while the client runs"))
        else Tasks.forResult(null)
    }
}
