/*
 * Counts a device as connected only in the CONNECTED state, not while connecting or disconnecting.
 */
package com.lanlemex.app.util

import com.polidea.rxandroidble2.RxBleConnection
import com.polidea.rxandroidble2.RxBleDevice

val RxBleDevice.isConnected
        get() = connectionState == RxBleConnection.RxBleConnectionState.CONNECTED
