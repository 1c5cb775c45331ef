/*
 * Shows the data area as two tabs: a protocol record list and a realtime data view, with a control
 * bar whose count and buttons follow the selected tab. All data and the pause flag come in as
 * parameters, and every change goes back out through the callbacks. The only state kept here is
 * the selected tab index. Protocol lines are filtered by marker text in ProtocolDataView. Each
 * kept line is then split by ProtocolDataCard into a tag, colours, message and time, based on its
 * leading arrow and bracketed part, and Tuple5 carries those five values out of the when block.
 */
package com.example.ble_demo.ui.screens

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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ClearAll
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ble_demo.data.RealtimeDataPoint
import com.example.ble_demo.data.RealtimeStatistics
import com.example.ble_demo.ui.components.RealtimeDataTab
import com.example.ble_demo.ui.components.StringResources

/**
 * 数据接收Tab - 数据接收和解析展示区域
 * 包含：协议数据、实时数据、统计信息
 */
@Composable
fun DataReceiveTab(
    receivedData: List<String>,
    asciiData: List<String>,
    realtimeDataPoints: List<RealtimeDataPoint>,
    realtimeStatistics: RealtimeStatistics,
    isProtocolRecordPaused: Boolean,
    onToggleProtocolRecordPause: () -> Unit,
    onClearData: () -> Unit,
    onClearRealtimeData: () -> Unit,
    language: String = "zh"
) {
    // The value 0 selects the protocol record and 1 selects realtime data. Any other value gives a
    // count of 0, no buttons and no content. The index is held with remember, so it returns to 0
    // whenever this composable leaves composition and comes back.
    var dataTabIndex by remember { mutableStateOf(0) }

    Column(
        modifier = Modifier.fillMaxSize()
    ) {
        // 数据分类标签页
        TabRow(
            selectedTabIndex = dataTabIndex,
            modifier = Modifier.height(40.dp)
        ) {
            // Tab order must match the indices used by the count, button and content when blocks
            // below; reordering tabs means changing all of them together.
            Tab(
                selected = dataTabIndex == 0,
                onClick = { dataTabIndex = 0 },
                text = {
                    Text(
                        StringResources.getString("protocolRecord", language),
                        fontSize = 14.sp,
                        maxLines = 1
                    )
                }
            )
            Tab(
                selected = dataTabIndex == 1,
                onClick = { dataTabIndex = 1 },
                text = {
                    Text(
                        StringResources.getString("realtimeTasks", language),
                        fontSize = 14.sp,
                        maxLines = 1
                    )
                }
            )
        }

        // 控制面板
        Surface(
            modifier = Modifier.fillMaxWidth(),
            tonalElevation = 1.dp
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // 左侧计数信息
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // 根据当前标签页显示对应计数
                    val count = when (dataTabIndex) {
                        // The count uses the unfiltered asciiData size, while the list below shows
                        // only lines that pass ProtocolDataView's filter. For example, with 10
                        // lines of which 3 contain "🚀", the bar reads 10 but only 7 cards appear.
                        0 -> asciiData.size
                        1 -> realtimeDataPoints.size
                        else -> 0
                    }

                    // The count text is drawn darker on the realtime tab and grey on the protocol
                    // tab.
                    Text(
                        text = "${StringResources.getString("total", language)}: $count",
                        fontSize = 12.sp,
                        color = if (dataTabIndex == 1) Color(0xFF333333) else Color.Gray,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }

                // 右侧控制按钮组
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // Each tab gets its own buttons: pause or resume plus clear for protocol
                    // records, and only clear for realtime data.
                    when (dataTabIndex) {
                        0 -> { // 协议记录控制
                            // 暂停/继续按钮
                            if (isProtocolRecordPaused) {
                                IconButton(
                                    onClick = onToggleProtocolRecordPause,
                                    modifier = Modifier.size(32.dp)
                                ) {
                                    Icon(
                                        Icons.Default.PlayArrow,
                                        contentDescription = StringResources.getString("resumeRecording", language),
                                        modifier = Modifier.size(18.dp),
                                        tint = Color(0xFF4CAF50) // 绿色表示继续
                                    )
                                }
                            } else {
                                IconButton(
                                    onClick = onToggleProtocolRecordPause,
                                    modifier = Modifier.size(32.dp)
                                ) {
                                    Icon(
                                        Icons.Default.Pause,
                                        contentDescription = StringResources.getString("pauseRecording", language),
                                        modifier = Modifier.size(18.dp),
                                        tint = Color(0xFFFF9800) // 橙色表示暂停
                                    )
                                }
                            }

                            // 清空协议记录
                            IconButton(
                                onClick = onClearData,
                                modifier = Modifier.size(32.dp)
                            ) {
                                Icon(
                                    Icons.Default.DeleteSweep,
                                    contentDescription = StringResources.getString("clearProtocolRecord", language),
                                    modifier = Modifier.size(18.dp),
                                    tint = Color.Gray
                                )
                            }
                        }
                        1 -> { // 实时数据控制
                            // 清空实时数据
                            IconButton(
                                onClick = onClearRealtimeData,
                                modifier = Modifier.size(32.dp)
                            ) {
                                Icon(
                                    Icons.Default.ClearAll,
                                    contentDescription = StringResources.getString("clearRealtimeData", language),
                                    modifier = Modifier.size(18.dp),
                                    tint = Color.Gray
                                )
                            }
                        }
                    }
                }
            }
        }

        // 数据分类内容区域
        when (dataTabIndex) {
            // The protocol view is fed asciiData; receivedData is not passed to it.
            0 -> ProtocolDataView(asciiData, language)  // 协议记录
            // The realtime tab is given onClearRealtimeData as its own clear action, so its clear
            // and the bar's ClearAll button run the same callback.
            1 -> RealtimeDataTab(  // 实时数据
                realtimeDataPoints = realtimeDataPoints,
                realtimeStatistics = realtimeStatistics,
                onClearData = onClearRealtimeData,
                language = language
            )
        }
    }
}

/**
 * 协议数据记录视图
 */
@Composable
private fun ProtocolDataView(ascii: List<String>, language: String = "zh") {
    // 过滤掉不需要显示的消息
    val filteredAscii = ascii.filterNot { txt ->
        // 接收和发送日志（← [时间] / → [时间]）始终保留
        if (txt.startsWith("← [") || txt.startsWith("→ [")) {
            // Lines beginning with an arrow and bracket are always kept, even if they contain a
            // marker below. For example, "→ [123] 发送数据" stays.
            false
        } else {
            // Any other line is dropped if it contains at least one of these markers. A line with
            // none of them is kept and later shown as a system message.
            txt.contains("收到数据 [") ||
            txt.contains("🚀") ||  // 系统操作图标
            txt.contains("📦") ||  // 协议信息图标
            txt.contains("✅") ||  // 成功操作图标
            txt.contains("收到原始数据") ||
            txt.contains("解析ASCII") ||
            txt.contains("发送数据") ||
            txt.contains("数据发送")
        }
    }

    // The placeholder appears whenever filtering leaves nothing, even when asciiData is not empty,
    // for example when every line carries "🚀".
    if (filteredAscii.isEmpty()) {
        EmptyProtocolDataView(language)
    } else {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            reverseLayout = true  // 最新数据在最后显示
        ) {
            // The list is reversed and reverseLayout is set, so the two reversals cancel out. For
            // [a, b, c], the reversed list is [c, b, a], and c, as the first item, sits at the
            // bottom. The lines therefore read in their original order from top to bottom, and the
            // view starts scrolled to the newest line at the bottom.
            items(filteredAscii.reversed()) { msg ->
                ProtocolDataCard(msg, language)
            }
        }
    }
}

/**
 * Centred placeholder for an empty protocol list; the icon has a null contentDescription, so only
 * the two texts are announced.
 */
@Composable
private fun EmptyProtocolDataView(language: String = "zh") {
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
                Icons.Default.Inbox,
                contentDescription = null,
                modifier = Modifier.size(64.dp),
                tint = Color.Gray
            )
            Spacer(modifier = Modifier.height(16.dp))
            Text(
                text = StringResources.getString("noProtocolData", language),
                color = Color.Gray,
                fontSize = 18.sp
            )
            Text(
                text = StringResources.getString("protocolDataWillShowHere", language),
                color = Color.Gray,
                fontSize = 14.sp,
                textAlign = TextAlign.Center
            )
        }
    }
}

/**
 * Turns one log line into a single-row card. Lines starting with "← [" get the received tag in
 * green, lines starting with "→ [" get the sent tag in blue, and all others get the system tag in
 * grey. The tag and message share the text colour, the message is cut to one line, and a short
 * time text is shown on the right.
 */
@Composable
fun ProtocolDataCard(text: String, language: String = "zh") {
    // Destructuring follows Tuple5's field order: first is the tag, second the card background,
    // third the text colour, fourth the message and fifth the raw timestamp text.
    val (prefix, background, textColor, messageText, timestamp) = when {
        text.startsWith("← [") -> {
            // The time is the text between the first "[" and the next "]". For example, "← [12345]
            // hi" gives "12345".
            val timePart = text.substringAfter("[").substringBefore("]")
            // This takes the text after the first "] ", so a message that itself contains "] " is
            // shown whole. For example, "← [123] a] b" shows "a] b". If there is no "] " at all,
            // the whole string is returned, prefix included.
            val msgPart = text.substringAfter("] ")
            Tuple5(
                StringResources.getString("receivedTag", language),
                Color(0xFFE8F5E8),
                Color(0xFF2E7D32),
                msgPart,
                timePart
            )
        }
        // Sent lines are parsed exactly like received lines, with the same time and message rules;
        // only the tag and colours differ.
        text.startsWith("→ [") -> {
            val timePart = text.substringAfter("[").substringBefore("]")
            val msgPart = text.substringAfter("] ")
            Tuple5(
                StringResources.getString("sentTag", language),
                Color(0xFFE3F2FD),
                Color(0xFF1976D2),
                msgPart,
                timePart
            )
        }
        else -> {
            // 系统消息
            val timePart = if (text.contains("[") && text.contains("]")) {
                // Both brackets must be present, but their order is not checked. For "a]b[c", the
                // text after "[" is "c", which has no "]", so the time becomes "c". That is not
                // all digits, so the current time is shown instead. Without brackets, the current
                // time in milliseconds is used directly.
                text.substringAfter("[").substringBefore("]")
            } else {
                System.currentTimeMillis().toString()
            }

            // The prefix is only stripped when "] " occurs; otherwise the whole line is shown as
            // the message.
            val msgPart = if (text.contains("] ")) {
                text.substringAfter("] ")
            } else {
                text
            }

            Tuple5(
                StringResources.getString("systemMessage", language),
                Color(0xFFF5F5F5),
                Color(0xFF757575),
                msgPart,
                timePart
            )
        }
    }

    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = background)
    ) {
        // The message Text has weight 1f, so it fills whatever width the tag and time leave. It is
        // cut with an ellipsis, which keeps the time visible on long lines.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 左侧标签
            Text(
                text = prefix,
                color = textColor,
                fontWeight = FontWeight.Bold,
                fontSize = 12.sp,
                modifier = Modifier
                    .background(Color.Black.copy(alpha = 0.05f), RoundedCornerShape(4.dp))
                    .padding(horizontal = 6.dp, vertical = 2.dp)
            )

            Spacer(modifier = Modifier.width(8.dp))

            // 消息内容
            Text(
                text = messageText,
                color = textColor,
                fontSize = 13.sp,
                modifier = Modifier.weight(1f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )

            Spacer(modifier = Modifier.width(8.dp))

            // 时间戳 (仅显示时分秒)
            val displayTime = try {
                // A timestamp containing any non-digit, such as "12:30:05", is replaced with the
                // current time. This means the card shows when it was drawn, not when the line was
                // logged.
                val time = if (timestamp.all { it.isDigit() }) {
                    timestamp
                } else {
                    System.currentTimeMillis().toString()
                }
                // toLongOrNull turns digit strings too long for a Long into the current time as
                // well. If formatSimpleTime throws, the catch block calls it once more with the
                // current time.
                formatSimpleTime(time.toLongOrNull() ?: System.currentTimeMillis(), language)
            } catch (e: Exception) {
                formatSimpleTime(System.currentTimeMillis(), language)
            }

            Text(
                text = displayTime,
                color = Color.Gray,
                fontSize = 10.sp
            )
        }
    }
}

// 辅助类用于返回多个值
private data class Tuple5<A, B, C, D, E>(
    val first: A,
    val second: B,
    val third: C,
    val fourth: D,
    val fifth: E
)
