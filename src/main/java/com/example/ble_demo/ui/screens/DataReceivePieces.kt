/*
 * Gives the data-receive tab its pause and clear button labels, each built by calling a content
 * builder with the current RowScope. It also provides a clock-time formatter that uses the default
 * locale and time zone, so 0 ms formats as 08:00:00 in UTC+8.
 */
package com.example.ble_demo.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Pause/resume label of the protocol record button. */
@Composable
fun RowScope.DataReceiveTabPauseLabel(isProtocolRecordPaused: Boolean, language: String) {
    pauseResumeButtonContent(isProtocolRecordPaused, language)(this)
}

/** Label of the clear button. */
@Composable
fun RowScope.DataReceiveTabClearLabel(language: String) {
    clearButtonContent(language)(this)
}

/** Time of day (HH:mm:ss) of an epoch-millisecond timestamp. */
fun formatSimpleTime(timeMillis: Long, language: String): String =
    SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date(timeMillis))
