/*
 * Keeps a rolling in-memory window of controller readings plus statistics derived from them, both
 * published as StateFlows. addDataPoint copies a SolarControllerData into a RealtimeDataPoint,
 * appends it, drops points older than RETENTION_MS measured from the current clock, publishes the
 * new list and only then recomputes statistics from it. The query methods only read the current
 * list value, and clearData resets both flows together. Every change builds a new list and assigns
 * it rather than altering the published one, so snapshots that collectors already hold stay
 * unchanged.
 */
package com.example.ble_demo.data

import android.util.Log
import com.example.ble_demo.model.SolarControllerData
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * REALTIME数据管理器
 * 专门管理REALTIME命令返回的数据，使用内存缓存存储最近30分钟的数据点
 */
class RealtimeDataManager {
    
    // REALTIME数据点列表（内存缓存）
    private val _realtimeDataPoints = MutableStateFlow<List<RealtimeDataPoint>>(emptyList())
    val realtimeDataPoints: StateFlow<List<RealtimeDataPoint>> = _realtimeDataPoints.asStateFlow()
    
    // 统计信息
    private val _statistics = MutableStateFlow(RealtimeStatistics())
    val statistics: StateFlow<RealtimeStatistics> = _statistics.asStateFlow()
    
    /**
     * 添加新的REALTIME数据点
     */
    fun addDataPoint(controllerData: SolarControllerData) {
        Log.d("RealtimeDataManager", "尝试添加REALTIME数据点...")
        Log.d("RealtimeDataManager", "连接状态: ${controllerData.isConnected}")
        Log.d("RealtimeDataManager", "电池电压: ${controllerData.battery.voltage}V")
        Log.d("RealtimeDataManager", "太阳能功率: ${controllerData.solarPanel.power}W")
        Log.d("RealtimeDataManager", "负载功率: ${controllerData.load.power}W")
        
        // The timestamp and timeString come from RealtimeDataPoint's defaults, so they record when
        // this call runs rather than when the controller took the reading.
        val dataPoint = RealtimeDataPoint(
            solarPanel = controllerData.solarPanel,
            battery = controllerData.battery,
            load = controllerData.load,
            usb = controllerData.usb,
            temperature = controllerData.temperature,
            isConnected = controllerData.isConnected
        )
        
        // Building a copy and assigning it back gives the StateFlow a new value, so collectors are
        // notified.
        val currentPoints = _realtimeDataPoints.value.toMutableList()
        val previousCount = currentPoints.size
        
        currentPoints.add(dataPoint)
        
        // 保留最近30分钟的数据点（30 * 60 * 1000 = 1,800,000 毫秒）
        val thirtyMinutesAgo = System.currentTimeMillis() - RETENTION_MS
        // Pruning happens only here, so old points age out only when a new one arrives. For
        // example, at 10:40:00 the cutoff is 10:10:00, so a point stamped 10:09:59 is removed. The
        // point just added normally survives because its timestamp is taken just before the cutoff
        // is computed.
        currentPoints.removeAll { it.timestamp < thirtyMinutesAgo }
        
        _realtimeDataPoints.value = currentPoints
        
        // previousCount was taken before both the add and the pruning, so the logged change can be
        // smaller than one or even negative.
        Log.d("RealtimeDataManager", "REALTIME数据点添加成功！数据点数量: $previousCount -> ${currentPoints.size}")
        Log.d("RealtimeDataManager", "新数据点时间: ${dataPoint.timeString}")
        
        updateStatistics()
    }
    
    /**
     * 清除数据
     */
    fun clearData() {
        Log.d("RealtimeDataManager", "清除所有REALTIME数据，当前数据点数量: ${_realtimeDataPoints.value.size}")
        _realtimeDataPoints.value = emptyList()
        _statistics.value = RealtimeStatistics()
        Log.d("RealtimeDataManager", "REALTIME数据已清除完成")
    }
    
    /**
     * 获取最新的数据点
     */
    fun getLatestDataPoint(): RealtimeDataPoint? {
        return _realtimeDataPoints.value.lastOrNull()
    }
    
    /**
     * 获取数据点总数
     */
    fun getDataPointCount(): Int {
        return _realtimeDataPoints.value.size
    }
    
    /**
     * 获取指定时间范围内的数据点
     */
    fun getDataPointsInRange(startTime: Long, endTime: Long): List<RealtimeDataPoint> {
        // Both ends of the range are inclusive; if startTime is greater than endTime the range is
        // empty and so is the result.
        return _realtimeDataPoints.value.filter { 
            it.timestamp in startTime..endTime 
        }
    }
    
    /**
     * 获取最近N个数据点
     */
    fun getRecentDataPoints(count: Int): List<RealtimeDataPoint> {
        val allPoints = _realtimeDataPoints.value
        // If count is at least the list size, the same list is returned; a count of 0 gives an
        // empty list, and a negative count reaches takeLast, which throws
        // IllegalArgumentException.
        return if (allPoints.size <= count) {
            allPoints
        } else {
            allPoints.takeLast(count)
        }
    }
    
    /**
     * 获取指定时间窗口内的数据点
     * @param windowSeconds 时间窗口（秒）
     */
    fun getDataPointsForWindow(windowSeconds: Int): List<RealtimeDataPoint> {
        // windowSeconds is widened to Long before multiplying, so 60 gives 60,000 ms without Int
        // overflow; a window longer than 1,800 s cannot return more than the retained points.
        val windowStartTime = System.currentTimeMillis() - (windowSeconds * 1000L)
        return _realtimeDataPoints.value.filter { 
            it.timestamp >= windowStartTime 
        }
    }
    
    /**
     * 更新统计信息
     */
    private fun updateStatistics() {
        val points = _realtimeDataPoints.value
        
        Log.d("RealtimeDataManager", "更新统计信息，当前REALTIME数据点数量: ${points.size}")
        
        // The only caller is addDataPoint, which has just appended a point, so this branch
        // normally does not run.
        if (points.isEmpty()) {
            _statistics.value = RealtimeStatistics()
            Log.d("RealtimeDataManager", "数据点为空，统计信息重置为默认值")
            return
        }
        
        val solarPowerValues = points.map { it.solarPanel.power }
        val batteryVoltageValues = points.map { it.battery.voltage }
        val loadPowerValues = points.map { it.load.power }
        val temperatureValues = points.map { it.temperature.internal }
        
        val totalCount = points.size
        // The duration relies on the list being in insertion order. For points at 10:00:00 and
        // 10:05:00 it is 300,000 ms, and it is 0 for a single point.
        val durationMs = if (points.size > 1) {
            points.last().timestamp - points.first().timestamp
        } else 0L
        
        // The list is non-empty here, so the 0f fallbacks are not reached. connectionRate is a
        // percentage from 0 to 100: 3 connected points out of 4 give 3/4*100 = 75.
        val stats = RealtimeStatistics(
            totalDataPoints = totalCount,
            dataDurationMs = durationMs,
            
            // 太阳能功率统计
            maxSolarPower = solarPowerValues.maxOrNull() ?: 0f,
            minSolarPower = solarPowerValues.minOrNull() ?: 0f,
            avgSolarPower = solarPowerValues.average().toFloat(),
            
            // 电池电压统计
            maxBatteryVoltage = batteryVoltageValues.maxOrNull() ?: 0f,
            minBatteryVoltage = batteryVoltageValues.minOrNull() ?: 0f,
            avgBatteryVoltage = batteryVoltageValues.average().toFloat(),
            
            // 负载功率统计
            maxLoadPower = loadPowerValues.maxOrNull() ?: 0f,
            minLoadPower = loadPowerValues.minOrNull() ?: 0f,
            avgLoadPower = loadPowerValues.average().toFloat(),
            
            // 温度统计
            maxTemperature = temperatureValues.maxOrNull() ?: 0f,
            minTemperature = temperatureValues.minOrNull() ?: 0f,
            avgTemperature = temperatureValues.average().toFloat(),
            
            // 连接率
            connectionRate = points.count { it.isConnected }.toFloat() / points.size * 100f
        )
        
        _statistics.value = stats
        Log.d("RealtimeDataManager", "统计信息更新完成: REALTIME数据点=${stats.totalDataPoints}, 平均太阳能功率=${stats.avgSolarPower}W, 平均电池电压=${stats.avgBatteryVoltage}V")
    }
    
    /**
     * RETENTION_MS is 30*60*1000 = 1,800,000 ms and sets the cutoff used by addDataPoint.
     */
    companion object {
        // 数据点保留时间（毫秒）：30分钟
        private const val RETENTION_MS = 30 * 60 * 1000L
    }
}
