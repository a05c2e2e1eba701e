/*
 * Stand-in for the ball machine, a Bluetooth LE device that can't be had here. It plays the
 * peripheral through Robolectric's Bluetooth shadows: it advertises Constants.PeripheralName with
 * Constants.UartServiceUUID, accepts a GATT connection, offers the UART service, keeps every byte
 * written to its Rx characteristic in order, and can drop the link.
 */
package com.lanlemex.app.stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import com.lanlemex.app.util.Constants
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID

class BallMachine(
    private val rxProperties: Int = BluetoothGattCharacteristic.PROPERTY_WRITE,
    private val address: String = "0C:8B:95:00:00:01"
) {
    /** Every byte written to the Rx characteristic, in the order received. */
    val received = mutableListOf<Byte>()
    val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)!!
    private var gatt: BluetoothGatt? = null

    /** Puts the machine in range: scans whose filters match find it; connections reach it. */
    fun advertise() {
        val uuid = UUID.fromString(Constants.UartServiceUUID)
        val name = Constants.PeripheralName.toByteArray()
        val record = ByteBuffer.allocate(3 + 18 + 2 + name.size).order(ByteOrder.LITTLE_ENDIAN)
            .put(byteArrayOf(2, 0x01, 0x06)) // flags: LE general discoverable, no BR/EDR
            .put(byteArrayOf(17, 0x07)) // complete list of 128-bit service UUIDs
            .putLong(uuid.leastSignificantBits).putLong(uuid.mostSignificantBits)
            .put(byteArrayOf((name.size + 1).toByte(), 0x09)).put(name) // complete local name
        shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner)
            .addScanResult(ScanResult(device, ScanRecord.parseFromBytes(record.array()), -50, 0))
        shadowOf(device).setGattConnectionInterceptor { accept(it) }
    }

    private fun accept(gatt: BluetoothGatt) {
        val service = BluetoothGattService(UUID.fromString(Constants.UartServiceUUID),
            BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(BluetoothGattCharacteristic(
            UUID.fromString(Constants.UartRxCharacteristicUUID), rxProperties,
            BluetoothGattCharacteristic.PERMISSION_WRITE))
        service.addCharacteristic(BluetoothGattCharacteristic(
            UUID.fromString(Constants.UartTxCharacteristicUUID),
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0))
        val shadow = shadowOf(gatt)
        val app = shadow.gattCallback
        // The app's callback gets every answer; the machine keeps each write before acknowledging.
        shadow.gattCallback = object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) =
                app.onConnectionStateChange(gatt, status, newState)

            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) =
                app.onServicesDiscovered(gatt, status)

            override fun onCharacteristicWrite(gatt: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                synchronized(received) { received.addAll(c.value.toList()) }
                app.onCharacteristicWrite(gatt, c, status)
            }
        }
        shadow.addDiscoverableService(service)
        this.gatt = gatt
        shadow.notifyConnection(address)
    }

    /** Drops the link, as when the machine goes out of range or is switched off. */
    fun dropLink() = shadowOf(gatt).notifyDisconnection(address)

    fun receivedText() = synchronized(received) { String(received.toByteArray()) }
}
