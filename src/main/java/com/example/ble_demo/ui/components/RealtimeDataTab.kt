/*
 * Renders a Compose tab that lists realtime data points, with a header, an optional statistics
 * panel and one card per point. RealtimeDataTab owns two local toggles and passes them down:
 * showStats gates StatisticsPanel, and showDetails goes to each RealtimeDataCard to expand its
 * detail rows. The caller supplies the point list, precomputed RealtimeStatistics and the clear
 * callback. This code only displays that data; clearing goes back through onClearData. Text comes
 * from StringResources keys or from inline language == "en" checks, and any other language value
 * falls through to the Chinese strings.
 */
package com.example.ble_demo.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.BluetoothDisabled
import androidx.compose.material.icons.filled.DataUsage
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ble_demo.data.RealtimeDataPoint
import com.example.ble_demo.data.RealtimeStatistics
import com.example.ble_demo.ui.theme.appPageBackgroundBrush
import kotlinx.coroutines.launch

/**
 * 实时数据Tab组件
 */
@Composable
fun RealtimeDataTab(
    realtimeDataPoints: List<RealtimeDataPoint>,
    realtimeStatistics: RealtimeStatistics,
    onClearData: () -> Unit,
    language: String = "zh"
) {
    // Both toggles start off and are held with plain remember, not rememberSaveable. They reset to
    // false whenever the tab leaves composition or the activity is recreated.
    var showStats by remember { mutableStateOf(false) }
    var showDetails by remember { mutableStateOf(false) }
    // The effect below and the LazyColumn share this one state object, which is how the effect can
    // scroll the list.
    val listState = rememberLazyListState()
    val coroutineScope = rememberCoroutineScope()

    // 数据数量变化时滚动到列表开头
    LaunchedEffect(realtimeDataPoints.size) {
        // The effect key is the list size, so it restarts only when the count changes. Replacing
        // points while keeping the same count, such as one removed and one added in the same
        // update, triggers no scroll. The emptiness check skips the scroll after a clear, when no
        // LazyColumn is composed.
        if (realtimeDataPoints.isNotEmpty()) {
            // The scroll runs in the composition-bound scope, not in the effect's own coroutine. A
            // restart of the effect on the next size change therefore does not cancel an animation
            // already under way; the scope is cancelled when RealtimeDataTab leaves composition.
            coroutineScope.launch {
                // Index 0 is the last element of realtimeDataPoints, because the list below is fed
                // the reversed list. With reverseLayout that item sits at the bottom edge, so this
                // brings the bottom of the list into view.
                listState.animateScrollToItem(0)
            }
        }
    }

    // Children stack top to bottom: the header row, the optional statistics card, then either the
    // empty view or the list. The last of these takes whatever height the first two leave.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(appPageBackgroundBrush),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The count is the current list size over a literal 60 that is not computed from the
            // data; for example, 12 points render as "(12/60)". weight(1f) with ellipsis lets the
            // title shrink so the three buttons keep their space.
            Text(
                text = StringResources.getString("realtimeRecordsCompact", language) + " (${realtimeDataPoints.size}/60)",
                modifier = Modifier.weight(1f),
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Each tap flips showStats, and the tint reflects the state: primary when on, gray
                // when off. The panel also needs a non-empty list before it appears.
                IconButton(onClick = { showStats = !showStats }) {
                    Icon(
                        imageVector = Icons.Default.DataUsage,
                        contentDescription = StringResources.getString("dataStatistics", language),
                        tint = if (showStats) 
                            MaterialTheme.colorScheme.primary 
                        else 
                            Color.Gray
                    )
                }
                
                // The single flag is passed to each card, so this shows or hides detail rows on
                // all cards at once. While details are shown, the icon swaps to VisibilityOff.
                IconButton(onClick = { showDetails = !showDetails }) {
                    Icon(
                        imageVector = if (showDetails) 
                            Icons.Default.VisibilityOff 
                        else 
                            Icons.Default.Visibility,
                        contentDescription = if (showDetails) "隐藏详情" else "显示详情",
                        tint = if (showDetails) 
                            MaterialTheme.colorScheme.primary 
                        else 
                            Color.Gray
                    )
                }
                
                // Clearing is left to the caller. The view changes only when the caller passes in
                // a new realtimeDataPoints; once that list is empty, the empty view replaces the
                // list.
                IconButton(
                    onClick = onClearData,
                    colors = IconButtonDefaults.iconButtonColors(
                        contentColor = MaterialTheme.colorScheme.error
                    )
                ) {
                    Icon(
                        imageVector = Icons.Default.Delete,
                        contentDescription = if (language == "en") "Clear realtime data" else "清空REALTIME数据"
                    )
                }
            }
        }
        
        // Both conditions must hold. The panel disappears after a clear even if the toggle stays
        // on, and it returns with the first new point without another tap.
        if (showStats && realtimeDataPoints.isNotEmpty()) {
            StatisticsPanel(
                statistics = realtimeStatistics,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                language = language
            )
        }
        
        // The empty view and the list are exclusive branches, so the LazyColumn and its items are
        // composed only while there is data.
        if (realtimeDataPoints.isEmpty()) {
            EmptyRealtimeView(language)
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = listState,
                contentPadding = PaddingValues(16.dp, 8.dp),
                reverseLayout = true,
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // reversed() builds a new list on each recomposition, and reverseLayout draws
                // index 0 at the bottom, so the two reversals cancel. Input [a, b, c] becomes
                // items [c, b, a], laid out bottom-up, which reads a, b, c from top to bottom.
                // With no key given, items are tracked by position.
                items(realtimeDataPoints.reversed()) { dataPoint ->
                    RealtimeDataCard(
                        dataPoint = dataPoint,
                        showDetails = showDetails,
                        language = language
                    )
                }
            }
        }
    }
}

/**
 * Builds a summary card purely from the precomputed statistics. It shows a row of three headline
 * figures, a divider, then four columns, each with an average in bold over a smaller maximum
 * marked with ↑. It computes nothing itself.
 */
@Composable
private fun StatisticsPanel(
    statistics: RealtimeStatistics,
    modifier: Modifier = Modifier,
    language: String = "zh"
) {
    Card(
        modifier = modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.3f)
        )
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = StringResources.getString("dataStatistics", language),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )
            
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The label is passed in Chinese and translated in StatisticItem by exact string
                // match. Editing this literal without editing the matching branch there leaves
                // English users seeing Chinese. weight(1f) on all three items gives each one a
                // third of the row.
                StatisticItem(
                    modifier = Modifier.weight(1f),
                    label = "数据点",
                    value = "${statistics.totalDataPoints}${if (language == "en") " pts" else "个"}",
                    icon = Icons.Default.DataUsage,
                    language = language
                )
                
                // formattedTimeRange is shown exactly as received; no unit or localisation is
                // added here.
                StatisticItem(
                    modifier = Modifier.weight(1f),
                    label = "时间跨度",
                    value = statistics.formattedTimeRange,
                    icon = Icons.Default.AccessTime,
                    language = language
                )
                
                // "%.1f" rounds to one decimal using the default locale, so 87.46 shows as
                // "87.5%", or "87,5%" where a comma is the decimal separator. The value is printed
                // as is with a percent sign, so it must already be on a 0 to 100 scale.
                StatisticItem(
                    modifier = Modifier.weight(1f),
                    label = "连接率",
                    value = "${"%.1f".format(statistics.connectedTimePercentage)}%",
                    icon = Icons.Default.Bluetooth,
                    language = language
                )
            }
            
            HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
            
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Each of the four equal-weight columns pairs an average with the maximum beneath
                // it, both rounded to one decimal. For example, avgSolarPower 12.34 and
                // maxSolarPower 20.0 render as "12.3W" and "20.0W↑". maxLines = 1 keeps each label
                // on a single line.
                Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(text = StringResources.getString("solarPanel", language), color = Color.Gray, maxLines = 1, style = MaterialTheme.typography.bodySmall)
                    Text("${"%.1f".format(statistics.avgSolarPower)}W", fontWeight = FontWeight.Bold)
                    Text("${"%.1f".format(statistics.maxSolarPower)}W↑", color = Color.Gray, fontSize = 10.sp)
                }
                
                Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(text = StringResources.getString("battery", language), color = Color.Gray, maxLines = 1, style = MaterialTheme.typography.bodySmall)
                    Text("${"%.1f".format(statistics.avgBatteryVoltage)}V", fontWeight = FontWeight.Bold)
                    Text("${"%.1f".format(statistics.maxBatteryVoltage)}V↑", color = Color.Gray, fontSize = 10.sp)
                }
                
                Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(text = StringResources.getString("load", language), color = Color.Gray, maxLines = 1, style = MaterialTheme.typography.bodySmall)
                    Text("${"%.1f".format(statistics.avgLoadPower)}W", fontWeight = FontWeight.Bold)
                    Text("${"%.1f".format(statistics.maxLoadPower)}W↑", color = Color.Gray, fontSize = 10.sp)
                }
                
                Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(text = StringResources.getString("internalTempShort", language), color = Color.Gray, maxLines = 1, style = MaterialTheme.typography.bodySmall)
                    Text("${"%.1f".format(statistics.avgTemperature)}°C", fontWeight = FontWeight.Bold)
                    Text("${"%.1f".format(statistics.maxTemperature)}°C↑", color = Color.Gray, fontSize = 10.sp)
                }
            }
        }
    }
}

/**
 * Stacks an icon, a label and a value, centered within whatever width the caller's modifier gives.
 * The value arrives already formatted, and language is used only to pick the label text.
 */
@Composable
private fun StatisticItem(
    modifier: Modifier = Modifier,
    label: String,
    value: String,
    icon: ImageVector,
    language: String = "zh"
) {
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.primary
        )
        Spacer(modifier = Modifier.height(4.dp))
        // 翻译统计标签
        val labelText = when {
            // Only these three Chinese literals have English forms. Any other label, or any
            // language other than "en", is shown unchanged, so a new label added in
            // StatisticsPanel needs its own branch here.
            language == "en" && label == "数据点" -> "Points"
            language == "en" && label == "时间跨度" -> "Span"
            language == "en" && label == "连接率" -> "Connected"
            else -> label
        }
        // The label may wrap to two lines before it ellipsizes, while the value is held to one
        // line. This lets longer labels fit in a narrow third without pushing the value out.
        Text(
            text = labelText,
            color = Color.Gray,
            style = MaterialTheme.typography.bodySmall,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2
        )
        Text(
            text = value,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.bodyMedium,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}

/**
 * Renders one data point. isConnected drives the card background, the Bluetooth icon, its tint and
 * the status word, so a disconnected point is marked in all four at once. The summary row shows
 * four values rounded to one decimal, and showDetails adds raw values below. Unlike the other
 * helpers here, it is public.
 */
@Composable
fun RealtimeDataCard(
    dataPoint: RealtimeDataPoint,
    showDetails: Boolean,
    language: String
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = if (dataPoint.isConnected) Color(0xFFE8F5E8) else Color(0xFFFFEBEE)
        )
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        imageVector = if (dataPoint.isConnected) Icons.Default.Bluetooth else Icons.Default.BluetoothDisabled,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = if (dataPoint.isConnected) Color(0xFF4CAF50) else Color(0xFFF44336)
                    )
                    Spacer(modifier = Modifier.width(4.dp))
                    // timeString is displayed as the data point provides it; no time formatting
                    // happens here.
                    Text(
                        text = dataPoint.timeString,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
                
                // The status word is fetched through StringResources by key. The key is chosen
                // from the same isConnected flag that picks the colors.
                Text(
                    text = StringResources.getString(
                        if (dataPoint.isConnected) "connected" else "disconnected",
                        language
                    ),
                    color = if (dataPoint.isConnected) Color(0xFF4CAF50) else Color(0xFFF44336),
                    style = MaterialTheme.typography.bodySmall
                )
            }
            
            Spacer(modifier = Modifier.height(8.dp))
            
            // SpaceEvenly spreads the four items according to their own widths, since
            // DataValueItem sets no weight. A longer value takes more room instead of being
            // truncated.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top
            ) {
                // Power 3.456 shows as "3.5W". The value color for each quantity is a fixed
                // literal that does not depend on connection state.
                DataValueItem(
                    title = StringResources.getString("solarPanel", language),
                    value = "${"%.1f".format(dataPoint.solarPanel.power)}W",
                    valueColor = Color(0xFFFF9800)
                )
                
                DataValueItem(
                    title = StringResources.getString("battery", language),
                    value = "${"%.1f".format(dataPoint.battery.voltage)}V",
                    valueColor = Color(0xFF4CAF50)
                )
                
                DataValueItem(
                    title = StringResources.getString("load", language),
                    value = "${"%.1f".format(dataPoint.load.power)}W",
                    valueColor = Color(0xFF2196F3)
                )

                DataValueItem(
                    title = StringResources.getString("internalTempShort", language),
                    value = "${"%.1f".format(dataPoint.temperature.internal)}°C",
                    valueColor = Color(0xFF9C27B0)
                )
            }
            
            // The detail rows are composed only while showDetails is true. Turning it off removes
            // them from composition, and the card height changes accordingly.
            if (showDetails) {
                HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
                
                Column(
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // Unlike the summary row, these values are interpolated without "%.1f", so
                    // they print with their types' default string form and may show more decimals.
                    // The labels are inline English and Chinese pairs, not StringResources keys.
                    DetailRow(
                        if (language == "en") "Solar Panel" else "太阳能板",
                        "${dataPoint.solarPanel.voltage}V / ${dataPoint.solarPanel.current}A"
                    )
                    // Nested if expressions choose the text. Capacity 85 with isCharging true and
                    // language "en" gives "85% / Charging"; with isCharging false and a non-"en"
                    // language it gives "85% / 静置".
                    DetailRow(
                        if (language == "en") "Battery Status" else "电池状态",
                        "${dataPoint.battery.capacity}% / ${if (dataPoint.battery.isCharging) if (language == "en") "Charging" else "充电中" else if (language == "en") "Idle" else "静置"}"
                    )
                    DetailRow(
                        if (language == "en") "Load Status" else "负载状态",
                        "${if (dataPoint.load.isOn) if (language == "en") "On" else "开启" else if (language == "en") "Off" else "关闭"} / ${dataPoint.load.voltage}V"
                    )
                    // This follows the same on/off pattern as the load row, reading usb.isOn and
                    // usb.voltage. isOn false with a voltage of 5.0 in English gives "Off / 5.0V".
                    DetailRow(
                        if (language == "en") "USB Output" else "USB输出",
                        "${if (dataPoint.usb.isOn) if (language == "en") "On" else "开启" else if (language == "en") "Off" else "关闭"} / ${dataPoint.usb.voltage}V"
                    )
                }
            }
        }
    }
}

/**
 * Stacks a gray title over a bold, colored value, both centered. It takes no modifier, so its
 * width comes from its content and its position from the parent's arrangement.
 */
@Composable
private fun DataValueItem(
    title: String,
    value: String,
    valueColor: Color
) {
    Column(
        modifier = Modifier,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = title,
            color = Color.Gray,
            style = MaterialTheme.typography.bodySmall
        )
        Text(
            text = value,
            color = valueColor,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

/**
 * SpaceBetween pins the label to the left edge and the value to the right edge of the full-width
 * row. Neither text sets maxLines, so a long pair wraps instead of ellipsizing.
 */
@Composable
private fun DetailRow(
    label: String,
    value: String
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        Text(
            text = label,
            color = Color.Gray,
            style = MaterialTheme.typography.bodySmall
        )
        Text(
            text = value,
            fontWeight = FontWeight.Medium,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/**
 * Shown in place of the list whenever realtimeDataPoints is empty. It centers an icon and three
 * lines of text in the space left below the header, and all of its text comes from StringResources
 * keys.
 */
@Composable
private fun EmptyRealtimeView(language: String = "zh") {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(32.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Icon(
                imageVector = Icons.Default.History,
                contentDescription = null,
                modifier = Modifier.size(64.dp),
                tint = Color.Gray
            )
            
            Spacer(modifier = Modifier.height(16.dp))
            
            Text(
                text = StringResources.getString("noRealtimeData", language),
                color = Color.Gray,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
            
            Spacer(modifier = Modifier.height(8.dp))
            
            Text(
                text = StringResources.getString("realtimeDataAutoCollect", language),
                color = Color.Gray,
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
                lineHeight = 20.sp
            )
            
            Spacer(modifier = Modifier.height(16.dp))
            
            Text(
                text = StringResources.getString("dataCollectsInBackground", language),
                color = MaterialTheme.colorScheme.primary,
                fontSize = 12.sp,
                textAlign = TextAlign.Center
            )
        }
    }
}
