/*
 * Renders a stateless card that shows the current BLE connection state, a line naming the target
 * device, and one action that depends on that state. Every visual choice is driven by
 * connectionState: the card tint, the icon and its colour, the status label, and whether a scan
 * button, a disconnect button or a spinner appears. The language code is passed to
 * StringResources.getString for every label. The caller owns the state and both click callbacks,
 * so the card redraws only when its arguments change.
 */
package com.example.ble_demo.ui.components.cards

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.BluetoothSearching
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.BluetoothDisabled
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ble_demo.ble.ConnectionState
import com.example.ble_demo.ui.components.StringResources

/**
 * 连接状态卡片：展示当前 BLE 连接状态与目标设备信息，并提供扫描/断开操作。
 */
@Composable
fun ConnectionStatusCard(
    connectionState: ConnectionState,
    deviceName: String? = null,
    address: String? = null,
    onScanClick: () -> Unit,
    onDisconnectClick: () -> Unit,
    language: String = "zh"
) {
    // 拼接目标设备文案
    val targetText = StringResources.getString("targetDevice", language).let { base ->
        if (!address.isNullOrBlank()) {
            // This runs only when the address is non-blank. A null or blank deviceName falls back
            // to the localized unknownDevice label.
            val name = deviceName?.takeIf { it.isNotBlank() } 
                ?: StringResources.getString("unknownDevice", language)
            // 短ID：取 MAC 前两段，去掉冒号，大写
            val parts = address.split(":").take(2)
            // Only the first two colon-separated groups are kept and uppercased. For example,
            // "aa:bb:CC:DD:EE:FF" gives "(AABB)", and the full line reads "base: name (AABB)". An
            // address with no colon, such as "abc", gives "(ABC)".
            val shortId = "("+parts.joinToString("").uppercase()+")"
            "$base: $name $shortId"
        } else {
            // With no usable address, only the base label is shown and deviceName is ignored.
            base
        }
    }
    // 根据连接状态选择卡片主题色
    val cardColors = when (connectionState) {
        // The tint has only three cases. DISCONNECTING and DISCONNECTED both take the red else
        // branch, each colour at 10% alpha.
        ConnectionState.CONNECTED -> CardDefaults.cardColors(
            containerColor = Color(0xFF4CAF50).copy(alpha = 0.1f)
        )
        ConnectionState.CONNECTING -> CardDefaults.cardColors(
            containerColor = Color(0xFFFF9800).copy(alpha = 0.1f)
        )
        else -> CardDefaults.cardColors(
            containerColor = Color(0xFFF44336).copy(alpha = 0.1f)
        )
    }
    
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        colors = cardColors
    ) {
        Row(
            modifier = Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 状态图标
            val icon = when (connectionState) {
                // As with the card tint, DISCONNECTING shares the disabled icon with DISCONNECTED.
                ConnectionState.CONNECTED -> Icons.Default.Bluetooth
                ConnectionState.CONNECTING -> Icons.AutoMirrored.Filled.BluetoothSearching
                else -> Icons.Default.BluetoothDisabled
            }
            // These are the same three hex colours as cardColors at full opacity, so change both
            // places together.
            val iconColor = when (connectionState) {
                ConnectionState.CONNECTED -> Color(0xFF4CAF50)
                ConnectionState.CONNECTING -> Color(0xFFFF9800)
                else -> Color(0xFFF44336)
            }
            
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = iconColor
            )
            
            // The text Column that follows takes all remaining width with weight(1f). This keeps
            // the action on the right visible while long labels are ellipsized.
            Spacer(modifier = Modifier.width(12.dp))
            
            // 状态文本
            Column(
                modifier = Modifier.weight(1f)
            ) {
                // Unlike colour and icon, the label separates DISCONNECTING from the else branch,
                // which covers DISCONNECTED and any other state.
                val statusText = when (connectionState) {
                    ConnectionState.CONNECTED -> StringResources.getString("connected", language)
                    ConnectionState.CONNECTING -> StringResources.getString("connecting", language)
                    ConnectionState.DISCONNECTING -> StringResources.getString("disconnecting", language)
                    else -> StringResources.getString("disconnected", language)
                }
                
                Text(
                    text = statusText,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                
                // 更友好的“目标设备”提示
                Text(
                    text = targetText,
                    fontSize = 12.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
            
            // 操作按钮
            when (connectionState) {
                // Only DISCONNECTED shows scan and only CONNECTED shows disconnect. Every other
                // state falls to the spinner, so neither callback can be triggered while the
                // connection is changing.
                ConnectionState.DISCONNECTED -> {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        Button(
                            onClick = onScanClick
                        ) {
                            Text(StringResources.getString("scanDevices", language), maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    }
                }
                ConnectionState.CONNECTED -> {
                    // The error colour marks disconnect as the destructive action, and
                    // onDisconnectClick is passed straight through.
                    Button(
                        onClick = onDisconnectClick,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = MaterialTheme.colorScheme.error
                        )
                    ) {
                        Text(StringResources.getString("disconnect", language), maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
                else -> {
                    // 显示加载动画
                    CircularProgressIndicator(
                        modifier = Modifier.size(24.dp)
                    )
                }
            }
        }
    }
}
