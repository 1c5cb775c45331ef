/*
 * Turns text lines from a BLE device into app state. parseLine splits each line at its first comma
 * and picks a handler by the leading "$" tag. Most handlers read the rest as comma-separated
 * KEY=VALUE pairs and write a copy of the shared solarData flow in which only the keys present
 * replace earlier values; others hand results to the view model or to the nullable callbacks the
 * owner assigns. Some replies send follow-up commands through sendCommandFn. A successful SETTIME
 * schedules main-looper refreshes of the energy and history statistics, which
 * resetConnectionSessionState cancels. Voltage-history pages and capacity-test points are kept in
 * private lists between lines, so lines must be fed in the order they arrive.
 */
package com.example.ble_demo.ble

import android.os.Handler
import android.os.Looper

import com.example.ble_demo.SolarControllerViewModel
import com.example.ble_demo.model.BatteryTestStatus
import com.example.ble_demo.model.CapacityMeterData
import com.example.ble_demo.model.DailyStatRecord
import com.example.ble_demo.model.LogEvent
import com.example.ble_demo.model.MonthlyStatRecord
import com.example.ble_demo.model.SystemTimeData
import com.example.ble_demo.model.MaxPowerPoint
import com.example.ble_demo.model.MpptTestStatus
import java.util.Calendar
import kotlin.math.abs
import com.example.ble_demo.model.SystemVoltage
import com.example.ble_demo.model.VoltHistoryPoint
import com.example.ble_demo.ui.components.VoltageCapacityPoint

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * BLE 协议解析器
 * 负责解析接收到的 BLE 协议数据
 */
class BleProtocolParser(
    private val solarData: MutableStateFlow<BluetoothSolarData>,
    private val logFn: (String) -> Unit,
    private val sendCommandFn: (String) -> Unit
) {
    // 解析器状态
    private val tempBatteryTestDataPoints = mutableListOf<VoltageCapacityPoint>()
    /**
     * Points gathered across $BATTERY pages. Page 1 clears the list, and the last page delivers a
     * new list built from it to the view model.
     */
    private val tempVoltHistoryPoints = mutableListOf<VoltHistoryPoint>()
    /**
     * Each page overwrites this with its own page count, so the latest page decides when delivery
     * happens. It returns to -1 after each delivery.
     */
    private var voltHistoryExpectedPages = -1  // 期望接收的 $BATTERY 历史电压包页数（-1 表示未知）
    /**
     * Set once any point in the current page series has a timestamp at or above
     * LogEvent.VALID_TIME_THRESHOLD_SEC. It is only read for the delivery log line.
     */
    private var voltHistoryTimeValid = false   // 标记 volt 事件是否已采集到有效时间戳

    /**
     * Keeps the last STATE reported by $CAPTEST. A $CAPTEST line without STATE leaves it as it
     * was.
     */
    var currentCapTestState = "IDLE"    // 当前容量测试状态机

    /**
     * Bound to the main looper, so the delayed refresh runnables run on the main thread whichever
     * thread calls parseLine.
     */
    private val handler = Handler(Looper.getMainLooper())

    // 时间同步后是否仍需补发电能统计刷新
    private var pendingStatsRefreshAfterTimeSync = false

    // 时间同步后的延迟兜底刷新：重新拉取 ENERGY / DAILY7 / MONTHLY12
    private val delayedStatsRefreshAfterTimeSync = Runnable {
        // Sends ENERGY at once, DAILY7 150 ms later and MONTHLY12 350 ms later, counted from when
        // this runnable runs. The two inner posts are separate runnables, so removing this
        // runnable after it has run does not withdraw them. It leaves
        // pendingStatsRefreshAfterTimeSync set, so a later $ENERGY with TV=1 still sends DAILY7
        // and MONTHLY12 again.
        log("时间同步后的延迟兜底刷新触发，重新拉取 ENERGY/DAILY7/MONTHLY12")
        sendCommandFn("\$QUERY,ENERGY")
        handler.postDelayed({
            sendCommandFn("\$QUERY,DAILY7")
        }, 150L)
        handler.postDelayed({
            sendCommandFn("\$QUERY,MONTHLY12")
        }, 350L)
    }

    // ==================== Callback setters ==================== 
    var solarViewModel: SolarControllerViewModel? = null
    /**
     * Invoked only by $LOAD_ERR. $REALTIME sets loadProtectionError in solarData without calling
     * this.
     */
    var onLoadProtectionError: ((LoadProtectionType) -> Unit)? = null
    /**
     * Receives the fields of $ALERT as type, title and message. The split limit of 3 keeps commas
     * inside the message, and missing fields arrive as empty strings.
     */
    var onAlertMessage: ((alertType: String, alertTitle: String, alertMessage: String) -> Unit)? = null
    /**
     * Called only when the text after "$LOG_COUNT," parses as an Int. Other payloads are dropped
     * without a log entry.
     */
    var onLogCountReceived: ((Int) -> Unit)? = null
    /**
     * Receives the whole trimmed line, "$LOG_DATA" head included, not just the payload.
     */
    var onLogDataReceived: ((String) -> Unit)? = null  // 日志数据回调
    /**
     * Reached only from $CFG_BAT with a non-auto active voltage. An unrecognised string is
     * reported as AUTO.
     */
    var onActiveVoltageDetected: ((SystemVoltage) -> Unit)? = null
    /**
     * Fires after each $DATETIME that carries a numeric TS, after solarData has been updated.
     */
    var onTimeCalibrationStatusUpdated: ((SystemTimeData) -> Unit)? = null
    var onTimezoneSyncAcknowledged: (() -> Unit)? = null
    /**
     * Invoked on "$OK,SETTIME" before GETDATETIME is sent.
     */
    var onTimestampSyncAcknowledged: (() -> Unit)? = null
    /**
     * Gets the error code of "$ERR,SETTIME". onTimeSyncCommandFailed then fires for the same
     * error.
     */
    var onTimeCalibrationStatusFailed: ((String) -> Unit)? = null
    var onPwmScanStarted: (() -> Unit)? = null
    /**
     * Called only for SAMPLE lines with at least six fields. Non-numeric fields become 0.
     */
    var onPwmScanSample: ((PwmScanSample) -> Unit)? = null
    /**
     * Missing or non-numeric DONE fields arrive as 0.
     */
    var onPwmScanDone: ((Int, Float, Float) -> Unit)? = null // (pwmBest, mppLoad, mppPower)
    /**
     * The flag is true only when the first field is exactly "OK". The text is everything after the
     * first comma. For example, "OK,done" gives (true, "done") and "FAIL" gives (false, "").
     */
    var onEqualizationResult: ((Boolean, String) -> Unit)? = null
    /**
     * Fires on every $VERSION, with the stored model when MODEL is absent.
     */
    var onProductModelDetected: ((String) -> Unit)? = null
    /**
     * Invoked after the view model's onFactoryResetCompleted.
     */
    var onFactoryResetCompleted: (() -> Unit)? = null  // 恢复出厂设置完成后回调
    /**
     * Any other GETDATETIME error code goes to onTimeSyncCommandFailed instead.
     */
    var onGetDateTimeNotReady: (() -> Unit)? = null  // $GETDATETIME 未就绪时回调
    /**
     * Also fired for SET_BAT and SET_LOAD errors. The first argument is the command name without
     * its "$".
     */
    var onConfigSaveFailed: ((String, String) -> Unit)? = null  // ($SETTINGS/$SETADC, 错误原因) 配置保存/执行失败时回调
    /**
     * Fires for every SETTIME error and for GETDATETIME errors other than NOT_READY.
     */
    var onTimeSyncCommandFailed: ((String) -> Unit)? = null  // 时间同步/读取类命令失败时回调 (errorCode)
    
    // 出厂校准相关回调
    var frameTestCallback: ((isSuccess: Boolean, sendLength: Int, receiveLength: Int, elapsedMs: Long) -> Unit)? = null
    /**
     * The caller sets this before sending. The reported elapsed time is System.currentTimeMillis()
     * minus this value when the reply is parsed.
     */
    var frameTestStartTime = 0L
    /**
     * Compared with the device's reported length and also passed back to the callback as
     * sendLength.
     */
    var frameTestSendLength = 0
    /**
     * Gets the whole line without its leading "$", so it starts with "DEBUG_ADC5". On "$ERR,ADC5"
     * it gets "ERR:<code>".
     */
    var onAdc5Received: ((String) -> Unit)? = null
    /**
     * Gets the text after "$CALXY10,", or "ERR:<code>" on an ADC error for CALXY10.
     */
    var onCalXy10Received: ((String) -> Unit)? = null

    /**
     * 时间同步成功后立即查询 ENERGY，并延迟触发一次兜底刷新。
     */
    private fun schedulePostTimeSyncStatsRefresh(source: String) {
        // parseEnergy consumes this flag on the first $ENERGY reporting TV=1 and then queries
        // DAILY7 and MONTHLY12 directly.
        pendingStatsRefreshAfterTimeSync = true
        // Removing before posting keeps at most one fallback pending, so repeated SETTIME
        // acknowledgements restart the 1200 ms wait instead of stacking runs.
        handler.removeCallbacks(delayedStatsRefreshAfterTimeSync)
        sendCommandFn("\$QUERY,ENERGY")
        // The fallback runs after 1200 ms whether or not parseEnergy has already consumed the
        // flag.
        handler.postDelayed(delayedStatsRefreshAfterTimeSync, 1200L)
        log("[$source] 时间同步成功后主动刷新能量统计，等待有效时间状态后继续刷新历史统计")
    }

    /**
     * 清除本次连接会话中挂起的时间同步刷新。
     */
    fun resetConnectionSessionState() {
        // Without this, a flag left set would make the next $ENERGY with TV=1 send history
        // queries, and a queued fallback would still fire.
        pendingStatsRefreshAfterTimeSync = false
        handler.removeCallbacks(delayedStatsRefreshAfterTimeSync)
    }

    private fun log(message: String) {
        logFn(message)
    }

    /**
     * 解析错误命令（$ERR），处理嵌套错误码结构
     *
     * 支持两种格式：
     *  - 标准格式: $ERR,<cmd>,<error>[,<extra>]
     *  - 嵌套格式: $ERR,<cmd>,<error>,$ERR,<cmd>,<error>[,<extra>]
     *    (提取内层 $ERR 的错误原因)
     */
    private fun parseErrCommand(raw: String): ParsedErr? {
        val line = raw.trim().removeSuffix("\r").removeSuffix("\n")
        if (!line.startsWith("\$ERR,")) return null

        // Limit 4 keeps everything after the third comma in one part, commas included, so a nested
        // "$ERR,..." stays whole. For example, "$ERR,SETTIME,BUSY,$ERR,RTC,FAIL" splits into
        // "$ERR", "SETTIME", "BUSY" and "$ERR,RTC,FAIL".
        val parts = line.split(",", limit = 4)
        if (parts.size < 3) return null

        val outerCmd = parts[1]
        val outerError = parts[2]
        val extra = if (parts.size > 3) parts[3] else ""

        // 检查嵌套的 $ERR
        if (extra.startsWith("\$ERR,")) {
            // The recursion reports only the innermost command and code. The example gives
            // ParsedErr("RTC", "FAIL", ""), and the outer SETTIME/BUSY is dropped. A malformed
            // inner part makes the whole result null.
            return parseErrCommand(extra)
        }

        // detail is empty when the line has only three fields.
        return ParsedErr(outerCmd, outerError, extra)
    }


    /**
     * Splits on every comma, so a value cannot contain a comma. Parts without "=" are skipped,
     * keys and values are trimmed, and a later duplicate key overwrites an earlier one. For
     * example, "BV=12.8, SOC=90,X" gives {BV=12.8, SOC=90}. An empty string gives an empty map
     * without a log entry.
     */
    fun parseKeyValuePairs(paramString: String): Map<String, String> {
        val map = mutableMapOf<String, String>()
        try {
            if (paramString.isNotEmpty()) {
                val pairs = paramString.split(',')
                for (pair in pairs) {
                    // 忽略空字符串或不带'='的部分
                    if (pair.contains('=')) {
                        // Limit 2 keeps any further "=" inside the value: "A=b=c" gives key A and
                        // value "b=c".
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

    /**
     * A plain integer is returned as is ("2" gives 2). Otherwise the first digits in parentheses
     * are used ("GEL(3)" gives 3). Anything else gives 0.
     */
    fun parseBatteryType(typeStr: String): Int {
        try {
            // 尝试直接解析为整数
            typeStr.toIntOrNull()?.let { return it }

            // 处理带括号的情况 "XXX(1)" -> 1
            val regex = Regex("\\((\\d+)\\)")
            val matchResult = regex.find(typeStr)
            matchResult?.groupValues?.get(1)?.toIntOrNull()?.let { return it }

            return 0 // 默认值
        } catch (e: Exception) {
            log("解析电池类型失败: $typeStr, 使用默认值0")
            return 0
        }
    }

    /**
     * The match is exact and case-sensitive. Unlisted strings come back unchanged, so "36" stays
     * "36" and "a12" stays "a12".
     */
    fun expandActiveVoltage(shortStr: String): String {
        return when (shortStr) {
            "A" -> "Auto"
            "12" -> "12V"
            "24" -> "24V"
            "A12" -> "Auto12V"
            "A24" -> "Auto24V"
            else -> shortStr
        }
    }

    /**
     * Matching works on a trimmed, upper-cased copy, so " 12v" gives "12V". An unmatched input is
     * returned in its original, untrimmed form.
     */
    fun expandSystemVoltage(voltageStr: String): String {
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

    /**
     * Any auto form of av wins and gives "Auto". Otherwise sv, then av, then fallback are
     * expanded, the first non-blank one winning. For example, sv "24" with av "A24" gives "Auto",
     * sv "24" with av "12" gives "24V", and both absent with fallback "48V" gives "48V".
     */
    private fun resolveConfiguredVoltageMode(
        sv: String?,
        av: String?,
        fallback: String
    ): String {
        val normalizedAv = av?.trim()?.uppercase()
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
    // Decides by the number of decimal digits. Ten digits are multiplied by 1000, thirteen are
    // kept, and any other length is also multiplied by 1000. For example, 1700000000 becomes
    // 1700000000000, and a 9-digit 999999999 becomes 999999999000.
    log("🕐 [时间戳验证] 原始时间戳: $rawTimestamp")

    // parseDateTime stores this 0 as deviceTime while still keeping the raw value.
    if (rawTimestamp <= 0) {
        log("❌ [时间戳错误] 时间戳为0或负数，返回0（表示未获取到设备时间）")
        return 0L
    }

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
        calendar.set(Calendar.MONTH, month - 1)
        calendar.set(Calendar.DAY_OF_MONTH, day)
        calendar.set(Calendar.HOUR_OF_DAY, hour)
        calendar.set(Calendar.MINUTE, minute)
        calendar.set(Calendar.SECOND, second)
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar.timeInMillis
    }

    // 将分钟偏移格式化为 "UTC+08:00" 形式
    private fun formatTimezoneOffsetLabel(offsetMinutes: Int): String {
        // Zero counts as positive. 480 gives "UTC+08:00", 0 gives "UTC+00:00", and -330 gives
        // "UTC-05:30" (330 / 60 = 5, 330 % 60 = 30).
        val sign = if (offsetMinutes >= 0) "+" else "-"
        val absMinutes = abs(offsetMinutes)
        return String.format("UTC%s%02d:%02d", sign, absMinutes / 60, absMinutes % 60)
    }

    /**
     * Accepts the bare or V-suffixed forms of 12, 24, 36 and 48 in any case. The callback fires
     * for every input: strings starting with "AUTO" and unrecognised ones are both sent as AUTO,
     * the latter with a warning. parseBatteryConfig passes the output of expandActiveVoltage, so
     * "36" arrives unchanged and still maps to V36.
     */
    private fun updateSystemVoltageFromActiveVoltage(activeVoltageStr: String) {
        try {
            val normalized = activeVoltageStr.trim().uppercase()
            val voltage = when {
                normalized == "12V" || normalized == "12" -> SystemVoltage.V12
                normalized == "24V" || normalized == "24" -> SystemVoltage.V24
                normalized == "36V" || normalized == "36" -> SystemVoltage.V36
                normalized == "48V" || normalized == "48" -> SystemVoltage.V48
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
    /**
     * SEGS is a colon-separated list in which segment n takes indices 3n (enabled), 3n+1 (start)
     * and 3n+2 (duration). For example, "1:0630:120:0:1800:60" gives segment 0 enabled, "06:30",
     * 120 and segment 1 disabled, "18:00", 60. Later segments fall back to defaults. Enabled is
     * true only for exactly "1".
     */
    fun parseSegmentEnabled(params: Map<String, String>, segmentIndex: Int, defaultValue: Boolean): Boolean {
        val segs = params["SEGS"]?.split(":") ?: return defaultValue
        val index = segmentIndex * 3
        return if (index < segs.size) segs[index] == "1" else defaultValue
    }
    /**
     * The start must be exactly four characters and is cut as HH:MM without checking for digits.
     * "630" gives the default, and "0630" gives "06:30".
     */
    fun parseSegmentStartTime(params: Map<String, String>, segmentIndex: Int, defaultValue: String): String {
        val segs = params["SEGS"]?.split(":") ?: return defaultValue
        val index = segmentIndex * 3 + 1
        return if (index < segs.size) {
            segs[index].let {
                if (it.length == 4) "${it.substring(0,2)}:${it.substring(2,4)}" else defaultValue
            }
        } else defaultValue
    }
    /**
     * A non-numeric or missing duration gives the default.
     */
    fun parseSegmentDuration(params: Map<String, String>, segmentIndex: Int, defaultValue: Int): Int {
        val segs = params["SEGS"]?.split(":") ?: return defaultValue
        val index = segmentIndex * 3 + 2
        return if (index < segs.size) segs[index].toIntOrNull() ?: defaultValue else defaultValue
    }

    /**
     * Exceptions from the view model are logged, not thrown. With no view model set, nothing is
     * updated, but the success line is still logged.
     */
    private fun updateMpptTestStatus(isRunning: Boolean, remainingTime: Int, maxPowerPoint: MaxPowerPoint) {
        try {
            solarViewModel?.updateMpptTestStatus(MpptTestStatus(isRunning, remainingTime, maxPowerPoint))
            log("MPPT测试状态已更新: 运行=$isRunning, 剩余=${remainingTime}s")
        } catch (e: Exception) {
            log("更新MPPT测试状态失败: ${e.message}")
        }
    }

    // ==================== Dispatch of the device's lines ====================

    /**
     * Takes one line the device sent (without its line end) and, by its kind, updates [solarData] or
     * hands it to the callback or view model method that handles it.
     */
    fun parseLine(raw: String) {
        // Blank lines are dropped. head is the whole line when it has no comma, and rest is then
        // empty because of the explicit "" default.
        val line = raw.trim()
        if (line.isEmpty()) return
        // Any exception from a handler is caught and logged here, so one bad line does not stop
        // later ones.
        try {
            val head = line.substringBefore(',')
            val rest = line.substringAfter(',', "")
            when (head) {
                "\$REALTIME" -> parseRealtime(parseKeyValuePairs(rest))
                "\$CFG_BAT" -> parseBatteryConfig(parseKeyValuePairs(rest))
                "\$CFG_LOAD" -> parseLoadConfig(parseKeyValuePairs(rest))
                "\$VERSION" -> parseVersion(parseKeyValuePairs(rest))
                "\$DATETIME" -> parseDateTime(parseKeyValuePairs(rest))
                "\$ENERGY" -> parseEnergy(parseKeyValuePairs(rest))
                "\$DAILY7" -> solarViewModel?.updateDailyRecords(
                    parseStatRecords(rest).map { DailyStatRecord(it.epochSec, it.ahX10, it.wh, it.vMax, it.vMin, it.iBat, it.iLoad, it.conWh) })
                "\$MONTHLY12" -> solarViewModel?.updateMonthlyRecords(
                    parseStatRecords(rest).map { MonthlyStatRecord(it.epochSec, it.ahX10, it.wh, it.vMax, it.vMin, it.iBat, it.iLoad, it.conWh) })
                "\$BATTERY" -> parseVoltHistoryPage(rest)
                "\$LOG_COUNT" -> rest.trim().toIntOrNull()?.let { onLogCountReceived?.invoke(it) }
                "\$LOG_DATA" -> onLogDataReceived?.invoke(line)
                "\$CAPTEST" -> parseCapTestStatus(parseKeyValuePairs(rest))
                "\$CAPTEST_PTS" -> parseCapTestPoints(rest)
                "\$EQ_RESULT" -> {
                    // Whatever the result, a REALTIME query follows so the readings reflect the
                    // equalization outcome.
                    onEqualizationResult?.invoke(rest.substringBefore(',') == "OK", rest.substringAfter(',', ""))
                    sendCommandFn("\$QUERY,REALTIME")
                }
                "\$CURRENT_THR" -> rest.trim().toIntOrNull()?.let { mA -> solarData.value = solarData.value.copy(currentDisplayThresholdMilliAmps = mA) }
                "\$PWM_SCAN" -> parsePwmScan(rest.split(','))
                "\$FIXED_PWM" -> rest.split(',').let { f ->
                    solarData.value = solarData.value.copy(fixedPwmEnabled = f[0] == "1", fixedPwmValue = f.getOrNull(1)?.toIntOrNull() ?: 0)
                }
                "\$DEBUG_ADC5" -> onAdc5Received?.invoke(line.removePrefix("\$"))
                "\$CALXY10" -> onCalXy10Received?.invoke(rest)
                "\$FRAME" -> rest.split(',').let { f ->
                    val received = f.getOrNull(2)?.toIntOrNull() ?: -1
                    // Elapsed time is measured on arrival of the reply, against the start time the
                    // caller recorded.
                    frameTestCallback?.invoke(f[0] == "OK" && received == frameTestSendLength, frameTestSendLength, received,
                        System.currentTimeMillis() - frameTestStartTime)
                }
                "\$MPPT" -> parseMppt(parseKeyValuePairs(rest))
                "\$MPPT_TEST" -> parseKeyValuePairs(rest).let { p ->
                    updateMpptTestStatus(p["RUN"] == "1", p["REM"]?.toIntOrNull() ?: 0, MaxPowerPoint(
                        p.float("V"), p.float("I"), p.float("P"), p["PWM"]?.toIntOrNull() ?: 0))
                }
                "\$ALERT" -> rest.split(',', limit = 3).let { f ->
                    onAlertMessage?.invoke(f[0], f.getOrElse(1) { "" }, f.getOrElse(2) { "" })
                }
                "\$LOAD_ERR" -> {
                    // Needs an exact enum name after trimming. An unknown or empty name becomes
                    // PROTECTION_ACTIVE. The type is stored before the callback runs.
                    val type = LoadProtectionType.entries.firstOrNull { it.name == rest.trim() } ?: LoadProtectionType.PROTECTION_ACTIVE
                    solarData.value = solarData.value.copy(loadProtectionError = type)
                    onLoadProtectionError?.invoke(type)
                }
                "\$OK" -> parseOk(rest.trim())
                "\$ERR" -> parseErr(line)
                else -> log("未识别的数据: $line")
            }
        } catch (e: Exception) {
            log("解析失败: $line (${e.message})")
        }
    }

    /**
     * Both helpers return the default when the key is missing or its value does not parse.
     */
    private fun Map<String, String>.float(key: String, default: Float = 0f) = this[key]?.toFloatOrNull() ?: default
    private fun Map<String, String>.int(key: String, default: Int = 0) = this[key]?.toIntOrNull() ?: default

    /**
     * Each field keeps its previous value when its key is absent, except loadProtectionError,
     * which is recomputed from LS (new or previous) on every line. For example, LS=PROTECTED_OC
     * gives OVERCURRENT, and LS=ON clears it to null.
     */
    private fun parseRealtime(p: Map<String, String>) {
        val d = solarData.value
        // Taken once so that loadStatus and loadProtectionError are derived from the same value.
        val loadStatus = p["LS"] ?: d.loadStatus
        solarData.value = d.copy(
            batteryVoltage = p.float("BV", d.batteryVoltage),
            chargeCurrent = p.float("CI", d.chargeCurrent),
            chargePower = p.float("CP", d.chargePower),
            batterySoc = p.int("SOC", d.batterySoc),
            batteryStatus = p["BS"] ?: d.batteryStatus,
            chargeState = p["CS"] ?: d.chargeState,
            chargeEnabled = p["CE"]?.let { it == "1" } ?: d.chargeEnabled,
            protectionStatus = p["PS"] ?: d.protectionStatus,
            solarVoltage = p.float("SV", d.solarVoltage),
            solarCurrent = p.float("SI", d.solarCurrent),
            solarPower = p.float("SP", d.solarPower),
            loadVoltage = p.float("LV", d.loadVoltage),
            loadCurrent = p.float("LI", d.loadCurrent),
            loadPower = p.float("LP", d.loadPower),
            loadStatus = loadStatus,
            loadOutputEnabled = p["LE"]?.let { it == "1" } ?: d.loadOutputEnabled,
            loadProtectionError = when (loadStatus) {
                "PROTECTED_LV", "PROTECTED_ULV" -> LoadProtectionType.LOW_VOLTAGE
                "PROTECTED_OC" -> LoadProtectionType.OVERCURRENT
                "PROTECTED_OVHT" -> LoadProtectionType.OVERHEAT
                "PROTECTED_MANUAL" -> LoadProtectionType.MANUAL
                else -> null
            },
            usbStatus = p["USB"] ?: d.usbStatus,
            temperature = p.float("T", d.temperature),
            equalizationState = p["EQ"] ?: d.equalizationState
        )
    }

    /**
     * Marks the configuration as received on every line. batterySetupFlagReceived shows only
     * whether this line carried SETUP, and setup is required only when SETUP is "1". The
     * configured voltage mode falls back to the stored one.
     */
    private fun parseBatteryConfig(p: Map<String, String>) {
        val d = solarData.value
        val av = p["AV"]
        solarData.value = d.copy(
            batteryConfigReceived = true,
            batterySetupFlagReceived = p.containsKey("SETUP"),
            batterySetupRequired = p["SETUP"] == "1",
            batteryType = p["TYPE"]?.let { parseBatteryType(it) } ?: d.batteryType,
            batteryConfiguredSystemVoltage = resolveConfiguredVoltageMode(p["SV"], av, d.batteryConfiguredSystemVoltage),
            batteryActiveSystemVoltage = av?.let { expandActiveVoltage(it.trim()) } ?: d.batteryActiveSystemVoltage,
            batteryDetectedVoltage = p["DV"] ?: d.batteryDetectedVoltage,
            batteryNominalVoltage = p.float("NV", d.batteryNominalVoltage),
            batteryFastChargeVoltage = p.float("FCV", d.batteryFastChargeVoltage),
            batteryAbsorptionDuration = p.int("ABS", d.batteryAbsorptionDuration),
            batteryFloatChargeVoltage = p.float("FLV", d.batteryFloatChargeVoltage),
            batteryFastReturnVoltage = p.float("FRV", d.batteryFastReturnVoltage),
            batteryBulkChargeStartVoltage = p.float("BSV", d.batteryBulkChargeStartVoltage),
            batteryFullChargeVoltage = p.float("FULL", d.batteryFullChargeVoltage),
            batteryOverVoltageProtection = p.float("OVP", d.batteryOverVoltageProtection),
            batteryOverVoltageReturn = p.float("OVR", d.batteryOverVoltageReturn),
            batteryLowVoltageDisconnect = p.float("LVD", d.batteryLowVoltageDisconnect),
            batteryLowVoltageReturn = p.float("LVR", d.batteryLowVoltageReturn),
            batteryEqualizationVoltage = p.float("EQV", d.batteryEqualizationVoltage),
            batteryEqualizationDuration = p.int("EQD", d.batteryEqualizationDuration),
            batteryEqualizationPeriod = p.int("EQP", d.batteryEqualizationPeriod),
            batteryTemperatureCompensation = p.float("TC", d.batteryTemperatureCompensation),
            batteryStateSwitchDelay = p.int("SSD", d.batteryStateSwitchDelay),
            batteryPrechargeThresholdCurrent = p.float("PTC", d.batteryPrechargeThresholdCurrent),
            batteryMaxChargeCurrent = p.float("MCC", d.batteryMaxChargeCurrent)
        )
        // A fixed active voltage ("12", "24", ...) is handed on at once; the auto forms wait for
        // the mapper, which resolves them against the configured mode.
        av?.let { expandActiveVoltage(it.trim()) }?.takeUnless { it.startsWith("Auto") }?.let { updateSystemVoltageFromActiveVoltage(it) }
    }

    /**
     * Unlike the other fields, the timer segments do not keep earlier values: without SEGS, all
     * four reset to disabled, "00:00" and 0. loadTimerEnabled is set to false on every line.
     */
    private fun parseLoadConfig(p: Map<String, String>) {
        val d = solarData.value
        solarData.value = d.copy(
            loadConfigReceived = true,
            loadControlMode = p.int("MODE", d.loadControlMode),
            loadAutoOnVoltage = p.float("ON", d.loadAutoOnVoltage),
            loadAutoOffVoltage = p.float("OFF", d.loadAutoOffVoltage),
            loadAutoDelay = p.int("DLY", d.loadAutoDelay),
            loadProtection = p["PROT"]?.let { it == "1" } ?: d.loadProtection,
            loadLowVoltageDisconnect = p.float("LVD", d.loadLowVoltageDisconnect),
            loadLowVoltageReturn = p.float("LVR", d.loadLowVoltageReturn),
            loadLowVoltageDelay = p.int("LVDLY", d.loadLowVoltageDelay),
            loadUltraLowVoltageStandby = p.float("ULV", d.loadUltraLowVoltageStandby),
            loadOverCurrentThreshold = p.float("OC", d.loadOverCurrentThreshold),
            loadOverCurrentDelay = p.int("OCDLY", d.loadOverCurrentDelay),
            loadOverTemperatureThreshold = p.float("OT", d.loadOverTemperatureThreshold),
            loadOverTemperatureRecovery = p.float("OTR", d.loadOverTemperatureRecovery),
            loadTimerEnabled = false,
            loadTimerSeg0Enabled = parseSegmentEnabled(p, 0, false),
            loadTimerSeg0Start = parseSegmentStartTime(p, 0, "00:00"),
            loadTimerSeg0Duration = parseSegmentDuration(p, 0, 0),
            loadTimerSeg1Enabled = parseSegmentEnabled(p, 1, false),
            loadTimerSeg1Start = parseSegmentStartTime(p, 1, "00:00"),
            loadTimerSeg1Duration = parseSegmentDuration(p, 1, 0),
            loadTimerSeg2Enabled = parseSegmentEnabled(p, 2, false),
            loadTimerSeg2Start = parseSegmentStartTime(p, 2, "00:00"),
            loadTimerSeg2Duration = parseSegmentDuration(p, 2, 0),
            loadTimerSeg3Enabled = parseSegmentEnabled(p, 3, false),
            loadTimerSeg3Start = parseSegmentStartTime(p, 3, "00:00"),
            loadTimerSeg3Duration = parseSegmentDuration(p, 3, 0)
        )
    }

    /**
     * The model callback fires even when MODEL is absent, then with the stored model.
     */
    private fun parseVersion(p: Map<String, String>) {
        val d = solarData.value
        val model = p["MODEL"] ?: d.productModel
        solarData.value = d.copy(
            productModel = model,
            productId = p["PID"] ?: d.productId,
            hardwareVersion = p["HW"] ?: d.hardwareVersion,
            softwareVersion = p["SW"] ?: d.softwareVersion,
            adcChipVersion = p["ADC"] ?: d.adcChipVersion
        )
        onProductModelDetected?.invoke(model)
    }

    /**
     * Without a numeric TS the line changes nothing. A missing TZ gives offset 0 ("UTC+00:00").
     * deviceTime holds the normalised milliseconds and rawDeviceTime holds the unconverted value.
     */
    private fun parseDateTime(p: Map<String, String>) {
        val raw = p["TS"]?.toLongOrNull() ?: return
        val offset = p.int("TZ")
        val synced = p["SYNC"] == "1"
        val d = solarData.value.copy(
            deviceTime = validateAndConvertTimestamp(raw),
            rawDeviceTime = raw,
            timeZone = formatTimezoneOffsetLabel(offset),
            timeSyncStatus = if (synced) "SYNCED" else "NOT_SYNCED"
        )
        // The state is written before the callback so listeners see the new solarData.
        solarData.value = d
        onTimeCalibrationStatusUpdated?.invoke(SystemTimeData(currentTime = d.deviceTime, rawDeviceTime = raw,
            mobileDevice = synced, timeZone = d.timeZone, timeZoneOffsetMinutes = offset))
    }

    /**
     * With no view model the line is ignored entirely, including the pending-refresh check.
     * Missing values become 0 rather than keeping earlier ones.
     */
    private fun parseEnergy(p: Map<String, String>) {
        val vm = solarViewModel ?: return
        vm.updateCapacityMeterData(CapacityMeterData(
            generationWh = p.float("GEN"), consumptionWh = p.float("CON"), chargeAh = p.float("CAH"),
            dischargeAh = p.float("DAH"), todayGenerationWh = p.float("TGEN"), todayConsumptionWh = p.float("TCON")
        ))
        val timeValid = p["TV"] == "1"
        vm.updateStatsValidityUiState(vm.statsValidityUiState.value.copy(
            isTimeValidForStats = timeValid, timeBlocked = !timeValid,
            invalidGenerationWh = p.float("IGEN"), invalidConsumptionWh = p.float("ICON")
        ))
        // After a time sync the history is fetched again as soon as the device reports valid time.
        if (timeValid && pendingStatsRefreshAfterTimeSync) {
            // The flag is cleared before sending so later $ENERGY lines do not repeat the queries.
            // The 1200 ms fallback still runs unless it is removed.
            pendingStatsRefreshAfterTimeSync = false
            sendCommandFn("\$QUERY,DAILY7")
            sendCommandFn("\$QUERY,MONTHLY12")
        }
    }

    /**
     * Values are carried unscaled from the record text. The record constructors receive them as
     * is.
     */
    private class StatFields(val epochSec: Long, val ahX10: Float, val wh: Float, val vMax: Float, val vMin: Float,
                             val iBat: Float, val iLoad: Float, val conWh: Float)

    /** "epochSec:ah_x10:genWh:vMax_mv:vMin_mv:iBat_x10:iLoad_x10:conWh;..." oldest first; malformed records are skipped. */
    private fun parseStatRecords(body: String): List<StatFields> = body.split(';').mapNotNull { rec ->
        val f = rec.trim().split(':')
        /**
         * Records whose first field is not a Long are dropped, including the empty record after a
         * trailing ";".
         */
        val epoch = f[0].toLongOrNull() ?: return@mapNotNull null
        /**
         * Records with fewer than eight fields are dropped. Fields beyond the eighth are ignored.
         */
        if (f.size < 8) return@mapNotNull null
        /**
         * Non-numeric value fields become 0 rather than dropping the record. For example,
         * "100:25:300:13200:12100:15:8:50" gives epoch 100, ahX10 25, wh 300 and so on up to conWh
         * 50. The list is then sorted by epoch.
         */
        val n = f.drop(1).map { it.toFloatOrNull() ?: 0f }
        StatFields(epoch, n[0], n[1], n[2], n[3], n[4], n[5], n[6])
    }.sortedBy { it.epochSec }

    /** "$BATTERY,<page>,<pages>,ts:mv:ma:pwm;..." — the history is handed on when the last page arrives. */
    private fun parseVoltHistoryPage(body: String) {
        // Limit 3 keeps the semicolon-separated point list whole even if it contains commas.
        val f = body.split(',', limit = 3)
        // A missing page number or page count ignores the line.
        val page = f[0].trim().toIntOrNull() ?: return
        val pages = f.getOrNull(1)?.trim()?.toIntOrNull() ?: return
        // Only page 1 resets the buffers. Pages arriving without a page 1 append to whatever is
        // already there.
        if (page == 1) {
            tempVoltHistoryPoints.clear()
            voltHistoryTimeValid = false
        }
        voltHistoryExpectedPages = pages
        f.getOrElse(2) { "" }.split(';').forEach { pt ->
            val v = pt.trim().split(':')
            // Empty or non-numeric entries are skipped, as are entries with fewer than four
            // fields.
            val ts = v[0].toLongOrNull() ?: return@forEach
            if (v.size < 4) return@forEach
            val valid = ts >= LogEvent.VALID_TIME_THRESHOLD_SEC
            if (valid) voltHistoryTimeValid = true
            // Millivolts and milliamps are divided by 1000. For example, "100:12850:1500:45" gives
            // 12.85 V, 1.5 A, 12850 mV on the board field and pwmPercent 45.
            val mv = v[1].toIntOrNull() ?: 0
            tempVoltHistoryPoints.add(VoltHistoryPoint(
                timestampSec = ts, timeValid = valid, batteryVoltageV = mv / 1000f,
                chargeCurrentA = (v[2].toIntOrNull() ?: 0) / 1000f, boardBatteryVoltageMv = mv,
                pwmPercent = v[3].toFloatOrNull() ?: 0f
            ))
        }
        // A single-page reply "1,1,..." is delivered at once. The buffer is not cleared here, only
        // by the next page 1.
        if (page >= voltHistoryExpectedPages) {
            solarViewModel?.updateVoltHistoryPoints(tempVoltHistoryPoints.toList())
            log("48h电压历史: ${tempVoltHistoryPoints.size} 点, 时间${if (voltHistoryTimeValid) "有效" else "无效"}")
            voltHistoryExpectedPages = -1
        }
    }

    /**
     * PTS defaults to 0, so DISCHARGING without PTS also clears the stored curve. Missing numbers
     * are sent as 0, and WARN defaults to "NONE".
     */
    private fun parseCapTestStatus(p: Map<String, String>) {
        currentCapTestState = p["STATE"] ?: currentCapTestState
        if (currentCapTestState == "DISCHARGING" && p.int("PTS") == 0) tempBatteryTestDataPoints.clear()
        solarViewModel?.updateBatteryTestStatus(BatteryTestStatus(
            state = currentCapTestState, currentAh = p.float("AH"), measuredCapacityAh = p.float("CAP"),
            durationSec = p.int("DUR"), pointCount = p.int("PTS"), warning = p["WARN"] ?: "NONE"
        ))
    }

    /** "ah:v:phase;..." — the whole curve so far. */
    private fun parseCapTestPoints(body: String) {
        // Each $CAPTEST_PTS replaces the whole curve, so the list always mirrors the latest line.
        tempBatteryTestDataPoints.clear()
        body.split(';').forEach { pt ->
            val v = pt.trim().split(':')
            // Points with fewer than three fields or a non-numeric capacity or voltage are
            // skipped. A non-numeric phase becomes 0.
            if (v.size < 3) return@forEach
            val ah = v[0].toFloatOrNull() ?: return@forEach
            val volts = v[1].toFloatOrNull() ?: return@forEach
            tempBatteryTestDataPoints.add(VoltageCapacityPoint(ah, volts, v[2].toIntOrNull() ?: 0))
        }
        solarViewModel?.updateBatteryTestDataPoints(tempBatteryTestDataPoints.toList())
    }

    /**
     * The first element always exists after split, so the when never indexes out of range. Unknown
     * kinds are ignored.
     */
    private fun parsePwmScan(f: List<String>) {
        when (f[0]) {
            "START" -> onPwmScanStarted?.invoke()
            "SAMPLE" -> if (f.size >= 6) onPwmScanSample?.invoke(PwmScanSample(
                f[1].toIntOrNull() ?: 0, f[2].toFloatOrNull() ?: 0f, f[3].toFloatOrNull() ?: 0f,
                f[4].toFloatOrNull() ?: 0f, f[5].toFloatOrNull() ?: 0f))
            "DONE" -> onPwmScanDone?.invoke(f.getOrNull(1)?.toIntOrNull() ?: 0,
                f.getOrNull(2)?.toFloatOrNull() ?: 0f, f.getOrNull(3)?.toFloatOrNull() ?: 0f)
        }
    }

    /**
     * Each MPPT field keeps its previous value when its key is absent.
     */
    private fun parseMppt(p: Map<String, String>) {
        val d = solarData.value
        solarData.value = d.copy(
            mpptAlgorithm = p["ALG"] ?: d.mpptAlgorithm,
            mpptType = p["TYPE"] ?: d.mpptType,
            mpptStatus = p["ST"] ?: d.mpptStatus,
            mpptDirection = p["DIR"] ?: d.mpptDirection,
            mpptOscillation = p.int("OSC", d.mpptOscillation),
            mpptStability = p.int("STB", d.mpptStability),
            mpptEfficiency = p.float("EFF", d.mpptEfficiency),
            mpptPowerGain = p.float("GAIN", d.mpptPowerGain),
            mpptPwmValue = p.int("PWM", d.mpptPwmValue),
            mpptMode = p["MODE"] ?: d.mpptMode,
            mpptRunning = p["RUN"] ?: d.mpptRunning,
            mpptCurrentPower = p.float("CP", d.mpptCurrentPower),
            mpptLastPower = p.float("LP", d.mpptLastPower),
            mpptStablePower = p.float("SBP", d.mpptStablePower),
            mpptLastPwm = p.int("LPWM", d.mpptLastPwm),
            mpptDeltaTime = p.int("DT", d.mpptDeltaTime)
        )
    }

    /**
     * Each acknowledgement triggers its matching re-read. Unlisted acknowledgements are only
     * logged.
     */
    private fun parseOk(what: String) {
        when (what) {
            "SET_BAT" -> {
                // The view model hears of the saved setup before GET_BAT re-reads it.
                solarViewModel?.onBatterySetupSavedSuccessfully()
                sendCommandFn("\$CFG,GET_BAT")
            }
            "SET_LOAD" -> sendCommandFn("\$CFG,GET_LOAD")
            "LOAD_ON", "LOAD_OFF" -> sendCommandFn("\$QUERY,REALTIME")
            "SETTIME" -> {
                // The status is marked SYNCED locally at once. GETDATETIME then fetches the
                // device's own view of time and zone.
                solarData.value = solarData.value.copy(timeSyncStatus = "SYNCED")
                onTimestampSyncAcknowledged?.invoke()
                sendCommandFn("\$GETDATETIME")
                schedulePostTimeSyncStatsRefresh("SETTIME")
            }
            "CLEAR_VOLT48H" -> solarViewModel?.clearVoltHistoryPoints()
            "STATS_CLEAR" -> {
                // Local statistics are cleared first, then ENERGY is re-read.
                solarViewModel?.clearStatisticsUiState()
                sendCommandFn("\$QUERY,ENERGY")
            }
            "STATS_HOURLY", "STATS_DAILY", "STATS_MONTHLY" -> {
                // Any statistics-interval change reloads daily, monthly and voltage history.
                sendCommandFn("\$QUERY,DAILY7")
                sendCommandFn("\$QUERY,MONTHLY12")
                sendCommandFn("\$QUERY,VOLT48H")
            }
            "FACTORY_RESET" -> {
                solarViewModel?.onFactoryResetCompleted()
                onFactoryResetCompleted?.invoke()
            }
            else -> log("完成: $what")
        }
    }

    /**
     * Nested errors are routed by their innermost command. Commands not listed below are only
     * logged.
     */
    private fun parseErr(line: String) {
        val err = parseErrCommand(line) ?: return log("错误应答格式无效: $line")
        log("设备错误: ${err.cmd} ${err.code} ${err.detail}")
        when (err.cmd) {
            "GETDATETIME" -> if (err.code == "NOT_READY") onGetDateTimeNotReady?.invoke() else onTimeSyncCommandFailed?.invoke(err.code)
            "SETTIME" -> {
                onTimeCalibrationStatusFailed?.invoke(err.code)
                onTimeSyncCommandFailed?.invoke(err.code)
            }
            "SET_BAT", "SET_LOAD", "SETTINGS", "SETADC" -> onConfigSaveFailed?.invoke(err.cmd, err.code)
            "ADC5" -> onAdc5Received?.invoke("ERR:${err.code}")
            "CALXY10" -> onCalXy10Received?.invoke("ERR:${err.code}")
        }
    }
}
