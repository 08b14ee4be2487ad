// Stand-in for the androidx transition library's Transition (an AAR): mCurrentAnimators lists its current animators.
package androidx.transition

import android.animation.Animator

open class Transition {
    val mCurrentAnimators = ArrayList<Animator>()
}
