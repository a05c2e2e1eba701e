/*
 * Shows the main control screen. onCreate inflates the layout, stores the two connection status
 * views in inherited fields and refreshes them. Each handler below turns one button press into one
 * Command passed to the inherited sendCommand.
 */
package com.lanlemex.app.ui

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.lanlemex.app.R
import com.lanlemex.app.model.Command
import com.lanlemex.app.view.ConnectionStatusView

class MainActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.main_activity)

        // These lookups must come after setContentView, because findViewById searches the layout
        // that call inflates and would return null before it.
        connectionStatusView = findViewById<ConnectionStatusView>(R.id.connectionStatusView)
        connectionStatusTitle = findViewById<TextView>(R.id.connectionStatusTitle)
        
        // Runs only after both fields hold their views, so the update has views to write into.
        updateConnectionStatusUI()
    }

    /**
     * The View argument is unused, but a single View parameter is the signature Android needs for
     * a method named in a layout's onClick attribute, so changing it would break that binding.
     */
    fun startStopButtonAction(view: View) {
        sendCommand(Command.START_STOP)
    }

    fun speedUpButtonAction(view: View) {
        sendCommand(Command.SPEED_UP)
    }

    fun speedDownButtonAction(view: View) {
        sendCommand(Command.SPEED_DOWN)
    }

    fun sideSpinUpButtonAction(view: View) {
        sendCommand(Command.SPIN_UP)
    }

    fun sideSpinDownButtonAction(view: View) {
        sendCommand(Command.SPIN_DOWN)
    }

    fun elevationUpButtonAction(view: View) {
        sendCommand(Command.ELEV_UP)
    }

    fun elevationDownButtonAction(view: View) {
        sendCommand(Command.ELEV_DOWN)
    }

    fun intervalUpButtonAction(view: View) {
        sendCommand(Command.INTERVAL_UP)
    }

    fun intervalDownButtonAction(view: View) {
        sendCommand(Command.INTERVAL_DOWN)
    }

    fun offButtonAction(view: View) {
        sendCommand(Command.OSC_OFF)
    }

    fun randomButtonAction(view: View) {
        sendCommand(Command.OSC_RANDOM)
    }

    fun twoLineButtonAction(view: View) {
        sendCommand(Command.OSC_2_LINE)
    }

    fun presetOneButtonAction(view: View) {
        sendCommand(Command.PRESET1)
    }

    fun presetTwoButtonAction(view: View) {
        sendCommand(Command.PRESET2)
    }

    fun presetThreeButtonAction(view: View) {
        sendCommand(Command.PRESET3)
    }

    fun presetFourButtonAction(view: View) {
        sendCommand(Command.PRESET4)
    }

    fun sequenceOneButtonAction(view: View) {
        sendCommand(Command.SEQUENCE1)
    }

    fun sequenceTwoButtonAction(view: View) {
        sendCommand(Command.SEQUENCE2)
    }
}
