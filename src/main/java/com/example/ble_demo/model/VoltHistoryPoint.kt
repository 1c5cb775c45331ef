package com.example.ble_demo.model

/** One sample of the device's 48 h voltage history. */
data class VoltHistoryPoint(
    val timestampSec: Long,
    val timeValid: Boolean,
    val batteryVoltageV: Float,
    val chargeCurrentA: Float = 0f,
    val chargeVoltageMv: Int = 0,
    val boardBatteryVoltageMv: Int = 0,
    val motorBatteryVoltageMv: Int = 0,
    val pwmPercent: Float = 0f
)
