/*
 * Forwards each call to the BluetoothManager passed in and exposes that manager's solar-data and
 * connection-state StateFlows, keeping no state of its own. The two flow properties read through
 * to the manager on every access, so collectors observe the manager's flows directly. The query,
 * trigger, clear and reset methods all return nothing.
 */
package com.example.ble_demo.data

import com.example.ble_demo.BluetoothManager
import com.example.ble_demo.ble.BluetoothSolarData
import com.example.ble_demo.ble.ConnectionState
import kotlinx.coroutines.flow.StateFlow

/**
 * 设备数据仓库
 * 负责管理与太阳能控制器的数据交互
 */
class DeviceRepository(
    private val bluetoothManager: BluetoothManager
) {
    
    /**
     * 获取太阳能数据流
     */
    val solarData: StateFlow<BluetoothSolarData>
        get() = bluetoothManager.solarData
    
    /**
     * 获取连接状态流
     */
    val connectionState: StateFlow<ConnectionState>
        get() = bluetoothManager.connectionState
    
    /**
     * 发送蓝牙命令
     */
    fun sendCommand(command: String) {
        // The command string is passed on unchanged; the repository neither checks nor formats it.
        bluetoothManager.sendCommand(command)
    }
    
    /**
     * 查询实时数据
     */
    fun queryRealtime() {
        bluetoothManager.refreshData()
    }
    
    /**
     * 查询能量和功率数据
     */
    fun queryEnergy() {
        bluetoothManager.queryEnergyData()
    }
    
    /**
     * 查询最近7日数据
     */
    fun queryDaily7() {
        bluetoothManager.queryDaily7Data()
    }
    
    /**
     * 查询最近12个月数据
     */
    fun queryMonthly12() {
        bluetoothManager.queryMonthly12Data()
    }
    
    /**
     * 查询48小时电压数据
     */
    fun queryVolt48H() {
        bluetoothManager.queryVolt48H()
    }
    
    /**
     * 清空48小时电压数据
     */
    fun clearVolt48H() {
        // Only the manager is told to clear; the repository holds no copy of the 48-hour data, so
        // nothing here needs resetting.
        bluetoothManager.clearVolt48H()
    }
    
    /**
     * 触发主控板日归档
     */
    fun triggerDailyArchive() {
        bluetoothManager.triggerDailyArchive()
    }
    
    /**
     * 触发主控板小时快照
     */
    fun triggerHourlySnapshot() {
        bluetoothManager.triggerHourlySnapshot()
    }
    
    /**
     * 触发主控板月度归档
     */
    fun triggerMonthlyArchive() {
        bluetoothManager.triggerMonthlyArchive()
    }
    
    /**
     * 清空主控板统计记录
     */
    fun clearStatistics() {
        // Like every method here, this is a one-line delegation with no local side effect.
        bluetoothManager.clearStatistics()
    }
    
    /**
     * 重置电池配置接收标志
     */
    fun resetBatteryConfigReceivedFlag() {
        // The received flag belongs to the manager; callers reset it through this method instead
        // of holding the manager themselves.
        bluetoothManager.resetBatteryConfigReceivedFlag()
    }
    
    /**
     * 重置负载配置接收标志
     */
    fun resetLoadConfigReceivedFlag() {
        bluetoothManager.resetLoadConfigReceivedFlag()
    }
}
