// Stand-in for a storage task's listener bookkeeping (an outside library that no registry
// serves under these names).
package com.google.firebase.storage

import java.util.concurrent.ConcurrentLinkedQueue

class v {
    val a = Any()
}

class D_2 {
    val b = ConcurrentLinkedQueue<Any?>()
    val c = HashMap<Any?, Any?>()
    val d = v()
}
