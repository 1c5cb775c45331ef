/*
 * Draws the one-line header above the data-receive tabs: a status summary on the left and compact
 * action buttons on the right. The left side reads the tab index held in dataTabIndex but never
 * changes it. On tab 0 it shows the protocol-record pause state. On every other tab it shows the
 * newest data point's time and the average solar power. The pause flag and all three actions
 * belong to the caller and reach this code as a value and callbacks, so tapping a button only
 * reports the tap.
 */
package com.example.ble_demo.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ble_demo.data.RealtimeDataPoint
import com.example.ble_demo.data.RealtimeStatistics
import com.example.ble_demo.ui.components.StringResources

/**
 * 数据接收Tab的状态摘要与控制按钮行
 */
@Composable
fun DataReceiveTabContent(
    realtimeDataPoints: List<RealtimeDataPoint>,
    realtimeStatistics: RealtimeStatistics,
    language: String,
    dataTabIndex: MutableState<Int>,
    isProtocolRecordPaused: Boolean,
    
    // 回调函数
    onToggleProtocolRecordPause: () -> Unit,
    onClearRealtimeData: () -> Unit,
    onClearData: () -> Unit
) {
    // SpaceBetween plus the weight(1f) on the left group lets the summary take whatever width the
    // buttons leave, so long text gets an ellipsis instead of pushing the buttons off screen.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        // Left side: Compact refresh status indicator with latest data
        Row(
            modifier = Modifier.weight(1f),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Status indicator (smaller)
            when (dataTabIndex.value) {
                // Tab 0 shows a small dot and a label. Both switch colour with
                // isProtocolRecordPaused, so the dot and the text always show the same state.
                0 -> {
                    // Compact status indicator
                    Surface(modifier = Modifier.size(6.dp), shape = RoundedCornerShape(3.dp), color = if (isProtocolRecordPaused) Color(0xFFE65100) else Color(0xFF4CAF50)) {
                    }
                    Spacer(modifier = Modifier.width(5.dp))
                    // The string key is chosen by the pause flag and then looked up for the
                    // current language; maxLines = 1 with Ellipsis keeps the row height fixed.
                    Text(
                        text = StringResources.getString(if (isProtocolRecordPaused) "protocolRefreshPaused" else "protocolRefreshRunning", language),
                        color = if (isProtocolRecordPaused) Color(0xFFE65100) else Color(0xFF558B2F),
                        fontSize = 10.sp,
                        maxLines = 1,
                        overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis
                    )
                }
                else -> {
                    // Other tabs - show latest data summary
                    Text(
                        text = buildString {
                            // The text is built in pieces, for example "<latestDataPoint>:
                            // <timeString> | <avgSolarPower>: 12.3W", with the labels coming from
                            // StringResources.
                            append("${StringResources.getString("latestDataPoint", language)}: ")
                            if (realtimeDataPoints.isNotEmpty()) {
                                // last() would throw on an empty list; the isNotEmpty check above
                                // guards it. It shows the final element in whatever order the
                                // caller keeps the list.
                                append(realtimeDataPoints.last().timeString)
                            } else {
                                append(StringResources.getString("none", language))
                            }
                            // This check is independent of the list check above, so the average
                            // can appear even when the list is empty, and can be missing when the
                            // list has points.
                            if (realtimeStatistics.totalDataPoints > 0) {
                                append(" | ${StringResources.getString("avgSolarPower", language)}: ")
                                // The value is rounded to one decimal (12.345 becomes "12.3")
                                // using the default locale, so the decimal separator may be a
                                // comma.
                                append("%.1f".format(realtimeStatistics.avgSolarPower))
                                append("W")
                            }
                        },
                        color = Color.Gray,
                        fontSize = 10.sp,
                        maxLines = 1,
                        overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis
                    )
                }
            }
        }
        
        // Right side: Compact control buttons
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Protocol page controls
            if (dataTabIndex.value == 0) {
                // The pause/resume button only appears on tab 0. Its colours flip with the pause
                // flag, and its onClick just calls the caller's toggle.
                FilledTonalButton(
                    onClick = onToggleProtocolRecordPause,
                    modifier = Modifier.height(30.dp),
                    shape = RoundedCornerShape(15.dp),
                    colors = ButtonDefaults.filledTonalButtonColors(
                        containerColor = if (isProtocolRecordPaused) Color(0xFFE8F5E9) else Color(0xFFFFF3E0),
                        contentColor = if (isProtocolRecordPaused) Color(0xFF2E7D32) else Color(0xFFE65100)
                    ),
                    contentPadding = PaddingValues(horizontal = 8.dp)
                ) {
                    // The label gets the pause flag as well as the language, so its text can
                    // follow the current state.
                    DataReceiveTabPauseLabel(isProtocolRecordPaused, language)
                }
            }
            
            // Clear button for all tabs
            FilledTonalButton(
                onClick = if (dataTabIndex.value == 1) onClearRealtimeData else onClearData,
                modifier = Modifier.height(30.dp),
                shape = RoundedCornerShape(15.dp),
                colors = ButtonDefaults.filledTonalButtonColors(
                    containerColor = MaterialTheme.colorScheme.errorContainer,
                    contentColor = MaterialTheme.colorScheme.error
                ),
                contentPadding = PaddingValues(horizontal = 8.dp)
            ) {
                // The clear label takes only the language, so it looks the same on every tab even
                // though tab 1 calls onClearRealtimeData and all other tabs call onClearData.
                DataReceiveTabClearLabel(language)
            }
        }
    }
}
