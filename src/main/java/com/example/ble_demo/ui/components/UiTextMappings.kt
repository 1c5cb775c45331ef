/*
 * Maps battery types, load status codes and load protection types to display strings in English or
 * Chinese. Each function compares language to "en" exactly, so any other value, such as "EN" or
 * "zh", takes the non-English branch. The type mappings are when expressions with no else branch,
 * so adding a type entry stops compilation until a label is added here. The status mappings match
 * raw strings and rely on fallbacks instead.
 */
package com.example.ble_demo.ui.components

import com.example.ble_demo.ble.LoadProtectionType
import com.example.ble_demo.model.BatteryType

/**
 * Unlike their Chinese labels, the English labels for LIFEPO4 and LMFP carry no extra name, so
 * LMFP with "en" yields just "LMFP".
 */
fun localizedBatteryTypeName(type: BatteryType, language: String): String {
    val isEnglish = language == "en"
    return when (type) {
        BatteryType.SEALED -> if (isEnglish) "Sealed (SLA)" else "密封铅酸电池 (SLA)"
        BatteryType.GEL -> if (isEnglish) "Gel (GEL)" else "胶体电池 (GEL)"
        BatteryType.LITHIUM -> if (isEnglish) "Lithium (Li-ion)" else "锂电池 (Li-ion)"
        BatteryType.FLOODED -> if (isEnglish) "Flooded (FLA)" else "开口铅酸电池 (FLA)"
        BatteryType.LIFEPO4 -> if (isEnglish) "LiFePO4" else "磷酸铁锂电池 (LiFePO4)"
        BatteryType.CUSTOM -> if (isEnglish) "Custom Battery" else "自定义电池 (Custom)"
        BatteryType.AGM -> if (isEnglish) "AGM Battery" else "AGM电池 (AGM)"
        BatteryType.SODIUM_ION -> if (isEnglish) "Sodium-ion" else "钠离子电池 (Na-ion)"
        BatteryType.LMFP -> if (isEnglish) "LMFP" else "磷酸锰铁锂电池 (LMFP)"
    }
}

/**
 * Status codes match exactly and case-sensitively. An unmatched code is echoed inside the
 * fallback, so "on" with "en" yields "Unknown (on)" rather than "On".
 */
fun localizedLoadStatusText(loadStatus: String, language: String): String {
    // Both branches list the same eleven codes; a new code added to only one of them shows as
    // unknown in the other language.
    if (language != "en") return when (loadStatus) {
        "ON" -> "开启"
        "OFF" -> "关闭"
        "PROTECTED_OC" -> "过流保护"
        "PROTECTED_OVHT" -> "系统过温保护"
        "PROTECTED_LV" -> "低压保护"
        "PROTECTED_ULV" -> "超低压保护"
        "PROTECTED_MANUAL" -> "手动保护"
        "RECOVERING_LV" -> "低压恢复中"
        "RECOVERING_OVHT" -> "温度恢复中"
        "PROTECTION_DISABLED" -> "开启(无保护)"
        "ERROR" -> "系统错误"
        else -> "未知状态($loadStatus)"
    }
    
    return when (loadStatus) {
        "ON" -> "On"
        "OFF" -> "Off"
        "PROTECTED_OC" -> "Overcurrent Protect"
        "PROTECTED_OVHT" -> "Overheat Protect"
        "PROTECTED_LV" -> "Low Volt Protect"
        "PROTECTED_ULV" -> "Ultra-low Protect"
        "PROTECTED_MANUAL" -> "Manual Protect"
        "RECOVERING_LV" -> "Low Volt Recovering"
        "RECOVERING_OVHT" -> "Temp Recovering"
        "PROTECTION_DISABLED" -> "On (No Protect.)"
        "ERROR" -> "System Error"
        else -> "Unknown ($loadStatus)"
    }
}

/**
 * ON, OFF and any unrecognized code all give an empty string, so an empty result means there is no
 * explanation to show, not an error.
 */
fun localizedLoadStatusDescription(loadStatus: String, language: String): String {
    if (language != "en") return when (loadStatus) {
        "ON", "OFF" -> ""
        "PROTECTED_OC" -> "负载电流过大，已触发保护"
        "PROTECTED_OVHT" -> "设备温度过高，已停止负载输出并关闭充电"
        "PROTECTED_LV" -> "电池电压过低，负载已断开"
        "PROTECTED_ULV" -> "电池电压极低，系统待机"
        "PROTECTED_MANUAL" -> "用户手动触发保护模式"
        "RECOVERING_LV" -> "电池电压恢复中，请稍候"
        "RECOVERING_OVHT" -> "设备温度恢复中，请稍候"
        "PROTECTION_DISABLED" -> "负载保护功能已禁用"
        "ERROR" -> "系统检测到异常，请检查设备"
        else -> ""
    }
    
    return when (loadStatus) {
        "ON", "OFF" -> ""
        "PROTECTED_OC" -> "Load current is too high. Protection has been triggered."
        "PROTECTED_OVHT" -> "Device temperature is high. Load output and charging were stopped."
        "PROTECTED_LV" -> "Battery voltage is low. Load output has been disconnected."
        "PROTECTED_ULV" -> "Battery voltage is extremely low. The system is in standby."
        "PROTECTED_MANUAL" -> "Protection mode was triggered manually."
        "RECOVERING_LV" -> "Battery voltage is recovering. Please wait."
        "RECOVERING_OVHT" -> "Temperature is recovering. Please wait."
        "PROTECTION_DISABLED" -> "Load protection is disabled."
        "ERROR" -> "The system detected an abnormal condition. Please inspect the device."
        else -> ""
    }
}

/**
 * Non-English callers get the type's own displayName unchanged, so only the English names are
 * defined in this function.
 */
fun localizedLoadProtectionName(protection: LoadProtectionType, language: String): String {
    if (language != "en") return protection.displayName
    
    return when (protection) {
        LoadProtectionType.LOW_VOLTAGE -> "Low Voltage Protect"
        LoadProtectionType.OVERCURRENT -> "Overcurrent Protect"
        LoadProtectionType.OVERHEAT -> "Overheat Protect"
        LoadProtectionType.MANUAL -> "Manual Protect"
        LoadProtectionType.CONDITIONS_NOT_MET -> "Conditions Not Met"
        LoadProtectionType.PROTECTION_ACTIVE -> "Protection Active"
    }
}

/**
 * As with the names, non-English text is the type's own description, while the English sentences
 * are spelled out here.
 */
fun localizedLoadProtectionDescription(protection: LoadProtectionType, language: String): String {
    if (language != "en") return protection.description

    return when (protection) {
        LoadProtectionType.LOW_VOLTAGE -> "Battery voltage is too low. The load is protected."
        LoadProtectionType.OVERCURRENT -> "Load current exceeds the safe limit."
        LoadProtectionType.OVERHEAT -> "Device temperature is high. Load and charging were stopped."
        LoadProtectionType.MANUAL -> "Protection mode was triggered by the user."
        LoadProtectionType.CONDITIONS_NOT_MET -> "The current condition does not allow the load to turn on."
        LoadProtectionType.PROTECTION_ACTIVE -> "Load protection is active."
    }
}
