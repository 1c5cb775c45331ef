/*
 * Writes settings-screen debug messages to Logcat at debug level under one fixed tag.
 */
package com.example.ble_demo.ui.components

import android.util.Log

/** Debug log of the settings screens. */
fun log(message: String) {
    Log.d("SolarUi", message)
}
