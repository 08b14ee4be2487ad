// Stand-in for the androidx transition library's Transition (r_2, an AAR): Z lists its current animators.
package a1

import android.animation.Animator

open class r_2 {
    val Z = ArrayList<Animator>()
}
