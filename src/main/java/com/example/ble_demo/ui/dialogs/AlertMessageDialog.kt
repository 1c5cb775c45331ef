/*
 * Shows a modal alert that picks its icon, tint, card colour and category label by matching the
 * alert type case-insensitively, and closes itself after a timed delay. The timer is a
 * LaunchedEffect keyed on Unit, so it starts once when the dialog enters composition and is
 * cancelled if the dialog leaves composition first. The timer, the system dismiss request and the
 * confirm button all call the same onDismiss. The caller is expected to remove the dialog there,
 * since a dialog left in composition would still see its timer fire.
 */
package com.example.ble_demo.ui.dialogs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ble_demo.ui.components.StringResources
import kotlinx.coroutines.delay

/**
 * 警告消息对话框
 *
 * **特点:**
 * - 根据警告类型显示不同颜色和图标
 * - 显示警告标题和详细信息
 * - 根据警告类型设置不同的自动关闭时间
 * - **WARNING和ERROR类型10秒后自动关闭,其他类型3秒后自动关闭**
 *
 * @param alertType 警告类型 ("SUCCESS", "INFO", "WARNING", "ERROR")
 * @param title 警告标题
 * @param message 警告消息内容
 * @param language 语言
 * @param onDismiss 关闭回调
 */
@Composable
fun AlertMessageDialog(
    alertType: String,
    title: String,
    message: String,
    language: String = "zh",
    onDismiss: () -> Unit
) {
    // 根据警告类型设置不同的自动关闭时间
    LaunchedEffect(Unit) {
        // Uppercasing lets "warning" or "Error" match, so "warning" waits 10000 ms while "success"
        // or an unrecognised type such as "debug" waits 3000 ms. Because the effect key never
        // changes, a different alertType passed later does not restart or recompute this delay.
        val autoCloseDelay = when (alertType.uppercase()) {
            "WARNING", "ERROR" -> 10000L  // 警告和错误10秒
            else -> 3000L                  // 其他类型3秒
        }
        // The delay is where cancellation lands: if the dialog is removed before it ends, the
        // coroutine stops here and the call below never runs.
        delay(autoCloseDelay)
        // The timer calls onDismiss directly rather than going through the dialog.
        onDismiss()
    }

    // 根据警告类型选择颜色和图标
    val (icon, iconColor, backgroundColor) = when (alertType.uppercase()) {
        "SUCCESS" -> Triple(
            Icons.Default.CheckCircle,
            Color(0xFF4CAF50),
            Color(0xFFE8F5E8)
        )
        "INFO" -> Triple(
            Icons.Default.Info,
            Color(0xFF2196F3),
            Color(0xFFE3F2FD)
        )
        "WARNING" -> Triple(
            Icons.Default.Warning,
            Color(0xFFFF9800),
            Color(0xFFFFF3E0)
        )
        "ERROR" -> Triple(
            Icons.Default.Error,
            Color(0xFFD32F2F),
            Color(0xFFFFEBEE)
        )
        else -> Triple(
            Icons.Default.Info,
            Color(0xFF2196F3),
            Color(0xFFE3F2FD)
        )
    }

    // 警告类型本地化
    val alertTypeStr = when (alertType.uppercase()) {
        "SUCCESS" -> StringResources.getString("alertTypeSuccess", language)
        "INFO" -> StringResources.getString("alertTypeInfo", language)
        "WARNING" -> StringResources.getString("alertTypeWarning", language)
        "ERROR" -> StringResources.getString("alertTypeError", language)
        else -> StringResources.getString("alertTypeGeneral", language)
    }

    // onDismissRequest handles back press and taps outside the dialog. Only a confirm button is
    // supplied, and iconColor is reused for the title text and button fill so all three share the
    // type's colour.
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(32.dp),
                tint = iconColor
            )
        },
        title = {
            Text(
                text = title,
                color = iconColor,
                fontWeight = FontWeight.Bold
            )
        },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // 警告内容
                Card(
                    colors = CardDefaults.cardColors(
                        containerColor = backgroundColor
                    )
                ) {
                    // The message sits on the type-specific light background with fixed black
                    // text, so it stays readable whichever type is chosen.
                    Text(
                        text = message,
                        modifier = Modifier.padding(16.dp),
                        color = Color.Black,
                        lineHeight = 20.sp
                    )
                }

                // 警告类型标签
                Card(
                    colors = CardDefaults.cardColors(
                        containerColor = Color(0xFFF5F5F5)
                    )
                ) {
                    // An unrecognised type gets the INFO icon and colours above, but this label
                    // falls back to the separate alertTypeGeneral string rather than the INFO
                    // label.
                    Text(
                        text = alertTypeStr,
                        modifier = Modifier.padding(8.dp),
                        color = Color.Gray,
                        fontSize = 12.sp
                    )
                }
            }
        },
        confirmButton = {
            Button(
                onClick = onDismiss,
                colors = ButtonDefaults.buttonColors(
                    containerColor = iconColor
                )
            ) {
                // The button text is looked up with the same language as the label, which defaults
                // to "zh" when the caller gives none.
                Text(
                    text = StringResources.getString("confirm", language)
                )
            }
        }
    )
}
