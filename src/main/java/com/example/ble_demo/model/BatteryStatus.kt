/*
 * Battery condition values carried in BatteryData.status.
 */
package com.example.ble_demo.model

enum class BatteryStatus { NORMAL, LOW, CRITICAL, OVERVOLTAGE, UNDERVOLTAGE, DISCONNECT, MISMATCH }
