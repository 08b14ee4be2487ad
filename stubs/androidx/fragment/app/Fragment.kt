// Stand-in for the androidx fragment library (an AAR): what DispatchRunnable reads of its
// special effects; reading a fragment's enter transition callback or completing an effect logs to StubCalls.
package androidx.fragment.app

import stubs.StubCalls

open class Fragment {
    fun getEnterTransitionCallback(): Any? {
        StubCalls.record("Fragment.getEnterTransitionCallback", this)
        return null
    }
}

class Operation(val fragment: Fragment) {
    fun completeEffect(effect: AnimationEffect) {
        StubCalls.record("Operation.completeEffect", effect)
    }
}

class AnimationInfo(val operation: Operation)

class AnimationEffect(val animationInfo: AnimationInfo)

class TransitionEffect(val isPop: Boolean)
