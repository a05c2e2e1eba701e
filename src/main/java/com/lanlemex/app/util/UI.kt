package com.lanlemex.app.util

import android.app.Activity
import com.google.android.material.snackbar.Snackbar

/**
 * Anchors on the content root. The Int overload takes a string resource id.
 */
fun Activity.showSnackbarShort(text: CharSequence) =
        Snackbar.make(findViewById(android.R.id.content), text, Snackbar.LENGTH_SHORT).show()

fun Activity.showSnackbarShort(text: Int) =
        Snackbar.make(findViewById(android.R.id.content), text, Snackbar.LENGTH_SHORT).show()
