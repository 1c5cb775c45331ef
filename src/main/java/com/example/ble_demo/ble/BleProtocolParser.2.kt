package com.example.ble_demo.ble

import android.util.Log
import com.example.ble_demo.SolarControllerViewModel
import com.example.ble_demo.model.MaxPowerPoint
import com.example.ble_demo.model.MpptTestStatus
import com.example.ble_demo.model.SystemVoltage
import java.util.Calendar
import kotlin.math.abs

/**
 * BLE协议解析器
 * 负责解析设备返回的数据格式
 */
class BleProtocolParser {

    companion object {
        private const val TAG = "BleProtocolParser"
    }

    // 日志记录函数
    private fun log(message: String) {
        Log.d(TAG, message)
    }

    fun parseKeyValuePairs(paramString: String): Map<String, String> {
        val map = mutableMapOf<String, String>()
        try {
            if (paramString.isNotEmpty()) {
                val pairs = paramString.split(',')
                for (pair in pairs) {
                    // 忽略空字符串或不带'='的部分
                    if (pair.contains('=')) {
                        // The limit keeps any later '=' inside the value, e.g. "K=a=b" gives K ->
                        // "a=b". A repeated key keeps the last value.
                        val keyValue = pair.split('=', limit = 2)
                        val key = keyValue[0].trim()
                        val value = keyValue[1].trim()
                        map[key] = value
                    }
                }
                log("解析到 ${map.size} 个参数: ${map.keys}")
            }
        } catch (e: Exception) {
            log("解析键值对时出错: ${e.message}")
        }
        return map
    }

    fun parseBatteryType(typeStr: String): Int {
        try {
            // 尝试直接解析为整数
            typeStr.toIntOrNull()?.let { return it }

            // 处理带括号的情况 "XXX(1)" -> 1
            val regex = Regex("\\((\\d+)\\)")
            val matchResult = regex.find(typeStr)
            matchResult?.groupValues?.get(1)?.toIntOrNull()?.let { return it }

            // Text with neither a number nor a bracketed number maps to 0.
            return 0 // 默认值
        } catch (e: Exception) {
            log("解析电池类型失败: $typeStr, 使用默认值0")
            return 0
        }
    }

    fun expandActiveVoltage(shortStr: String): String {
        // Exact, case-sensitive match, unlike expandSystemVoltage.
        return when (shortStr) {
            "A" -> "Auto"
            "12" -> "12V"
            "24" -> "24V"
            "A12" -> "Auto12V"
            "A24" -> "Auto24V"
            else -> shortStr
        }
    }

    fun expandSystemVoltage(voltageStr: String): String {
        // Matching ignores case and surrounding spaces, but unknown input is returned untrimmed as
        // given.
        return when (voltageStr.trim().uppercase()) {
            "A", "AUTO" -> "Auto"
            "12" -> "12V"
            "24" -> "24V"
            "36" -> "36V"
            "48" -> "48V"
            "12V" -> "12V"
            "24V" -> "24V"
            "36V" -> "36V"
            "48V" -> "48V"
            else -> voltageStr
        }
    }

    private fun resolveConfiguredVoltageMode(
        sv: String?,
        av: String?,
        fallback: String
    ): String {
        val normalizedAv = av?.trim()?.uppercase()
        // An auto form in av wins even when sv names a fixed voltage. Otherwise sv, then av, then
        // fallback is used.
        when (normalizedAv) {
            "A", "A12", "A24", "AUTO", "AUTO12V", "AUTO24V" -> return "Auto"
        }

        if (!sv.isNullOrBlank()) {
            return expandSystemVoltage(sv)
        }

        if (!av.isNullOrBlank()) {
            return expandSystemVoltage(av)
        }

        // sv 和 av 都为空时，退回 fallback
        return expandSystemVoltage(fallback)
    }

    /**
 * 验证并转换时间戳为13位毫秒格式
 * 确保所有时间戳都使用统一的13位毫秒格式存储
 *
 * @param rawTimestamp 原始时间戳（可能是10位秒或13位毫秒）
 * @return 13位毫秒格式的时间戳，如果输入为0或负数，返回0
 */
fun validateAndConvertTimestamp(rawTimestamp: Long): Long {
    log("🕐 [时间戳验证] 原始时间戳: $rawTimestamp")

    // Zero means the device time was never received, so callers must treat 0 as unset rather than
    // as a real time.
    if (rawTimestamp <= 0) {
        log("❌ [时间戳错误] 时间戳为0或负数，返回0（表示未获取到设备时间）")
        return 0L
    }

    // Every length except 13 is treated as seconds, e.g. 1234567890 (10 digits) becomes
    // 1234567890000 and a 9-digit 123456789 becomes 123456789000.
    return when (rawTimestamp.toString().length) {
        10 -> {
            // 10位秒级时间戳，乘以1000转换为13位毫秒
            val converted = rawTimestamp * 1000
            log("✅ [时间戳转换] $rawTimestamp (10位秒) -> $converted (13位毫秒)")
            converted
        }
        13 -> {
            // 13位毫秒级时间戳，保持不变
            log("✅ [时间戳验证] $rawTimestamp (13位毫秒，无需转换)")
            rawTimestamp
        }
        else -> {
            // 其他位数，按10位秒级处理
            log("⚠️ [时间戳警告] 位数异常 (${rawTimestamp.toString().length}位): $rawTimestamp，按10位处理")
            val converted = rawTimestamp * 1000
            log("🔄 [时间戳转换] 异常处理后: $converted")
            converted
        }
    }
}

    // 按本地时区将日期时间字段转换为毫秒时间戳（month 从1开始）
    private fun calendarFieldsToLocalMillis(year: Int, month: Int, day: Int, hour: Int, minute: Int, second: Int): Long {
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.YEAR, year)
        // Calendar months start at 0, so month 1 maps to January.
        calendar.set(Calendar.MONTH, month - 1)
        calendar.set(Calendar.DAY_OF_MONTH, day)
        calendar.set(Calendar.HOUR_OF_DAY, hour)
        calendar.set(Calendar.MINUTE, minute)
        calendar.set(Calendar.SECOND, second)
        // Calendar.getInstance() carries the current milliseconds, so they are cleared to keep the
        // result on a whole second.
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar.timeInMillis
    }

    // 将分钟偏移格式化为 "UTC+08:00" 形式
    private fun formatTimezoneOffsetLabel(offsetMinutes: Int): String {
        val sign = if (offsetMinutes >= 0) "+" else "-"
        val absMinutes = abs(offsetMinutes)
        // abs keeps both parts unsigned, e.g. -330 gives "UTC-05:30" and 480 gives "UTC+08:00".
        return String.format("UTC%s%02d:%02d", sign, absMinutes / 60, absMinutes % 60)
    }

    private fun updateSystemVoltageFromActiveVoltage(activeVoltageStr: String) {
        try {
            val normalized = activeVoltageStr.trim().uppercase()
            val voltage = when {
                normalized == "12V" || normalized == "12" -> SystemVoltage.V12
                normalized == "24V" || normalized == "24" -> SystemVoltage.V24
                normalized == "36V" || normalized == "36" -> SystemVoltage.V36
                normalized == "48V" || normalized == "48" -> SystemVoltage.V48
                // Covers "AUTO12V" and "AUTO24V". Bare "A" is unmatched but still falls through to
                // AUTO below.
                normalized.startsWith("AUTO") -> SystemVoltage.AUTO
                else -> {
                    log("⚠️ [激活电压] 未识别的电压系统: $activeVoltageStr, 使用默认值AUTO")
                    SystemVoltage.AUTO
                }
            }
            log("📋 [激活电压] 转换电压系统: $activeVoltageStr -> $voltage")
            onActiveVoltageDetected?.invoke(voltage)
        } catch (e: Exception) {
            log("❌ [激活电压] 更新电压系统状态失败: ${e.message}")
        }
    }

/**
 * 解析后的错误响应
 */
    private data class ParsedErr(val cmd: String, val code: String, val detail: String)
    private var onActiveVoltageDetected: ((SystemVoltage) -> Unit)? = null
    private var solarViewModel: SolarControllerViewModel? = null
    fun parseSegmentEnabled(params: Map<String, String>, segmentIndex: Int, defaultValue: Boolean): Boolean {
        // SEGS holds one enable:start:duration triple per segment, e.g. "1:0830:60:0:1200:30"
        // gives segment 1 the fields at indexes 3, 4 and 5.
        val segs = params["SEGS"]?.split(":") ?: return defaultValue
        val index = segmentIndex * 3
        return if (index < segs.size) segs[index] == "1" else defaultValue
    }
    fun parseSegmentStartTime(params: Map<String, String>, segmentIndex: Int, defaultValue: String): String {
        val segs = params["SEGS"]?.split(":") ?: return defaultValue
        val index = segmentIndex * 3 + 1
        return if (index < segs.size) {
            segs[index].let {
                // Only a four-character start is accepted, e.g. "0830" becomes "08:30". Any other
                // length gives the default.
                if (it.length == 4) "${it.substring(0,2)}:${it.substring(2,4)}" else defaultValue
            }
        } else defaultValue
    }
    fun parseSegmentDuration(params: Map<String, String>, segmentIndex: Int, defaultValue: Int): Int {
        val segs = params["SEGS"]?.split(":") ?: return defaultValue
        val index = segmentIndex * 3 + 2
        return if (index < segs.size) segs[index].toIntOrNull() ?: defaultValue else defaultValue
    }

    private fun updateMpptTestStatus(isRunning: Boolean, remainingTime: Int, maxPowerPoint: MaxPowerPoint) {
        try {
            // Does nothing while no view model is set.
            solarViewModel?.updateMpptTestStatus(MpptTestStatus(isRunning, remainingTime, maxPowerPoint))
            log("MPPT测试状态已更新: 运行=$isRunning, 剩余=${remainingTime}s")
        } catch (e: Exception) {
            log("更新MPPT测试状态失败: ${e.message}")
        }
    }
}
