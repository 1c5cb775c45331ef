/*
 * Provides the stateless pieces of the system information screen: the top bar title and back icon,
 * the device and capability summary, the factory reset entry card, and the two button labels of
 * its confirmation dialog. Every action is a callback supplied by the caller. All visible text is
 * looked up in StringResources by key and language, so switching language only needs a new
 * language value.
 */
package com.example.ble_demo.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.RestartAlt
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ble_demo.model.DeviceInfo
import com.example.ble_demo.ui.components.StringResources
import com.example.ble_demo.ui.components.cards.SystemInfoCard
import com.example.ble_demo.utils.ProductCapabilities

/** 系统信息页标题（顶部栏为主色背景，文字用 onPrimary）。 */
@Composable
fun SystemInfoTitle(language: String) {
    Text(
        text = StringResources.getString("systemInfo", language),
        color = MaterialTheme.colorScheme.onPrimary
    )
}

/** 系统信息页返回按钮。 */
@Composable
fun SystemInfoNavigationIcon(onDismiss: () -> Unit) {
    IconButton(onClick = onDismiss) {
        // The auto-mirrored arrow flips in right-to-left layouts, and onPrimary keeps it readable
        // on the primary-coloured bar.
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back",
            tint = MaterialTheme.colorScheme.onPrimary
        )
    }
}

/** 设备与产品能力信息卡片。 */
@Composable
fun SystemInfoSummary(deviceInfo: DeviceInfo, productCapabilities: ProductCapabilities, language: String) {
    // Passes straight through to SystemInfoCard with no extra layout, so the spacing around it
    // comes from the caller.
    SystemInfoCard(deviceInfo = deviceInfo, productCapabilities = productCapabilities, language = language)
}

/** 恢复出厂设置入口：点击只打开确认对话框。 */
@Composable
fun SystemInfoFactoryResetEntry(onOpenFactoryResetConfirm: () -> Unit, language: String) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(
                text = StringResources.getString("factoryResetTitle", language),
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = StringResources.getString("factoryResetMessage", language),
                fontSize = 13.sp,
                color = Color.Gray,
                modifier = Modifier.padding(vertical = 8.dp)
            )
            // The error content colour tints both the icon and the label, because both take the
            // button's content colour by default.
            OutlinedButton(
                onClick = onOpenFactoryResetConfirm,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error)
            ) {
                // The icon has no contentDescription because the label text beside it already
                // names the action.
                Icon(Icons.Default.RestartAlt, contentDescription = null)
                // The button reuses the factoryResetTitle key, so the card heading and the button
                // always show the same words.
                Text(StringResources.getString("factoryResetTitle", language), modifier = Modifier.padding(start = 8.dp))
            }
        }
    }
}

/** 恢复出厂确认对话框的确认按钮文字。 */
@Composable
fun FactoryResetConfirmLabel(language: String) {
    // These labels only render text; the dialog that places them owns the click handling.
    Text(StringResources.getString("confirm", language))
}

/** 恢复出厂确认对话框的取消按钮文字。 */
@Composable
fun FactoryResetCancelLabel(language: String) {
    Text(StringResources.getString("cancel", language))
}
