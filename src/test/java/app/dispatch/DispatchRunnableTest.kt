/*
 * Checks, under Robolectric, what DispatchRunnable does for each numeric kind, given a target and
 * a payload, by inspecting the target afterwards. Kinds that block on a Task run on a joined
 * background thread, because on the main thread the tests expect the wait to be refused with an
 * IllegalStateException. App-level kinds reach their client through FirestorePlugin's per-name
 * instance cache.
 */
package app.dispatch

import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.net.ConnectivityManager
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import appcore.AppInstance
import bridge.*
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.storage.TaskListenerImpl
import com.google.protobuf.Empty
import core.ResettablePlugin
import core.VoidResult
import events.QueuedListener
import executors.*
import java.io.IOException
import java.util.concurrent.*
import java.util.concurrent.atomic.AtomicBoolean
import lifecycle.Session
import logging.Logger
import media.*
import model.Entry
import network.NetworkHandles
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import remote.*
import rpc.*
import scheduling.Dispatcher
import session.SessionController
import shared.Globals
import support.Housekeeping
import sync.UpdateSink
import throttle.SerialRunner
import transforms.StateUpdate

@RunWith(RobolectricTestRunner::class)
class DispatchRunnableTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Runs on the calling thread, which in these tests is the main thread.
     */
    private fun run(kind: Int, target: Any?, payload: Any?) = DispatchRunnable(kind, target, payload).run()

    // The kinds that await a Task run off the main thread, as the app runs them.
    private fun runInBackground(kind: Int, target: Any?, payload: Any?) = Thread { run(kind, target, payload) }.apply { start() }.join()

    /**
     * Runs the kind with an AppRef on a background thread and returns the result object it filled.
     */
    private fun reply(kind: Int, appName: String) = VoidResult().also { runInBackground(kind, AppRef(appName), it) }

    /**
     * The cache returns the same instance per name and ensureConfigured keeps an existing client,
     * so this yields the client an earlier kind created.
     */
    private fun client(appName: String) = FirestorePlugin.getFirestore(AppRef(appName)).clientProvider.apply { ensureConfigured() }.client!!

    private fun broadcastConnectivity(noConnectivity: Boolean) {
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, noConnectivity))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @After
    fun resetShared() {
        FirestorePlugin.instanceCache.clear()
        Logger.level = 2
    }

    @Test
    fun listenerIsNotifiedOnceOnItsExecutorThenRemoved() {
        val client = QueryClient()
        val queued = ArrayList<Runnable>()
        val events = ArrayList<Pair<Any?, Exception?>>()
        // The executor only collects runnables, so the event arrives only when the test runs them.
        val listener = QueuedListener(Executor { queued.add(it) }, SyncListener { value, error -> events.add(value to error) })
        run(1, client, listener)
        assertTrue(events.isEmpty())
        queued.forEach { it.run() }
        // Kind 1 registers the listener and sends it one (null, null) event; kind 0 removes it
        // again.
        assertEquals(listOf(null to null), events)
        assertEquals(setOf(listener), client.eventManager.syncListeners)
        run(0, client, listener)
        assertTrue(client.eventManager.syncListeners.isEmpty())
    }

    @Test
    fun teardownClearsTheRegistryOnlyWhenItSucceeds() {
        val plugin = FirestorePlugin()
        ResettablePlugin.registry["firestore"] = plugin
        // Creates and caches a configured client for the teardown to terminate.
        val client = client("torn")
        // On the main thread the teardown's await is refused: the task fails, the registry stays.
        val failed = TaskCompletionSource<Void?>()
        run(2, plugin, failed)
        assertTrue(failed.task.exception is IllegalStateException && ResettablePlugin.registry.size == 1)
        val done = TaskCompletionSource<Void?>()
        runInBackground(2, plugin, done)
        assertTrue(done.task.isSuccessful && ResettablePlugin.registry.isEmpty() && client.terminated)
    }

    @Test
    fun sessionKeepsEntriesAndMessagesInOrder() {
        val session = SessionController()
        val message = Empty.getDefaultInstance()
        // Interleaving kinds 3 and 4 checks that the handler and the channel each keep their own
        // order.
        run(3, session, Entry(1))
        run(4, session, message)
        run(3, session, Entry(2))
        assertEquals(listOf(Entry(1), Entry(2)), session.handler.handled)
        assertEquals(listOf(message), session.channel.queue.toList())
    }

    @Test
    fun deletingAnAppSucceedsAlsoWhenItIsMissing() {
        AppInstance("doomed")
        val deleted = TaskCompletionSource<Void?>()
        run(5, "doomed", deleted)
        assertThrows(IllegalStateException::class.java) { AppInstance.getInstance("doomed") }
        val missing = TaskCompletionSource<Void?>()
        // Deleting a name that is already gone still succeeds.
        run(5, "doomed", missing)
        assertTrue(deleted.task.isSuccessful && missing.task.isSuccessful)
    }

    @Test
    fun waitsForPendingWorkButNotOnTheMainThread() {
        val done = AtomicBoolean()
        // The 200 ms job runs on the client's single-thread queue, so kind 6 succeeds only after
        // done is set.
        client("busy").asyncQueue.enqueue { Thread.sleep(200); done.set(true) }
        assertTrue(reply(6, "busy").succeeded && done.get())
        val onMain = VoidResult()
        run(6, AppRef("busy"), onMain)
        assertTrue(!onMain.succeeded && onMain.error is IllegalStateException)
    }

    @Test
    fun networkTogglesFollowTheClientUntilItIsTerminated() {
        // Kind 7 runs before client() is called, so it configures the client that client() then
        // returns.
        assertTrue(reply(7, "net").succeeded)
        val client = client("net")
        val remote = client.remoteStore
        assertTrue(remote.networkEnabled && remote.watchStream.isStarted() && remote.writeStream.isStarted())
        assertTrue(reply(11, "net").succeeded)
        assertFalse(remote.networkEnabled || remote.watchStream.isStarted() || remote.writeStream.isStarted())
        client.terminate()
        // A terminated client makes kind 7 report an IllegalStateException.
        assertTrue(reply(7, "net").error is IllegalStateException)
    }

    @Test
    fun localDataIsClearedOnlyWhileNoClientRuns() {
        assertTrue(reply(12, "local").succeeded)
        val client = client("local")
        // While the client runs, the recorded error carries the IllegalStateException as its
        // cause, not as itself.
        assertTrue(reply(12, "local").error!!.cause is IllegalStateException)
        client.terminate()
        assertTrue(reply(12, "local").succeeded)
    }

    @Test
    fun terminatesOneInstanceThenEveryInstance() {
        val one = client("one")
        val other = client("other")
        // Kind 8 terminates only the named client and drops its cache entry; kind 9 then ends the
        // rest and clears the plugin's listeners.
        assertTrue(reply(8, "one").succeeded && one.terminated && !other.terminated)
        assertEquals(listOf("other"), FirestorePlugin.instanceCache.values.toList())
        val plugin = FirestorePlugin().apply { listeners["docs"] = UpdateSink() }
        val done = TaskCompletionSource<Void?>()
        runInBackground(9, plugin, done)
        assertTrue(done.task.isSuccessful && other.terminated)
        assertTrue(FirestorePlugin.instanceCache.isEmpty() && plugin.listeners.isEmpty())
    }

    @Test
    fun loggingSwitchSetsTheLevel() {
        val result = VoidResult()
        // true selects level 1 and false level 2; the same result object serves both calls.
        run(10, true, result)
        assertTrue(result.succeeded && Logger.level == 1)
        run(10, false, result)
        assertEquals(2, Logger.level)
    }

    @Test
    fun sinkKeepsDeliveredUpdatesInOrder() {
        val sink = UpdateSink()
        val document = DocumentUpdate("rooms/a", mapOf("n" to 1))
        val map = hashMapOf("n" to 2)
        run(13, sink, document)
        run(14, sink, map)
        assertEquals(listOf(document, map), sink.delivered)
    }

    @Test
    fun endingAViewTransitionDetachesTheView() {
        val parent = FrameLayout(app)
        val child = View(app)
        parent.addView(child)
        // During a transition removeView leaves the child attached; only ending the transition, as
        // kind 15 is expected to, clears its parent.
        parent.startViewTransition(child)
        parent.removeView(child)
        run(15, parent, child)
        assertNull(child.parent)
    }

    @Test
    fun storageListenerLeavesAllBookkeepingButNullLeavesIt() {
        val task = TaskListenerImpl()
        val listener = Any()
        // The listener sits in all three places kind 16 clears; a null listener instead throws and
        // leaves every entry in place.
        task.handlerMap[listener] = 1
        task.listenerQueue.add(listener)
        Dispatcher.shared.listeners.add(listener)
        run(16, task, listener)
        assertTrue(task.handlerMap.isEmpty() && task.listenerQueue.isEmpty() && listener !in Dispatcher.shared.listeners)
        task.handlerMap[null] = 1
        Dispatcher.shared.listeners.add(null)
        assertThrows(NullPointerException::class.java) { run(16, task, null) }
        assertTrue(task.handlerMap.containsKey(null) && null in Dispatcher.shared.listeners)
    }

    @Test
    fun resetsThenCompletesThenFinishes() {
        Housekeeping.cache["k"] = 1
        val session = Session()
        val tcs = TaskCompletionSource<Void?>()
        var seen = ""
        tcs.task.addOnSuccessListener(Executor { it.run() }) { seen = "${Housekeeping.cache.isEmpty()} ${session.finished}" }
        run(17, tcs, session)
        // "true false" means the cache was already cleared when the task completed, and the
        // session was finished only afterwards.
        assertTrue(seen == "true false" && session.finished)
    }

    @Test
    fun logsOnlyAllowedHeadersWhileDebugging() {
        val callback = StreamCallback(WatchStream())
        Logger.level = 1
        // Headers match the allowed set regardless of case but print with their own name, as in
        // {Date=today}; x-secret is dropped, a set with nothing allowed logs nothing, and level 2
        // logs none.
        run(18, callback, RpcMetadata("Date" to "today", "x-secret" to "s"))
        run(18, callback, RpcMetadata("x-secret" to "s"))
        Logger.level = 2
        run(18, callback, RpcMetadata("date" to "later"))
        assertEquals(listOf("Stream received headers: {Date=today}"), ShadowLog.getLogsForTag("WatchStream").map { it.msg.substringAfter(") ") })
    }

    @Test
    fun closesAStartedStreamAndAssertsOnAnotherAfterLogging() {
        Logger.level = 1
        val stream = WriteStream().apply { start() }
        // An OK status still leaves the started stream in Error.
        run(19, StreamCallback(stream), RpcStatus(0, null))
        assertEquals(StreamState.Error, stream.state)
        // The stream is no longer started, so this close fails a hard assertion after logging a
        // warning with code 14.
        assertThrows(AssertionError::class.java) { run(19, StreamCallback(stream), RpcStatus(14, "unavailable")) }
        val logs = ShadowLog.getLogsForTag("WriteStream")
        assertEquals(listOf(Log.DEBUG, Log.WARN), logs.map { it.type })
        assertTrue(logs[0].msg.endsWith("Stream closed.") && "code=14" in logs[1].msg)
    }

    @Test
    fun unregistersTheNetworkCallbackAndTheReceiver() {
        val handles = NetworkHandles(app)
        val callback = NetworkMonitorCallback()
        handles.connectivityManager.registerDefaultNetworkCallback(callback)
        run(20, handles, callback)
        assertTrue(shadowOf(handles.connectivityManager).networkCallbacks.isEmpty())
        // A registered receiver hands the broadcast to kind 22, which restarts the streams.
        val store = RemoteStore().apply { networkEnabled = true }
        val receiver = NetworkReceiver(store)
        app.registerReceiver(receiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        // The store's tracker is still 1, so even an unreachable broadcast restarts its enabled
        // streams.
        broadcastConnectivity(true)
        assertTrue(store.watchStream.isStarted())
        run(21, handles, receiver)
        assertTrue(shadowOf(app).registeredReceivers.none { it.broadcastReceiver === receiver })
    }

    @Test
    fun reachabilityChangeRestartsTheStreamsUnlessSkipped() {
        // Puts the watch stream into Error with backoff set, then applies the status through kind
        // 22.
        fun changed(onlineState: Int, enabled: Boolean, status: NetworkStatus) = RemoteStore().also {
            it.networkEnabled = enabled
            it.watchStream.close(StreamState.Error, RpcStatus(14, null))
            it.onlineStateTracker.updateState(onlineState)
            run(22, it, status)
        }
        // Offline (3) meeting reachable is a change: backoff is lifted, both streams start and the
        // tracker returns to 1.
        val restarted = changed(3, true, NetworkStatus.REACHABLE)
        assertTrue(restarted.networkEnabled && restarted.watchStream.isStarted() && restarted.writeStream.isStarted())
        assertEquals(1, restarted.onlineStateTracker.state)
        // Reachable meeting online (2), unreachable meeting offline (3), or a disabled network
        // leaves the watch stream stopped.
        assertFalse(changed(2, true, NetworkStatus.REACHABLE).watchStream.isStarted())
        assertFalse(changed(3, true, NetworkStatus.UNREACHABLE).watchStream.isStarted())
        assertFalse(changed(2, false, NetworkStatus.UNREACHABLE).watchStream.isStarted())
    }

    @Test
    fun callableCompletesTheTaskOrFailsIt() {
        val done = TaskCompletionSource<Any?>()
        run(23, done, Callable { 42 })
        assertEquals(42, done.task.result)
        val boom = IOException()
        val failed = TaskCompletionSource<Any?>()
        // A throwing callable fails the task with that very exception and is rethrown wrapped in a
        // RuntimeException.
        val thrown = assertThrows(RuntimeException::class.java) { run(23, failed, Callable { throw boom }) }
        assertTrue(failed.task.exception === boom && thrown.cause === boom)
    }

    @Test
    fun permitsAreReleasedEvenOnThrowAndTheStartIsRecorded() {
        val semaphore = Semaphore(0)
        run(24, Runnable {}, SemaphorePermit(semaphore))
        assertThrows(IllegalStateException::class.java) { run(24, Runnable { throw IllegalStateException() }, SemaphorePermit(semaphore)) }
        // From zero permits, two runs leave two: kind 24 releases its permit even when the
        // runnable throws.
        assertEquals(2, semaphore.availablePermits())
        // The only permit is taken first, so kind 26 must not wait for one; the tryAcquire and the
        // final count show each run, throwing or not, releases one.
        val runner = SerialRunner().apply { permits.acquire() }
        run(26, runner, Runnable {})
        assertTrue(runner.permits.tryAcquire())
        assertThrows(IllegalStateException::class.java) { run(26, runner, Runnable { throw IllegalStateException() }) }
        assertEquals(1, runner.permits.availablePermits())
        val task = TimedTask()
        val before = System.currentTimeMillis()
        var seen = 0L
        // The runnable reads lastRunAt, so the start is recorded before it runs.
        run(25, task, Runnable { seen = task.lastRunAt })
        assertTrue(seen >= before)
    }

    @Test
    fun audioManagerIsSetBeforeTheInitializerCompletes() {
        val initializer = Initializer()
        Thread { run(27, app, initializer) }.start()
        assertTrue(initializer.done.await(5, TimeUnit.SECONDS))
        // Once the latch opens, Globals.audioManager already holds the context's AudioManager.
        assertSame(app.getSystemService(AudioManager::class.java), Globals.audioManager)
    }

    @Test
    fun stateUpdateIsPublishedOnlyWhileTheHandlerThreadLives() {
        val thread = HandlerThread("state").apply { start() }
        val holder = StateHolder(HandlerWrapper(Handler(thread.looper)))
        run(28, holder, StateUpdate("n", 1))
        // Idling the handler thread's looper runs the posted publish.
        shadowOf(thread.looper).idle()
        assertTrue(holder.state == mapOf("n" to 1) && holder.published == holder.state)
        // A looper whose thread has ended: a posted message would stay in its queue.
        var looper: Looper? = null
        // The thread prepares a looper and ends without looping, so the handler's thread is dead.
        Thread { Looper.prepare(); looper = Looper.myLooper() }.apply { start() }.join()
        val dead = StateHolder(HandlerWrapper(Handler(looper!!)))
        run(28, dead, StateUpdate("n", 2))
        // The state still updates, but nothing is posted to the dead looper's queue.
        assertTrue(dead.state == mapOf("n" to 2) && looper!!.queue.isIdle)
    }

    @Test
    fun connectivityReceiverKeepsTheWatcher() {
        val watcher = ConnectivityWatcher()
        // Kind 29 registers a receiver that keeps this watcher in step with each broadcast.
        run(29, watcher, app)
        broadcastConnectivity(true)
        assertFalse(watcher.connected)
        broadcastConnectivity(false)
        assertTrue(watcher.connected)
    }
}
