/*
 * Shows short snackbars on the activity's content view, from either text or a string resource id,
 * and reports BLE scan failures through them. A null exception message shows an empty snackbar.
 */
package com.lanlemex.app.util

import android.app.Activity
import com.google.android.material.snackbar.Snackbar
import com.polidea.rxandroidble2.exceptions.BleScanException

fun Activity.showSnackbarShort(text: CharSequence) =
        Snackbar.make(findViewById(android.R.id.content), text, Snackbar.LENGTH_SHORT).show()

fun Activity.showSnackbarShort(text: Int) =
        Snackbar.make(findViewById(android.R.id.content), text, Snackbar.LENGTH_SHORT).show()

/**
 * The exception's message tells the reason, e.g. "Bluetooth disabled (code 1)".
 */
fun showError(activity: Activity, exception: BleScanException) =
        activity.showSnackbarShort(exception.message.orEmpty())
