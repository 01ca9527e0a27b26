// Stand-in for a storage task's listener bookkeeping (an outside library that the registries here
// don't serve).
package com.google.firebase.storage

import java.util.concurrent.ConcurrentLinkedQueue

class StorageTask {
    val syncObject = Any()
}

class TaskListenerImpl {
    val listenerQueue = ConcurrentLinkedQueue<Any?>()
    val handlerMap = HashMap<Any?, Any?>()
    val task = StorageTask()
}
