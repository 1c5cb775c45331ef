package com.example.ble_demo.ui.components.tabs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

// Shared button label contents for the solar controller tab: battery types and time actions.
internal object `ComposableSingletons$SolarControllerTabKt` {
    /**
     * Each label is stored once in this object, so the same lambda instance is passed on every
     * recomposition. The four battery-type labels use 10.sp.
     */
    internal val lambda_1: @Composable (RowScope.() -> Unit) = { Text("密封铅酸", fontSize = 10.sp) }
    internal val lambda_2: @Composable (RowScope.() -> Unit) = { Text("胶体电池", fontSize = 10.sp) }
    internal val lambda_3: @Composable (RowScope.() -> Unit) = { Text("锂电池", fontSize = 10.sp) }
    internal val lambda_4: @Composable (RowScope.() -> Unit) = { Text("开口铅酸", fontSize = 10.sp) }
    /**
     * The time-action labels use 12.sp, larger than the battery-type labels.
     */
    internal val lambda_5: @Composable (RowScope.() -> Unit) = { Text("读取时间", fontSize = 12.sp) }
    internal val lambda_6: @Composable (RowScope.() -> Unit) = { Text("同步时间", fontSize = 12.sp) }
    internal val lambda_7: @Composable (RowScope.() -> Unit) = { Text("设置当前时间", fontSize = 12.sp) }
    internal val lambda_8: @Composable (RowScope.() -> Unit) = { Text("时间状态", fontSize = 12.sp) }
    internal val lambda_9: @Composable (RowScope.() -> Unit) = { Text("测试时间同步", fontSize = 12.sp) }
}
