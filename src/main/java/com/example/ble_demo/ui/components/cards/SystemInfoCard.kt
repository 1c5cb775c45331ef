/*
 * Builds the system information card from the device's reported info and the product's capability
 * record, with all labels looked up by language code. When either the device model or the
 * capability model is unknown, the derived rows (controller type, maximum current, supported
 * voltages, MPPT support) show the localized unknown text instead. Rows are stacked in a fixed
 * order inside a SettingsCard.
 */
package com.example.ble_demo.ui.components.cards

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.ble_demo.model.DeviceInfo
import com.example.ble_demo.model.SystemVoltage
import com.example.ble_demo.ui.components.SettingsCard
import com.example.ble_demo.ui.components.StringResources
import com.example.ble_demo.ui.components.atoms.InfoRow
import com.example.ble_demo.utils.ProductCapabilities

@Composable
fun SystemInfoCard(
    deviceInfo: DeviceInfo,
    productCapabilities: ProductCapabilities,
    language: String
) {
    // Looked up once and reused as the fallback text for every derived row.
    val unknownText = StringResources.getString("unknownState", language)

    // 设备型号或产品能力型号未知时，相关信息显示为未知
    val isUnknownModel = deviceInfo.productModel == "未知" || productCapabilities.model == "UNKNOWN"

    // Voltages are sorted by a fixed rank so that the set's own order never matters. For example,
    // {AUTO, V24, V12} becomes "12V / 24V / AUTO". An empty set joins to "", which ifBlank turns
    // into the unknown text.
    val supportedVoltagesText = if (isUnknownModel) unknownText else productCapabilities.supportedVoltages
        .sortedBy {
            when(it) {
                SystemVoltage.V12 -> 1
                SystemVoltage.V24 -> 2
                SystemVoltage.V36 -> 3
                SystemVoltage.V48 -> 4
                SystemVoltage.AUTO -> 5
            }
        }
        .joinToString(" / ") {
            when (it) {
                SystemVoltage.V12 -> "12V"
                SystemVoltage.V24 -> "24V"
                SystemVoltage.V36 -> "36V"
                SystemVoltage.V48 -> "48V"
                SystemVoltage.AUTO -> "AUTO"
            }
        }.ifBlank { unknownText }

    // Whole-number currents drop the decimal point, so 30f is shown as "30A" while 7.5f is shown
    // as "7.5A".
    val maxCurrentText = if(isUnknownModel) unknownText else if (productCapabilities.maxCurrentA % 1.0f == 0f) {
        "${productCapabilities.maxCurrentA.toInt()}A"
    } else {
        "${productCapabilities.maxCurrentA}A"
    }

    val controllerTypeText = if (isUnknownModel) unknownText else if (productCapabilities.isMppt) {
        "MPPT"
    } else {
        "PWM"
    }

    SettingsCard(
        title = StringResources.getString("systemInfo", language),
        icon = Icons.Default.Info,
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            InfoRow(StringResources.getString("productName", language), deviceInfo.productName)
            InfoRow(StringResources.getString("productModel", language), deviceInfo.productModel)
            InfoRow(StringResources.getString("productId", language), deviceInfo.productId)
            InfoRow(StringResources.getString("manufacturer", language), deviceInfo.manufacturer)
            // This is a fixed literal and is not taken from deviceInfo or the capabilities.
            val appVersionInfo = "1.2.42 (10242)"
            InfoRow(StringResources.getString("appVersion", language), appVersionInfo)
            InfoRow(StringResources.getString("hardwareVersion", language), deviceInfo.hardwareVersion)
            InfoRow(StringResources.getString("firmwareVersion", language), deviceInfo.softwareVersion)
            // The label "ADC" is passed as plain text rather than looked up by language.
            InfoRow("ADC", deviceInfo.adcChipVersion)
            InfoRow(StringResources.getString("protocolVersion", language), deviceInfo.protocolVersion)
            InfoRow(StringResources.getString("controllerType", language), controllerTypeText)
            InfoRow(StringResources.getString("maxChargeCurrent", language), maxCurrentText)
            InfoRow(StringResources.getString("supportedSystemVoltage", language), supportedVoltagesText)
            // The localized "yes" or "no" key is chosen from isMppt, the same flag that decides
            // between MPPT and PWM in the controller type row.
            InfoRow(StringResources.getString("mpptSupport", language), if (isUnknownModel) unknownText else StringResources.getString(if (productCapabilities.isMppt) "yes" else "no", language))

            // Only this row is conditional. Every other row is shown even when its value is empty.
            if (deviceInfo.bluetoothName.isNotEmpty()) {
                InfoRow(StringResources.getString("bluetoothName", language), deviceInfo.bluetoothName)
            }
        }
    }
}
