/*
 * Turns device log timestamps into display text: synced epoch seconds become a local date and
 * time, while unsynced clock seconds become an elapsed span.
 */
package com.example.ble_demo.ui.screens

import com.example.ble_demo.ui.util.TimeUtils

/** 设备日志时间（epoch 秒，时钟已设置）按手机本地时区显示为 "yyyy-MM-dd HH:mm:ss"。 */
fun formatTimestamp(timestamp: Long): String =
    TimeUtils.formatLocal(timestamp * 1000L, "yyyy-MM-dd HH:mm:ss")

/**
 * 设备时钟未设置时的日志时间：只是设备时钟自起点以来走过的秒数，不是日期，
 * 因此显示为相对时长 "+[N]d HH:mm:ss"（天数为 0 时省略）。
 */
fun formatUnsyncedTime(timestamp: Long): String {
    // Negative input is clamped, so it shows as +00:00:00; 90061 gives one day plus 3661 seconds,
    // shown as +1d 01:01:01.
    val seconds = timestamp.coerceAtLeast(0L)
    val days = seconds / 86400
    val hours = (seconds % 86400) / 3600
    val minutes = (seconds % 3600) / 60
    val secs = seconds % 60
    val clock = String.format(java.util.Locale.ROOT, "%02d:%02d:%02d", hours, minutes, secs)
    return if (days > 0) "+${days}d $clock" else "+$clock"
}
