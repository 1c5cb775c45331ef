/*
 * Draws the app's top bar: a localized title with a coloured dot for the BLE connection state, a
 * navigation button that opens system settings, and two actions, quick connect and the Bluetooth
 * page. The connection state is mapped once to a string key and a tint. The key feeds the dot's
 * content description through StringResources, and the tint colours the dot. All clicks go
 * straight to the caller's lambdas. The bar keeps no state, so the caller must clear
 * isQuickConnecting when quick connect ends.
 */
package com.example.ble_demo.ui.components

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.Circle
import androidx.compose.material.icons.filled.FlashOn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ble_demo.ble.ConnectionState
import com.example.ble_demo.ui.theme.solarPrimary

/**
 * 应用顶部栏：标题、连接状态圆点、快速连接、蓝牙页面和系统设置入口。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SolarTopAppBar(
    titleKey: String,
    currentLanguage: String,
    onSystemSettingsClick: () -> Unit,
    onBluetoothManagerClick: () -> Unit,
    onQuickConnectClick: () -> Unit,
    connectionState: ConnectionState,
    isQuickConnecting: Boolean = false
) {
    // Only the two action icons use this flag, for their content descriptions. The title and the
    // dot go through StringResources with currentLanguage. Any value other than en gives the
    // Chinese action descriptions.
    val isEn = currentLanguage == "en"
    // The when is an expression over ConnectionState, so it must cover every state; a new state
    // will not compile until it gets a key and a colour here. CONNECTING and DISCONNECTING share
    // one tint and differ only in their key.
    val (stateKey, stateColor) = when (connectionState) {
        ConnectionState.CONNECTED -> "connected" to Color(0xFF76FF03)
        ConnectionState.CONNECTING -> "connecting" to Color(0xFFFFC107)
        ConnectionState.DISCONNECTING -> "disconnecting" to Color(0xFFFFC107)
        ConnectionState.DISCONNECTED -> "disconnected" to Color(0xFFBDBDBD)
    }
    TopAppBar(
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f, fill = false) lets the title take at most the space left beside the
                // dot, without stretching. A long title is cut to one line with an ellipsis, while
                // the dot stays visible.
                Text(
                    text = StringResources.getString(titleKey, currentLanguage),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f, fill = false)
                )
                // 连接状态指示点
                Icon(
                    imageVector = Icons.Default.Circle,
                    contentDescription = StringResources.getString(stateKey, currentLanguage),
                    tint = stateColor,
                    modifier = Modifier.padding(start = 8.dp).size(10.dp)
                )
            }
        },
        navigationIcon = {
            IconButton(onClick = onSystemSettingsClick) {
                ComposableSingletonsTopAppBar.menuIcon()
            }
        },
        actions = {
            // 快速连接：进行中显示进度圈，且不可重复点击
            IconButton(onClick = onQuickConnectClick, enabled = !isQuickConnecting) {
                if (isQuickConnecting) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        color = Color.White,
                        strokeWidth = 2.dp
                    )
                } else {
                    Icon(
                        imageVector = Icons.Default.FlashOn,
                        contentDescription = if (isEn) "Quick Connect" else "快速连接",
                        tint = Color.White
                    )
                }
            }
            IconButton(onClick = onBluetoothManagerClick) {
                // Opens the Bluetooth page through onBluetoothManagerClick. Unlike quick connect,
                // this button is never disabled.
                Icon(
                    imageVector = Icons.Default.Bluetooth,
                    contentDescription = if (isEn) "Bluetooth" else "蓝牙",
                    tint = Color.White
                )
            }
        },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = solarPrimary,
            titleContentColor = Color.White
        )
    )
}
