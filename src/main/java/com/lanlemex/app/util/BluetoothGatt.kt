/*
 * True when the characteristic's properties share any bit with the given flag.
 */
package com.lanlemex.app.util

import android.bluetooth.BluetoothGattCharacteristic

fun BluetoothGattCharacteristic.hasProperty(property: Int) =
        (properties and property) > 0
