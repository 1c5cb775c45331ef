/*
 * Holds one immutable set of charging, protection, equalization, temperature and global battery
 * settings. The defaults describe a 12.0 sealed battery with automatic system voltage. Because it
 * is a data class, a changed setting is made with copy instead of being written in place.
 */
package com.example.ble_demo.model

/**
 * Each default return level sits inside its trip level: disconnect at 11.2 and return at 12.6
 * leave a 1.4 gap, and protection at 15.6 with return at 14.5 leaves 1.1. All equalization
 * defaults are zero.
 */
data class BatteryConfig(
    // 电池类型 / 基础电压
    val batteryType: BatteryType = BatteryType.SEALED,
    val systemVoltage: SystemVoltage = SystemVoltage.AUTO,
    val nominalVoltage: Float = 12.0f,

    // 充电电压
    val fastChargeVoltage: Float = 14.4f,
    val absorptionDuration: Int = 120,
    val floatChargeVoltage: Float = 13.7f,
    val fastReturnVoltage: Float = 13.0f,

    // 充电起止阈值
    val bulkChargeStartVoltage: Float = 10.5f,
    val fullChargeVoltage: Float = 14.4f,

    // 保护
    val overVoltageProtection: Float = 15.6f,
    val lowVoltageDisconnect: Float = 11.2f,
    val lowVoltageReturn: Float = 12.6f,
    val overVoltageReturn: Float = 14.5f,

    // 均衡充电
    val equalizationVoltage: Float = 0.0f,
    val equalizationDuration: Int = 0,
    val equalizationPeriod: Int = 0,

    // 温度补偿
    val temperatureCompensation: Float = -0.018f,

    // 全局参数
    val stateSwitchDelay: Int = 3,
    val prechargeThresholdCurrent: Float = 0.2f, // 预充触发电流阈值（A）
    val maxChargeCurrent: Float = 5.0f, // 最大充电电流(A)
    val lithium24VSeries: Lithium24VSeries = Lithium24VSeries.S8, // 24V锂电池串数
    val recommendedConnectionMode: Int = 0, // 推荐负载模式（0 = 无推荐）
    val recommendedSoc: Float = 0f // 推荐放电下限 SOC（0..1）
)
