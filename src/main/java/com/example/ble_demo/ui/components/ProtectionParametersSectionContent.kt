/*
 * Renders a load's battery and system protection settings as a Compose card body and turns edits
 * into updated LoadData values passed to onLoadDataChange. The class captures one LoadData
 * snapshot, a set of preset defaults and eight MutableState strings that hold the raw text of each
 * input, and invoke reads them on every composition. A header shows the battery type and voltage
 * the recommended values belong to, with a button that copies six preset values into the snapshot.
 * Below it, two groups of two rows each hold eight input fields. Each edit stores the typed text
 * first and reports a new LoadData only when that text parses as a number.
 */
package com.example.ble_demo.ui.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BatteryChargingFull
import androidx.compose.material.icons.filled.Security
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ble_demo.model.LoadData
import com.example.ble_demo.utils.LoadParamPresets

/**
 * 电池保护参数卡片内容组件
 */
internal class ProtectionParametersSectionContent(
    private val language: String,
    private val onLoadDataChange: (LoadData) -> Unit,
    private val loadData: LoadData,
    private val defaults: LoadParamPresets.AutoDefaults,
    private val batteryTypeName: String,
    private val voltageText: String,
    private val protectionLowVoltage: MutableState<String>,
    private val protectionLowReturn: MutableState<String>,
    private val protectionLowDelay: MutableState<String>,
    private val protectionUltraLowStandby: MutableState<String>,
    private val protectionOvercurrent: MutableState<String>,
    private val protectionOvercurrentDelay: MutableState<String>,
    private val protectionOverheat: MutableState<String>,
    private val protectionOverheatRecovery: MutableState<String>
) {
    
    /**
     * Rebuilds the card body on each recomposition. The fields show the MutableState strings, so
     * writing one recomposes its field, while loadData and defaults stay fixed for this instance.
     * Every callback copies that same captured loadData, so the caller must rebuild this object
     * with the LoadData it last received; otherwise a second edit would be based on the old
     * snapshot and drop the first edit's value.
     */
    @Composable
    fun invoke(scope: AnimatedVisibilityScope) {
        // The outer column keeps 16dp between the header, the battery group and the system group.
        Column(
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Only the exact string "en" takes the stacked layout; any other value, such as "zh"
            // or "EN", takes the side-by-side branch below.
            if (language == "en") {
                // Stacks the source caption above the restore button, with 10dp between them, both
                // at the start edge.
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // Small caption looked up by key for the current language.
                        Text(
                            text = StringResources.getString("recommendedValueSource", language),
                            fontSize = 11.sp,
                            color = Color(0xFF999999)
                        )
                        // Joins the two caller-supplied strings with a slash, e.g. "Lead-acid" and
                        // "24V" give "Lead-acid / 24V".
                        Text(
                            text = "$batteryTypeName / $voltageText",
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Medium,
                            color = Color(0xFF333333)
                        )
                    }
                    // 恢复默认按钮
                    OutlinedButton(
                        onClick = {
                            onLoadDataChange(loadData.copy(
                                protectionLowVoltage = defaults.protectionLowVoltage,
                                protectionLowReturn = defaults.protectionLowReturn,
                                protectionUltraLowStandby = defaults.protectionUltraLowStandby,
                                protectionOvercurrent = defaults.protectionOvercurrent,
                                protectionOverheat = defaults.protectionOverheat,
                                protectionOverheatRecovery = defaults.protectionOverheatRecovery
                                // 行为字段保持不变，不修改
                            ))
                        },
                        modifier = Modifier.height(40.dp),
                        shape = RoundedCornerShape(20.dp),
                        colors = ButtonDefaults.outlinedButtonColors(
                            contentColor = Color(0xFFFF9800)
                        ),
                        border = BorderStroke(1.dp, Color(0xFFFF9800)),
                        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp)
                    ) {
                        // The button's click handler copies loadData with six fields from
                        // defaults: low disconnect, low recover, ultra-low standby, overcurrent,
                        // overheat and overheat recovery. It then reports the copy.
                        // protectionLowDelayMs and protectionOvercurrentDelayMs keep their values,
                        // and none of the eight text states is written here.
                        DefaultsButtonLabel(language)
                    }
                }
            } else {
                // Puts the caption column and the restore button on one line, text at the left and
                // button at the right, centred vertically.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // weight(1f) gives the text column all the width the button leaves, so a long
                    // type name wraps here and does not push the button out of the row.
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // Same caption as the stacked branch, so a change to one branch has to be
                        // repeated in the other.
                        Text(
                            text = StringResources.getString("recommendedValueSource", language),
                            fontSize = 11.sp,
                            color = Color(0xFF999999)
                        )
                        // Same source line as the stacked branch.
                        Text(
                            text = "$batteryTypeName / $voltageText",
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Medium,
                            color = Color(0xFF333333)
                        )
                    }
                    // 恢复默认按钮
                    OutlinedButton(
                        onClick = {
                            onLoadDataChange(loadData.copy(
                                protectionLowVoltage = defaults.protectionLowVoltage,
                                protectionLowReturn = defaults.protectionLowReturn,
                                protectionUltraLowStandby = defaults.protectionUltraLowStandby,
                                protectionOvercurrent = defaults.protectionOvercurrent,
                                protectionOverheat = defaults.protectionOverheat,
                                protectionOverheatRecovery = defaults.protectionOverheatRecovery
                                // 行为字段保持不变，不修改
                            ))
                        },
                        modifier = Modifier.height(40.dp),
                        shape = RoundedCornerShape(20.dp),
                        colors = ButtonDefaults.outlinedButtonColors(
                            contentColor = Color(0xFFFF9800)
                        ),
                        border = BorderStroke(1.dp, Color(0xFFFF9800)),
                        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp)
                    ) {
                        // Same click handler as the stacked branch: six preset values are copied
                        // and both delays are left unchanged.
                        DefaultsButtonLabel(language)
                    }
                }
            }

            // 电池保护分组
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Group heading for the four battery fields.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // The icon has a null content description, so accessibility services read only
                    // the title text next to it.
                    Icon(
                        Icons.Default.BatteryChargingFull,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = Color(0xFF2F80ED)
                    )
                    // Title looked up by key for the current language.
                    Text(
                        StringResources.getString("batteryProtection", language),
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = Color(0xFF333333)
                    )
                }
                // Both fields use weight(1f), so each row splits its width evenly, with 12dp
                // between them. Top alignment lines the fields up at their tops when their helper
                // texts differ in height.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // The voltage is parsed with toFloatOrNull. The raw text is stored before
                    // parsing, so partial input stays visible. An empty field or "12a" parses to
                    // null, so nothing is sent and the model keeps its last value. "10.5" sends
                    // protectionLowVoltage = 10.5f.
                    ModernLoadInputField(
                        label = if (language == "en") "Low Disconnect" else "低压断开",
                        helperText = "当电池电压低于此值时，负载将被断开以保护电池",
                        value = protectionLowVoltage.value,
                        unit = "V",
                        onValueChange = { 
                            protectionLowVoltage.value = it
                            // 实时更新低压断开参数
                            it.toFloatOrNull()?.let { v ->
                                onLoadDataChange(loadData.copy(protectionLowVoltage = v))
                            }
                        },
                        modifier = Modifier.weight(1f),
                        language = language
                    )
                    // Parsed the same way as the disconnect voltage. The two voltages are not
                    // compared with each other here, so any pair of numbers is passed on as typed.
                    ModernLoadInputField(
                        label = if (language == "en") "Low Recover" else "低压恢复",
                        helperText = "电池电压恢复到此值以上时，负载重新开启",
                        value = protectionLowReturn.value,
                        unit = "V",
                        onValueChange = { 
                            protectionLowReturn.value = it
                            // 实时更新低压恢复参数
                            it.toFloatOrNull()?.let { v ->
                                onLoadDataChange(loadData.copy(protectionLowReturn = v))
                            }
                        },
                        modifier = Modifier.weight(1f),
                        language = language
                    )
                }
                // The second battery row pairs the low-voltage delay with the ultra-low standby
                // voltage.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // The delay in milliseconds is parsed with toIntOrNull and stored in
                    // protectionLowDelayMs. "500" sends 500, while "500.5" or a number outside the
                    // Int range gives null and sends nothing. Its helper text, unlike most here,
                    // is looked up by key for the language.
                    ModernLoadInputField(
                        label = if (language == "en") "Low Delay" else "低压保护延时",
                        helperText = StringResources.getString("protectionLowActionDelayHelp", language),
                        value = protectionLowDelay.value,
                        unit = "MS",
                        onValueChange = { 
                            protectionLowDelay.value = it
                            // 实时更新低压延时参数
                            it.toIntOrNull()?.let { v ->
                                onLoadDataChange(loadData.copy(protectionLowDelayMs = v))
                            }
                        },
                        modifier = Modifier.weight(1f),
                        keyboardType = KeyboardType.Number,
                        language = language
                    )
                    // Parsed as Float like the other voltages. The Float fields pass no
                    // keyboardType, so they get ModernLoadInputField's default keyboard, while the
                    // Int fields ask for KeyboardType.Number.
                    ModernLoadInputField(
                        label = if (language == "en") "ULV Standby" else "超低压待机",
                        helperText = "电池电压低于此值时进入超低压待机模式，停止充电和负载",
                        value = protectionUltraLowStandby.value,
                        unit = "V",
                        onValueChange = { 
                            protectionUltraLowStandby.value = it
                            // 实时更新超低压待机电压参数
                            it.toFloatOrNull()?.let { v ->
                                onLoadDataChange(loadData.copy(protectionUltraLowStandby = v))
                            }
                        },
                        modifier = Modifier.weight(1f),
                        language = language
                    )
                }
            }

            // 系统保护分组
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Group heading for the four system fields: current and temperature limits.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // A decorative icon again; only the title text next to it describes the group.
                    Icon(
                        Icons.Default.Security,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = Color(0xFF2F80ED)
                    )
                    // Title looked up by key for the current language.
                    Text(
                        StringResources.getString("systemProtection", language),
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = Color(0xFF333333)
                    )
                }
                // Current threshold and its delay share this row.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // The overcurrent threshold in amps is parsed as Float. A partial entry such
                    // as "-" stays as text but is not sent; "15" sends 15.0f.
                    ModernLoadInputField(
                        label = if (language == "en") "Overcurrent" else "过流阈值",
                        helperText = "负载电流超过此值时触发过流保护，断开负载",
                        value = protectionOvercurrent.value,
                        unit = "A",
                        onValueChange = { 
                            protectionOvercurrent.value = it
                            // 实时更新过流阈值参数
                            it.toFloatOrNull()?.let { v ->
                                onLoadDataChange(loadData.copy(protectionOvercurrent = v))
                            }
                        },
                        modifier = Modifier.weight(1f),
                        language = language
                    )
                    // The delay is parsed as Int and written to protectionOvercurrentDelayMs. Like
                    // the low-voltage delay, the restore button does not reset it, so after a
                    // restore it keeps the last value that parsed.
                    ModernLoadInputField(
                        label = if (language == "en") "Current Delay" else "过流延时",
                        helperText = "过流保护的延时时间，避免启动瞬间大电流误触发",
                        value = protectionOvercurrentDelay.value,
                        unit = "MS",
                        onValueChange = { 
                            protectionOvercurrentDelay.value = it
                            // 实时更新过流延时参数
                            it.toIntOrNull()?.let { v ->
                                onLoadDataChange(loadData.copy(protectionOvercurrentDelayMs = v))
                            }
                        },
                        modifier = Modifier.weight(1f),
                        keyboardType = KeyboardType.Number,
                        language = language
                    )
                }
                // The two temperature fields share this row; both take whole numbers only.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // The overheat threshold is an Int, so "75" sends 75 but "75.5" sends nothing.
                    // It is one of the six fields the restore button resets.
                    ModernLoadInputField(
                        label = if (language == "en") "Overheat" else "过热阈值",
                        helperText = "控制器温度超过此值时触发过热保护",
                        value = protectionOverheat.value,
                        unit = "°C",
                        onValueChange = { 
                            protectionOverheat.value = it
                            // 实时更新过热阈值参数
                            it.toIntOrNull()?.let { v ->
                                onLoadDataChange(loadData.copy(protectionOverheat = v))
                            }
                        },
                        modifier = Modifier.weight(1f),
                        keyboardType = KeyboardType.Number,
                        language = language
                    )
                    // The recovery temperature is an Int written to protectionOverheatRecovery. It
                    // is not checked against the overheat threshold here, so any whole number is
                    // passed on as typed.
                    ModernLoadInputField(
                        label = if (language == "en") "Heat Recover" else "过热恢复",
                        helperText = "温度降低到此值以下时恢复正常工作",
                        value = protectionOverheatRecovery.value,
                        unit = "°C",
                        onValueChange = { 
                            protectionOverheatRecovery.value = it
                            // 实时更新过热恢复参数
                            it.toIntOrNull()?.let { v ->
                                onLoadDataChange(loadData.copy(protectionOverheatRecovery = v))
                            }
                        },
                        modifier = Modifier.weight(1f),
                        keyboardType = KeyboardType.Number,
                        language = language
                    )
                }
            }
        }
    }
}
