package com.example.ble_demo.model

/** internal: the controller's own sensor; external: a second reading where the device gives one (°C). */
data class TemperatureData(
    val internal: Float = 0f,
    val external: Float = 0f,
    val status: TemperatureStatus = TemperatureStatus.NORMAL
)
