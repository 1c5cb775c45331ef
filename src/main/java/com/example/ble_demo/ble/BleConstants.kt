package com.example.ble_demo.ble

import com.example.ble_demo.model.ChargingStage

object BleConstants {
    /** Charge state text as the device sends it (e.g. "BULK", "FLOAT"); unknown text gives IDLE. */
    fun convertChargeStateToEnum(chargeState: String): ChargingStage =
        ChargingStage.entries.firstOrNull { it.name == chargeState.trim().uppercase() } ?: ChargingStage.IDLE
}
