/*
 * The start command's host, not part of the app: runs the app as Android would, under Robolectric,
 * with the Bluetooth adapter on and the ball machine stand-in in range. It plays the user: grants
 * the scan permission, waits for "Connected", taps the buttons named in -Dbuttons (ids, in order),
 * then prints each text the status label showed and the bytes the machine received, and saves the
 * screen to target/screen.png.
 */
package com.lanlemex.app.stubs

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import com.lanlemex.app.R
import com.lanlemex.app.ui.MainActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun run() {
        val machine = BallMachine()
        val (controller, labels) = Host.connect(machine)
        val activity = controller.get()
        val buttons = System.getProperty("buttons", "").split(',', ' ').filter { it.isNotEmpty() }
        for (name in buttons) {
            activity.findViewById<View>(activity.resources.getIdentifier(name, "id", activity.packageName)).performClick()
        }
        Host.waitUntil { machine.received.size >= buttons.size }
        println("Status label: " + labels.joinToString(" -> "))
        println("Machine received: \"${machine.receivedText()}\" " + machine.received.joinToString(" ") { "0x%02X".format(it) })
        val root = activity.window.decorView
        val screen = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(screen))
        File("target/screen.png").outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen: target/screen.png")
    }
}

/** The host's and the user's part, shared with the tests. */
object Host {
    fun adapterOn() = shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)

    /** Starts MainActivity as Android does, recording each new text of its status label. */
    fun launch(): Pair<ActivityController<MainActivity>, List<String>> {
        val controller = Robolectric.buildActivity(MainActivity::class.java).create()
        val labels = mutableListOf(label(controller.get()))
        controller.get().findViewById<TextView>(R.id.connectionStatusTitle).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                if (labels.last() != s.toString()) labels.add(s.toString())
            }
        })
        controller.start().postCreate(null).resume().visible()
        return controller to labels
    }

    /** Adapter on, the machine in range, the permission granted: waits for "Connected". */
    fun connect(machine: BallMachine): Pair<ActivityController<MainActivity>, List<String>> {
        adapterOn()
        machine.advertise()
        val (controller, labels) = launch()
        answerPermission(controller.get(), true)
        assertTrue("no connection: $labels", waitUntil { labels.last() == "Connected" })
        return controller to labels
    }

    fun label(activity: Activity) =
        activity.findViewById<TextView>(R.id.connectionStatusTitle).text.toString()

    /** Answers the app's last permission request as a user who grants or denies it. */
    fun answerPermission(activity: Activity, granted: Boolean) {
        val request = shadowOf(activity).lastRequestedPermission
        if (granted) shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // Delivers one result for the whole request, whereas Android gives one result per
        // requested permission; the two agree only while the request names a single permission.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result))
    }

    /** Runs the main thread until the condition holds; RxAndroidBle works on threads of its own. */
    fun waitUntil(seconds: Long = 10, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return true
            Thread.sleep(10)
        }
        return false
    }
}
