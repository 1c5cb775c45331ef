/*
 * Coarse temperature class carried in TemperatureData, NORMAL by default.
 */
package com.example.ble_demo.model

enum class TemperatureStatus { NORMAL, HIGH, LOW }
