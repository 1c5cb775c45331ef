/*
 * Stacks the data tab's sections in one lazy column, in a fixed order from the realtime charts
 * through the MPPT data to the statistics and the voltage history. Each item builds a small
 * section object from the tab's arguments and invokes it. The tab itself keeps no state and
 * forwards every query, refresh and clear action to the callbacks it receives.
 * statsValidityUiState goes to the notice and to every statistics section, so they all read one
 * validity state.
 */
package com.example.ble_demo.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.ble_demo.ble.BluetoothSolarData
import com.example.ble_demo.data.RealtimeDataPoint
import com.example.ble_demo.model.CapacityMeterData
import com.example.ble_demo.model.DailyStatRecord
import com.example.ble_demo.model.MonthlyStatRecord
import com.example.ble_demo.model.MpptTestStatus
import com.example.ble_demo.model.SolarControllerData
import com.example.ble_demo.model.StatsValidityUiState
import com.example.ble_demo.model.VoltHistoryPoint
import com.example.ble_demo.ui.theme.appPageBackgroundBrush
import com.example.ble_demo.utils.ProductCapabilities

/**
 * Data tab: realtime voltage and power charts, MPPT data, then the statistics (energy meter,
 * last 7 days, last 12 months) and the 48h voltage history. Every device query goes through the
 * caller's callbacks.
 */
@Composable
fun DataTab(
    realtimeDataPoints: List<RealtimeDataPoint>,
    solarData: BluetoothSolarData,
    controllerData: SolarControllerData,
    productCapabilities: ProductCapabilities,
    capacityMeterData: CapacityMeterData,
    statsValidityUiState: StatsValidityUiState,
    dailyRecords: List<DailyStatRecord>,
    monthlyRecords: List<MonthlyStatRecord>,
    voltHistoryPoints: List<VoltHistoryPoint>,
    currentLanguage: String,
    mpptTestStatus: MpptTestStatus,
    onBluetoothCommand: (String) -> Unit,
    onRefreshData: () -> Unit,
    onQueryDaily: () -> Unit,
    onQueryMonthly: () -> Unit,
    onQueryVolt48H: () -> Unit,
    onClearVolt48H: () -> Unit,
    onQueryHcntNow: () -> Unit,
    onQueryDcntNow: () -> Unit,
    onClearStats: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The background is applied before the padding, so the page brush covers the whole column,
    // including the 16dp inset around the items.
    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .background(appPageBackgroundBrush)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // Section objects are rebuilt on each composition of their item, so they always see the
        // latest arguments. with makes the object the receiver of invoke.
        item { with(RealtimeChartsHeaderItem(currentLanguage)) { invoke() } }
        item { with(VoltageChartItem(realtimeDataPoints, currentLanguage)) { invoke() } }
        item {
            // The power chart also gets onBluetoothCommand and mpptTestStatus, which makes it the
            // only chart section here that can send raw commands.
            with(PowerChartItem(solarData, realtimeDataPoints, currentLanguage, productCapabilities, mpptTestStatus, onBluetoothCommand)) { invoke() }
        }
        item { with(MpptDataItem(solarData, controllerData, productCapabilities, currentLanguage)) { invoke() } }
        item { with(DataStatisticsHeaderItem(currentLanguage)) { invoke() } }
        item { with(StatsTimeNoticeItem(statsValidityUiState, currentLanguage)) { invoke() } }
        item {
            with(EnergyStatisticsItem(capacityMeterData, statsValidityUiState, currentLanguage, onRefreshData, onClearStats)) { invoke() }
        }
        item {
            // The daily section receives the daily query together with the hcnt and dcnt now
            // queries.
            with(Daily7StatsItem(dailyRecords, statsValidityUiState, currentLanguage, onQueryDaily, onQueryHcntNow, onQueryDcntNow)) { invoke() }
        }
        item { with(Monthly12StatsItem(monthlyRecords, statsValidityUiState, currentLanguage, onQueryMonthly)) { invoke() } }
        item { with(VoltHistoryChartItem(voltHistoryPoints, currentLanguage, onQueryVolt48H, onClearVolt48H)) { invoke() } }
    }
}
