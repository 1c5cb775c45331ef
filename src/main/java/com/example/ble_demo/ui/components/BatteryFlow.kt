/*
 * Turns a battery current reading into an idle, charging or discharging state, polling every 250
 * ms until the calling coroutine is cancelled. currentA and the other inputs are plain parameters,
 * so one call sees the same values for its whole life; to react to new readings the caller has to
 * relaunch it, for example by keying its LaunchedEffect on them. Results leave only through the
 * two state holders: flowStateOut for the state and lastChargingTrueMsOut for the last charging
 * instant, which outlives a relaunch and so carries the hysteresis over.
 */
package com.example.ble_demo.ui.components

import android.os.SystemClock
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** 电池能量流向：空闲 / 充电 / 放电 */
enum class BatteryFlowState { IDLE, CHARGING, DISCHARGING }

/**
 * 根据电池电流判定充放电状态，运行到所在协程被取消为止（在 LaunchedEffect 中调用）。
 *
 * - 电流 > chargeEpsilonA 且充电未受阻：充电，并记录最近一次充电时刻到 lastChargingTrueMsOut。
 * - 电流 < -chargeEpsilonA：放电（立即切换）。
 * - 电流在 ±chargeEpsilonA 内：若仍处于充电阶段（isInMpptMode）且最近一次充电距今不足
 *   hysteresisMs，则保持充电，避免电流短暂回落时状态闪烁；否则为空闲。
 * 充电受阻时不会判为充电。
 *
 * 时间基准为 SystemClock.elapsedRealtime()，但不会落后于本次运行已等待的时长（起点取它与
 * 上次充电时刻中较大者），这样在时钟不走的环境（如虚拟时钟的测试）中滞回同样会到期。
 */
suspend fun monitorBatteryFlow(
    currentA: Float,
    chargeEpsilonA: Float,
    isChargeBlocked: Boolean,
    isInMpptMode: Boolean,
    hysteresisMs: Long,
    flowStateOut: MutableState<BatteryFlowState>,
    lastChargingTrueMsOut: MutableLongState
) {
    // Since the inputs never change inside a run, polling only serves to let time pass so the
    // hysteresis can expire.
    val pollMs = 250L
    // Starting from the later of the clock and the last charge keeps now from ever going below a
    // stored charge time: with the clock at 1000 and a last charge at 1500, the run starts at
    // 1500.
    val runStart = maxOf(SystemClock.elapsedRealtime(), lastChargingTrueMsOut.longValue)
    var waitedMs = 0L
    while (currentCoroutineContext().isActive) {
        // If the clock is frozen at 1000 with runStart 1000, after four polls waitedMs is 1000 and
        // now is 2000, so the hysteresis still runs out.
        val now = maxOf(SystemClock.elapsedRealtime(), runStart + waitedMs)
        val chargingNow = !isChargeBlocked && currentA > chargeEpsilonA
        // The charge time is only moved forward while really charging, never during the hold
        // below.
        if (chargingNow) lastChargingTrueMsOut.longValue = now
        val lastCharging = lastChargingTrueMsOut.longValue
        val state = when {
            chargingNow -> BatteryFlowState.CHARGING
            currentA < -chargeEpsilonA -> BatteryFlowState.DISCHARGING
            // Discharge is tested first, so a negative current ends the hold at once; lastCharging
            // of 0 means no charge was ever seen. With hysteresisMs 3000 and a last charge at
            // 10000, now 12000 stays CHARGING and now 13250 becomes IDLE.
            !isChargeBlocked && isInMpptMode && lastCharging > 0L && now - lastCharging < hysteresisMs ->
                BatteryFlowState.CHARGING
            else -> BatteryFlowState.IDLE
        }
        // Writing only on a change avoids needless recomposition of readers of flowStateOut.
        if (flowStateOut.value != state) flowStateOut.value = state
        delay(pollMs)
        // waitedMs is added after the delay, so the first pass of each run uses the real clock or
        // runStart alone.
        waitedMs += pollMs
    }
}
