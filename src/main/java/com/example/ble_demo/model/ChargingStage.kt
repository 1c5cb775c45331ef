package com.example.ble_demo.model

/** Charge stages in the device's stage-code order (0 = PRECHARGE ... 5 = PROTECTION). */
enum class ChargingStage { PRECHARGE, BULK, ABSORPTION, FLOAT, EQUALIZATION, PROTECTION, IDLE }
