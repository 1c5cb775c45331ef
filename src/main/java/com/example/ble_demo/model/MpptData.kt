package com.example.ble_demo.model

// MPPT算法相关数据类
data class MpptData(
    val algorithm: String = "P&O",
    val state: String = "OFF",
    val direction: String = "HOLD",
    val oscillationCount: Int = 0,
    val stableCount: Int = 0,
    val efficiency: Float = 0f,
    val powerGain: Float = 0f,
    val pwmValue: Int = 0
)
