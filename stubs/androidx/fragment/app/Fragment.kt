// Stand-in for the androidx fragment library (an AAR): what DispatchRunnable reads, under its names;
// reading a fragment's enter transition callback logs to StubCalls.
package androidx.fragment.app

import stubs.StubCalls

open class Fragment {
    fun getEnterTransitionCallback(): Any? {
        StubCalls.record("Fragment.getEnterTransitionCallback", this)
        return null
    }
}

// An animation info: c.a.c(info) hands it on as complete
class e_2(val c: Owner) {
    class Owner(val a: Completion)

    fun interface Completion {
        fun c(info: e_2)
    }
}

// A transition effect: o picks the outgoing fragment
class n_2(val o: Boolean)

// A fragment state manager holding its fragment
class H0_2(val c: Fragment)
