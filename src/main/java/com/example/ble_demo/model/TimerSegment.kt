package com.example.ble_demo.model

/** One load timer segment: switched on at startHour:startMinute for durationMinutes. */
data class TimerSegment(
    val enabled: Boolean = false,
    val startHour: Int = 0,
    val startMinute: Int = 0,
    val durationMinutes: Int = 0
)
