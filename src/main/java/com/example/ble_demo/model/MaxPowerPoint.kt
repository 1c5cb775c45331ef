package com.example.ble_demo.model

/** The best operating point an MPPT test found. */
data class MaxPowerPoint(
    val voltage: Float = 0f,
    val current: Float = 0f,
    val power: Float = 0f,
    val pwm: Int = 0
)
