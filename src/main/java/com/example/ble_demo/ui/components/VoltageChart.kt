/*
 * Draws a card that charts solar-panel and battery voltage over time from a list of
 * RealtimeDataPoint samples. VoltageChart lays out a title, two rows of latest, average and
 * maximum figures, and then either an empty-state message or VoltageChartCanvas. The canvas
 * converts timestamps to seconds since the first sample and works out one shared voltage range. It
 * then passes the same padding, plot size, minV/maxV and totalSpan to every drawing helper, so the
 * grid, labels, both curves and the dots line up. Helpers draw in order: grid, axis labels,
 * curves, then dots on top.
 */
package com.example.ble_demo.ui.components

import android.graphics.Color as AndroidColor
import android.graphics.Paint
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ble_demo.data.RealtimeDataPoint

/**
 * windowSeconds only sets isLongWindow on the canvas, when it is greater than 120. language is
 * passed to every StringResources.getString lookup, so all visible text follows it.
 */
@Composable
fun VoltageChart(
    realtimeDataPoints: List<RealtimeDataPoint>,
    modifier: Modifier = Modifier,
    language: String = "zh",
    windowSeconds: Int = 60,
    onSelected: (Int) -> Unit = {}
) {
    Card(
        modifier = modifier
            .fillMaxWidth()
            .height(340.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
    ) {
        Column(
            modifier = Modifier.fillMaxSize().padding(16.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = StringResources.getString("voltageChart", language),
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold,
                    color = Color.Black
                )

                Surface(
                    modifier = Modifier.height(28.dp),
                    shape = RoundedCornerShape(6.dp),
                    color = Color(0xFF2196F3)
                ) {
                }
            }

            Spacer(modifier = Modifier.height(8.dp))

            // Statistics
            if (realtimeDataPoints.isNotEmpty()) {
                // "Latest" means the last element in list order, not the sample with the largest
                // timestamp.
                val latestVoltageSolar = realtimeDataPoints.lastOrNull()?.solarPanel?.voltage ?: 0f
                val latestVoltageBattery = realtimeDataPoints.lastOrNull()?.battery?.voltage ?: 0f
                val voltagesSolar = realtimeDataPoints.map { it.solarPanel.voltage }
                val voltagesBattery = realtimeDataPoints.map { it.battery.voltage }
                // average() returns a Double; it is narrowed to Float only so it formats the same
                // way as the other values.
                val avgVoltageSolar = voltagesSolar.average().toFloat()
                val avgVoltageBattery = voltagesBattery.average().toFloat()
                val maxVoltageSolar = realtimeDataPoints.maxOfOrNull { it.solarPanel.voltage } ?: 0f
                val maxVoltageBattery = realtimeDataPoints.maxOfOrNull { it.battery.voltage } ?: 0f

                Row(modifier = Modifier.fillMaxWidth() , horizontalArrangement = Arrangement.SpaceEvenly , verticalAlignment = Alignment.Top) {
                    // String.format("%.1f") rounds to one decimal using the default locale, for
                    // example 12.34 becomes "12.3V". Some locales use a comma as the decimal
                    // separator.
                    Text(
                        text = "${StringResources.getString("solarCurrent", language)}: " +
                            String.format("%.1f", latestVoltageSolar) + "V",
                        style = MaterialTheme.typography.bodySmall,
                        color = Color(0xFFFF9800),
                        fontWeight = FontWeight.Medium
                    )
                    Text(
                        text = "${StringResources.getString("average", language)}: " +
                            String.format("%.1f", avgVoltageSolar) + "V",
                        style = MaterialTheme.typography.bodySmall,
                        color = Color(0xFFFF9800),
                        fontWeight = FontWeight.Medium
                    )
                    Text(
                        text = "${StringResources.getString("maximum", language)}: " +
                            String.format("%.1f", maxVoltageSolar) + "V",
                        style = MaterialTheme.typography.bodySmall,
                        color = Color(0xFFFF9800),
                        fontWeight = FontWeight.Medium
                    )
                }
                Spacer(modifier = Modifier.height(4.dp))
                Row(modifier = Modifier.fillMaxWidth() , horizontalArrangement = Arrangement.SpaceEvenly , verticalAlignment = Alignment.Top) {
                    Text(
                        text = "${StringResources.getString("batteryCurrent", language)}: " +
                            String.format("%.1f", latestVoltageBattery) + "V",
                        style = MaterialTheme.typography.bodySmall,
                        color = Color(0xFF4CAF50),
                        fontWeight = FontWeight.Medium
                    )
                    Text(
                        text = "${StringResources.getString("average", language)}: " +
                            String.format("%.1f", avgVoltageBattery) + "V",
                        style = MaterialTheme.typography.bodySmall,
                        color = Color(0xFF4CAF50),
                        fontWeight = FontWeight.Medium
                    )
                    Text(
                        text = "${StringResources.getString("maximum", language)}: " +
                            String.format("%.1f", maxVoltageBattery) + "V",
                        style = MaterialTheme.typography.bodySmall,
                        color = Color(0xFF4CAF50),
                        fontWeight = FontWeight.Medium
                    )
                }
            }

            Spacer(modifier = Modifier.height(12.dp))

            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(0xFFF8F9FA)),
                contentAlignment = Alignment.TopStart
            ) {
                // The canvas is only composed with a non-empty list; otherwise the two gray hint
                // texts fill the plot area.
                if (realtimeDataPoints.isEmpty()) {
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center
                    ) {
                        Text(
                            text = StringResources.getString("noData", language),
                            style = MaterialTheme.typography.bodyLarge,
                            color = Color.Gray
                        )
                        Text(
                            text = StringResources.getString("connectToStartCollecting", language),
                            style = MaterialTheme.typography.bodySmall,
                            color = Color.Gray
                        )
                    }
                } else {
                    // For example, windowSeconds = 300 gives minute labels on the time axis and no
                    // per-sample dots; 60 gives second labels and dots.
                    VoltageChartCanvas(
                        list = realtimeDataPoints,
                        modifier = Modifier.fillMaxSize(),
                        isLongWindow = windowSeconds > 120
                    )
                }
            }
        }
    }
}

@Composable
private fun VoltageChartCanvas(
    list: List<RealtimeDataPoint>,
    modifier: Modifier = Modifier,
    isLongWindow: Boolean = false
) {
    // LocalDensity can only be read during composition, so it is captured here and passed to the
    // label helper to convert the 10.sp text size to pixels.
    val density = LocalDensity.current

    // Calculate elapsed seconds for each point
    val firstTimestamp = list.firstOrNull()?.timestamp ?: 0L
    // Timestamps are treated as milliseconds: samples at 1000 and 3500 give elapsed values of 0
    // and 2.5 seconds.
    val elapsed = list.map { (it.timestamp - firstTimestamp) / 1000f }
    // totalSpan is the last sample's elapsed time, but never below 1 second, so the x mapping sec
    // / totalSpan never divides by zero. A single sample, or a last elapsed time of 0.4, gives a
    // span of 1, and the points then sit in the left part of the plot.
    val totalSpan = maxOf(elapsed.lastOrNull() ?: 1f, 1f)

    Canvas(modifier = modifier) {
        if (list.isEmpty()) return@Canvas

        val padLeft = 38.dp.toPx()
        val padRight = 6.dp.toPx()
        val padTop = 10.dp.toPx()
        val padBottom = 26.dp.toPx()
        // coerceAtLeast(1f) keeps the plot size positive when the canvas is smaller than the
        // padding.
        val chartWidth = (size.width - padLeft - padRight).coerceAtLeast(1f)
        val chartHeight = (size.height - padTop - padBottom).coerceAtLeast(1f)

        val voltsSolar = list.map { it.solarPanel.voltage }
        val voltsBattery = list.map { it.battery.voltage }
        val allVoltages = voltsSolar + voltsBattery
        // The lower bound of 1.0 on the top keeps the axis from collapsing for tiny readings.
        // Example: solar 18 to 20 V and battery 12 to 13 V give baseMax 20, baseMin 12, span 8,
        // padding 1.2, so the axis runs from 10.8 to 21.2.
        val baseMax = maxOf(allVoltages.maxOrNull() ?: 0f, 1.0f)
        val baseMin = allVoltages.minOrNull() ?: 0f
        val baseSpan = (baseMax - baseMin).coerceAtLeast(0.1f)
        // The padding is 15% of the data span but at least 0.2 V. Example: all readings at 0.5 V
        // give baseMax 1, span 0.5, padding 0.2, so maxV is 1.2. Because baseMin ≤ 1 there, minV
        // becomes 0.
        val dynamicPadding = maxOf(baseSpan * 0.15f, 0.2f)
        val maxV = baseMax + dynamicPadding
        val minV = if (baseMin <= 1.0f) 0.0f else maxOf(baseMin - dynamicPadding, 0.0f)

        // Grid & time axis
        drawTimeGrid(this, padLeft, padTop, chartWidth, chartHeight)
        // Grid and labels are drawn before the curves so the lines paint over them.
        drawTimeAxisLabels(this, padLeft, padTop, chartWidth, chartHeight, maxV, minV, totalSpan, isLongWindow, density)

        drawSolarVoltageCurve(this, list, elapsed, totalSpan, padLeft, padTop, chartWidth, chartHeight, maxV, minV)
        drawBatteryVoltageCurve(this, list, elapsed, totalSpan, padLeft, padTop, chartWidth, chartHeight, maxV, minV)

        // Dots are skipped for long windows, where points are dense.
        if (!isLongWindow) {
            drawTimeDataPoints(this, list, elapsed, totalSpan, padLeft, padTop, chartWidth, chartHeight, maxV, minV)
        }
    }
}

// Helper for drawing grid
private fun drawTimeGrid(
    drawScope: DrawScope,
    padLeft: Float,
    padTop: Float,
    chartWidth: Float,
    chartHeight: Float
) {
    // Seven lines in each direction split the plot into a 6 by 6 grid. The labels below assume the
    // same division by 6.
    val gridColor = Color(0xFFE0E0E0)
    val strokePx = with(drawScope) { 1.dp.toPx() }
    // Vertical and horizontal grid lines
    for (i in 0..6) {
        val x = padLeft + (chartWidth * i.toFloat() / 6f)
        drawScope.drawLine(
            color = gridColor,
            start = Offset(x, padTop),
            end = Offset(x, padTop + chartHeight),
            strokeWidth = strokePx
        )
        // Screen y grows downward, so i = 0 is the bottom edge and i = 6 is the top.
        val y = padTop + chartHeight - (i.toFloat() * chartHeight / 6f)
        drawScope.drawLine(
            color = gridColor,
            start = Offset(padLeft, y),
            end = Offset(padLeft + chartWidth, y),
            strokeWidth = strokePx
        )
    }
}

// Helper for drawing axis labels
private fun drawTimeAxisLabels(
    drawScope: DrawScope,
    padLeft: Float,
    padTop: Float,
    chartWidth: Float,
    chartHeight: Float,
    maxV: Float,
    minV: Float,
    totalSpan: Float,
    isLongWindow: Boolean,
    density: Density
) {
    // nativeCanvas.drawText needs an android.graphics.Paint, so a Compose Paint is converted to
    // its framework paint. A new one is made on every draw.
    val axisPaint = androidx.compose.ui.graphics.Paint().asFrameworkPaint()
    axisPaint.color = AndroidColor.parseColor("#666666")
    axisPaint.textSize = with(density) { 10.sp.toPx() }
    axisPaint.isAntiAlias = true
    // Y axis labels (left)
    axisPaint.textAlign = Paint.Align.RIGHT
    val range = (maxV - minV)
    for (i in 0..6) {
        // Each label sits on the matching horizontal grid line. For the axis from 10.8 to 21.2,
        // the step is about 1.73, giving "10.8V", "12.5V", "14.3V" and so on up to "21.2V".
        val v = minV + i * range / 6f
        val y = padTop + chartHeight - (chartHeight * i.toFloat() / 6f)
        // Text is right-aligned 6 px left of the plot. The 4 px offset is raw pixels and roughly
        // centers the text on its grid line.
        drawScope.drawContext.canvas.nativeCanvas.drawText(
            String.format("%.1f", v) + "V",
            padLeft - 6f,
            y + 4f,
            axisPaint
        )
    }
    // X axis labels (bottom)
    axisPaint.textAlign = Paint.Align.CENTER
    for (i in 0..6) {
        val x = padLeft + (chartWidth * i.toFloat() / 6f)
        // Labels show evenly spaced fractions of totalSpan, not wall-clock time. With totalSpan
        // 60, i = 3 gives "30s". In a long window with totalSpan 300, i = 1 gives 50 s, which
        // truncates to "0m", and i = 6 gives "5m".
        val sec = (i.toFloat() * totalSpan / 6f)
        val label = if (isLongWindow) "${(sec / 60).toInt()}m" else "${sec.toInt()}s"
        // The first and last labels are aligned inward so they do not run past the plot's left and
        // right edges.
        axisPaint.textAlign = when (i) {
            0 -> Paint.Align.LEFT
            6 -> Paint.Align.RIGHT
            else -> Paint.Align.CENTER
        }
        // The baseline is 30 raw pixels below the plot bottom, inside the bottom padding area.
        drawScope.drawContext.canvas.nativeCanvas.drawText(
            label,
            x,
            padTop + chartHeight + 30f,
            axisPaint
        )
    }
}

// Solar voltage curve
private fun drawSolarVoltageCurve(
    drawScope: DrawScope,
    dataPoints: List<RealtimeDataPoint>,
    elapsed: List<Float>,
    totalSpan: Float,
    padLeft: Float,
    padTop: Float,
    chartWidth: Float,
    chartHeight: Float,
    maxV: Float,
    minV: Float
) {
    // A path needs at least two points. A single sample draws no line, though its dots still
    // appear in short windows.
    if (dataPoints.size < 2) return
    val voltagePath = Path()
    val range = (maxV - minV)
    dataPoints.forEachIndexed { index, point ->
        val sec = elapsed[index]
        // x scales elapsed time over totalSpan, so the last sample lands on the right edge when
        // its elapsed time is at least 1 second.
        val x = padLeft + (sec / totalSpan) * chartWidth
        val value = point.solarPanel.voltage
        // The 0.5 fallback, which puts the value at mid-height, is used only when the range is not
        // positive.
        val ratio = if (range > 0f) (value - minV) / range else 0.5f
        // The ratio is inverted because canvas y grows downward: minV maps to the plot bottom and
        // maxV to its top.
        val y = padTop + chartHeight - ratio * chartHeight
        // The first point starts the path and every later point adds a straight segment, so
        // segments connect in list order.
        if (index == 0) voltagePath.moveTo(x, y) else voltagePath.lineTo(x, y)
    }
    drawScope.drawPath(
        path = voltagePath,
        color = Color(0xFFFF9800),
        style = with(drawScope) { Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round) }
    )
}

// Battery voltage curve
private fun drawBatteryVoltageCurve(
    drawScope: DrawScope,
    dataPoints: List<RealtimeDataPoint>,
    elapsed: List<Float>,
    totalSpan: Float,
    padLeft: Float,
    padTop: Float,
    chartWidth: Float,
    chartHeight: Float,
    maxV: Float,
    minV: Float
) {
    // Uses the same mapping as the solar curve but with battery voltage. Both curves must get the
    // same minV, maxV and totalSpan to share one scale.
    if (dataPoints.size < 2) return
    val voltagePath = Path()
    val range = (maxV - minV)
    dataPoints.forEachIndexed { index, point ->
        val sec = elapsed[index]
        val x = padLeft + (sec / totalSpan) * chartWidth
        val value = point.battery.voltage
        val ratio = if (range > 0f) (value - minV) / range else 0.5f
        val y = padTop + chartHeight - ratio * chartHeight
        if (index == 0) voltagePath.moveTo(x, y) else voltagePath.lineTo(x, y)
    }
    drawScope.drawPath(
        path = voltagePath,
        color = Color(0xFF4CAF50),
        style = with(drawScope) { Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round) }
    )
}

// Data points
private fun drawTimeDataPoints(
    drawScope: DrawScope,
    dataPoints: List<RealtimeDataPoint>,
    elapsed: List<Float>,
    totalSpan: Float,
    padLeft: Float,
    padTop: Float,
    chartWidth: Float,
    chartHeight: Float,
    maxV: Float,
    minV: Float
) {
    // Unlike the curves, this has no size check, so a one-sample list still shows its two dots.
    val range = (maxV - minV)
    dataPoints.forEachIndexed { index, point ->
        val sec = elapsed[index]
        val x = padLeft + (sec / totalSpan) * chartWidth
        val solarValue = point.solarPanel.voltage
        val solarRatio = if (range > 0f) (solarValue - minV) / range else 0.5f
        val solarY = padTop + chartHeight - solarRatio * chartHeight
        // Dots have a 1.5 dp radius, smaller than the 2 dp line width, so they read as small bumps
        // on the curves. Their colors match the solar and battery curves.
        val solarRadius = with(drawScope) { 1.5.dp.toPx() }
        drawScope.drawCircle(
            color = Color(0xFFFF9800),
            radius = solarRadius,
            center = Offset(x, solarY)
        )

        val batteryValue = point.battery.voltage
        // Battery dots use the same ratio and inversion as the battery curve, so each dot sits
        // exactly on its line.
        val batteryRatio = if (range > 0f) (batteryValue - minV) / range else 0.5f
        val batteryY = padTop + chartHeight - batteryRatio * chartHeight
        val batteryRadius = with(drawScope) { 1.5.dp.toPx() }
        drawScope.drawCircle(
            color = Color(0xFF4CAF50),
            radius = batteryRadius,
            center = Offset(x, batteryY)
        )

    }
}
