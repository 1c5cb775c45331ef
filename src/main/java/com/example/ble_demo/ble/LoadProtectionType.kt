/*
 * Each constant carries the Chinese title and explanation for one kind of load protection passed
 * to the load-protection callback.
 */
package com.example.ble_demo.ble

/** Why the device refused or cut the load output; the Chinese texts (English ones: UiTextMappings.kt). */
enum class LoadProtectionType(val displayName: String, val description: String) {
    LOW_VOLTAGE("低压保护", "电池电压过低，负载已被保护。"),
    OVERCURRENT("过流保护", "负载电流超过安全上限。"),
    OVERHEAT("过温保护", "设备温度过高，负载与充电已停止。"),
    MANUAL("手动保护", "保护模式由用户手动触发。"),
    CONDITIONS_NOT_MET("条件不满足", "当前条件不允许开启负载。"),
    PROTECTION_ACTIVE("保护生效中", "负载保护正在生效。")
}
