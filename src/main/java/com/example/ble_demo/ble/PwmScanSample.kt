package com.example.ble_demo.ble

/** One step of a PWM scan: the duty cycle tried and what it gave. */
data class PwmScanSample(
    val pwm: Int,
    val solarVoltage: Float,
    val solarPower: Float,
    val batteryVoltage: Float,
    val batteryPower: Float
)
