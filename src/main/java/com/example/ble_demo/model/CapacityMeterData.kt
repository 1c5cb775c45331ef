package com.example.ble_demo.model

/** The device's energy meter (ENERGY answer): totals since the last clear, today's share. */
data class CapacityMeterData(
    val generationWh: Float = 0f,
    val consumptionWh: Float = 0f,
    val chargeAh: Float = 0f,
    val dischargeAh: Float = 0f,
    val todayGenerationWh: Float = 0f,
    val todayConsumptionWh: Float = 0f
)
