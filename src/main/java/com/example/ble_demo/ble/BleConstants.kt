/*
 * Holds the fixed UUIDs that the manager looks up after service discovery, and a charge-state
 * mapper that trims and upper-cases its input, so " float" gives FLOAT.
 */
package com.example.ble_demo.ble

import com.example.ble_demo.model.ChargingStage
import java.util.UUID

/**
 * The controller's GATT service (Nordic UART style): the app writes text commands ending in "\r\n"
 * to TX, the device notifies its answer lines ending in "\n" on RX. The lines and their answers are
 * handled by BleProtocolParser.parseLine.
 */
object BleConstants {
    val SERVICE_UUID: UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")
    val TX_CHARACTERISTIC_UUID: UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e")
    val RX_CHARACTERISTIC_UUID: UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e")
    /**
     * The standard Client Characteristic Configuration descriptor; writing
     * ENABLE_NOTIFICATION_VALUE to it on RX turns notifications on.
     */
    val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    /** Charge state text as the device sends it (e.g. "BULK", "FLOAT"); unknown text gives IDLE. */
    fun convertChargeStateToEnum(chargeState: String): ChargingStage =
        ChargingStage.entries.firstOrNull { it.name == chargeState.trim().uppercase() } ?: ChargingStage.IDLE
}
