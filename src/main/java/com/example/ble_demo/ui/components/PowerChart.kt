/*
 * Draws a card that plots PV power and battery power (battery voltage times current) against
 * seconds elapsed since the first sample, over a grey 6×6 grid with watt and second labels, and
 * shows the latest values in two indicators below the chart. PowerChart chooses the chart's aspect
 * ratio and the second indicator's label from productCapabilities.isMppt, then hands the samples
 * to PowerChartCanvas. The canvas works out the shared scaling once: relative seconds, maxX, a
 * padded Y range minY..maxY and the plot rectangle. It passes those same values to the grid,
 * label, curve and dot helpers, so every layer lines up. Layers are painted in order: grid,
 * labels, PV curve, battery curve, then dots on top.
 */
package com.example.ble_demo.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ble_demo.data.RealtimeDataPoint
import com.example.ble_demo.model.MpptTestStatus
import com.example.ble_demo.utils.ProductCapabilities
import kotlin.math.max

/**
 * 功率图表组件（灰色网格）
 * 
 * X轴：时间（秒），Y轴：功率（W）
 *
 * @param realtimeDataPoints 实时数据点列表
 * @param modifier Modifier修饰符
 * @param language 语言，默认 zh
 * @param productCapabilities 产品能力
 * @param title 图表标题（可选）
 * @param status MPPT 测试状态
 * @param onSelected 用户选中变更回调
 */
@Composable
fun PowerChart(
    realtimeDataPoints: List<RealtimeDataPoint>,
    modifier: Modifier = Modifier,
    language: String = "zh",
    productCapabilities: ProductCapabilities,
    title: String = "",
    status: MpptTestStatus = MpptTestStatus(),
    onSelected: ((String) -> Unit)? = null
) {
    // The flag changes only the chart shape and the second indicator's label; both branches read
    // the newest sample the same way.
    val isMpptMode = productCapabilities.isMppt
    
    Card(
        modifier = modifier
            .fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
    ) {
        // aspectRatio derives the height from the width: a 360 px wide chart is 360 px tall in
        // MPPT mode and about 202.5 px tall otherwise.
        PowerChartCanvas(
            realtimeDataPoints = realtimeDataPoints,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(if (isMpptMode) 1.0f else 16f / 9f)
        )
        
        if (isMpptMode) {
            // MPPT模式：PV + VOUT 两个指标
            Spacer(modifier = Modifier.height(8.dp))
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                PowerIndicator(
                    label = "PV",
                    color = Color(0xFFFF9800),
                    power = realtimeDataPoints.lastOrNull()?.solarPanel?.power
                )
                PowerIndicator(
                    label = "VOUT",
                    color = Color(0xFF4CAF50),
                    power = realtimeDataPoints.lastOrNull()?.let {
                        // Output power uses the same voltage × current product as the battery
                        // curve, e.g. 12.5 V × 2 A = 25 W; it is null when the list is empty.
                        it.battery.voltage * it.battery.current
                    }
                )
            }
        } else {
            // 普通模式：PV和Battery两个指标
            Spacer(modifier = Modifier.height(8.dp))
            // Both indicators read this one newest sample, so PV and Battery always show the same
            // instant.
            val lastData = realtimeDataPoints.lastOrNull()
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp),
                horizontalArrangement = Arrangement.SpaceEvenly
            ) {
                PowerIndicator(
                    label = "PV",
                    color = Color(0xFFFF9800),
                    power = lastData?.solarPanel?.power
                )
                PowerIndicator(
                    label = "Battery",
                    color = Color(0xFF4CAF50),
                    power = lastData?.let { it.battery.voltage * it.battery.current }
                )
            }
        }
    }
}

/**
 * 功率图表Canvas：网格、坐标轴标签、PV与Battery功率曲线及数据点
 */
@Composable
private fun PowerChartCanvas(
    realtimeDataPoints: List<RealtimeDataPoint>,
    modifier: Modifier = Modifier
) {
    val density = LocalDensity.current
    
    // Timestamps are taken as milliseconds and made relative to the first sample; with an empty
    // list the base is 0 and nothing is drawn anyway.
    val firstTimestamp = realtimeDataPoints.firstOrNull()?.timestamp ?: 0L
    // Timestamps 1000, 2500 and 7000 become 0, 1.5 and 6.0 seconds.
    val relativeSeconds = realtimeDataPoints.map { (it.timestamp - firstTimestamp) / 1000.0f }
    // The span comes from the last element, so it is right only when samples are in time order.
    // The floor of 1 keeps the x division finite when there is one sample or all timestamps are
    // equal.
    val maxX = max(relativeSeconds.lastOrNull() ?: 1f, 1f)

    Canvas(modifier = modifier) {
        // An empty list draws nothing at all, not even the grid.
        if (realtimeDataPoints.isEmpty()) return@Canvas
        
        val leftPad = 40.dp.toPx()
        val rightPad = 6.dp.toPx()
        val topPad = 10.dp.toPx()
        val bottomPad = 26.dp.toPx()
        // Both plot sizes are clamped to at least 1 px so a tiny canvas cannot give a zero or
        // negative size.
        val chartW = max(size.width - leftPad - rightPad, 1f)
        val chartH = max(size.height - topPad - bottomPad, 1f)
        
        // 计算功率范围（包含PV和Battery功率，并支持负功率）
        val pvPowers = realtimeDataPoints.map { it.solarPanel.power }
        val batteryPowers = realtimeDataPoints.map { it.battery.voltage * it.battery.current }
        val allPowers = pvPowers + batteryPowers
        
        // Clamping against 0 keeps the zero-watt level inside the axis. For example, powers 20..80
        // give minPower 0 and maxPower 80.
        val maxPower = maxOf(allPowers.maxOrNull() ?: 0f, 0f)
        val minPower = minOf(allPowers.minOrNull() ?: 0f, 0f)
        
        // 计算Y轴范围，支持负值
        val rawRange = maxPower - minPower
        // The padding is 8% of the range (the range counted as at least 1) and never below 2 W.
        // Range 0..80 gives 6.4, so the axis runs from -6.4 to 86.4; range 0..10 gives 2, so it
        // runs from -2 to 12. The full range is therefore always at least 4 W.
        val paddingValue = maxOf(rawRange.coerceAtLeast(1f) * 0.08f, 2f)
        val minY = minPower - paddingValue
        val maxY = maxPower + paddingValue
        
        // 绘制网格
        drawPowerTimeGrid(leftPad, topPad, chartW, chartH)
        
        // 绘制坐标轴标签
        drawPowerTimeAxisLabels(
            leftPad = leftPad,
            topPad = topPad,
            chartW = chartW,
            chartH = chartH,
            maxY = maxY,
            minY = minY,
            maxX = maxX,
            density = density
        )
        
        // 绘制PV功率曲线（橙色）
        drawSolarPowerCurve(
            dataPoints = realtimeDataPoints,
            relativeSeconds = relativeSeconds,
            maxX = maxX,
            leftPad = leftPad,
            topPad = topPad,
            chartW = chartW,
            chartH = chartH,
            maxY = maxY,
            minY = minY
        )
        
        // 绘制Battery功率曲线（绿色）
        drawBatteryPowerCurve(
            dataPoints = realtimeDataPoints,
            relativeSeconds = relativeSeconds,
            maxX = maxX,
            leftPad = leftPad,
            topPad = topPad,
            chartW = chartW,
            chartH = chartH,
            maxY = maxY,
            minY = minY
        )
        
        // 绘制数据点
        drawPowerDataPoints(
            dataPoints = realtimeDataPoints,
            relativeSeconds = relativeSeconds,
            maxX = maxX,
            leftPad = leftPad,
            topPad = topPad,
            chartW = chartW,
            chartH = chartH,
            maxY = maxY,
            minY = minY
        )
    }
}

/**
 * 绘制功率时间网格（灰色网格样式）
 */
private fun DrawScope.drawPowerTimeGrid(
    leftPad: Float,
    topPad: Float,
    chartW: Float,
    chartH: Float
) {
    val gridColor = Color(0xFFE0E0E0) // 浅灰色网格
    val strokeWidth = 1.dp.toPx()
    
    // These counts must match xGridCount and yGridCount in drawPowerTimeAxisLabels, or the labels
    // drift off the grid lines.
    val xGridCount = 6 // X轴网格数量
    val yGridCount = 6 // Y轴网格数量
    
    // 绘制垂直线（X轴网格）
    for (i in 0..xGridCount) {
        // chartW * i is a Float, so the division is not truncated; i runs 0..6 and gives 7 lines
        // that include both edges.
        val x = leftPad + (chartW * i / xGridCount)
        drawLine(
            color = gridColor,
            start = Offset(x, topPad),
            end = Offset(x, topPad + chartH),
            strokeWidth = strokeWidth
        )
    }
    
    // 绘制水平线（Y轴网格）
    for (i in 0..yGridCount) {
        // Lines are counted from the bottom edge upward, the same way the Y labels are placed.
        val y = topPad + chartH - (chartH * i / yGridCount)
        drawLine(
            color = gridColor,
            start = Offset(leftPad, y),
            end = Offset(leftPad + chartW, y),
            strokeWidth = strokeWidth
        )
    }
}

/**
 * 绘制坐标轴标签
 */
private fun DrawScope.drawPowerTimeAxisLabels(
    leftPad: Float,
    topPad: Float,
    chartW: Float,
    chartH: Float,
    maxY: Float,
    minY: Float,
    maxX: Float,
    density: Density
) {
    // A framework Paint is needed because the text goes straight to the native canvas; 10 sp is
    // turned into pixels with the density captured in composition.
    val axisPaint = Paint().asFrameworkPaint().apply {
        color = android.graphics.Color.parseColor("#666666") // 深灰色标签
        textSize = with(density) { 10.sp.toPx() }
        textAlign = android.graphics.Paint.Align.RIGHT
        isAntiAlias = true
    }
    
    val xGridCount = 6
    val yGridCount = 6
    val valueRange = maxY - minY
    
    // Y轴标签（功率，W）
    for (i in 0..yGridCount) {
        val y = topPad + chartH - (chartH * i / yGridCount)
        // With -6.4..86.4 each step is about 15.47, so the labels read -6, 9, 25, 40, 55, 71 and
        // 86 W after %.0f rounding.
        val value = minY + (valueRange * i / yGridCount)
        
        // Right alignment ends each label 6 px left of the plot, and the 4 px shift moves the
        // baseline down so the text sits roughly centred on its grid line.
        drawContext.canvas.nativeCanvas.drawText(
            "${"%.0f".format(value)}W",
            leftPad - 6f,
            y + 4f,
            axisPaint
        )
    }
    
    // X轴标签（时间，s）
    axisPaint.textAlign = android.graphics.Paint.Align.CENTER
    for (i in 0..xGridCount) {
        val x = leftPad + (chartW * i / xGridCount)
        // toInt truncates: with maxX 5 the first inner tick is 0.83, which is labelled "0s".
        val timeValue = maxX * i / xGridCount
        
        // 首尾长标签避免被裁切
        axisPaint.textAlign = when (i) {
            // The first label is left-aligned and the last right-aligned so they extend inward and
            // are not clipped at the edges.
            0 -> android.graphics.Paint.Align.LEFT
            xGridCount -> android.graphics.Paint.Align.RIGHT
            else -> android.graphics.Paint.Align.CENTER
        }
        
        // The label baseline is 30 raw pixels below the plot, while the space reserved below it is
        // 26 dp.
        drawContext.canvas.nativeCanvas.drawText(
            "${timeValue.toInt()}s",
            x,
            topPad + chartH + 30f,
            axisPaint
        )
    }
}

/**
 * 绘制太阳能功率曲线（橙色）
 */
private fun DrawScope.drawSolarPowerCurve(
    dataPoints: List<RealtimeDataPoint>,
    relativeSeconds: List<Float>,
    maxX: Float,
    leftPad: Float,
    topPad: Float,
    chartW: Float,
    chartH: Float,
    maxY: Float,
    minY: Float
) {
    // At least two samples are needed to form a line; a single sample appears only as a dot.
    if (dataPoints.size < 2) return
    
    val path = Path()
    val valueRange = maxY - minY
    
    dataPoints.forEachIndexed { index, dataPoint ->
        val x = leftPad + (relativeSeconds[index] / maxX) * chartW
        val power = dataPoint.solarPanel.power
        // The power is mapped linearly from minY..maxY to the bottom..top of the plot. 40 W on
        // -6.4..86.4 gives a ratio of 0.5, so it lands at the middle height. The 0.5 fallback
        // applies only when the range is not positive.
        val y = topPad + chartH - (valueRange.takeIf { it > 0 }?.let { (power - minY) / it } ?: 0.5f) * chartH
        
        // The first point starts the path and each later point extends it, making one unbroken
        // polyline.
        if (index == 0) {
            path.moveTo(x, y)
        } else {
            path.lineTo(x, y)
        }
    }
    
    drawPath(
        path = path,
        color = Color(0xFFFF9800), // 橙色
        style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round)
    )
}

/**
 * 绘制蓄电池功率曲线（绿色）
 */
private fun DrawScope.drawBatteryPowerCurve(
    dataPoints: List<RealtimeDataPoint>,
    relativeSeconds: List<Float>,
    maxX: Float,
    leftPad: Float,
    topPad: Float,
    chartW: Float,
    chartH: Float,
    maxY: Float,
    minY: Float
) {
    if (dataPoints.size < 2) return
    
    val path = Path()
    val valueRange = maxY - minY
    
    dataPoints.forEachIndexed { index, dataPoint ->
        val x = leftPad + (relativeSeconds[index] / maxX) * chartW
        // The sign follows the current, so a negative current plots below the zero-watt level that
        // the range always contains.
        val power = dataPoint.battery.voltage * dataPoint.battery.current
        val y = topPad + chartH - (valueRange.takeIf { it > 0 }?.let { (power - minY) / it } ?: 0.5f) * chartH
        
        if (index == 0) {
            path.moveTo(x, y)
        } else {
            path.lineTo(x, y)
        }
    }
    
    drawPath(
        path = path,
        color = Color(0xFF4CAF50), // 绿色
        style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round)
    )
}

/**
 * 绘制功率数据点
 */
private fun DrawScope.drawPowerDataPoints(
    dataPoints: List<RealtimeDataPoint>,
    relativeSeconds: List<Float>,
    maxX: Float,
    leftPad: Float,
    topPad: Float,
    chartW: Float,
    chartH: Float,
    maxY: Float,
    minY: Float
) {
    val valueRange = maxY - minY
    
    // Unlike the curves, dots are drawn even for a single sample, using the same x and y mapping
    // so they sit exactly on the lines.
    dataPoints.forEachIndexed { index, dataPoint ->
        val x = leftPad + (relativeSeconds[index] / maxX) * chartW
        
        // PV数据点（橙色）
        val pvPower = dataPoint.solarPanel.power
        val pvY = topPad + chartH - (valueRange.takeIf { it > 0 }?.let { (pvPower - minY) / it } ?: 0.5f) * chartH
        drawCircle(
            color = Color(0xFFFF9800),
            radius = 1.5.dp.toPx(),
            center = Offset(x, pvY)
        )
        
        // Battery数据点（绿色）
        val batteryPower = dataPoint.battery.voltage * dataPoint.battery.current
        val batteryY = topPad + chartH - (valueRange.takeIf { it > 0 }?.let { (batteryPower - minY) / it } ?: 0.5f) * chartH
        drawCircle(
            color = Color(0xFF4CAF50),
            radius = 1.5.dp.toPx(),
            center = Offset(x, batteryY)
        )
    }
}
