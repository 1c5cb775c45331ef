/*
 * Renders a card that summarises a voltage-against-capacity record: a title with a legend, two
 * rows of statistics and a canvas chart, or an empty-state message when there are no points.
 * Points are split by their phase field, 0 for the discharge segment and 1 for the charge segment.
 * Each segment gets its own capacity range, both in the statistics and on its own horizontal axis.
 * The canvas puts the discharge axis over the left 40% of the plot and the charge axis over the
 * right 60%, with a fixed gap between them, while both share one voltage axis. mapX turns a
 * point's capacity into a pixel x within its segment, and the private formatters set the decimals
 * of the capacity text.
 */
package com.example.ble_demo.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Text comes from StringResources, keyed by name and the given language. All figures and curves
 * come from dataPoints alone: its list order is the drawing order of each curve, and its first
 * element supplies the start voltage.
 */
@Composable
fun VoltageCapacityChart(
    dataPoints: List<VoltageCapacityPoint>,
    language: String,
    modifier: Modifier = Modifier
) {
    // The card has a fixed 420 dp height. The chart box below takes whatever height the header and
    // statistics leave, so with no points, where the statistics are skipped, the box grows.
    Card(
        modifier = modifier
            .fillMaxWidth()
            .height(420.dp),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(12.dp)
        ) {
            // 标题和图例
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = StringResources.getString("voltageCapacityCurve", language),
                    color = Color(0xFF333333),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
                
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // 图例说明
                    LegendItem(color = Color(0xFF42A5F5), text = "V-Ah")
                }
            }
            
            Spacer(modifier = Modifier.height(8.dp))
            
            // 统计信息卡片行
            if (dataPoints.isNotEmpty()) {
                // 计算分段容量统计
                val phase0Points = dataPoints.filter { it.phase == 0 }
                val phase1Points = dataPoints.filter { it.phase == 1 }
                
                // 放电容量统计
                val dischargeMin = phase0Points.minOfOrNull { it.capacity } ?: 0f
                val dischargeMax = phase0Points.maxOfOrNull { it.capacity } ?: 0f
                // The capacity of a segment is its span rather than its last value: discharge
                // readings from 0.2 to 2.6 Ah give 2.4 Ah. A phase with no points falls back to 0
                // for both ends and reports 0. coerceAtLeast keeps the result from going negative.
                val dischargeCapacity = (dischargeMax - dischargeMin).coerceAtLeast(0f)
                
                // 充电容量统计
                val chargeMin = phase1Points.minOfOrNull { it.capacity } ?: 0f
                val chargeMax = phase1Points.maxOfOrNull { it.capacity } ?: 0f
                // The charge segment uses the same span rule; for example, readings from 0.5 to
                // 2.4 Ah give 1.9 Ah.
                val chargeCapacity = (chargeMax - chargeMin).coerceAtLeast(0f)
                
                // 估计 95% 容量：充电容量 ÷ 0.95
                val estimatedCapacity = if (chargeCapacity > 0f) chargeCapacity / 0.95f else 0f

                // The largest of the three figures chooses one decimal count for all of them, so
                // they line up. With a 1.9 Ah charge the estimate is 2.0 Ah, the reference is 2.0,
                // and every value prints with 2 decimals. If all three stay below 1, each gets 3
                // decimals, such as 0.760 Ah.
                val capacityScaleRef = maxOf(dischargeCapacity, maxOf(chargeCapacity, estimatedCapacity))
                
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    // Modifier.weight(1f) on each of the three items splits the row into equal
                    // thirds, whatever the text length.
                    StatItem(
                        label = StringResources.getString("dischargeCapacity", language),
                        value = formatCapacityAh(capacityScaleRef, dischargeCapacity),
                        color = Color(0xFF4CAF50),
                        modifier = Modifier.weight(1f)
                    )
                    StatItem(
                        label = StringResources.getString("chargeCapacity", language),
                        value = formatCapacityAh(capacityScaleRef, chargeCapacity),
                        color = Color(0xFF42A5F5),
                        modifier = Modifier.weight(1f)
                    )
                    StatItem(
                        label = StringResources.getString("estimatedCapacity95", language),
                        value = formatCapacityAh(capacityScaleRef, estimatedCapacity),
                        color = Color(0xFFFF9800),
                        modifier = Modifier.weight(1f)
                    )
                }
                
                // 提示信息
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = StringResources.getString("estimatedCapacityHint95", language),
                    modifier = Modifier.fillMaxWidth(),
                    color = Color(0xFF9E9E9E),
                    fontSize = 11.sp,
                    textAlign = TextAlign.Center
                )
                
                // These calls sit inside the isNotEmpty branch, so first, minOf and maxOf never
                // meet an empty list. They read every point regardless of phase. The start voltage
                // is whichever point comes first in the list, not the one with the lowest
                // capacity.
                val startVoltage = dataPoints.first().voltage
                val minVoltage = dataPoints.minOf { it.voltage }
                val maxVoltage = dataPoints.maxOf { it.voltage }
                
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    StatItem(
                        label = StringResources.getString("startVoltage", language),
                        value = String.format("%.2fV", startVoltage),
                        color = Color(0xFF66BB6A),
                        modifier = Modifier.weight(1f)
                    )
                    StatItem(
                        label = StringResources.getString("minVoltageStat", language),
                        value = String.format("%.2fV", minVoltage),
                        color = Color(0xFF9E9E9E),
                        modifier = Modifier.weight(1f)
                    )
                    StatItem(
                        label = StringResources.getString("maxVoltageStat", language),
                        value = String.format("%.2fV", maxVoltage),
                        color = Color(0xFFEF5350),
                        modifier = Modifier.weight(1f)
                    )
                }
            }
            
            Spacer(modifier = Modifier.height(12.dp))
            
            // 图表内容区域
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .background(
                        color = Color(0xFFF8F9FA),
                        shape = RoundedCornerShape(8.dp)
                    )
                    .padding(8.dp)
            ) {
                // This branch keeps the canvas from ever receiving an empty list, so the canvas's
                // own empty-list fallback values are never used by this caller.
                if (dataPoints.isEmpty()) {
                    // 空状态
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        Column(
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Text(
                                text = StringResources.getString("noData", language),
                                color = Color.Gray,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Medium
                            )
                            Text(
                                text = StringResources.getString("clickGetDataButton", language),
                                color = Color.LightGray,
                                fontSize = 14.sp
                            )
                        }
                    }
                } else {
                    // 双坐标图
                    VoltageCapacityChartCanvas(
                        points = dataPoints,
                        modifier = Modifier.fillMaxSize()
                    )
                }
            }
        }
    }
}

/**
 * Draws directly in pixels: the DrawScope size and every constant below are raw pixels, so
 * paddings, text sizes and stroke widths keep the same pixel size on every screen density. Each
 * curve is plotted only against its own phase's capacity range, while voltage uses one range
 * shared by all points.
 */
@Composable
private fun VoltageCapacityChartCanvas(
    points: List<VoltageCapacityPoint>,
    modifier: Modifier = Modifier
) {
    Canvas(modifier = modifier) {
        val canvasWidth = size.width
        val canvasHeight = size.height
        // The 110 px left padding holds the right-aligned voltage labels and the rotated axis
        // title. The 70 px bottom padding holds the capacity tick labels and the axis titles
        // beneath them.
        val paddingLeft = 110f
        val paddingTop = 30f
        val paddingRight = 40f
        val paddingBottom = 70f
        
        // Example: a 600 × 400 px canvas leaves a 450 × 300 px plot whose top-left corner is at
        // (110, 30).
        val chartWidth = canvasWidth - paddingLeft - paddingRight
        val chartHeight = canvasHeight - paddingTop - paddingBottom
        
        // 分离放电和充电数据，使用各自的容量范围
        val phase0Points = points.filter { it.phase == 0 }
        val phase1Points = points.filter { it.phase == 1 }
        
        // An empty phase falls back to 0 for both ends. That makes the later max > 0 tests fail,
        // so such a phase draws no curve and shows 0.00 on every tick.
        val phase0MaxCapacity = phase0Points.maxOfOrNull { it.capacity } ?: 0f
        val phase1MaxCapacity = phase1Points.maxOfOrNull { it.capacity } ?: 0f
        val phase0MinCapacity = phase0Points.minOfOrNull { it.capacity } ?: 0f
        val phase1MinCapacity = phase1Points.minOfOrNull { it.capacity } ?: 0f
        
        // Half a volt of headroom above and below keeps the extreme points off the plot edges. It
        // also makes the range at least 1 V, so the divisions by maxVoltage - minVoltage below
        // never divide by zero, even when all voltages are equal. The 15 and 11 defaults apply
        // only to an empty list.
        val maxVoltage = points.maxOfOrNull { it.voltage }?.plus(0.5f) ?: 15f
        val minVoltage = points.minOfOrNull { it.voltage }?.minus(0.5f) ?: 11f

        // 绘制网格
        val gridColor = Color(0xFFE0E0E0)
        
        // 电压轴栅格和标签
        for (i in 0..5) {
            // Six lines split the plot into five equal bands, with the top line at the highest
            // voltage. Labels step down from maxVoltage: for readings of 12.0 to 13.0 V the range
            // is 11.5 to 13.5, and the labels read 13.5, 13.1, 12.7, 12.3, 11.9 and 11.5 V.
            val y = paddingTop + i * (chartHeight / 5)
            drawLine(
                color = gridColor,
                start = Offset(paddingLeft, y),
                end = Offset(paddingLeft + chartWidth, y),
                strokeWidth = 1f
            )
            // Y轴标签（左侧：电压）
            drawContext.canvas.nativeCanvas.drawText(
                String.format("%.1fV", maxVoltage - (maxVoltage - minVoltage) * i / 5),
                paddingLeft - 18f,
                y + 7f,
                android.graphics.Paint().apply {
                    color = android.graphics.Color.parseColor("#666666")
                    textSize = 28f
                    textAlign = android.graphics.Paint.Align.RIGHT
                    isAntiAlias = true
                }
            )
        }
        
        // 重新计算绘图区域布局（添加中间间隔以分隔两组数据）
        val totalChartWidth = chartWidth - 24f  // 预留24px作为间隔
        // The 24 px gap is taken out before splitting, so discharge, gap and charge add up to the
        // whole plot width. With a 450 px plot, 426 px splits into 170.4 px and 255.6 px; the
        // charge axis starts at 110 + 170.4 + 24 = 304.4 and ends at 560, the plot's right edge.
        val dischargeWidth = totalChartWidth * 0.4f  // 放电区域宽度
        val chargeWidth = totalChartWidth * 0.6f    // 充电区域宽度
        val dischargeOriginX = paddingLeft  // 放电轴原点
        val gapWidth = 24f  // 间隔宽度
        val chargeOriginX = paddingLeft + dischargeWidth + gapWidth  // 充电轴原点
        
        // X轴 - 放电容量轴（左侧）
        val dischargeAxisBottomY = paddingTop + chartHeight
        for (i in 0..5) {
            // Ticks at i = 0..5 fall on both ends of the discharge area, so i = 5 lands on its
            // right edge, where the divider is drawn later.
            val x = dischargeOriginX + i * (dischargeWidth / 5)
            // Tick labels step linearly from the phase minimum to its maximum in fifths, as mapX
            // places the points. Example: 0.5 to 2.5 gives 0.50, 0.90 … 2.10. With no positive
            // maximum, every label reads 0.00.
            val capacity = if (phase0MaxCapacity > 0) phase0MinCapacity + (phase0MaxCapacity - phase0MinCapacity) * i / 5 else 0f
            
            // 基本网格线
            drawLine(
                color = gridColor,
                start = Offset(x, paddingTop),
                end = Offset(x, paddingTop + chartHeight),
                strokeWidth = 1f
            )
            
            // 最后一格不显示标签
            if (i != 5) {
                // The discharge axis's final tick would sit only the 24 px gap to the left of the
                // charge axis's first label, with both labels centred and 28 px high. Leaving it
                // out keeps the two labels from running together.
                drawContext.canvas.nativeCanvas.drawText(
                    formatCapacityTick(capacity),
                    x,
                    dischargeAxisBottomY + 35f,
                    android.graphics.Paint().apply {
                        color = android.graphics.Color.parseColor("#4CAF50")
                        textSize = 28f
                        textAlign = android.graphics.Paint.Align.CENTER
                        isAntiAlias = true
                    }
                )
            }
        }
        
        // X轴 - 充电容量轴（右侧）
        for (i in 0..5) {
            val x = chargeOriginX + i * (chargeWidth / 5)
            // The charge axis labels all six ticks, including both ends, with the same linear
            // min-to-max rule as the discharge axis. For example, 0.5 to 2.4 Ah gives 0.50, 0.88,
            // 1.26, 1.64, 2.02 and 2.40.
            val capacity = if (phase1MaxCapacity > 0) phase1MinCapacity + (phase1MaxCapacity - phase1MinCapacity) * i / 5 else 0f
            
            // 基本网格线
            drawLine(
                color = gridColor,
                start = Offset(x, paddingTop),
                end = Offset(x, paddingTop + chartHeight),
                strokeWidth = 1f
            )
            
            drawContext.canvas.nativeCanvas.drawText(
                formatCapacityTick(capacity),
                x,
                dischargeAxisBottomY + 35f,
                android.graphics.Paint().apply {
                    color = android.graphics.Color.parseColor("#42A5F5")  // 蓝色
                    textSize = 28f
                    textAlign = android.graphics.Paint.Align.CENTER
                    isAntiAlias = true
                }
            )
        }
        
        // 绘制放电容量曲线（绿色 #4CAF50）
        if (phase0Points.size >= 2 && phase0MaxCapacity > 0) {
            // A curve needs at least two points, to form a line, and a positive maximum capacity;
            // otherwise this segment shows neither line nor dots. Points are joined in list order,
            // so unsorted capacities make the line double back.
            val path = Path()
            
            // 第一个点
            val firstPoint = phase0Points.first()
            // mapX takes both segments' ranges and chooses by the point's own phase. Every point
            // here has phase 0, so it lands in the discharge area. dischargeOriginX +
            // dischargeWidth is passed as the end of that area, from which mapX adds the gap to
            // reach the charge side.
            val firstX = mapX(
                phase0MaxCapacity,
                phase0MinCapacity,
                dischargeOriginX,
                dischargeWidth,
                phase1MaxCapacity,
                phase1MinCapacity,
                dischargeOriginX + dischargeWidth,
                gapWidth,
                chargeWidth,
                firstPoint
            )
            // Voltage maps upward from the plot bottom. With a range of 11.5 to 13.5 V and a 300
            // px plot starting at y = 30, a 12.5 V point sits halfway and lands at 30 + 300 - 150
            // = 180.
            val firstY = paddingTop + chartHeight - (firstPoint.voltage - minVoltage) / (maxVoltage - minVoltage) * chartHeight
            path.moveTo(firstX, firstY)
            
            // 后续点
            for (i in 1 until phase0Points.size) {
                val point = phase0Points[i]
                val x = mapX(
                    phase0MaxCapacity,
                    phase0MinCapacity,
                    dischargeOriginX,
                    dischargeWidth,
                    phase1MaxCapacity,
                    phase1MinCapacity,
                    dischargeOriginX + dischargeWidth,
                    gapWidth,
                    chargeWidth,
                    point
                )
                val y = paddingTop + chartHeight - (point.voltage - minVoltage) / (maxVoltage - minVoltage) * chartHeight
                path.lineTo(x, y)
            }
            
            // The line is stroked before the dots so the dots cover its joints. The round cap
            // softens the two free ends.
            drawPath(
                path = path,
                color = Color(0xFF4CAF50),
                style = Stroke(width = 4f, cap = StrokeCap.Round)
            )
            
            // 绘制数据点
            for (point in phase0Points) {
                val x = mapX(
                    phase0MaxCapacity,
                    phase0MinCapacity,
                    dischargeOriginX,
                    dischargeWidth,
                    phase1MaxCapacity,
                    phase1MinCapacity,
                    dischargeOriginX + dischargeWidth,
                    gapWidth,
                    chargeWidth,
                    point
                )
                val y = paddingTop + chartHeight - (point.voltage - minVoltage) / (maxVoltage - minVoltage) * chartHeight
                
                // The white disc of radius 6 is drawn first and the coloured disc of radius 4 on
                // top, leaving a 2 px white ring that separates each dot from the line under it.
                // Swapping the order would hide the colour.
                drawCircle(
                    color = Color.White,
                    radius = 6f,
                    center = Offset(x, y)
                )
                drawCircle(
                    color = Color(0xFF4CAF50),
                    radius = 4f,
                    center = Offset(x, y)
                )
            }
        }
        
        // 绘制充电容量曲线（蓝色 #42A5F5，表示 V-Ah）
        if (phase1Points.size >= 2 && phase1MaxCapacity > 0) {
            // The phase 1 curve follows the same steps as the discharge curve. mapX receives
            // identical arguments, and each point's phase places it in the charge area, after the
            // gap.
            val path = Path()
            
            val firstPoint = phase1Points.first()
            val firstX = mapX(
                phase0MaxCapacity,
                phase0MinCapacity,
                dischargeOriginX,
                dischargeWidth,
                phase1MaxCapacity,
                phase1MinCapacity,
                dischargeOriginX + dischargeWidth,
                gapWidth,
                chargeWidth,
                firstPoint
            )
            val firstY = paddingTop + chartHeight - (firstPoint.voltage - minVoltage) / (maxVoltage - minVoltage) * chartHeight
            path.moveTo(firstX, firstY)
            
            for (i in 1 until phase1Points.size) {
                val point = phase1Points[i]
                val x = mapX(
                    phase0MaxCapacity,
                    phase0MinCapacity,
                    dischargeOriginX,
                    dischargeWidth,
                    phase1MaxCapacity,
                    phase1MinCapacity,
                    dischargeOriginX + dischargeWidth,
                    gapWidth,
                    chargeWidth,
                    point
                )
                val y = paddingTop + chartHeight - (point.voltage - minVoltage) / (maxVoltage - minVoltage) * chartHeight
                path.lineTo(x, y)
            }
            
            drawPath(
                path = path,
                color = Color(0xFF42A5F5),
                style = Stroke(width = 4f, cap = StrokeCap.Round)
            )
            
            for (point in phase1Points) {
                val x = mapX(
                    phase0MaxCapacity,
                    phase0MinCapacity,
                    dischargeOriginX,
                    dischargeWidth,
                    phase1MaxCapacity,
                    phase1MinCapacity,
                    dischargeOriginX + dischargeWidth,
                    gapWidth,
                    chargeWidth,
                    point
                )
                val y = paddingTop + chartHeight - (point.voltage - minVoltage) / (maxVoltage - minVoltage) * chartHeight
                
                drawCircle(
                    color = Color.White,
                    radius = 6f,
                    center = Offset(x, y)
                )
                drawCircle(
                    color = Color(0xFF42A5F5),
                    radius = 4f,
                    center = Offset(x, y)
                )
            }
        }
        
        // X轴标题（放电和充电分别标注）
        // 在底部Y区域，但尽量靠近刻度数字
        val nativeCanvas = drawContext.canvas.nativeCanvas
        // The titles sit on a baseline 8 px above the canvas bottom. That is below the tick
        // labels, whose baseline is 35 px under the plot, which with the 70 px padding is 35 px
        // above the canvas bottom.
        val labelY = canvasHeight - 8f
        
        // 放电容量标题（左下）
        nativeCanvas.drawText(
            "Discharge (Ah)",
            dischargeOriginX + dischargeWidth / 2,
            labelY,
            android.graphics.Paint().apply {
                color = android.graphics.Color.parseColor("#4CAF50")
                textSize = 28f
                textAlign = android.graphics.Paint.Align.CENTER
                isFakeBoldText = true
            }
        )
        
        // 充电容量标题（右下）
        nativeCanvas.drawText(
            "Charge (Ah)",
            chargeOriginX + chargeWidth / 2,
            labelY,
            android.graphics.Paint().apply {
                color = android.graphics.Color.parseColor("#42A5F5")
                textSize = 28f
                textAlign = android.graphics.Paint.Align.CENTER
                isFakeBoldText = true
            }
        )
        
        // 绘制分隔线（标记phase切换位置）
        drawLine(
            color = Color(0xFFBDBDBD),
            start = Offset(dischargeOriginX + dischargeWidth, paddingTop),
            end = Offset(dischargeOriginX + dischargeWidth, paddingTop + chartHeight),
            strokeWidth = 1f
        )
        // Together with the previous line, this marks both edges of the 24 px gap, at the end of
        // the discharge area and at the charge origin. The split between the two capacity scales
        // is therefore visible across the full plot height.
        drawLine(
            color = Color(0xFFBDBDBD),
            start = Offset(chargeOriginX, paddingTop),
            end = Offset(chargeOriginX, paddingTop + chartHeight),
            strokeWidth = 1f
        )
        
        // Y轴标题（电压）- 中间显示
        // The rotation turns the text to read bottom-to-top around its own center. save/restore
        // keeps the rotation from affecting anything drawn afterwards.
        nativeCanvas.save()
        // x = 18 lies inside the 110 px left padding, to the left of the voltage labels, which end
        // at paddingLeft - 18. After the rotation, the centred text runs vertically along the
        // middle of the plot.
        val labelX = 18f
        val centerY = paddingTop + chartHeight / 2
        nativeCanvas.rotate(-90f, labelX, centerY)
        nativeCanvas.drawText(
            "Voltage (V)",
            labelX,
            centerY,
            android.graphics.Paint().apply {
                color = android.graphics.Color.parseColor("#333333")
                textSize = 30f
                textAlign = android.graphics.Paint.Align.CENTER
                isFakeBoldText = true
            }
        )
        nativeCanvas.restore()
    }
}

/**
 * 格式化容量刻度标签
 * 始终返回2位小数
 */
private fun formatCapacityTick(capacity: Float): String {
    return String.format("%.2f", capacity)
}

/**
 * 格式化容量总量文本
 * 小于1时保留3位小数，大于等于1时保留2位小数
 */
private fun formatCapacityAh(reference: Float, value: Float): String {
    // The decimals follow the reference, not the value, so values formatted with the same
    // reference share one precision. Example: reference 0.8 and value 0.76 give 0.760 Ah, while
    // reference 2.0 and value 0.76 give 0.76 Ah. String.format uses the default locale, so the
    // decimal separator may be a comma.
    val decimals = if (reference < 1f) 3 else 2
    return String.format("%.${decimals}f Ah", value)
}

/**
 * 辅助函数：根据相位和容量计算X坐标
 */
private fun mapX(
    dischargeMax: Float,
    dischargeMin: Float,
    dischargeOriginX: Float,
    dischargeWidth: Float,
    chargeMax: Float,
    chargeMin: Float,
    dischargeEndX: Float,
    gapWidth: Float,
    chargeWidth: Float,
    point: VoltageCapacityPoint
): Float {
    // Each segment maps its capacity linearly onto its own area. With a discharge range of 0.5 to
    // 2.5, origin 110 and width 200, a capacity of 1.5 normalises to 0.5 and lands at 210. Any
    // phase other than 0 goes to the charge branch. coerceIn holds capacities outside the given
    // range at the area's edges, and a zero range puts every point of that segment at its left
    // edge.
    return when (point.phase) {
        0 -> {
            val capacityRange = dischargeMax - dischargeMin
            if (capacityRange <= 0f) {
                dischargeOriginX
            } else {
                val normalized = ((point.capacity - dischargeMin) / capacityRange).coerceIn(0f, 1f)
                dischargeOriginX + normalized * dischargeWidth
            }
        }
        else -> {
            val capacityRange = chargeMax - chargeMin
            if (capacityRange <= 0f) {
                // dischargeEndX is the right edge of the discharge area, so adding
                // gapWidth reaches the charge origin used for the grid. Example: 110 + 200 + 24 =
                // 334.
                dischargeEndX + gapWidth
            } else {
                val normalized = ((point.capacity - chargeMin) / capacityRange).coerceIn(0f, 1f)
                dischargeEndX + gapWidth + normalized * chargeWidth
            }
        }
    }
}

@Composable
private fun LegendItem(color: Color, text: String) {
    // Shows a short 12 × 3 dp bar in the curve colour, followed by the label.
    Row(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(12.dp, 3.dp)
                .background(color, RoundedCornerShape(2.dp))
        )
        Text(
            text = text,
            color = Color(0xFF666666),
            fontSize = 11.sp
        )
    }
}

@Composable
private fun StatItem(
    label: String,
    value: String,
    color: Color,
    modifier: Modifier = Modifier
) {
    // Stacks a small grey label over a bold value in the given colour, both centred. The caller's
    // modifier carries the weight that sizes this column within its row.
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = label,
            color = Color(0xFF999999),
            fontSize = 11.sp
        )
        Text(
            text = value,
            color = color,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
