/*
 * Builds a two-page settings screen for a solar controller: a tab row switches between the battery
 * and load parameter pages, each shown in a lazy list that ends with a footer, above a white
 * bottom bar. SettingsTab keeps the local state: the selected page, the last written battery type
 * and series, and a pending battery type and load pair with a dialog flag. It hands the state
 * holders themselves to SettingsTabSurface. The sync dialog is drawn only when both pending values
 * are non-null and the flag is true, and either of its choices clears all three. SettingsCard is a
 * shared white rounded card with an optional title header.
 */
package com.example.ble_demo.ui.components

import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.ble_demo.ble.BluetoothSolarData
import com.example.ble_demo.model.BatteryData
import com.example.ble_demo.model.BatteryType
import com.example.ble_demo.model.LoadData
import com.example.ble_demo.model.SolarControllerData
import com.example.ble_demo.model.SystemVoltage
import com.example.ble_demo.model.UsbData
import com.example.ble_demo.ui.theme.appPageBackgroundBrush
import com.example.ble_demo.ui.theme.BlinkBlue

@Composable
fun SettingsTab(
    controllerData: SolarControllerData,
    bluetoothData: BluetoothSolarData,
    language: String,
    systemVoltages: List<SystemVoltage> = listOf(SystemVoltage.AUTO, SystemVoltage.V12, SystemVoltage.V24),
    batteryTypeDropdownExpandRequestToken: Int = 0,
    onBatteryTypeDropdownExpandRequestConsumed: () -> Unit = {},
    onRefresh: () -> Unit = {},
    onBatteryDataChange: (BatteryData) -> Unit,
    onLoadDataChange: (LoadData) -> Unit,
    onUsbDataChange: (UsbData) -> Unit,
    onSendCommand: (String) -> Unit,
    onBatteryConfigDone: () -> Unit = {},
    onLoadConfigDone: () -> Unit = {},
    onStartEqualization: () -> Unit = {},
    onStopEqualization: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    // Index 0 is the battery page and 1 is the load page, matching the order of tabTitles and the
    // branches of the when below.
    val selectedTab = remember { mutableIntStateOf(0) }
    // 收到展开电池类型下拉框的请求时切回电池参数页
    LaunchedEffect(batteryTypeDropdownExpandRequestToken) {
        // The default token of 0 means no request. The effect is keyed on the token, so it reruns
        // only when the value changes; passing the same positive token again will not switch pages
        // a second time.
        if (batteryTypeDropdownExpandRequestToken > 0) {
            selectedTab.intValue = 0
        }
    }

    // 本地状态
    val tabTitles = listOf(
        "电池参数",
        "负载参数"
    )

    // These remember calls have no key, so they keep the values read at the first composition;
    // later changes to controllerData do not reset them, and only code that writes the state can
    // update them.
    val lastWrittenBatteryType = remember { mutableStateOf(controllerData.battery.type) }
    val lastWrittenBatterySeries = remember { mutableStateOf(controllerData.battery.config.lithium24VSeries) }

    // 对话框状态管理
    val showDialog = remember { mutableStateOf(false) }
    // This pairs with pendingBatteryType and showDialog; the dialog at the end of SettingsTab
    // needs all three to be set before it is shown.
    val pendingLoadData = remember { mutableStateOf<LoadData?>(null) }
    // When this is null, the dialog block is skipped even if showDialog is true.
    val pendingBatteryType = remember { mutableStateOf<BatteryType?>(null) }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(appPageBackgroundBrush),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Tab导航
        TabRow(
            selectedTabIndex = selectedTab.intValue,
            modifier = Modifier.padding(horizontal = 16.dp),
            containerColor = Color.White,
            contentColor = BlinkBlue
        ) {
            // Each tab's position in tabTitles becomes its index, so reordering the titles also
            // changes which content branch and which page index the expand request selects.
            tabTitles.forEachIndexed { index, title ->
                Tab(
                    selected = selectedTab.intValue == index,
                    onClick = { selectedTab.intValue = index },
                    text = {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(4.dp)
                        ) {
                            val icon = when (index) {
                                0 -> Icons.Default.Settings
                                1 -> Icons.Default.Settings
                                else -> Icons.Default.Settings
                            }

                            // The content description is null because the title Text next to it
                            // already labels the tab. The tint follows the same selected/grey rule
                            // as the text.
                            Icon(
                                imageVector = icon,
                                contentDescription = null,
                                modifier = Modifier.size(20.dp),
                                tint = if (selectedTab.intValue == index) BlinkBlue else Color(0xFF666666)
                            )

                            // The selected tab is bold and BlinkBlue, and the others are normal
                            // weight and grey #666666, so the color logic is repeated here and on
                            // the icon.
                            Text(
                                text = title,
                                fontWeight = if (selectedTab.intValue == index) FontWeight.Bold else FontWeight.Normal,
                                color = if (selectedTab.intValue == index) BlinkBlue else Color(0xFF666666)
                            )
                        }
                    }
                )
            }
        }

        // 内容区域
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            contentAlignment = Alignment.TopStart
        ) {
            // The list holds one item for the active page plus the footer, so the 20 dp spacing
            // only separates the page content from the footer.
            LazyColumn(
                verticalArrangement = Arrangement.spacedBy(20.dp),
                modifier = Modifier
                    .fillMaxSize()
                    .padding(16.dp)
            ) {
                // Only indices 0 and 1 add page content; any other value would show just the
                // footer.
                when (selectedTab.intValue) {
                    0 -> { // 电池参数
                            item {
                            // The expand request token and its consumed callback are passed to
                            // this page only, so the request takes effect after the effect above
                            // has switched to index 0.
                            BatteryParamsItem(
                                controllerData = controllerData,
                                bluetoothData = bluetoothData,
                                systemVoltages = systemVoltages,
                                language = language,
                                requestToken = batteryTypeDropdownExpandRequestToken,
                                onRequestConsumed = onBatteryTypeDropdownExpandRequestConsumed,
                                onRefresh = onRefresh,
                                onBatteryDataChange = onBatteryDataChange,
                                onSendCommand = onSendCommand,
                                onBatteryConfigDone = onBatteryConfigDone,
                                onLoadConfigDone = onLoadConfigDone,
                                onStartEqualization = onStartEqualization,
                                onStopEqualization = onStopEqualization
                            )
                        }
                    }

                    1 -> { // 负载参数
                        item {
                            // The load page gets no refresh or done callbacks. It reports edits
                            // through onLoadDataChange and writes to the device through
                            // onSendCommand.
                            LoadParamsItem(
                                bluetoothData = bluetoothData,
                                controllerData = controllerData,
                                onLoadDataChange = onLoadDataChange,
                                onSendCommand = onSendCommand,
                                language = language
                            )
                        }
                    }

                }

                // The footer is added after the when, so it appears on both pages.
                item {
                    SettingsTabFooter()
                }
            }
        }

        // 底部同步按钮区域
        Surface(
            modifier = Modifier.fillMaxWidth(),
            color = Color.White,
            shadowElevation = 6.dp
        ) {
            // The MutableState objects are passed rather than their values, so SettingsTabSurface
            // shares the same state as this composable and can change the selected page, the
            // pending values and the dialog flag.
            SettingsTabSurface(
                onSendCommand = onSendCommand,
                controllerData = controllerData,
                bluetoothData = bluetoothData,
                selectedTab = selectedTab,
                lastWrittenBatterySeries = lastWrittenBatterySeries,
                lastWrittenBatteryType = lastWrittenBatteryType,
                pendingBatteryType = pendingBatteryType,
                pendingLoadData = pendingLoadData,
                showDialog = showDialog
            )
        }

    }

    // 参数同步决策对话框
    pendingBatteryType.value?.let { pendingType ->
        pendingLoadData.value?.let { pendingLoad ->
            if (showDialog.value) {
                // 传递当前负载参数和推荐负载参数
                LoadParamSyncDialog(
                    pendingBatteryType = pendingType,
                    currentBatteryType = controllerData.battery.type,
                    systemVoltage = controllerData.battery.systemVoltage,
                    batteryVoltage = bluetoothData.batteryVoltage,
                    language = language,
                    currentLoadData = controllerData.load, // 当前负载参数
                    recommendedLoadData = pendingLoad, // 推荐负载参数
                    onConfirmSyncLoadParam = {
                        // 使用用户选择的推荐参数
                        onLoadDataChange(pendingLoadData.value!!)
                        onSendCommand(generateLoadConfigCommand(pendingLoadData.value!!))
                        log("📋 [参数同步] 使用推荐负载参数并写入设备")

                        // 延迟1秒后自动读取负载参数
                        Handler(Looper.getMainLooper()).postDelayed({
                            // The confirm handler has already used pendingLoadData.value!! to
                            // update and write the load before it clears the pending state.
                            // Clearing it first would make those reads throw. This delayed
                            // read-back runs 1000 ms later on the main looper and outside
                            // composition, so it is still sent if the dialog or screen is gone by
                            // then.
                            onSendCommand("\$CFG,GET_LOAD")
                            log("📋 [自动同步] 负载参数写入完成，自动重新读取参数")
                        }, 1000)

                        // 清空状态后对话框关闭
                        showDialog.value = false
                        pendingLoadData.value = null
                        pendingBatteryType.value = null
                    },
                    onDismiss = {
                        showDialog.value = false
                        pendingLoadData.value = null
                        pendingBatteryType.value = null
                    }
                )
            }
        }
    }
}

/**
 * Used as a container by the settings pages. The title header is optional, and content is always
 * drawn below it.
 */
@Composable
fun SettingsCard(
    title: String = "",
    icon: ImageVector? = null,
    backgroundColor: Color = Color.Transparent,
    content: @Composable () -> Unit
) {
    // The card container is always white, so the backgroundColor parameter only tints the inner
    // Column, and the default Transparent leaves the white showing.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        // The background is applied before the padding, so it fills the whole padded area, not
        // just the content inside the 16 dp inset.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(backgroundColor)
                .padding(16.dp)
        ) {
            // An empty title, which is the default, skips the whole header row, so an icon passed
            // without a title is never shown.
            if (title.isNotEmpty()) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // With no icon, the row holds only the title and the 8 dp spacing is not used.
                    icon?.let {
                        Icon(
                            imageVector = it,
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = BlinkBlue
                        )
                    }
                    Text(
                        text = title,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
            // Content comes right after the header with no extra spacing, so callers add their own
            // gap if they need one.
            content()
        }
    }
}
