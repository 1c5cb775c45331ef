/*
 * Turns epoch-millisecond timestamps into text, either in the device's default time zone or in
 * UTC, and builds a label for the default zone's current offset. Each call creates its own
 * SimpleDateFormat, so calls share no formatter state.
 */
package com.example.ble_demo.ui.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs

object TimeUtils {
    private const val DEFAULT_PATTERN = "yyyy-MM-dd HH:mm:ss"

    fun formatLocal(timestampMs: Long, pattern: String = DEFAULT_PATTERN): String {
        // Zero and negative timestamps count as unset and give the literal "0" instead of a 1970
        // date.
        if (timestampMs <= 0) return "0"
        val format = SimpleDateFormat(pattern, Locale.getDefault()).apply {
            timeZone = TimeZone.getDefault()
        }
        return format.format(Date(timestampMs))
    }

    fun formatUtc(timestampMs: Long, pattern: String = DEFAULT_PATTERN): String {
        if (timestampMs <= 0) return "0"
        // The quoted 'UTC' is literal text added after the caller's pattern, so the output ends in
        // " UTC".
        val format = SimpleDateFormat(pattern + " 'UTC'", Locale.getDefault()).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
        return format.format(Date(timestampMs))
    }

    fun currentTimezoneLabel(): String {
        val tz = TimeZone.getDefault()
        val offset = tz.getOffset(System.currentTimeMillis())
        // Integer division truncates toward zero. An offset of −19,800,000 ms gives hours = −5,
        // and abs(−330 % 60) gives minutes = 30, so the label reads "UTC-05:30 (zone id)".
        val hours = offset / (1000 * 60 * 60)
        val minutes = abs((offset / (1000 * 60)) % 60)
        val sign = if (hours >= 0) "+" else "-"
        return "UTC" + sign + String.format("%02d:%02d (${tz.id})", abs(hours), minutes)
    }
}
