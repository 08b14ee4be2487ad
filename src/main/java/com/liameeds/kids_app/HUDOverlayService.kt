/*
 * Shows a draggable floating label over other apps. onCreate adds an empty frame to the window
 * manager, and each start command refills it with a compact line built from the intent's extras. A
 * tap fades the frame out and hands the new label to HudAnimatorListener, and a click on the
 * expanded text swaps back to the compact line. The frame stays in the window from onCreate until
 * onDestroy removes it, and data is the only state that the views read.
 */
package com.liameeds.kids_app

import android.animation.ObjectAnimator
import android.app.Service
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.IBinder
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import app.vpn.ExpandedData
import app.vpn.HudAnimatorListener
import kotlin.math.abs

class HUDOverlayService : Service() {
    lateinit var windowManager: WindowManager
    lateinit var hudView: View
    /**
     * Kept between start commands, so a restart with a null intent draws the last values again.
     */
    var data = ExpandedData("", 0, 0, 0)

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
        // WRAP_CONTENT sizes the window to its label, and FLAG_NOT_FOCUSABLE leaves key input to
        // the app below. Top-start gravity makes params.x and params.y offsets from the screen's
        // top-left corner, which the drag code writes.
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        ).apply { gravity = Gravity.TOP or Gravity.START }
        hudView = FrameLayout(this)
        windowManager.addView(hudView, params)
        // The touch listener gets this same params object, changes its x and y, and passes it back
        // to the window manager.
        setupHUDTouchListeners(hudView, params)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent != null) {
            data = ExpandedData(
                intent.getStringExtra("mission") ?: "",
                intent.getIntExtra("timeLeft", 0),
                intent.getIntExtra("level", 0),
                intent.getIntExtra("xpProgress", 0)
            )
        }
        (hudView as ViewGroup).removeAllViews()
        (hudView as ViewGroup).addView(compactView())
        // If the process is killed, the service is not recreated until a new intent arrives.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // This pairs with the addView in onCreate, so onCreate must have run first.
        windowManager.removeView(hudView)
        super.onDestroy()
    }

    private fun label(text: String) = TextView(this).apply {
        this.text = text
        setTextColor(Color.WHITE)
        // toInt() is needed because this literal is above Int.MAX_VALUE, so Kotlin types it as a
        // Long.
        setBackgroundColor(0xE0283593.toInt())
        setPadding(24, 16, 24, 16)
    }

    /**
     * E.g. level 3 and 25 minutes give "Lv 3 · 25 min".
     */
    private fun compactView() = label("Lv ${data.level} · ${data.timeLeft} min")

    /**
     * The expanded label is clickable, so its click listener takes the next tap and swaps back
     * with mode 0.
     */
    private fun expandedView() =
        label("Mission: ${data.mission}\nTime left: ${data.timeLeft} min\nLevel ${data.level}\nXP ${data.xpProgress}%")
            .apply { setOnClickListener { swap(compactView(), 0) } }

    // Fades the HUD out; the listener swaps in the target view and fades it back in
    private fun swap(target: View, mode: Int) {
        // With no touch listener, no tap or drag can start another swap while this fade runs.
        hudView.setOnTouchListener(null)
        // The fade runs for 300 ms on the frame itself, from full opacity to none.
        ObjectAnimator.ofFloat(hudView, "alpha", 1f, 0f).setDuration(300).apply {
            addListener(HudAnimatorListener(this@HUDOverlayService, target, mode))
        }.start()
    }

    // A drag moves the window; a tap expands the HUD
    fun setupHUDTouchListeners(view: View, params: WindowManager.LayoutParams) {
        // The lambda captures these, so they last across all the events of one gesture.
        var downX = 0f
        var downY = 0f
        var dragged = false
        view.setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    // Stores the finger's offset from the window's corner so that a drag keeps it;
                    // e.g. rawX 1 with params.x 0 gives downX 1.
                    downX = event.rawX - params.x
                    downY = event.rawY - params.y
                    dragged = false
                }
                MotionEvent.ACTION_MOVE -> {
                    // Once a move goes more than 10 pixels on either axis, the gesture stays a
                    // drag. E.g. a down at (1,1) with the window at (0,0), then a move to
                    // (101,51), gives |101-1-0| = 100, so the window moves to (100,50).
                    dragged = dragged || abs(event.rawX - downX - params.x) > 10 || abs(event.rawY - downY - params.y) > 10
                    if (dragged) {
                        params.x = (event.rawX - downX).toInt()
                        params.y = (event.rawY - downY).toInt()
                        windowManager.updateViewLayout(view, params)
                    }
                }
                // Only a release that never became a drag counts as a tap.
                MotionEvent.ACTION_UP -> if (!dragged) swap(expandedView(), 1)
            }
            // Consuming every event keeps the move and up events of the gesture coming to this
            // listener.
            true
        }
    }
}
