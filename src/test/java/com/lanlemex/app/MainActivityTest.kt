/*
 * Drives MainActivity under Robolectric against the BallMachine peripheral and checks both what
 * the user sees and what the machine receives. Each test first calls Host.adapterOn and
 * BallMachine.advertise to put the adapter and machine in place before launch. Host.launch then
 * records every distinct status-label text, answerPermission replies to the activity's last
 * permission request, and waitUntil pumps the main looper while Bluetooth work runs on other
 * threads. Assertions compare the recorded label sequence, the status circle's drawable resource,
 * the scanner shadow's scan callbacks, the GATT objects opened on the machine's device and the
 * bytes the machine kept.
 */
package com.lanlemex.app

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.le.ScanCallback
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.lanlemex.app.model.Command
import com.lanlemex.app.stubs.BallMachine
import com.lanlemex.app.stubs.Host
import com.lanlemex.app.ui.MainActivity
import com.lanlemex.app.view.ConnectionStatusView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * A linked map keeps insertion order, and the eachButton test relies on it twice: the click
     * loop and the expected string both walk the entries in this order, so the bytes received must
     * come in the same order.
     */
    private val buttons = linkedMapOf(
        R.id.startStopButton to Command.START_STOP,
        R.id.speedUpButton to Command.SPEED_UP,
        R.id.speedDownButton to Command.SPEED_DOWN,
        R.id.sideSpinUpButton to Command.SPIN_UP,
        R.id.sideSpinDownButton to Command.SPIN_DOWN,
        R.id.elevationUpButton to Command.ELEV_UP,
        R.id.elevationDownButton to Command.ELEV_DOWN,
        R.id.intervalUpButton to Command.INTERVAL_UP,
        R.id.intervalDownButton to Command.INTERVAL_DOWN,
        R.id.offButton to Command.OSC_OFF,
        R.id.randomButton to Command.OSC_RANDOM,
        R.id.twoLineButton to Command.OSC_2_LINE,
        R.id.presetOneButton to Command.PRESET1,
        R.id.presetTwoButton to Command.PRESET2,
        R.id.presetThreeButton to Command.PRESET3,
        R.id.presetFourButton to Command.PRESET4,
        R.id.sequenceOneButton to Command.SEQUENCE1,
        R.id.sequenceTwoButton to Command.SEQUENCE2
    )
    /**
     * Re-reads the default adapter's scanner on every use. The tests treat its scanCallbacks as
     * the set of running scans: one after a scan starts, none after it stops.
     */
    private val scanner get() = shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner)

    /**
     * Gives the resource id the status circle's background drawable was created from, so
     * connection states can be compared as drawable ids.
     */
    private fun circle(activity: MainActivity) =
        shadowOf(activity.findViewById<ConnectionStatusView>(R.id.connectionStatusView).background).createdFromResId

    @Test
    fun opensMainScreenNotConnected() {
        // With neither adapterOn nor a permission answer, the app has nothing to move it past its
        // first label.
        val activity = Host.launch().first.get()
        assertEquals("Not Connected", Host.label(activity))
        assertEquals(R.drawable.circle_brown_border_khaki, circle(activity))
        buttons.keys.forEach { assertNotNull(activity.findViewById<View>(it)) }
    }

    @Test
    fun scanStartsOnlyWhenPermissionIsGranted() {
        Host.adapterOn()
        val activity = Host.launch().first.get()
        // The app asks for exactly one permission in its request; single() fails if it asks for
        // none or for more than one.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
            shadowOf(activity).lastRequestedPermission.requestedPermissions.single())

        Host.answerPermission(activity, false)
        // Runs any queued main-thread work first, so the checks below show that a denial leads
        // nowhere, not just that it hasn't happened yet.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Not Connected", Host.label(activity))
        assertTrue(scanner.scanCallbacks.isEmpty())

        // This answers the same last request again, now granting it, and exactly one scan must
        // follow.
        Host.answerPermission(activity, true)
        assertTrue(Host.waitUntil { Host.label(activity) == "Scanning..." && scanner.scanCallbacks.size == 1 })
    }

    @Test
    fun waitsForTheAdapterWithoutAskingForAGrantedPermission() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val activity = Host.launch().first.get()
        // Because the permission was granted before launch, the activity must never request it.
        assertNull(shadowOf(activity).lastRequestedPermission)
        assertEquals("Not Connected", Host.label(activity))

        Host.adapterOn()
        // The shadow adapter is switched on first, then the state-change broadcast is sent by
        // hand. The app has to react to that broadcast to start scanning.
        activity.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON))
        assertTrue(Host.waitUntil { Host.label(activity) == "Scanning..." })
    }

    @Test
    fun findsAndConnectsToTheMachine() {
        val (controller, labels) = Host.connect(BallMachine())
        val activity = controller.get()
        // The labels list holds each distinct text in order, so this checks the whole sequence,
        // with no stage skipped or repeated.
        assertEquals(listOf("Not Connected", "Scanning...", "Connecting...", "Connected"), labels)
        assertEquals(R.drawable.circle_green, circle(activity))
    }

    @Test
    fun staysShortOfConnectedWhenTheCharacteristicCannotBeWritten() {
        Host.adapterOn()
        // The Rx characteristic is readable only, so the app can find the service but not write
        // commands to it.
        BallMachine(BluetoothGattCharacteristic.PROPERTY_READ).advertise()
        val activity = Host.launch().first.get()
        Host.answerPermission(activity, true)
        // Waits only two seconds; false means "Connected" never appeared in that time, and the
        // label and circle stay in their not-connected state.
        assertFalse(Host.waitUntil(2) { Host.label(activity) == "Connected" })
        assertEquals("Connecting...", Host.label(activity))
        assertEquals(R.drawable.circle_brown_border_khaki, circle(activity))
    }

    @Test
    fun eachButtonSendsItsCommandOnlyOnceConnected() {
        Host.adapterOn()
        val machine = BallMachine().apply { advertise() }
        val (controller, labels) = Host.launch()
        val activity = controller.get()
        // This click comes before any connection. The exact equality check at the end proves it
        // sent nothing, because an extra byte would lead the received text.
        activity.findViewById<View>(R.id.startStopButton).performClick()
        Host.answerPermission(activity, true)
        assertTrue(Host.waitUntil { labels.last() == "Connected" })

        buttons.keys.forEach { activity.findViewById<View>(it).performClick() }
        val expected = buttons.values.joinToString("") { it.asciiValue }
        assertEquals("123674589ABCEFHIGJ", expected)
        // Waits for at least as many bytes as expected; the exact comparison after it also catches
        // extra ones.
        assertTrue(Host.waitUntil { machine.received.size >= expected.length })
        assertEquals(expected, machine.receivedText())
    }

    @Test
    fun holdingAnUpButtonRepeatsItsCommandUntilReleased() {
        val machine = BallMachine()
        val button = Host.connect(machine).first.get().findViewById<View>(R.id.speedUpButton)
        val looper = shadowOf(Looper.getMainLooper())
        val now = SystemClock.uptimeMillis()
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        // 960 ms is just past the last repeat at 950 ms, so the release comes after six repeats
        // and before a seventh.
        looper.idleFor(Duration.ofMillis(960))
        button.dispatchTouchEvent(MotionEvent.obtain(now, now + 960, MotionEvent.ACTION_UP, 1f, 1f, 0))
        // Idling a further second after release lets any wrongly still-scheduled repeat fire,
        // which the exact count below would then catch.
        looper.idleFor(Duration.ofMillis(1000))
        // Repeats at 500, 590, ..., 950 ms, then the tap's own click on release.
        assertTrue(Host.waitUntil { machine.received.size >= 7 })
        // A condition that is never true turns this into a one-second pump of the looper, so late
        // writes land before the exact comparison.
        Host.waitUntil(1) { false }
        assertEquals("2222222", machine.receivedText())
    }

    @Test
    fun scanErrorIsShownAndTheCheckStartsAgain() {
        Host.adapterOn()
        val activity = Host.launch().first.get()
        Host.answerPermission(activity, true)
        assertTrue(Host.waitUntil { scanner.scanCallbacks.size == 1 })
        // Keeps the failed callback so the restarted scan can be told apart from it below.
        val failed = scanner.scanCallbacks.single()
        failed.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR)

        // The Snackbar's text view, found by the Material library's id, exists only while the
        // snackbar is shown.
        assertTrue(Host.waitUntil { activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text) != null })
        assertEquals("Scan failed because of an internal error (code 7)",
            activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text.toString())
        // A fresh scan must replace the failed one: still exactly one callback, but a different
        // object.
        assertTrue(Host.waitUntil { scanner.scanCallbacks.size == 1 && scanner.scanCallbacks.single() != failed })
        assertEquals("Scanning...", Host.label(activity))
    }

    @Test
    fun lostLinkScansAgainAndPauseEndsEverything() {
        val machine = BallMachine()
        val (controller, labels) = Host.connect(machine)

        machine.dropLink()
        // Eight labels are the four from the first connection plus four from the reconnection.
        assertTrue(Host.waitUntil { labels.size == 8 })
        assertEquals(listOf("Not Connected", "Scanning...", "Connecting...", "Connected"), labels.drop(4))
        // The device shadow lists every GATT opened on it. Two means reconnecting opened a new
        // GATT rather than reusing the first.
        val gatts = shadowOf(machine.device).bluetoothGatts
        assertEquals(2, gatts.size)

        // Pausing must close the current GATT and leave no scan running.
        controller.pause()
        assertTrue(Host.waitUntil { shadowOf(gatts.last()).isClosed })
        assertTrue(scanner.scanCallbacks.isEmpty())

        // Marks where the labels recorded after resume begin, so drop(resumedAt) keeps only those.
        val resumedAt = labels.size
        controller.resume()
        assertTrue(Host.waitUntil { labels.last() == "Connected" })
        assertEquals(listOf("Not Connected", "Scanning...", "Connecting...", "Connected"), labels.drop(resumedAt))
        // Resuming opens a third GATT; the one closed on pause is not reused.
        assertEquals(3, gatts.size)
    }
}
