/*
 * Checks, one test per kind, what DispatchRunnable does with its arguments when run: which
 * callback receives which value, which flag is read and when, how a future completes, and which
 * helper a higher kind forwards to with its arguments in which order. Calls are seen through the
 * events list and through StubCalls.log, which tests clear before running.
 */
package app.dispatch

import android.view.View
import android.widget.FrameLayout
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.fragment.app.*
import androidx.lifecycle.*
import client.ClientHolder
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.FirebaseApp
import com.google.firebase.crashlytics.internal.common.CrashlyticsCore
import com.google.firebase.firestore.*
import com.google.firebase.firestore.bundle.BundleReader
import com.google.firebase.firestore.core.FirestoreClient
import com.google.firebase.perf.session.*
import com.google.firebase.perf.transport.TransportManager
import com.google.firebase.perf.v1.*
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.internal.ConfigContainer
import common.ErrorSignal
import common.RequestState
import io.flutter.plugins.firebase.analytics.FlutterFirebaseAnalyticsPlugin
import io.flutter.plugins.firebase.auth.GeneratedAndroidFirebaseAuth
import io.flutter.plugins.firebase.core.FlutterFirebaseCorePlugin
import io.flutter.plugins.firebase.crashlytics.FlutterFirebaseCrashlyticsPlugin
import io.flutter.plugins.firebase.firebaseremoteconfig.FirebaseRemoteConfigPlugin
import io.flutter.plugins.firebase.firestore.GeneratedAndroidFirebaseFirestore
import java.util.concurrent.*
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import registry.EntryHandler
import session.SessionHolder
import session.SessionRecord
import stubs.StubCalls

@RunWith(RobolectricTestRunner::class)
class DispatchRunnableTest {
    /**
     * JUnit makes a new instance for each test, so each test starts with an empty list.
     */
    private val events = ArrayList<Any?>()

    /**
     * The callback reports the given kind and target and adds each result to events.
     */
    private fun machine(kind: Int, target: Any?) = Machine(object : Machine.Callback {
        override val kind = kind
        override val target = target
        override fun onResult(value: Any?) {
            events += value
        }
    })

    @Test
    fun kind0HandsOnResultsAndFiresOnlyARunningKind8Operation() {
        // Runnable kind 0 with a machine of kind 3 is expected to pass "value" to onResult.
        DispatchRunnable(null, machine(3, null), "value", 0).run()
        assertEquals(listOf("value"), events)
        val running = AtomicBoolean(true)
        val operation = TrackedOperation(running) { events += "fired" }
        // Of these three runs only the first may fire: the second machine has kind 7, and the
        // third run finds the flag cleared, so "fired" appears once.
        DispatchRunnable(ErrorSignal(), machine(8, operation), null, 0).run()
        DispatchRunnable(ErrorSignal(), machine(7, operation), null, 0).run()
        running.set(false)
        DispatchRunnable(ErrorSignal(), machine(8, operation), null, 0).run()
        assertEquals(listOf("value", "fired"), events)
    }

    @Test
    fun kind1RemovesTheObserverFromTheMatchingEntryOnly() {
        // One observer is registered in both LiveData objects, so only the key decides which one
        // loses it.
        val observer = object : Observer {}
        val first = LiveData().apply { observers += observer }
        val second = LiveData().apply { observers += observer }
        val entries = arrayListOf(LiveEntry("a", first), LiveEntry("b", second))
        // Key "b" matches only the second entry, and key "c" matches none, so it must change
        // nothing.
        DispatchRunnable(entries, observer, "b", 1).run()
        DispatchRunnable(entries, observer, "c", 1).run()
        assertEquals(setOf(observer), first.observers)
        assertTrue(second.observers.isEmpty())
    }

    @Test
    fun kinds2And6ReadTheFlagWhenRun() {
        val session = SessionHolder(true) {}
        val client = ClientHolder(false) {}
        val on = Runnable { events += "on" }
        val off = Runnable { events += "off" }
        val tasks = listOf(DispatchRunnable(session, on, off, 2), DispatchRunnable(client, on, off, 6))
        // The flags are flipped after the runnables are built. The expected "off" then "on" shows
        // that kind 2 reads the session's flag and kind 6 the client's only when run.
        session.enabled = false
        client.enabled = true
        tasks.forEach { it.run() }
        assertEquals(listOf("off", "on"), events)
    }

    @Test
    fun kinds3And5CompleteAfterProcessAndFailOnRuntimeExceptions() {
        val request = RequestState()
        // The three-argument form takes the completer instead of a kind. A delegate that returns
        // normally must receive the request, and the future then completes with null.
        val done = CallbackToFutureAdapter.getFuture { DispatchRunnable(SessionHolder(true) { events += it }, request, it).run() }
        assertEquals(null, done.get())
        assertEquals(listOf(request), events)
        // A RuntimeException from the delegate fails the future and shows up as the cause of the
        // ExecutionException.
        val failing = ClientHolder(true) { throw IllegalStateException() }
        val failed = CallbackToFutureAdapter.getFuture { DispatchRunnable(failing, request, it).run() }
        assertTrue(assertThrows(ExecutionException::class.java) { failed.get() }.cause is IllegalStateException)
        // An Error is not caught: the AssertionError is expected to escape from run and out of
        // getFuture itself.
        val broken = SessionHolder(true) { throw AssertionError() }
        assertThrows(AssertionError::class.java) { CallbackToFutureAdapter.getFuture { DispatchRunnable(broken, request, it).run() } }
    }

    @Test
    fun kind4HandsRecordAndValueToTheHandler() {
        val record = SessionRecord()
        // Kind 4 calls the handler once, with the record first and the value second.
        DispatchRunnable(EntryHandler { r, v -> events.add(listOf(r, v)) }, record, "value", 4).run()
        assertEquals(listOf(listOf(record, "value")), events)
    }

    @Test
    fun kind7EndsTheTransitionBeforeCompletingTheEffect() {
        // Logs endViewTransition instead of running it, so the call and its argument can be
        // checked.
        val container = object : FrameLayout(RuntimeEnvironment.getApplication()) {
            override fun endViewTransition(view: View?) {
                StubCalls.record("endViewTransition", view)
            }
        }
        val effect = AnimationEffect(AnimationInfo(Operation(Fragment())))
        // Cleared after the effect is built, so only entries made by run are compared.
        StubCalls.log.clear()
        DispatchRunnable(container, container, effect, 7).run()
        // The second field of each entry, in order: first endViewTransition with the container,
        // then an entry naming the effect.
        assertEquals(listOf(container, effect), StubCalls.log.map { it[1] })
    }

    @Test
    fun kind8ReadsTheFragmentThatTheEffectPicks() {
        val incoming = Fragment()
        val outgoing = Fragment()
        StubCalls.log.clear()
        // A true flag picks the second operation's fragment and false the first's, so the log
        // holds outgoing and then incoming.
        DispatchRunnable(Operation(incoming), Operation(outgoing), TransitionEffect(true), 8).run()
        DispatchRunnable(Operation(incoming), Operation(outgoing), TransitionEffect(false), 8).run()
        assertEquals(listOf(outgoing, incoming), StubCalls.log.map { it[1] })
    }

    @Test
    fun kinds9AndOnForwardToTheHelpersInTheOrderWritten() {
        val context = RuntimeEnvironment.getApplication()
        // Rows 28 and -1 share one app object.
        val firestoreApp = GeneratedAndroidFirebaseFirestore.FirestorePigeonFirebaseApp()
        // Each row is the kind, the expected helper name, then the three constructor arguments.
        // The row with kind -1 also expects a helper call.
        val rows = listOf(
            listOf(9, "SafetyNetAppCheckProvider.c", GoogleApiAvailability(), context, "e"),
            listOf(10, "CrashlyticsCore.i", CrashlyticsCore(), Throwable(), "e"),
            listOf(11, "AsyncEventListener.a", "t", "a", FirebaseFirestoreException("e")),
            listOf(12, "FirestoreClient.c", FirestoreClient(), BundleReader(), LoadBundleTask()),
            listOf(13, "FirestoreClient.e", FirestoreClient(), "a", "e"),
            listOf(14, "FirestoreClient.i", FirestoreClient(), "a", "e"),
            listOf(15, "AsyncQueue.b", Runnable {}, arrayOf<Throwable>(), Semaphore(0)),
            listOf(16, "AsyncQueue.c", "t", Executor {}, "e"),
            listOf(17, "SessionManager.a", SessionManager(), context, PerfSession()),
            listOf(18, "TransportManager.f", TransportManager(), GaugeMetric(), ApplicationProcessState()),
            listOf(19, "TransportManager.c", TransportManager(), TraceMetric(), ApplicationProcessState()),
            listOf(20, "TransportManager.d", TransportManager(), NetworkRequestMetric(), ApplicationProcessState()),
            listOf(21, "ConfigGetParameterHandler.a", "t", "a", ConfigContainer()),
            listOf(22, "FlutterFirebaseAnalyticsPlugin.d", FlutterFirebaseAnalyticsPlugin(), "a", "e"),
            listOf(23, "FlutterFirebaseAuthUser.F", GeneratedAndroidFirebaseAuth.AuthPigeonFirebaseApp(), "a", true),
            listOf(24, "FlutterFirebaseCorePlugin.n", FlutterFirebaseCorePlugin(), FirebaseApp(), "e"),
            listOf(25, "FlutterFirebaseCrashlyticsPlugin.e", FlutterFirebaseCrashlyticsPlugin(), "a", FirebaseApp()),
            listOf(26, "FirebaseRemoteConfigPlugin.i", "t", FirebaseRemoteConfig(), "e"),
            listOf(27, "FirebaseRemoteConfigPlugin.f", FirebaseApp(), FirebaseRemoteConfigPlugin(), "e"),
            listOf(28, "FlutterFirebaseFirestorePlugin.H", firestoreApp, "a", "e"),
            listOf(-1, "FlutterFirebaseFirestorePlugin.y", firestoreApp, GeneratedAndroidFirebaseFirestore.PersistenceCacheIndexManagerRequest(), "e"))
        // A List destructures into at most five components, which is why each row holds exactly
        // five values.
        for ((kind, name, target, arg, extra) in rows) {
            // Cleared for every row, so each row's check sees only its own call.
            StubCalls.log.clear()
            DispatchRunnable(target, arg, extra, kind as Int).run()
            // Kinds 13 and 28 are expected to pass the third argument before the second; e.g. row
            // 13 logs the client, then "e", then "a".
            val fields = if (kind == 13 || kind == 28) listOf(target, extra, arg) else listOf(target, arg, extra)
            // The log must hold exactly one entry, the helper name followed by the three fields,
            // and the message names the failing kind.
            assertEquals("kind $kind", listOf(listOf(name) + fields), StubCalls.log)
        }
    }
}
