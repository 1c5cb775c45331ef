package com.example.ble_demo.ble

import android.os.Handler
import android.os.Looper

import com.example.ble_demo.SolarControllerViewModel
import com.example.ble_demo.model.SystemTimeData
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
    private val tempVoltHistoryPoints = mutableListOf<VoltHistoryPoint>()
    private var voltHistoryExpectedPages = -1  // 期望接收的 $BATTERY 历史电压包页数（-1 表示未知）
    private var voltHistoryTimeValid = false   // 标记 volt 事件是否已采集到有效时间戳

    var currentCapTestState = "IDLE"    // 当前容量测试状态机

    /**
     * Bound to the main looper, so the delayed queries run on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    // 时间同步后是否仍需补发电能统计刷新
    private var pendingStatsRefreshAfterTimeSync = false

    // 时间同步后的延迟兜底刷新：重新拉取 ENERGY / DAILY7 / MONTHLY12
    private val delayedStatsRefreshAfterTimeSync = Runnable {
        log("时间同步后的延迟兜底刷新触发，重新拉取 ENERGY/DAILY7/MONTHLY12")
        sendCommandFn("\$QUERY,ENERGY")
        // Offsets count from when the fallback runs, so DAILY7 follows ENERGY by 150 ms and
        // MONTHLY12 by 350 ms.
        handler.postDelayed({
            sendCommandFn("\$QUERY,DAILY7")
        }, 150L)
        handler.postDelayed({
            sendCommandFn("\$QUERY,MONTHLY12")
        }, 350L)
    }

    // ==================== Callback setters ==================== 
    var solarViewModel: SolarControllerViewModel? = null
    var onLoadProtectionError: ((LoadProtectionType) -> Unit)? = null
    var onAlertMessage: ((alertType: String, alertMessage: String, timestamp: String) -> Unit)? = null
    var onLogCountReceived: ((Int) -> Unit)? = null
    var onLogDataReceived: ((String) -> Unit)? = null  // 日志数据回调
    var onActiveVoltageDetected: ((SystemVoltage) -> Unit)? = null
    var onTimeCalibrationStatusUpdated: ((SystemTimeData) -> Unit)? = null
    var onTimezoneSyncAcknowledged: (() -> Unit)? = null
    var onTimestampSyncAcknowledged: (() -> Unit)? = null
    var onTimeCalibrationStatusFailed: ((String) -> Unit)? = null
    var onPwmScanStarted: (() -> Unit)? = null
    var onPwmScanSample: ((PwmScanSample) -> Unit)? = null
    var onPwmScanDone: ((Int, Float, Float) -> Unit)? = null // (pwmBest, mppLoad, mppPower)
    var onEqualizationResult: ((Boolean, String) -> Unit)? = null
    var onProductModelDetected: ((String) -> Unit)? = null
    var onFactoryResetCompleted: (() -> Unit)? = null  // 恢复出厂设置完成后回调
    var onGetDateTimeNotReady: (() -> Unit)? = null  // $GETDATETIME 未就绪时回调
    var onConfigSaveFailed: ((String, String) -> Unit)? = null  // ($SETTINGS/$SETADC, 错误原因) 配置保存/执行失败时回调
    var onTimeSyncCommandFailed: ((String) -> Unit)? = null  // 时间同步/读取类命令失败时回调 (errorCode)
    
    // 出厂校准相关回调
    var frameTestCallback: ((isSuccess: Boolean, sendLength: Int, receiveLength: Int, elapsedMs: Long) -> Unit)? = null
    var frameTestStartTime = 0L
    var frameTestSendLength = 0
    var onAdc5Received: ((String) -> Unit)? = null
    var onCalXy10Received: ((String) -> Unit)? = null

    /**
     * 时间同步成功后立即查询 ENERGY，并延迟触发一次兜底刷新。
     */
    private fun schedulePostTimeSyncStatsRefresh(source: String) {
        pendingStatsRefreshAfterTimeSync = true
        // Removing first means repeated syncs restart the 1200 ms fallback instead of stacking
        // several refreshes.
        handler.removeCallbacks(delayedStatsRefreshAfterTimeSync)
        sendCommandFn("\$QUERY,ENERGY")
        handler.postDelayed(delayedStatsRefreshAfterTimeSync, 1200L)
        log("[$source] 时间同步成功后主动刷新能量统计，等待有效时间状态后继续刷新历史统计")
    }

    /**
     * 清除本次连接会话中挂起的时间同步刷新。
     */
    fun resetConnectionSessionState() {
        pendingStatsRefreshAfterTimeSync = false
        // Only the outer fallback is cancelled. DAILY7 and MONTHLY12 posts it has already made
        // still fire.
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

        // The limit of 4 keeps any commas after the error inside the extra field, so a nested $ERR
        // stays whole for the recursive parse.
        val parts = line.split(",", limit = 4)
        // Anything shorter than "$ERR,<cmd>,<error>" returns null rather than a partial result.
        if (parts.size < 3) return null

        val outerCmd = parts[1]
        val outerError = parts[2]
        val extra = if (parts.size > 3) parts[3] else ""

        // 检查嵌套的 $ERR
        if (extra.startsWith("\$ERR,")) {
            // A nested $ERR replaces the outer command and error entirely, so
            // "$ERR,SETTINGS,FAIL,$ERR,SETADC,RANGE" yields ("SETADC", "RANGE", "") and the outer
            // SETTINGS is dropped. Each level removes a leading "$ERR," prefix, so the recursion
            // ends.
            return parseErrCommand(extra)
        }

        return ParsedErr(outerCmd, outerError, extra)
    }
}
