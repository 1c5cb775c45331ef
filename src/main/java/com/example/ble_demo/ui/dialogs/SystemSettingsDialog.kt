/*
 * Shows the settings dialog, which holds no state of its own: the selected language radio is
 * derived from currentLanguage, and every choice is passed out through a callback. Picking a
 * language only calls onLanguageChanged, so the selection changes on screen only after the caller
 * recomposes with the new code. The debug and system-info rows share one private row builder and
 * only invoke their callbacks. The dialog closes only when the confirm button or a dismiss request
 * calls onDismiss.
 */
package com.example.ble_demo.ui.dialogs

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ble_demo.ui.components.StringResources

/**
 * 系统设置对话框：语言切换（中文 / English，选中即调用 onLanguageChanged("zh"/"en")）、
 * 调试模式入口（onDebugMode）与系统信息入口（onSystemInfo）。
 */
@Composable
fun SystemSettingsDialog(
    currentLanguage: String,
    onLanguageChanged: (String) -> Unit,
    onDismiss: () -> Unit,
    onDebugMode: () -> Unit,
    onSystemInfo: () -> Unit
) {
    val en = currentLanguage == "en"
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (en) "System Settings" else "系统设置") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(if (en) "Language" else "语言", fontWeight = FontWeight.Medium, fontSize = 14.sp)
                // Clicking either the row or the radio button calls onLanguageChanged with the
                // same code. Choosing the language that is already selected calls it again.
                listOf("zh" to "中文", "en" to "English").forEach { (code, name) ->
                    Row(
                        modifier = Modifier.fillMaxWidth().clickable { onLanguageChanged(code) },
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        RadioButton(selected = currentLanguage == code, onClick = { onLanguageChanged(code) })
                        Text(name)
                    }
                }
                HorizontalDivider()
                SettingsEntry(Icons.Default.BugReport, if (en) "Debug Mode" else "调试模式", onDebugMode)
                SettingsEntry(Icons.Default.Info, StringResources.getString("systemInfo", currentLanguage), onSystemInfo)
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text(StringResources.getString("confirm", currentLanguage)) }
        }
    )
}

/**
 * The whole row is clickable, and the padding is applied after the click modifier, so the 12dp
 * vertical padding lies inside the touch area.
 */
@Composable
private fun SettingsEntry(icon: ImageVector, label: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The icon has no content description because the label text beside it already names the
        // entry.
        Icon(icon, contentDescription = null)
        Text(label)
    }
}
