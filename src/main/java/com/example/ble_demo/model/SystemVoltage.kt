/*
 * Nominal system voltage choices: AUTO plus the fixed 12 to 48 V levels.
 */
package com.example.ble_demo.model

enum class SystemVoltage { AUTO, V12, V24, V36, V48 }
