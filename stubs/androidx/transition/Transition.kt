// Stand-in for the androidx transition library's Transition, an AAR.
package androidx.transition

import android.animation.Animator

open class Transition {
    val mCurrentAnimators = ArrayList<Animator>()
}
