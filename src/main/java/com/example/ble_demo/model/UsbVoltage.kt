/*
 * USB output voltage choices; V5_0 is the only value and UsbData's default.
 */
package com.example.ble_demo.model

enum class UsbVoltage { V5_0 }
