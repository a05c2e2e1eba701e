/*
 * Gives subclasses a Bluetooth LE link to one named peripheral and a way to send it commands.
 * onResume watches adapter state, and each state starts a filtered scan. The first match becomes
 * bleDevice, and a shared connection is opened that discovers services and reports CONNECTED once
 * the UART RX characteristic is writable. A DISCONNECTED event restarts the scan, and onPause
 * disposes every subscription. Subclasses must assign connectionStatusView and
 * connectionStatusTitle before onResume, since every status change redraws them.
 */
package com.lanlemex.app.ui

import android.bluetooth.BluetoothGattCharacteristic
import android.os.ParcelUuid
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.jakewharton.rx.ReplayingShare
import com.polidea.rxandroidble2.RxBleClient
import com.polidea.rxandroidble2.RxBleConnection
import com.polidea.rxandroidble2.RxBleDevice
import com.polidea.rxandroidble2.exceptions.BleScanException
import com.polidea.rxandroidble2.scan.ScanFilter
import com.polidea.rxandroidble2.scan.ScanResult
import com.polidea.rxandroidble2.scan.ScanSettings
import com.lanlemex.app.LanleMexApplication
import com.lanlemex.app.model.Command
import com.lanlemex.app.model.ConnectionStatus
import com.lanlemex.app.util.Constants
import com.lanlemex.app.util.hasProperty
import com.lanlemex.app.util.isConnected
import com.lanlemex.app.util.isLocationPermissionGranted
import com.lanlemex.app.util.requestLocationPermission
import com.lanlemex.app.util.showError
import com.lanlemex.app.view.ConnectionStatusView

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject

import java.util.UUID

abstract class BaseActivity: AppCompatActivity() {
    /**
     * Read once at construction, so LanleMexApplication.onCreate must already have set it, or the
     * lateinit access throws.
     */
    private val rxBleClient = LanleMexApplication.rxBleClient
    /**
     * Holds the connection and write subscriptions; clear() keeps it reusable after onPause, where
     * dispose() would reject later adds.
     */
    private val connectionDisposable = CompositeDisposable()
    private var scanDisposable: Disposable? = null
    private var connectionStateDisposable: Disposable? = null
    private var bleStateDisposable: Disposable? = null
    /**
     * An emission ends every establishConnection chain subscribed through takeUntil, which drops
     * the link.
     */
    private val disconnectTriggerSubject = PublishSubject.create<Unit>()
    private lateinit var bleDevice: RxBleDevice
    /**
     * ReplayingShare lets later subscribers, such as each write, reuse the one live connection and
     * get it at once instead of opening another.
     */
    private lateinit var connectionObservable: Observable<RxBleConnection>
    private var hasRequestedScan = false

    private var connectionStatus = ConnectionStatus.NOT_CONNECTED
    protected lateinit var connectionStatusView: ConnectionStatusView
    protected lateinit var connectionStatusTitle: TextView

    override fun onResume() {
        super.onResume()
        checkBleState()
    }

    override fun onPause() {
        super.onPause()

        disposeConnectionObservable()
        disposeScanObservable()
        disposeBleStateObservable()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Restarts the check only if performScan asked for the permission; other grants are
        // ignored.
        if (isLocationPermissionGranted(requestCode, grantResults) && hasRequestedScan) {
            hasRequestedScan = false
            checkBleState()
        }
    }

    protected fun updateConnectionStatusUI() {
        connectionStatusTitle.text = connectionStatus.title.capitalize()
        connectionStatusView.isConnected = connectionStatus == ConnectionStatus.CONNECTED
    }

    private fun setConnectionStatus(value: ConnectionStatus) {
        connectionStatus = value
        updateConnectionStatusUI()
    }

    /**
     * Only scan errors reach the user; all other failures are dropped here.
     */
    private fun onFailure(throwable: Throwable) {
        when (throwable) {
            is BleScanException -> {
                showError(this, throwable)
            }
        }
    }

    private fun disposeBleStateObservable() {
        bleStateDisposable?.dispose()
    }

    private fun checkBleState() {
        setConnectionStatus(ConnectionStatus.NOT_CONNECTED)
        disposeBleStateObservable()

        // doOnSubscribe scans with the current state right away, and each later adapter state
        // change scans again; doFinally clears the field so a stale disposable is not reused.
        bleStateDisposable = rxBleClient.observeStateChanges()
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { bleStateDisposable = null }
            .doOnSubscribe { performScan(rxBleClient.state) }
            .subscribe(
                { performScan(it) },
                { onFailure(it) }
            )
    }

    /**
     * Low-latency scan that reports only the first advertisement matching both the UART service
     * UUID and the peripheral name.
     */
    private fun scanBleDevices(): Observable<ScanResult> = rxBleClient.scanBleDevices(
        ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .setCallbackType(ScanSettings.CALLBACK_TYPE_FIRST_MATCH)
            .build(),
        ScanFilter.Builder()
            .setServiceUuid(ParcelUuid.fromString(Constants.UartServiceUUID))
            .setDeviceName(Constants.PeripheralName)
            .build()
    )

    private fun disposeScanObservable() {
        scanDisposable?.dispose()
    }

    /**
     * Every call cancels any running scan first; only READY starts a new one, and other states
     * just leave NOT_CONNECTED.
     */
    private fun performScan(state: RxBleClient.State) {
        setConnectionStatus(ConnectionStatus.NOT_CONNECTED)
        disposeScanObservable()

        if (state == RxBleClient.State.READY) {
            scanDisposable = scanBleDevices()
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally {
                    scanDisposable = null
                }
                .subscribe(
                    {
                        // Stops the scan after the first match so no second device replaces
                        // bleDevice.
                        scanDisposable?.dispose()
                        bleDevice = it.bleDevice
                        prepareConnectionObservable()
                    },
                    {
                        onFailure(it)
                        // A scan error restarts from the state subscription, which also rescans if
                        // the adapter is still READY.
                        checkBleState()
                    }
                )
            // Set after subscribing; the result is delivered later on the main thread, so this
            // cannot overwrite the CONNECTING set by connectDevice.
            setConnectionStatus(ConnectionStatus.SCANNING)
        } else if (state == RxBleClient.State.LOCATION_PERMISSION_NOT_GRANTED) {
            // The flag lets a granted permission restart the check from
            // onRequestPermissionsResult. Other states wait for the next state change.
            hasRequestedScan = true
            requestLocationPermission(rxBleClient)
        }
    }

    private fun disposeConnectionObservable() {
        // Drops any earlier connection and its state listener before a new device is wired up.
        connectionDisposable.clear()
        connectionStateDisposable?.dispose()
    }

    private fun prepareConnectionObservable() {
        disposeConnectionObservable()
        // Nothing connects until connectDevice subscribes; autoConnect is false, so a direct
        // connection attempt is made.
        connectionObservable = bleDevice
            .establishConnection(false)
            .takeUntil(disconnectTriggerSubject)
            .compose(ReplayingShare.instance())

        // Any state but DISCONNECTED is ignored; a drop sends the flow back to scanning with the
        // adapter's current state.
        connectionStateDisposable = bleDevice.observeConnectionStateChanges()
            .doFinally { connectionStateDisposable = null }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    when (it) {
                        RxBleConnection.RxBleConnectionState.DISCONNECTED -> {
                            performScan(rxBleClient.state)
                        }
                        else -> {
                        }
                    }
                },
                { onFailure(it) }
            )

        connectDevice()
    }

    private fun connectDevice() {
        // If the device is still linked, the emission ends any chain still subscribed through
        // takeUntil before the new subscription opens a connection.
        if (bleDevice.isConnected) { disconnectTriggerSubject.onNext(Unit) }

        connectionDisposable.add(
            connectionObservable
                .flatMapSingle { it.discoverServices() }
                .flatMapSingle { it.getCharacteristic(UUID.fromString(Constants.UartRxCharacteristicUUID)) }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        // A missing or non-writable characteristic leaves the status at
                        // CONNECTING, so sendCommand keeps dropping commands.
                        if (it != null && it.hasProperty(BluetoothGattCharacteristic.PROPERTY_WRITE)) {
                            setConnectionStatus(ConnectionStatus.CONNECTED)
                        }
                    },
                    { onFailure(it) }
                )
        )
        setConnectionStatus(ConnectionStatus.CONNECTING)
    }

    /**
     * Silently drops the command unless the status is CONNECTED; for example START_STOP writes "1"
     * as the single byte 0x31.
     */
    protected fun sendCommand(command: Command) {
        // Check if bleDevice is connected
        if (connectionStatus != ConnectionStatus.CONNECTED) {
            return
        }

        val dataToWrite = command.asciiValue.toByteArray()

        if (bleDevice.isConnected) {
            // firstOrError takes the replayed live connection, so the write shares the existing
            // link; errors go to onFailure, where they are dropped.
            connectionDisposable.add(
                connectionObservable
                    .firstOrError()
                    .flatMap {
                        it.writeCharacteristic(UUID.fromString(Constants.UartRxCharacteristicUUID), dataToWrite)
                    }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        { println("Write success") },
                        { onFailure(it) }
                    )
            )
        }
    }
}
