/*
 * Drives HUDOverlayService through the shared touch helpers and checks the compact and expanded
 * texts and the window's layout after swaps and a drag. It also checks that HudAnimatorListener
 * adds an animator to a transition's current list on start and removes it from both collections on
 * end.
 */
package app.vpn

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Intent
import android.view.MotionEvent
import android.view.WindowManager
import androidx.collection.ArrayMap
import androidx.transition.Transition
import app.*
import com.liameeds.kids_app.HUDOverlayService
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HudOverlayTest {
    @Test
    fun tapsExpandAndCollapseTheDraggableHud() {
        val intent = Intent().putExtra("mission", "Read a book").putExtra("timeLeft", 25).putExtra("level", 3).putExtra("xpProgress", 40)
        val hud = Robolectric.buildService(HUDOverlayService::class.java, intent).create().startCommand(0, 1).get()
        assertEquals("Lv 3 · 25 min", hudText(hud))

        tap(hud.hudView)
        assertEquals("Mission: Read a book\nTime left: 25 min\nLevel 3\nXP 40%", hudText(hud))
        val params = hud.hudView.layoutParams as WindowManager.LayoutParams
        // Full opacity shows that the fade back in finished within tap's one-second idle.
        assertEquals(1f, hud.hudView.alpha)
        assertEquals(WindowManager.LayoutParams.WRAP_CONTENT, params.width)
        assertEquals(WindowManager.LayoutParams.WRAP_CONTENT, params.height)

        // The expanded label's own click listener takes this tap and swaps back to the compact
        // line.
        tap(hud.hudView)
        assertEquals("Lv 3 · 25 min", hudText(hud))
        // Dragging from (1,1) to (101,51), with the window at (0,0), moves the window by the
        // finger's offset to (100,50). This also shows that dragging works again after the
        // collapse.
        touch(hud.hudView, MotionEvent.ACTION_DOWN)
        touch(hud.hudView, MotionEvent.ACTION_MOVE, 101f, 51f)
        assertEquals(100 to 50, params.x to params.y)
    }

    @Test
    fun transitionListenerTracksItsAnimators() {
        val transition = Transition()
        val running = ArrayMap<Animator, String>()
        val animator = ValueAnimator.ofFloat(0f, 1f)
        running[animator] = "info"
        // This listener is built from the transition and the map of running animators instead of
        // from a service.
        val listener = HudAnimatorListener(transition, running)
        listener.onAnimationStart(animator)
        assertEquals(listOf(animator), transition.mCurrentAnimators)
        listener.onAnimationEnd(animator)
        assertTrue(transition.mCurrentAnimators.isEmpty() && running.isEmpty())
    }
}
