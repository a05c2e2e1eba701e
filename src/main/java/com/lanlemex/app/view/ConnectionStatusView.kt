package com.lanlemex.app.view

import android.content.Context
import android.util.AttributeSet
import android.view.View

import com.lanlemex.app.R

/**
 * This shows the status of the connection: a green circle when connected,
 * otherwise a brown circle with a khaki border.
 */
class ConnectionStatusView : View {

    var isConnected: Boolean = false
        set(isOn) {
            // Every assignment redraws, even one that repeats the current value.
            field = isOn
            updateBackground()
        }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        // The property's default value skips the setter, so the initial circle is set here.
        updateBackground()
    }

    private fun updateBackground() {
        if (isConnected)
            setBackgroundResource(R.drawable.circle_green)
        else
            setBackgroundResource(R.drawable.circle_brown_border_khaki)
    }
}
