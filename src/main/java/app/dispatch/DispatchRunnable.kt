/*
 * Packs many small deferred actions into one Runnable. The integer kind picks a branch in run, and
 * target and payload are cast to the types that branch expects, so a caller must pair each kind
 * with matching objects or run throws ClassCastException. The branches cover listener sets, app
 * and Firestore instance lifecycle, network toggles, stream header logging and close handling,
 * network callback and receiver registration, permit release around runnables, and state updates
 * posted to a handler. Branches that finish a task report through a TaskCompletionSource or a
 * VoidResult, and most catch Exception so that a failure reaches that result rather than the
 * thread running this.
 */
package app.dispatch

import network.NetworkHandles

import android.content.Context
import android.media.AudioManager
import android.net.ConnectivityManager

import com.google.android.gms.tasks.TaskCompletionSource

import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet
import java.util.Locale

import rpc.RpcStatus

import access.ClientProvider
import appcore.AppInstance
import assertions.Assert
import bridge.AppRef
import bridge.DocumentUpdate
import bridge.FirestorePlugin
import checks.Require
import core.ResettablePlugin
import core.VoidResult
import events.QueuedListener
import executors.Permit
import executors.SemaphorePermit
import executors.TimedTask
import lifecycle.Session
import logging.Logger
import media.ConnectivityWatcher
import media.Initializer
import media.StateRunnable
import model.Entry
import receivers.ConnectivityReceiver
import remote.HeaderFilter
import remote.NetworkMonitorCallback
import remote.NetworkReceiver
import remote.NetworkStatus
import remote.RemoteStore
import remote.StreamState
import rpc.MetadataKey
import rpc.RpcMetadata
import scheduling.Dispatcher
import session.SessionController
import shared.Globals
import support.Housekeeping
import sync.UpdateSink
import throttle.SerialRunner
import transforms.StateUpdate
import util.EnumOrdinals

/**
 * kind is fixed at construction and read once per run; target and payload are typed Any? so one
 * class can carry the argument pair of any branch.
 */
class DispatchRunnable(
    val kind: Int,
    val target: Any?,
    val payload: Any?
) : Runnable {

    /**
     * Runs exactly one branch per call; kinds 0 through 28 have their own branch and every other
     * value falls to the receiver registration at the end, so an unassigned kind is not rejected.
     */
    override fun run() {
        when (kind) {
            0 -> { // drop a listener from the client's listener set
                (target as QueryClient).eventManager.syncListeners.remove(payload as QueuedListener)
            }
            // The first notification passes null for both arguments, so the listener must accept
            // nulls.
            1 -> { // add a listener to the client's listener set and notify it once
                val listener = payload as SyncListener
                (target as QueryClient).eventManager.syncListeners.add(listener)
                listener.onEvent(null, null)
            }
            2 -> { // tear down and clear the shared registry
                val repo = target as ResettablePlugin
                val tcs = payload as TaskCompletionSource<Void?>
                try {
                    // teardown runs before the registry is cleared, so if teardown throws, the
                    // registry keeps its entries and the task fails with that exception.
                    repo.teardown()
                    ResettablePlugin.registry.clear()
                    tcs.setResult(null)
                } catch (e: Exception) { tcs.setException(e) }
            }
            3 -> {
                (target as SessionController).handler.handle(payload as Entry)
            }
            4 -> {
                (target as SessionController).channel.send(payload as com.google.protobuf.MessageLite)
            }
            5 -> { // delete the named app; a missing app counts as success
                val appName = target as String
                val tcs = payload as TaskCompletionSource<Void?>
                // An IllegalStateException from the lookup or from delete completes the task
                // successfully; any other exception fails it.
                try {
                    AppInstance.getInstance(appName).delete()
                    tcs.setResult(null)
                } catch (ignored: IllegalStateException) {
                    tcs.setResult(null)
                } catch (e: Exception) { tcs.setException(e) }
            }
            6 -> {
                val app = target as AppRef
                val tcs = payload as VoidResult
                try {
                    // Tasks.await blocks this thread until the pending writes finish and throws if
                    // called on the main thread, so this branch must run on a background thread;
                    // any failure goes to Globals.reportError.
                    com.google.android.gms.tasks.Tasks.await(FirestorePlugin.getFirestore(app).waitForPendingWrites())
                    tcs.success()
                } catch (e: Exception) { Globals.reportError(tcs, e) }
            }
            7 -> { // queue network toggle (mode 1) on the client
                val app = target as AppRef
                val tcs = payload as VoidResult
                try {
                    val store: ClientProvider = FirestorePlugin.getFirestore(app).clientProvider
                    // Configuring, the terminated check and the enqueue all happen under the
                    // provider's lock so the client cannot change between them; only the wait on
                    // the returned task runs outside the lock, so the lock is not held while
                    // blocking.
                    val task = synchronized(store) {
                        store.ensureConfigured()
                        val client = store.client as QueryClient
                        client.verifyNotTerminated()
                        client.asyncQueue.enqueue(NetworkToggle(client, 1))
                    }
                    com.google.android.gms.tasks.Tasks.await(task)
                    tcs.success()
                } catch (e: Exception) { Globals.reportError(tcs, e) }
            }
            8 -> { // terminate the instance and drop it from the cache
                val app = target as AppRef
                val tcs = payload as VoidResult
                try {
                    val instance = FirestorePlugin.getFirestore(app)
                    // The instance leaves the cache only after terminate completes; if terminate
                    // fails, the catch skips the removal and the instance stays cached.
                    com.google.android.gms.tasks.Tasks.await(instance.terminate())
                    val cache = FirestorePlugin.instanceCache
                    synchronized(cache) {
                        if (cache[instance] != null) cache.remove(instance)
                    }
                    tcs.success()
                } catch (e: Exception) { Globals.reportError(tcs, e) }
            }
            9 -> { // terminate every cached instance, then clear listeners
                val plugin = target as FirestorePlugin
                val tcs = payload as TaskCompletionSource<Void?>
                try {
                    val cache = FirestorePlugin.instanceCache
                    synchronized(cache) {
                        // Keys are copied into a list first so removing entries inside the loop
                        // does not change the collection being iterated; the inner synchronized
                        // re-enters the same monitor, which Kotlin locks allow without deadlock.
                        val instances = ArrayList(cache.keys)
                        instances.forEach { inst ->
                            com.google.android.gms.tasks.Tasks.await(inst.terminate())
                            synchronized(cache) {
                                if (cache[inst] != null) cache.remove(inst)
                            }
                        }
                    }
                    // Listeners are removed only after every instance has terminated; a failure in
                    // one terminate skips this, fails the task and leaves the remaining instances
                    // cached.
                    plugin.removeListeners()
                    tcs.setResult(null)
                } catch (e: Exception) { tcs.setException(e) }
            }
            10 -> { // set the log level from the flag
                val isEnabled = target as Boolean
                val tcs = payload as VoidResult
                try {
                    // For example, passing false sets Logger.level to 2, and passing true sets it
                    // to 1.
                    if (isEnabled) Logger.level = 1 else Logger.level = 2
                    tcs.success()
                } catch (e: Exception) { Globals.reportError(tcs, e) }
            }
            11 -> { // queue network toggle (mode 2) on the client
                val app = target as AppRef
                val tcs = payload as VoidResult
                try {
                    val store: ClientProvider = FirestorePlugin.getFirestore(app).clientProvider
                    val task = synchronized(store) {
                        store.ensureConfigured()
                        val client = store.client as QueryClient
                        client.verifyNotTerminated()
                        // This path is the same as kind 7 except that the toggle is built with
                        // mode 2.
                        client.asyncQueue.enqueue(NetworkToggle(client, 2))
                    }
                    com.google.android.gms.tasks.Tasks.await(task)
                    tcs.success()
                } catch (e: Exception) { Globals.reportError(tcs, e) }
            }
            12 -> {
                val app = target as AppRef
                val tcs = payload as VoidResult
                try {
                    // The wait blocks this thread until clearing completes; any failure is
                    // reported through the VoidResult.
                    com.google.android.gms.tasks.Tasks.await(FirestorePlugin.getFirestore(app).clearPersistence())
                    tcs.success()
                } catch (e: Exception) { Globals.reportError(tcs, e) }
            }
            13 -> {
                (target as UpdateSink).deliver(payload as DocumentUpdate)
            }
            14 -> {
                (target as UpdateSink).deliver(payload as java.util.HashMap<*, *>)
            }
            15 -> {
                (target as android.view.ViewGroup).endViewTransition(payload as android.view.View?)
            }
            16 -> { // remove the entry from the storage task bookkeeping
                val task = target as com.google.firebase.storage.TaskListenerImpl
                val session = payload
                // The payload is checked before the lock is taken; all three removals then happen
                // while holding the task's syncObject, so other holders of that lock see them
                // together.
                Require.notNull(session)
                synchronized(task.task.syncObject) {
                    task.handlerMap.remove(session)
                    task.listenerQueue.remove(session)
                    Dispatcher.shared.unregister(session)
                }
            }
            17 -> {
                val tcs = target as TaskCompletionSource<Void?>
                val session = payload as Session
                Housekeeping.reset()
                // The task completes before session.finish is called.
                tcs.setResult(null)
                session.finish()
            }
            18 -> { // log the allowed response headers of a stream
                val metadata = payload as RpcMetadata
                val stream = (target as StreamCallback).stream
                // All header work is skipped unless debug logging is on.
                if (Logger.isDebugEnabled()) {
                    val res = HashMap<String, String?>()
                    // Header names are decoded from their ISO-8859-1 bytes into a set, which drops
                    // duplicate names; empty metadata gives an empty set and so nothing is logged.
                    val keys: Set<String> = if (metadata.size == 0) java.util.Collections.emptySet() else {
                        val set = HashSet<String>(metadata.size)
                        for (i in 0 until metadata.size) set.add(String(metadata.nameAt(i), kotlin.text.Charsets.ISO_8859_1))
                        java.util.Collections.unmodifiableSet(set)
                    }
                    for (key in keys) {
                        if (HeaderFilter.loggedHeaders.contains(key.lowercase(Locale.ENGLISH))) {
                            val entry = MetadataKey(key, RpcMetadata.asciiMarshaller)
                            res[key] = metadata.get(entry)
                        }
                    }
                    // A log line is written only when at least one header passed the filter.
                    if (res.isNotEmpty()) {
                        // The identity hash is printed in hex so that lines from one stream can be
                        // matched with each other.
                        Logger.log(1, stream.javaClass.simpleName, "(%x) Stream received headers: %s", System.identityHashCode(stream), res)
                    }
                }
            }
            19 -> { // handle a server-side stream close
                val status = payload as RpcStatus
                val stream = (target as StreamCallback).stream
                // A clean close logs at level 1 and any other status at level 2.
                if (status.isOk()) Logger.log(1, stream.javaClass.simpleName, "(%x) Stream closed.", System.identityHashCode(stream))
                else Logger.log(2, stream.javaClass.simpleName, "(%x) Stream closed with status: %s.", System.identityHashCode(stream), status)
                // The started check comes after logging, so the close is logged even for a stream
                // that was never started.
                Assert.hardAssert("Can't handle server close on non-started stream!", stream.isStarted())
                stream.close(StreamState.Error, status)
            }
            20 -> { // ConnectivityManager Unregister
                val callback = payload as NetworkMonitorCallback
                (target as NetworkHandles).connectivityManager.unregisterNetworkCallback(callback)
            }
            21 -> { // Context Unregister
                val receiver = payload as NetworkReceiver
                (target as NetworkHandles).context.unregisterReceiver(receiver)
            }
            22 -> { // restart streams when reachability changes
                val state = payload as NetworkStatus
                val remoteStore = target as RemoteStore
                val onlineState = remoteStore.onlineStateTracker
                // The restart is skipped when networkEnabled is false, or when the status agrees
                // with the tracker: REACHABLE while matches reports state 2, or UNREACHABLE while
                // it reports state 3. For example, UNREACHABLE while the tracker matches state 2
                // restarts the streams.
                if (!((state == NetworkStatus.REACHABLE && EnumOrdinals.matches(onlineState.state, 2)) ||
                    (state == NetworkStatus.UNREACHABLE && EnumOrdinals.matches(onlineState.state, 3)) || remoteStore.networkEnabled == false)) {
                    Logger.log(1, "RemoteStore", "Restarting streams for network reachability change.")
                    // networkEnabled is set false before the internal disable, and enableNetwork
                    // runs last, after backoff has been inhibited on both the write and the watch
                    // stream.
                    remoteStore.networkEnabled = false
                    remoteStore.disableNetworkInternal()
                    onlineState.updateState(1)
                    remoteStore.writeStream.inhibitBackoff()
                    remoteStore.watchStream.inhibitBackoff()
                    remoteStore.enableNetwork()
                }
            }
            23 -> { // complete the task with the callable's result
                val tcs = target as TaskCompletionSource<Any?>
                val callable = payload as java.util.concurrent.Callable<*>
                try {
                    // A successful call completes the task with its return value, which may be
                    // null; a failure is set on the task and is also rethrown wrapped in
                    // RuntimeException, so the running thread sees it too.
                    tcs.setResult(callable.call())
                } catch (e: Exception) { tcs.setException(e); throw java.lang.RuntimeException(e) }
            }
            24 -> { // run, then always release the permit
                val runnable = target as Runnable
                val permit = payload as Permit
                try {
                    // The finally releases one semaphore permit even if run throws; the cast
                    // requires the permit to be a SemaphorePermit.
                    runnable.run()
                } finally { (permit as SemaphorePermit).semaphore.release() }
            }
            25 -> { // record the start time, then run
                val task = target as TimedTask
                val runnable = payload as Runnable
                // The millisecond timestamp is stored before running, so it marks the start time
                // and is set even if run throws.
                task.lastRunAt = java.util.Date().time
                runnable.run()
            }
            26 -> { // run, then release a permit
                val task = target as SerialRunner
                val runnable = payload as Runnable
                try {
                    // The same pattern as kind 24, but on the runner's own permits: one release
                    // per run, whether or not it throws.
                    runnable.run()
                } finally { task.permits.release() }
            }
            27 -> {
                val context = target as Context
                val initializer = payload as Initializer
                // The lookup may return null, hence the nullable cast. complete runs only after the
                // field is set.
                Globals.audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager?
                initializer.complete()
            }
            28 -> { // update the state and post it while the handler thread is alive
                val mainVM = target as StateHolder
                // The new state is computed from the current one and stored before the wrapper is
                // built, so the posted StateRunnable carries the updated value.
                mainVM.state = (payload as StateUpdate).apply(mainVM.state)
                val wrapper = StateRunnable(mainVM, mainVM.state, 1)
                val handler = mainVM.handler
                // If the looper's thread has ended, the new state is still stored but nothing is
                // posted.
                if (handler.handler.looper.thread.isAlive) handler.post(wrapper)
            }
            else -> { // Broadcast Registration
                // The cast order is the reverse of kind 27: here payload is the Context and target
                // is the watcher.
                val context = payload as Context
                val watcher = target as ConnectivityWatcher
                val filter = android.content.IntentFilter().apply {
                    addAction(ConnectivityManager.CONNECTIVITY_ACTION)
                }
                // Each run registers a new ConnectivityReceiver, so running this twice leaves two
                // receivers registered.
                context.registerReceiver(ConnectivityReceiver(watcher, 1), filter)
            }
        }
    }
}
