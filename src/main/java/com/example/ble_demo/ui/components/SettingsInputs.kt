/*
 * Provides the Compose input and label pieces of the settings screens. The number fields keep
 * their own text state through rememberSyncedText, so partial input such as "12." stays on screen
 * while the parent holds the parsed number and can still push new values such as presets or values
 * read from the device. ParameterInputField passes the raw text up, whereas
 * InlineEditableCurrentRow parses it and sends a Float, with 0 meaning no limit.
 * ModernLoadInputField holds no state, so its caller owns the text. The remaining composables are
 * fixed labels, chips and headers that pick their text by language, where anything other than "en"
 * gives Chinese.
 */
package com.example.ble_demo.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Brush
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ble_demo.model.Lithium24VSeries
import com.example.ble_demo.model.SystemVoltage
import com.example.ble_demo.ui.theme.BlinkBlue
import com.example.ble_demo.utils.VoltageUtils

/**
 * Text state of a field that edits a number held elsewhere: it keeps what the user types (so "12."
 * survives) and takes [value] again whenever the number held elsewhere changes to another number
 * (a preset, a clamp, a read from the device).
 */
@Composable
internal fun rememberSyncedText(value: String): MutableState<String> {
    // The remember has no key, so the text survives recomposition and is only initialised from the
    // first value.
    val text = remember { mutableStateOf(value) }
    // Reruns only when value changes. It compares parsed numbers, so a typed "12." and an incoming
    // "12.00" both read as 12 and the typed text is kept, while an incoming "13.00" replaces it.
    LaunchedEffect(value) {
        if (text.value.toFloatOrNull() != value.toFloatOrNull()) text.value = value
    }
    return text
}

/**
 * A labelled number field of the battery parameters. The callers name its parts either
 * title/defaultValue/description or label/value/hintText; the latter default to the former.
 * onValueChange gets every edit as typed.
 */
@Composable
fun ParameterInputField(
    title: String = "",
    defaultValue: String = "",
    onValueChange: (String) -> Unit,
    description: String = "",
    unit: String = "",
    keyboardType: KeyboardType = KeyboardType.Decimal,
    language: String = "zh",
    label: String = title,
    value: String = defaultValue,
    hintText: String = description
) {
    // The field shows this local text rather than value directly, so an edit that the parent has
    // not stored yet still stays visible.
    val text = rememberSyncedText(value)
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // The help icon appears only when there is a hint; otherwise a plain label is drawn at the
        // same size.
        if (hintText.isNotEmpty()) {
            ParameterLabelWithHelp(text = label, helpText = hintText, fontSize = 13.sp, language = language)
        } else {
            Text(text = label, fontSize = 13.sp)
        }
        // Every keystroke goes up as raw text, including empty or unparseable input, so parsing
        // and range checks are left to the caller.
        OutlinedTextField(
            value = text.value,
            onValueChange = {
                text.value = it
                onValueChange(it)
            },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            suffix = { Text(unit) },
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType)
        )
    }
}

/** A load setting field: label with a help icon, then the text field with its unit. */
@Composable
fun ModernLoadInputField(
    label: String,
    helperText: String,
    value: String,
    unit: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    keyboardType: KeyboardType = KeyboardType.Decimal,
    language: String = "zh"
) {
    // Unlike ParameterInputField, this shows value directly, so the field changes only if the
    // caller stores each edit and passes it back.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // The help icon is always shown here, even when helperText is empty.
        ParameterLabelWithHelp(text = label, helpText = helperText, fontSize = 12.sp, language = language)
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            shape = RoundedCornerShape(10.dp),
            suffix = { Text(unit, fontSize = 12.sp) },
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType)
        )
    }
}

/** A read-only parameter line: name with its help text, and the value on the right. */
@Composable
fun BatteryParameterRow(
    parameterName: String,
    value: String,
    description: String,
    language: String
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The weight lets the label take the remaining width, which pushes the value to the right
        // edge.
        Box(modifier = Modifier.weight(1f)) {
            ParameterLabelWithHelp(text = parameterName, helpText = description, fontSize = 13.sp, language = language)
        }
        Text(
            text = value,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            color = Color(0xFF333333)
        )
    }
}

/**
 * A current (A) edited in place. With showUnlimitedDropdown, 0 means no limit: the field is then
 * empty with unlimitedLabel as placeholder, emptying it or picking unlimitedLabel from the menu sends 0.
 */
@Composable
fun InlineEditableCurrentRow(
    title: String,
    description: String,
    currentValue: Float,
    onValueChange: (Float) -> Unit,
    showUnlimitedDropdown: Boolean = false,
    unlimitedLabel: String = "",
    language: String
) {
    // For example, 12.5 shows as "12.50", while 0 in unlimited mode shows an empty field so the
    // placeholder appears.
    val shownValue = if (showUnlimitedDropdown && currentValue == 0f) "" else formatDecimalInput(currentValue, 2)
    // A new value from the parent replaces the text, while a typed "12." that parses to the same
    // number is kept.
    val text = rememberSyncedText(shownValue)
    var menuOpen by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Box(modifier = Modifier.weight(1f)) {
            ParameterLabelWithHelp(text = title, helpText = description, fontSize = 13.sp, language = language)
        }
        // Text that does not parse, such as "1.2.", stays on screen but is not sent. Empty text
        // sends 0 only in unlimited mode; otherwise the parent keeps its last valid number. The
        // field is wider in unlimited mode to make room for the dropdown icon.
        OutlinedTextField(
            value = text.value,
            onValueChange = {
                text.value = it
                val parsed = it.toFloatOrNull()
                if (parsed != null) onValueChange(parsed)
                else if (it.isEmpty() && showUnlimitedDropdown) onValueChange(0f)
            },
            modifier = Modifier.width(if (showUnlimitedDropdown) 150.dp else 120.dp),
            singleLine = true,
            placeholder = if (showUnlimitedDropdown) {
                { Text(unlimitedLabel, fontSize = 12.sp) }
            } else null,
            suffix = { Text("A") },
            trailingIcon = if (showUnlimitedDropdown) {
                {
                    // The Box anchors the dropdown menu to the icon button.
                    Box {
                        IconButton(onClick = { menuOpen = true }) {
                            Icon(Icons.Default.ArrowDropDown, contentDescription = unlimitedLabel)
                        }
                        // Dismissing the menu only closes it and leaves the value unchanged.
                        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                            // The text is cleared explicitly because, when the parent already
                            // holds 0, shownValue stays "" and the sync effect does not rerun.
                            DropdownMenuItem(
                                text = { Text(unlimitedLabel) },
                                onClick = {
                                    menuOpen = false
                                    text.value = ""
                                    onValueChange(0f)
                                }
                            )
                        }
                    }
                }
            } else null,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
        )
    }
}

/** Label of the "restore defaults" button. */
@Composable
fun DefaultsButtonLabel(language: String) {
    // Every language other than "en" gets the Chinese label.
    Text(
        text = if (language == "en") "Restore Defaults" else "恢复默认",
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium
    )
}

/** Label of a system voltage chip: "Auto"/"自动" or "12V", "24V", ... */
@Composable
fun voltageChipLabel(voltage: SystemVoltage, language: String) {
    // AUTO has no number, so it gets a word label, and the other voltages are formatted by
    // VoltageUtils.
    Text(
        text = if (voltage == SystemVoltage.AUTO) {
            if (language == "en") "Auto" else "自动"
        } else {
            VoltageUtils.voltageToString(voltage)
        }
    )
}

/** Label of a 24 V lithium cell-count chip, e.g. "8S". */
@Composable
fun lithiumSeriesChipLabel(series: Lithium24VSeries) {
    // For example, a series with seriesCount 8 shows as "8S".
    Text(text = "${series.seriesCount}S")
}

/** Section heading with an icon picked by name ("brush", "globe"; anything else a gear). */
@Composable
fun SettingsSectionHeader(title: String, iconName: String) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Any unknown icon name falls back to the gear icon. The icon has no content description
        // because the title text follows it.
        Icon(
            imageVector = when (iconName) {
                "brush" -> Icons.Default.Brush
                "globe" -> Icons.Default.Language
                else -> Icons.Default.Settings
            },
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = BlinkBlue
        )
        // The title is drawn bold at 16sp, larger than the 13sp field labels.
        Text(text = title, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
}
