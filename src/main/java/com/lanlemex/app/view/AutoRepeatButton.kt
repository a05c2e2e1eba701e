/*
 * Makes a button repeat its click while it is held down. A touch listener posts a self-reposting
 * runnable on press and removes it on release or cancel. The runnable first fires after 500 ms,
 * then every 90 ms. A quick tap still gives one ordinary click.
 */
package com.lanlemex.app.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import androidx.appcompat.widget.AppCompatButton

class AutoRepeatButton(context: Context, attrs: AttributeSet): AppCompatButton(context, attrs) {
    private val initialRepeatDelay = 500  // ms
    private val repeatIntervalInMilliseconds = 90 // ms
    private lateinit var repeatClickWhileButtonHeldRunnable : Runnable

    init {
        setOnTouchListener(object: View.OnTouchListener {
            override fun onTouch(view: View?, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> startRepeatingClick()
                    MotionEvent.ACTION_UP,
                    MotionEvent.ACTION_CANCEL -> stopRepeatingClick()
                }
                // Returning false lets the button's own touch handling run, so the normal click
                // still fires on release.
                return false
            }
        })
    }

    private fun startRepeatingClick() {
        repeatClickWhileButtonHeldRunnable = object : Runnable {
            override fun run() {
                performClick()
                // Reposting itself keeps the clicks coming until stopRepeatingClick removes the
                // pending post.
                postDelayed(repeatClickWhileButtonHeldRunnable,
                            repeatIntervalInMilliseconds.toLong()
                )
            }
        }
        postDelayed(repeatClickWhileButtonHeldRunnable, initialRepeatDelay.toLong())
    }

    private fun stopRepeatingClick() {
        removeCallbacks(repeatClickWhileButtonHeldRunnable)
    }
}
