/*
 * Defers one of many actions behind a single Runnable. The constructor stores three untyped slots
 * and an integer kind, and run() switches on that kind, casts the slots back to the types its
 * branch expects and acts on them. Nothing is checked at construction, so a slot of the wrong type
 * only fails, with a ClassCastException, when run() executes. Kinds 3 and 5 turn a delegate call
 * into the result of a CallbackToFutureAdapter completer. Kinds 2 and 6 choose between two
 * runnables by an enabled flag. Kinds 9 and above pass the slots to static helpers in a fixed
 * order.
 */
package app.dispatch

import android.content.Context
import android.view.View
import android.view.ViewGroup

import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.fragment.app.Fragment

import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.FirebaseApp
import com.google.firebase.appcheck.safetynet.internal.SafetyNetAppCheckProvider
import com.google.firebase.crashlytics.internal.common.CrashlyticsCore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.LoadBundleTask
import com.google.firebase.firestore.bundle.BundleReader
import com.google.firebase.firestore.core.AsyncEventListener
import com.google.firebase.firestore.core.FirestoreClient
import com.google.firebase.firestore.util.AsyncQueue
import com.google.firebase.perf.session.PerfSession
import com.google.firebase.perf.session.SessionManager
import com.google.firebase.perf.transport.TransportManager
import com.google.firebase.perf.v1.ApplicationProcessState
import com.google.firebase.perf.v1.GaugeMetric
import com.google.firebase.perf.v1.NetworkRequestMetric
import com.google.firebase.perf.v1.TraceMetric
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.internal.ConfigContainer
import com.google.firebase.remoteconfig.internal.ConfigGetParameterHandler

import io.flutter.plugins.firebase.analytics.FlutterFirebaseAnalyticsPlugin
import io.flutter.plugins.firebase.auth.FlutterFirebaseAuthUser
import io.flutter.plugins.firebase.auth.GeneratedAndroidFirebaseAuth
import io.flutter.plugins.firebase.core.FlutterFirebaseCorePlugin
import io.flutter.plugins.firebase.crashlytics.FlutterFirebaseCrashlyticsPlugin
import io.flutter.plugins.firebase.firebaseremoteconfig.FirebaseRemoteConfigPlugin
import io.flutter.plugins.firebase.firestore.FlutterFirebaseFirestorePlugin
import io.flutter.plugins.firebase.firestore.GeneratedAndroidFirebaseFirestore

import client.ClientHolder
import common.ErrorSignal
import common.RequestState
import registry.EntryHandler
import session.SessionHolder
import session.SessionRecord

import java.util.ArrayList
import java.util.concurrent.Executor
import java.util.concurrent.Semaphore

// Generic arguments are erased at runtime; the call site still checks the raw class.
@Suppress("UNCHECKED_CAST")
private fun <T> uncheckedCast(value: Any?): T = value as T

// Runnable that performs one of several deferred actions, selected by [kind].
class DispatchRunnable(
    @JvmField val target: Any?,
    @JvmField val arg: Any?,
    @JvmField val extra: Any?,
    @JvmField val kind: Int
) : Runnable {

    /**
     * Fixes kind at 3, so run() takes the SessionHolder branch that runs the delegate and settles
     * the completer.
     */
    constructor(
        session: SessionHolder?,
        request: RequestState?,
        completer: CallbackToFutureAdapter.Completer<Void>?
    ) : this(session, request, completer, 3)

    /**
     * Fixes kind at 5, the ClientHolder counterpart of the constructor above.
     */
    constructor(
        client: ClientHolder?,
        request: RequestState?,
        completer: CallbackToFutureAdapter.Completer<Void>?
    ) : this(client, request, completer, 5)

    /**
     * A four-argument call whose second argument is a List resolves to this more specific
     * overload. It stores that list in extra, not arg, so the slot order differs from the primary
     * constructor.
     */
    constructor(target: Any?, extra: List<*>?, arg: Any?, kind: Int) : this(target, arg, extra, kind)

    override fun run() {
        // Any value not matched below, including negatives, falls through to the final branch.
        when (kind) {
            0 -> {
                // A null error marks success: extra is handed to the callback as the result, and
                // its real type is only checked where onResult uses it.
                val error = target as ErrorSignal?
                val machine = arg as Machine
                if (error == null) {
                    machine.callback.onResult(uncheckedCast(extra))
                    return
                }
                // With an error present, only a callback of kind 8 reacts; any other kind drops
                // the error silently.
                when (machine.callback.kind) {
                    8 -> {
                        val operation = machine.callback.target as TrackedOperation
                        // Once the operation has stopped running the error is ignored, and a null
                        // trigger also means nothing fires.
                        if (!operation.running.get()) return
                        operation.trigger?.fire()
                    }
                    else -> return
                }
            }
            1 -> {
                val entries = target as ArrayList<*>
                val observer = arg as androidx.lifecycle.Observer?
                val key = extra as String?
                try {
                    // Takes the first entry whose key equals key; == is null-safe, so a null key
                    // matches an entry with a null key. Each element checked must be a LiveEntry.
                    // If no entry matches, nothing is removed. An IllegalArgumentException from
                    // the lookup or the removal is swallowed.
                    val entry = entries.firstOrNull { (it as LiveEntry).key() == key } as LiveEntry?
                    entry?.observable()?.removeObserver(observer)
                } catch (e: IllegalArgumentException) {}
            }
            2 -> {
                val session = target as SessionHolder
                // enabled is read when the runnable executes, not when it was built, so the branch
                // reflects the holder's state at that moment.
                if (session.enabled) {
                    (arg as Runnable).run()
                } else {
                    (extra as Runnable).run()
                }
            }
            3 -> {
                // extra is cast to a non-null completer, so a null extra fails here before process
                // is called.
                val request = arg as RequestState?
                val completer = extra as CallbackToFutureAdapter.Completer<Void>
                val session = target as SessionHolder
                try {
                    session.delegate.process(request)
                    // Success always completes with null, since the future carries Void.
                    completer.set(null)
                } catch (e: RuntimeException) {
                    // Only RuntimeException reaches the future; an Error escapes run() and leaves
                    // the completer unsettled.
                    completer.setException(e)
                }
            }
            4 -> {
                val handler = target as EntryHandler
                // record may be null; extra's type is checked only by handleEntry's parameter.
                val record = arg as SessionRecord?
                handler.handleEntry(record, uncheckedCast(extra))
            }
            5 -> {
                // Same flow as kind 3, but the work goes through the ClientHolder's delegate.
                val request = arg as RequestState?
                val completer = extra as CallbackToFutureAdapter.Completer<Void>
                val client = target as ClientHolder
                try {
                    client.delegate.process(request)
                    completer.set(null)
                } catch (e: RuntimeException) {
                    completer.setException(e)
                }
            }
            6 -> {
                val client = target as ClientHolder
                // Same choice as kind 2, read from the ClientHolder's enabled flag.
                if (client.enabled) {
                    (arg as Runnable).run()
                } else {
                    (extra as Runnable).run()
                }
            }
            7 -> {
                val container = target as ViewGroup
                val effect = extra as androidx.fragment.app.AnimationEffect
                // The view transition is ended before the effect is handed on as complete, so the
                // container has finished with the view when the later callback runs.
                container.endViewTransition(arg as View?)
                effect.animationInfo.operation.completeEffect(effect)
            }
            8 -> {
                val effect = extra as androidx.fragment.app.TransitionEffect
                // target and arg must both be Operation instances with fragments, even though only
                // one callback is read.
                val inFragment: Fragment = (target as androidx.fragment.app.Operation).fragment
                val outFragment: Fragment = (arg as androidx.fragment.app.Operation).fragment
                // effect.isPop chooses whether the outgoing or the incoming fragment's enter
                // transition callback is read.
                if (effect.isPop) {
                    outFragment.getEnterTransitionCallback()
                } else {
                    inFragment.getEnterTransitionCallback()
                }
            }
            // This branch and all later ones only unpack the slots and forward them. The casts are
            // to nullable types, so a null slot reaches the helper unchanged and only a non-null
            // value of the wrong type fails here.
            9 -> {
                SafetyNetAppCheckProvider.c(
                    target as GoogleApiAvailability?,
                    arg as Context?,
                    uncheckedCast(extra)
                )
            }
            10 -> {
                CrashlyticsCore.i(target as CrashlyticsCore?, arg as Throwable?, uncheckedCast(extra))
            }
            11 -> {
                // arg is forwarded uncast as Any?, and extra must be a FirebaseFirestoreException
                // or null.
                AsyncEventListener.a(uncheckedCast(target), arg, extra as FirebaseFirestoreException?)
            }
            12 -> {
                val reader = arg as BundleReader?
                FirestoreClient.c(target as FirestoreClient?, reader, extra as LoadBundleTask?)
            }
            13 -> {
                // extra is passed before arg, the reverse of the slot order used by the
                // neighbouring FirestoreClient calls.
                FirestoreClient.e(target as FirestoreClient?, uncheckedCast(extra), uncheckedCast(arg))
            }
            14 -> {
                FirestoreClient.i(target as FirestoreClient?, arg as String?, uncheckedCast(extra))
            }
            15 -> {
                // errors is an array of Throwable, and a non-null arg of any other array type
                // fails this cast.
                val errors = arg as Array<Throwable>?
                val semaphore = extra as Semaphore?
                AsyncQueue.b(target as Runnable?, errors, semaphore)
            }
            16 -> {
                AsyncQueue.c(uncheckedCast(target), arg as Executor?, uncheckedCast(extra))
            }
            17 -> {
                // Slots map in order: the SessionManager, a Context, then the PerfSession.
                SessionManager.a(target as SessionManager?, arg as Context?, extra as PerfSession?)
            }
            18 -> {
                // Kinds 18 to 20 share this layout: the TransportManager in target, the metric in
                // arg and the process state in extra. Only the metric type changes.
                TransportManager.f(
                    target as TransportManager?,
                    arg as GaugeMetric?,
                    extra as ApplicationProcessState?
                )
            }
            19 -> {
                TransportManager.c(
                    target as TransportManager?,
                    arg as TraceMetric?,
                    extra as ApplicationProcessState?
                )
            }
            20 -> {
                TransportManager.d(
                    target as TransportManager?,
                    arg as NetworkRequestMetric?,
                    extra as ApplicationProcessState?
                )
            }
            21 -> {
                // target goes through uncast, arg is the parameter key string, and extra is the
                // ConfigContainer.
                val container = extra as ConfigContainer?
                ConfigGetParameterHandler.a(uncheckedCast(target), arg as String?, container)
            }
            22 -> {
                FlutterFirebaseAnalyticsPlugin.d(
                    target as FlutterFirebaseAnalyticsPlugin?,
                    arg as String?,
                    uncheckedCast(extra)
                )
            }
            23 -> {
                val value = extra as Boolean?
                FlutterFirebaseAuthUser.F(
                    target as GeneratedAndroidFirebaseAuth.AuthPigeonFirebaseApp?,
                    uncheckedCast(arg),
                    value
                )
            }
            24 -> {
                FlutterFirebaseCorePlugin.n(
                    target as FlutterFirebaseCorePlugin?,
                    arg as FirebaseApp?,
                    uncheckedCast(extra)
                )
            }
            25 -> {
                // The FirebaseApp comes from extra here, while kind 24 reads it from arg.
                FlutterFirebaseCrashlyticsPlugin.e(
                    target as FlutterFirebaseCrashlyticsPlugin?,
                    uncheckedCast(arg),
                    extra as FirebaseApp?
                )
            }
            26 -> {
                FirebaseRemoteConfigPlugin.i(
                    uncheckedCast(target),
                    arg as FirebaseRemoteConfig?,
                    uncheckedCast(extra)
                )
            }
            27 -> {
                // target holds the FirebaseApp and arg the plugin instance, so the plugin is not
                // in the first slot.
                val plugin = arg as FirebaseRemoteConfigPlugin?
                FirebaseRemoteConfigPlugin.f(target as FirebaseApp?, plugin, uncheckedCast(extra))
            }
            28 -> {
                // extra is passed before arg, as in kind 13.
                FlutterFirebaseFirestorePlugin.H(
                    target as GeneratedAndroidFirebaseFirestore.FirestorePigeonFirebaseApp?,
                    uncheckedCast(extra),
                    uncheckedCast(arg)
                )
            }
            else -> {
                // Reached by kind 29 and by any other kind not matched above, which are all cast
                // to these Firestore request types.
                FlutterFirebaseFirestorePlugin.y(
                    target as GeneratedAndroidFirebaseFirestore.FirestorePigeonFirebaseApp?,
                    arg as GeneratedAndroidFirebaseFirestore.PersistenceCacheIndexManagerRequest?,
                    uncheckedCast(extra)
                )
            }
        }
    }
}
