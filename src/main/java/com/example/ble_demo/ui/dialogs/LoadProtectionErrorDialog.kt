package com.example.ble_demo.ui.dialogs

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.ble_demo.ble.LoadProtectionType
import com.example.ble_demo.ui.components.localizedLoadProtectionDescription
import com.example.ble_demo.ui.components.localizedLoadProtectionName

// Warning icon shown in the load protection error dialog
private val warningIcon: @Composable () -> Unit = {
    androidx.compose.material3.Icon(
        imageVector = androidx.compose.material.icons.Icons.Default.Warning,
        contentDescription = null,
        modifier = androidx.compose.ui.Modifier.size(32.dp),
        tint = androidx.compose.ui.graphics.Color(0xFFD32F2F)
    )
}

/**
 * 负载保护异常对话框：显示保护类型名称与说明，"恢复负载"按钮调用 onRestoreLoad，
 * "关闭"按钮及点击外部调用 onDismiss。只有 "en" 显示英文，其余语言显示中文。
 */
@Composable
fun LoadProtectionErrorDialog(
    errorType: LoadProtectionType,
    onDismiss: () -> Unit,
    onRestoreLoad: () -> Unit,
    language: String = "zh"
) {
    val en = language == "en"
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = warningIcon,
        title = { Text(localizedLoadProtectionName(errorType, language), fontWeight = FontWeight.Bold) },
        text = { Text(localizedLoadProtectionDescription(errorType, language)) },
        confirmButton = {
            Button(onClick = onRestoreLoad) { Text(if (en) "Restore Load" else "恢复负载") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(if (en) "Close" else "关闭") }
        }
    )
}
