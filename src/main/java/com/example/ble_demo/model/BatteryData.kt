package com.example.ble_demo.model

/** Live battery readings (capacity is the state of charge in %) with the battery settings in force. */
data class BatteryData(
    val voltage: Float = 0f,
    val current: Float = 0f,
    val capacity: Int = 0,
    val status: BatteryStatus = BatteryStatus.NORMAL,
    val isCharging: Boolean = false,
    val chargeState: ChargingStage = ChargingStage.PRECHARGE,
    val type: BatteryType = BatteryType.SEALED,
    val systemVoltage: SystemVoltage = SystemVoltage.AUTO,
    val activeSystemVoltage: SystemVoltage = systemVoltage,
    val detectedVoltage: SystemVoltage = SystemVoltage.AUTO,
    val config: BatteryConfig = BatteryConfig()
)
