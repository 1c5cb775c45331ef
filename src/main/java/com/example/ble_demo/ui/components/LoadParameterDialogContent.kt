/*
 * Builds the scrollable body of a load-protection dialog, with a switch, headings and text fields
 * for voltage, current and temperature limits. The caller owns every MutableState passed in. Each
 * field writes the typed text into its state on every change, with no parsing or checks here, so
 * the caller must read and validate the values later. Labels come from StringResources.getString
 * using a key and the language argument. The order of the item calls inside the LazyColumn is the
 * order shown on screen.
 */
package com.example.ble_demo.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 負載參數對話框內容
 */
@Composable
internal fun LoadParameterDialogContent(
    language: String,
    protectionEnabled: MutableState<Boolean>,
    protectionLowVoltage: MutableState<String>,
    protectionLowReturn: MutableState<String>,
    protectionUltraLowStandby: MutableState<String>,
    protectionOvercurrent: MutableState<String>,
    protectionOverheat: MutableState<String>,
    protectionOverheatRecovery: MutableState<String>
) {
    // The fixed 400dp height bounds the lazy list so it scrolls inside the dialog. spacedBy adds
    // 16dp between consecutive items, not between children of one item.
    LazyColumn(
        modifier = Modifier.height(400.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        loadProtectionHeadingItem(language)
        // The switch item receives the boolean state itself, so toggling writes straight into the
        // caller's holder.
        protectionEnabledSwitchItem(language, protectionEnabled)
        lowVoltageProtectionHeadingItem(language)
        protectionLowVoltageFieldItem(protectionLowVoltage)
        // The text is stored unchanged, so the state may hold an empty or non-numeric string.
        // KeyboardType.Decimal only picks the soft keyboard and does not filter pasted text.
        item {
            // 欠壓恢復 電壓
            OutlinedTextField(
                value = protectionLowReturn.value,
                onValueChange = {
                    protectionLowReturn.value = it
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(StringResources.getString("protectionLowReturn", language)) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                singleLine = true
            )
        }
        item {
            // 待機 欠壓 電壓
            OutlinedTextField(
                value = protectionUltraLowStandby.value,
                onValueChange = {
                    protectionUltraLowStandby.value = it
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(StringResources.getString("protectionUltraLowStandby", language)) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                singleLine = true
            )
        }
        // The divider and the heading share one item, so the 16dp list spacing does not separate
        // them.
        item {
            HorizontalDivider(color = Color(0xFFE0E0E0))
            Text(
                text = StringResources.getString("protectionThreshold", language),
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                color = Color(0xFF333333)
            )
        }
        item {
            // 過流保護
            OutlinedTextField(
                value = protectionOvercurrent.value,
                onValueChange = {
                    protectionOvercurrent.value = it
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(StringResources.getString("protectionOvercurrent", language)) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                singleLine = true
            )
        }
        // Unlike the voltage and current fields, this field asks for the Number keyboard rather
        // than Decimal. Input is still not filtered.
        item {
            // 過熱保護
            OutlinedTextField(
                value = protectionOverheat.value,
                onValueChange = {
                    protectionOverheat.value = it
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(StringResources.getString("protectionOverheat", language)) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true
            )
        }
        // This last item gets only the recovery state and no language argument.
        protectionOverheatRecoveryFieldItem(protectionOverheatRecovery)
    }
}
