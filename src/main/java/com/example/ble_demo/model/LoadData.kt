package com.example.ble_demo.model

/** Live load output readings with the load settings (voltages in V, delays in ms, temperatures in °C). */
data class LoadData(
    val voltage: Float = 0f,
    val current: Float = 0f,
    val power: Float = 0f,
    val isOn: Boolean = false,
    val mode: LoadMode = LoadMode.MANUAL,
    val autoOnVoltage: Float = 0f,
    val autoOffVoltage: Float = 0f,
    val autoVoltageDelay: Int = 0,
    val timerSegments: List<TimerSegment> = List(4) { TimerSegment() },
    val protectionEnabled: Boolean = true,
    val protectionLowVoltage: Float = 0f,
    val protectionLowReturn: Float = 0f,
    val protectionLowDelayMs: Int = 0,
    val protectionUltraLowStandby: Float = 0f,
    val protectionOvercurrent: Float = 0f,
    val protectionOvercurrentDelayMs: Int = 0,
    val protectionOverheat: Int = 0,
    val protectionOverheatRecovery: Int = 0
)
