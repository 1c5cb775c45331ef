/*
 * Renders a card that plots VoltHistoryPoint samples as a horizontally scrollable, zoomable line
 * chart for one chosen metric, with export and clear actions and an optional table of raw
 * readings. VoltHistoryChart owns all UI state (zoom, metric, selected index, dialog and table
 * visibility), maps each point to a float through the chosen metric, and passes those floats to
 * VoltHistoryCanvas. The canvas computes a padded value scale once per values and metric pair. It
 * draws the Y labels in a fixed left column, and the grid, time labels and curve in a scrolling
 * canvas whose width grows with the zoom. A tap on the plot is converted back to a sample index
 * and reported upward, which drives the highlighted dot and the detail panel. Time labels come
 * from formatHistoryTime, which falls back to an elapsed time computed from the index in 30-minute
 * steps.
 */
package com.example.ble_demo.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ble_demo.model.VoltHistoryPoint
import java.util.Calendar
import kotlin.math.roundToInt

/**
 * Exporting and clearing are left to the caller through the two callbacks, while every other piece
 * of state lives in the remembered locals below. Neither callback can be reached while points is
 * empty, because both buttons are disabled then.
 */
@Composable
fun VoltHistoryChart(
    points: List<VoltHistoryPoint>,
    language: String = "zh",
    onExport: () -> Unit = {},
    onClear: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // Horizontal stretch factor for the plot, kept within 1..4 by the slider below; 1 means the
    // plot exactly fills the visible width.
    var zoomLevel by remember { mutableStateOf(1f) }
    var metric by remember { mutableStateOf(VoltHistoryMetric.BatteryVoltage) }
    // Keyed on points, so any new list (compared by equality) drops the highlight instead of
    // leaving an old index pointing at a different sample.
    var selectedIndex by remember(points) { mutableStateOf<Int?>(null) }
    var showDetails by remember { mutableStateOf(false) }
    var showClearConfirm by remember { mutableStateOf(false) }
    // Hoisted here and passed down to the canvas, so the plot's scroll offset survives
    // recompositions caused by zoom, metric or selection changes.
    val scrollState = rememberScrollState()
    // Resolves the index to a sample only while it is in range; a null or out-of-range index gives
    // null, which hides the detail panel.
    val selectedPoint = selectedIndex?.takeIf { it in points.indices }?.let(points::get)

    // One float per point for the active metric, recomputed only when the list or the metric
    // changes; the canvas keys its value scale on this same list.
    val metricValues = remember(points, metric) {
        points.map(metric::valueOf)
    }

    // Confirming clears the selection before calling onClear, so no stale index is left over for
    // the next list.
    if (showClearConfirm) {
        AlertDialog(
            onDismissRequest = { showClearConfirm = false },
            confirmButton = {
                TextButton(onClick = {
                    showClearConfirm = false
                    selectedIndex = null
                    onClear()
                }) {
                    Text(StringResources.getString("confirm", language))
                }
            },
            dismissButton = {
                TextButton(onClick = { showClearConfirm = false }) {
                    Text(StringResources.getString("cancel", language))
                }
            },
            title = { Text(StringResources.getString("clearVolt48hConfirmTitle", language)) },
            text = { Text(StringResources.getString("clearVolt48hConfirmMessage", language)) }
        )
    }

    Card(
        modifier = modifier
            .fillMaxWidth()
            .height(410.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(12.dp)
        ) {
            // 标题
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Text(
                    text = StringResources.getString("volt48hHistory", language),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    color = Color.Gray
                )
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Only toggles the raw-data table further down; the chart itself is
                    // unaffected.
                    TextButton(onClick = { showDetails = !showDetails }) {
                        Text(
                            text = StringResources.getString(if (showDetails) "hideData" else "showData", language),
                            fontSize = 12.sp,
                            color = MaterialTheme.colorScheme.primary
                        )
                    }
                    TextButton(onClick = onExport, enabled = points.isNotEmpty()) {
                        Text(StringResources.getString("export", language), fontSize = 12.sp)
                    }
                    TextButton(onClick = { showClearConfirm = true }, enabled = points.isNotEmpty()) {
                        Text(StringResources.getString("clear", language), fontSize = 12.sp)
                    }
                }
            }

            // This chip row gets its own scroll state, separate from the plot's scrollState.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // One chip per metric. Picking a chip also clears the selection, because the
                // highlighted value belonged to the previous metric's series.
                VoltHistoryMetric.values().forEach { item ->
                    FilterChip(
                        selected = metric == item,
                        onClick = {
                            metric = item
                            selectedIndex = null
                        },
                        label = { Text(StringResources.getString(item.labelKey, language), fontSize = 11.sp) }
                    )
                }
            }

            // Shows a placeholder message for an empty list and otherwise the sample count.
            Text(
                text = if (points.isEmpty()) {
                    StringResources.getString("noVoltHistory", language)
                } else {
                    " ${points.size} 条 / 约48小时"
                },
                fontSize = 12.sp,
                color = Color.Gray,
                modifier = Modifier.padding(top = 4.dp, bottom = 8.dp)
            )

            // 图表区域
            if (points.size >= 2) {
                // A curve needs at least two points because x positions divide by the count minus
                // one. With zero or one point, the placeholder column below is drawn instead.
                VoltHistoryCanvas(
                    points = points,
                    values = metricValues,
                    metric = metric,
                    selectedIndex = selectedIndex,
                    zoomLevel = zoomLevel,
                    scrollState = scrollState,
                    onPointSelected = { selectedIndex = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(220.dp)
                )
                Text(
                    text = "左右滑动查看完整曲线",
                    fontSize = 11.sp,
                    color = Color.Gray,
                    modifier = Modifier.padding(top = 4.dp)
                )
                // The detail panel appears only after a tap on the plot has produced an index that
                // still resolves to a sample.
                selectedPoint?.let { point ->
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 4.dp),
                        color = Color(0xFFF7F9FC),
                        shape = RoundedCornerShape(8.dp),
                        tonalElevation = 1.dp
                    ) {
                        Column(modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp)) {
                            // selectedIndex cannot be null here, since selectedPoint was found
                            // from it; the 0 fallback only satisfies the type.
                            Text(
                                text = formatHistoryTime(point, selectedIndex ?: 0),
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Medium,
                                color = Color.Gray
                            )
                            Spacer(modifier = Modifier.height(4.dp))
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text(
                                    text = StringResources.getString(metric.labelKey, language),
                                    fontSize = 13.sp,
                                    color = Color.Gray
                                )
                                // Reads the value from the point again through metric.valueOf, the
                                // same mapping that built metricValues, so it matches the plotted
                                // dot.
                                Text(
                                    text = metric.format(metric.valueOf(point)),
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }
                    }
                }
            } else {
                // 占位
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(220.dp)
                        .background(Color(0xFFF5F5F5)),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    Text(text = "📈", fontSize = 32.sp)
                    Text(
                        text = StringResources.getString("histCurveAfterData", language),
                        fontSize = 12.sp,
                        color = Color.Gray
                    )
                    Text(
                        text = StringResources.getString("historyStorageHint", language),
                        fontSize = 11.sp,
                        color = Color.Gray
                    )
                }
            }

            // 缩放控制
            if (points.size >= 2) {
                Spacer(modifier = Modifier.height(8.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = StringResources.getString("horizontalExpand", language),
                        fontSize = 11.sp,
                        color = Color.Gray
                    )
                    // The range is 1..4. For example, at 2.5 a 300 dp visible plot becomes a 750
                    // dp canvas inside the scroll container.
                    Slider(
                        value = zoomLevel,
                        onValueChange = { zoomLevel = it },
                        valueRange = 1f..4f,
                        modifier = Modifier.weight(1f, fill = false)
                    )
                    // String.format uses the default locale, so the decimal separator follows the
                    // device settings.
                    Text(
                        text = String.format("%.1fx", zoomLevel),
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
            }

            // 数据列表
            if (showDetails && points.isNotEmpty()) {
                Spacer(modifier = Modifier.height(12.dp))
                HorizontalDivider(color = Color(0xFFEEEEEE))
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = "数据记录 (${points.size}条)",
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    color = Color.Gray
                )
                Spacer(modifier = Modifier.height(8.dp))
                // The list has a fixed 180 dp height and scrolls on its own inside the card.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(180.dp)
                ) {
                    itemsIndexed(points) { index, point ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 8.dp),
                            horizontalArrangement = Arrangement.SpaceEvenly,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // A row without a valid timestamp shows its elapsed time from the first
                            // sample.
                            Text(
                                text = formatHistoryTime(point, index),
                                fontSize = 12.sp,
                                color = Color.Gray,
                                modifier = Modifier.weight(1f)
                            )
                            // The table always lists all three millivolt readings, whatever metric
                            // is selected for the chart.
                            listOf(
                                "主板" to point.boardBatteryVoltageMv,
                                "电机" to point.motorBatteryVoltageMv,
                                "充电" to point.chargeVoltageMv
                            ).forEach { (label, value) ->
                                Column(
                                    modifier = Modifier.weight(1f),
                                    horizontalAlignment = Alignment.CenterHorizontally
                                ) {
                                    Text(text = label, fontSize = 10.sp, color = Color.Gray)
                                    // Millivolts are shown as volts with two decimals, so 12600
                                    // becomes 12.60; readings of zero or below show -- instead.
                                    Text(
                                        text = if (value > 0) "${String.format("%.2f", value / 1000f)} ${StringResources.getString("volt", language)}" else "--",
                                        fontSize = 11.sp,
                                        fontWeight = FontWeight.Medium
                                    )
                                }
                            }
                        }
                        // One divider after each row, including the last.
                        HorizontalDivider(color = Color(0xFFF0F0F0))
                    }
                }
            }
        }
    }
}

/**
 * Draws the chart as two side-by-side canvases: a fixed-width label column outside the scroll
 * container and a plot canvas inside it. The value labels therefore stay visible while the curve
 * scrolls beneath them.
 */
@Composable
private fun VoltHistoryCanvas(
    points: List<VoltHistoryPoint>,
    values: List<Float>,
    metric: VoltHistoryMetric,
    selectedIndex: Int?,
    zoomLevel: Float,
    scrollState: ScrollState,
    onPointSelected: (Int) -> Unit,
    modifier: Modifier = Modifier
) {
    val density = LocalDensity.current
    // The scale depends only on values and metric, so zoom, scroll and selection changes redraw
    // the chart without recomputing it.
    val chartScale = remember(values, metric) {
        calculateHistoryChartScale(values, metric)
    }
    // Width reserved on the left for the value labels; the plot gets the remaining width.
    val yAxisWidth = 36.dp
    // Empty strip at the right end of the plot. Drawing and tap mapping both subtract it, so they
    // agree on where each sample sits.
    val rightPadding = 8.dp

    BoxWithConstraints(modifier = modifier) {
        // Visible plot width, floored at 1 dp so a very narrow layout cannot produce a zero or
        // negative width.
        val plotWidth = (maxWidth - yAxisWidth).coerceAtLeast(1.dp)
        // The canvas width grows with zoom but never falls below the visible width, so at zoom 1
        // there is nothing to scroll.
        val chartWidth = (plotWidth.value * zoomLevel).dp.coerceAtLeast(plotWidth)

        Row(modifier = Modifier.fillMaxSize()) {
            Canvas(
                modifier = Modifier
                    .width(yAxisWidth)
                    .fillMaxHeight()
            ) {
                if (points.size < 2) {
                    return@Canvas
                }

                // These paddings repeat the ones in the plot canvas. They must stay equal, or the
                // labels drift off the grid lines.
                val topPadding = 8.dp.toPx()
                val bottomPadding = 36.dp.toPx()
                // Floored at 1 px so that a tiny height still divides cleanly and keeps the label
                // order.
                val chartHeight = (size.height - topPadding - bottomPadding).coerceAtLeast(1f)
                drawHistoryYLabels(
                    axisRight = size.width,
                    top = topPadding,
                    height = chartHeight,
                    maxValue = chartScale.maxValue,
                    minValue = chartScale.minValue,
                    metric = metric,
                    density = density
                )
            }

            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .horizontalScroll(scrollState)
            ) {
                Canvas(
                    modifier = Modifier
                        .width(chartWidth)
                        .fillMaxHeight()
                        .pointerInput(points, metric) {
                            // Map the tap position to the nearest data point
                            detectTapGestures { offset ->
                                if (points.size < 2) {
                                    return@detectTapGestures
                                }
                                // Uses the canvas's own pixel width minus the right padding, which
                                // is the same width that drawHistoryCurve spreads samples across
                                // with x = width * i / (count - 1).
                                val plotWidthPx = (size.width - rightPadding.toPx()).coerceAtLeast(1f)
                                // Inverts that formula and rounds to the nearest sample. With 49
                                // points on a 1000 px plot, a tap at x = 510 gives 510 / 1000 * 48
                                // = 24.48, which selects index 24.
                                val index = (offset.x / plotWidthPx * (points.size - 1)).roundToInt()
                                // Clamped so that a tap near either edge always reports a valid
                                // index.
                                onPointSelected(index.coerceIn(0, points.size - 1))
                            }
                        }
                ) {
                    if (points.size < 2) {
                        return@Canvas
                    }

                    val padding = rightPadding.toPx()
                    val topPadding = 8.dp.toPx()
                    val bottomPadding = 36.dp.toPx()
                    // Plot area in pixels, excluding the right strip and the top and bottom
                    // paddings, each floored at 1 px.
                    val chartWidthPx = (size.width - padding).coerceAtLeast(1f)
                    val chartHeight = (size.height - topPadding - bottomPadding).coerceAtLeast(1f)
                    val pointCount = points.size

                    // Drawing order is grid, then time labels, then curve, so the line and its
                    // dots are painted over the grid.
                    drawHistoryGrid(0f, topPadding, chartWidthPx, chartHeight)
                    drawHistoryXLabels(points, 0f, topPadding, chartWidthPx, chartHeight, density)
                    drawHistoryCurve(
                        values = values,
                        totalPoints = pointCount,
                        left = 0f,
                        top = topPadding,
                        width = chartWidthPx,
                        height = chartHeight,
                        minValue = chartScale.minValue,
                        valueRange = chartScale.valueRange,
                        lineColor = metric.color,
                        selectedIndex = selectedIndex
                    )
                }
            }
        }
    }
}

/**
 * Pads the data range by 10% on each side, or by metric.minMargin when that is larger. The lower
 * bound is clipped at zero for metrics that do not allow negatives.
 */
private fun calculateHistoryChartScale(values: List<Float>, metric: VoltHistoryMetric): HistoryChartScale {
    // An empty list falls back to a 0..1 data range before padding.
    val rawMax = values.maxOrNull() ?: 1f
    val rawMin = values.minOrNull() ?: 0f
    // For example, with values from 11.8 to 12.6 the spread is 0.8, and 10% of that is 0.08. If
    // metric.minMargin is smaller than 0.08, the scale runs from 11.72 to 12.68.
    val padding = ((rawMax - rawMin) * 0.1f).coerceAtLeast(metric.minMargin)
    val maxValue = rawMax + padding
    val minValue = rawMin - padding
    // When negatives are not allowed, a padded minimum of -0.2 becomes 0.
    val effectiveMinValue = if (metric.allowNegative) minValue else minValue.coerceAtLeast(0f)
    // The range is measured from the clipped minimum and floored at metric.minRange, which keeps a
    // flat series from producing a zero range; maxValue itself is not adjusted.
    val valueRange = (maxValue - effectiveMinValue).coerceAtLeast(metric.minRange)
    return HistoryChartScale(maxValue, effectiveMinValue, valueRange)
}

/**
 * Draws six horizontal and six vertical lines at fifths of the area, edges included. The vertical
 * lines are spaced by width, not by sample positions.
 */
private fun DrawScope.drawHistoryGrid(left: Float, top: Float, width: Float, height: Float) {
    val gridColor = Color(0xFFE0E0E0)
    val gridStroke = 1.dp.toPx()

    for (i in 0..5) {
        // i = 0 is the bottom edge and i = 5 is the top, matching the order of the value labels.
        val y = top + height - (height * i / 5)
        drawLine(
            color = gridColor,
            start = Offset(left, y),
            end = Offset(left + width, y),
            strokeWidth = gridStroke
        )

        val x = left + (width * i / 5)
        drawLine(
            color = gridColor,
            start = Offset(x, top),
            end = Offset(x, top + height),
            strokeWidth = gridStroke
        )
    }
}

private fun DrawScope.drawHistoryYLabels(
    axisRight: Float,
    top: Float,
    height: Float,
    maxValue: Float,
    minValue: Float,
    metric: VoltHistoryMetric,
    density: Density
) {
    // Text goes through the platform Paint and the native canvas, so sizes are converted from sp
    // to pixels with the passed density.
    val paint = Paint().asFrameworkPaint()
    paint.color = android.graphics.Color.parseColor("#666666")
    paint.textSize = with(density) { 9.sp.toPx() }
    paint.isAntiAlias = true
    paint.textAlign = android.graphics.Paint.Align.RIGHT

    for (i in 0..5) {
        val y = top + height - (height * i / 5)
        // Labels are linearly interpolated from min to max. With min 11.72 and max 12.68, i = 1
        // gives 11.72 + 0.96 / 5 = 11.912.
        val labelValue = minValue + (maxValue - minValue) * i / 5
        // Right-aligned 5 px inside the column edge, with the baseline moved 4 px down so the text
        // sits roughly centred on its grid line.
        drawContext.canvas.nativeCanvas.drawText(
            metric.format(labelValue),
            axisRight - 5f,
            y + 4f,
            paint
        )
    }
}

private fun DrawScope.drawHistoryXLabels(
    points: List<VoltHistoryPoint>,
    left: Float,
    top: Float,
    width: Float,
    height: Float,
    density: Density
) {
    val paint = Paint().asFrameworkPaint()
    paint.color = android.graphics.Color.parseColor("#666666")
    paint.textSize = with(density) { 8.sp.toPx() }
    paint.isAntiAlias = true
    paint.textAlign = android.graphics.Paint.Align.CENTER

    val pointCount = points.size
    // Aims for about six labels. For example, 49 points give step 8; fewer than 12 points give
    // step 1, which labels every sample.
    val step = maxOf(1, pointCount / 6)

    // Labels every step-th sample plus the last one. With 50 points and step 8, labels appear at
    // 0, 8, …, 48 and 49.
    points.forEachIndexed { i, point ->
        if (i % step == 0 || i == pointCount - 1) {
            // Uses the same x formula as the curve, so each label sits under its dot; a single
            // point would be centred.
            val x = if (pointCount > 1) {
                left + (width * i / (pointCount - 1))
            } else {
                left + width / 2
            }
            // The baseline is 26 dp below the bottom grid line, inside the 36 dp bottom padding.
            drawContext.canvas.nativeCanvas.drawText(
                formatHistoryTime(point, i),
                x,
                top + height + 26.dp.toPx(),
                paint
            )
        }
    }
}

private fun DrawScope.drawHistoryCurve(
    values: List<Float>,
    totalPoints: Int,
    left: Float,
    top: Float,
    width: Float,
    height: Float,
    minValue: Float,
    valueRange: Float,
    lineColor: Color,
    selectedIndex: Int?
) {
    // Returns without drawing when there are fewer than two points, since x divides by totalPoints
    // - 1.
    if (totalPoints < 2) return

    val path = Path()
    // First pass builds one polyline: it moves to the first sample and draws a line to each later
    // one.
    values.forEachIndexed { i, value ->
        val x = left + (width * i / (totalPoints - 1))
        // Maps a value to 0..1 within the scale, so minValue lands at 0 and minValue + valueRange
        // lands at 1.
        val normalizedValue = if (valueRange > 0f) {
            (value - minValue) / valueRange
        } else {
            // With a non-positive range, every point sits on the vertical middle.
            0.5f
        }
        // Screen y grows downward, so the normalised value is subtracted from the bottom edge: 0
        // lands on the bottom grid line and 1 on the top.
        val y = top + height - (normalizedValue * height)

        if (i == 0) {
            path.moveTo(x, y)
        } else {
            path.lineTo(x, y)
        }
    }

    drawPath(
        path = path,
        color = lineColor,
        style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round)
    )

    // Second pass draws the dots after the path, so they sit on top of the line.
    values.forEachIndexed { i, value ->
        val x = left + (width * i / (totalPoints - 1))
        val normalizedValue = if (valueRange > 0f) {
            (value - minValue) / valueRange
        } else {
            0.5f
        }
        val y = top + height - (normalizedValue * height)
        val isSelected = selectedIndex == i

        // The selected sample is drawn as a larger orange dot; all others use the line colour and
        // a smaller radius.
        drawCircle(
            color = if (isSelected) Color(0xFFFF9800) else lineColor,
            radius = if (isSelected) 5.dp.toPx() else 2.5f.dp.toPx(),
            center = Offset(x, y)
        )
    }
}

// Uses the device timestamp when valid, otherwise an elapsed time derived from the index
private fun formatHistoryTime(point: VoltHistoryPoint, index: Int): String {
    // The timestamp is used only when it is flagged valid and positive. Seconds are converted to
    // milliseconds and read in the device's default time zone through Calendar.getInstance().
    if (point.timeValid && point.timestampSec > 0L) {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = point.timestampSec * 1000L
        // Only hour and minute are shown, so samples on different days with the same clock time
        // get identical labels.
        return String.format(
            "%02d:%02d",
            calendar.get(Calendar.HOUR_OF_DAY),
            calendar.get(Calendar.MINUTE)
        )
    }
    // The fallback depends on the sample's position in the list, not on any field of the point.
    return formatElapsedHistoryTime(index)
}

// Samples are 30 minutes apart
private fun formatElapsedHistoryTime(index: Int): String {
    // For example, index 5 gives 150 minutes, shown as 02:30.
    val totalMinutes = index * 30
    // Hours wrap at 24: index 50 gives 1500 minutes, or 25 hours, shown as 01:00.
    val hours = totalMinutes / 60 % 24
    val minutes = totalMinutes % 60
    return String.format("%02d:%02d", hours, minutes)
}
