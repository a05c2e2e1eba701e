/*
 * Requests the first scan permission the BLE client recommends, and recognises the answer. Both
 * functions use the same private request code, so a result counts as granted only if it carries
 * that code and its first entry is granted. An empty result, which Android gives when the request
 * is interrupted, counts as not granted.
 */
package com.lanlemex.app.util

import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import com.polidea.rxandroidble2.RxBleClient

private const val REQUEST_PERMISSION_BLE_SCAN = 101

fun Activity.requestLocationPermission(client: RxBleClient) {
        ActivityCompat.requestPermissions(
                this, arrayOf(client.recommendedScanRuntimePermissions[0]),
                REQUEST_PERMISSION_BLE_SCAN
        )
}

fun isLocationPermissionGranted(requestCode: Int, grantResults: IntArray): Boolean =
        (requestCode == REQUEST_PERMISSION_BLE_SCAN && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
