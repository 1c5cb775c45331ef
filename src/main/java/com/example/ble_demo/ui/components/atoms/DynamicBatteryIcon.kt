/*
 * Draws a 24 dp battery icon on a Canvas whose fill height and colour follow a 0–100 battery
 * level. The body, terminal cap and fill are all sized as fractions of the canvas, so they scale
 * together. The fill is drawn last so it sits on top of the grey body, and charging overrides the
 * level-based colour with green.
 */
package com.example.ble_demo.ui.components.atoms

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * 动态电池图标
 * 根据电量百分比动态显示填充高度和颜色
 */
@Composable
fun DynamicBatteryIcon(
    batteryLevel: Int,
    isCharging: Boolean = false,
    modifier: Modifier = Modifier
) {
    Canvas(
        modifier = modifier.size(24.dp)
    ) {
        // The body takes 80% of the width and 90% of the height, centred, which leaves a 5% gap
        // above and below.
        val batteryWidth = size.width * 0.8f
        val batteryHeight = size.height * 0.9f
        val batteryLeft = (size.width - batteryWidth) / 2
        val batteryTop = (size.height - batteryHeight) / 2
        val batteryBottom = batteryTop + batteryHeight

        // 绘制电池外壳
        drawRoundRect(
            color = Color(0xFF757575),
            topLeft = Offset(batteryLeft, batteryTop),
            size = Size(batteryWidth, batteryHeight),
            cornerRadius = CornerRadius(2.dp.toPx())
        )

        // 绘制电池顶部端口
        val capWidth = batteryWidth * 0.3f
        // The cap is 30% of the body width, centred horizontally, and placed directly above the
        // body's top edge.
        val capHeight = size.height * 0.08f
        val capLeft = (size.width - capWidth) / 2
        val capTop = batteryTop - capHeight

        drawRoundRect(
            color = Color(0xFF757575),
            topLeft = Offset(capLeft, capTop),
            size = Size(capWidth, capHeight),
            cornerRadius = CornerRadius(1.dp.toPx())
        )

        // 绘制电量填充
        val fillPercentage = (batteryLevel / 100f).coerceIn(0f, 1f)
        // Levels outside 0–100 are clamped first. At most 90% of the body height is filled,
        // anchored 5% above the body's bottom; for example, level 50 fills 45% of the body height.
        val fillHeight = batteryHeight * 0.9f * fillPercentage // 留一点边距
        val fillTop = batteryBottom - fillHeight - (batteryHeight * 0.05f)

        // A level of 0 or below gives zero height, so no fill is drawn.
        if (fillHeight > 0) {
            drawRoundRect(
                color = if (isCharging) {
                    Color(0xFF4CAF50) // 充电时统一绿色
                } else {
                    // 根据电量百分比动态变色
                    when {
                        // When not charging, the colour comes from thresholds at 80, 50 and 20;
                        // for example, 65 is blue and 15 is red.
                        batteryLevel >= 80 -> Color(0xFF4CAF50)
                        batteryLevel >= 50 -> Color(0xFF2196F3)
                        batteryLevel >= 20 -> Color(0xFFFF9800)
                        else -> Color(0xFFF44336)
                    }
                },
                topLeft = Offset(batteryLeft + (batteryWidth * 0.05f), fillTop),
                size = Size(batteryWidth * 0.9f, fillHeight),
                cornerRadius = CornerRadius(1.dp.toPx())
            )
        }
    }
}
