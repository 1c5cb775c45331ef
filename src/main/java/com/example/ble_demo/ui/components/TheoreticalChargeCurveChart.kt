/*
 * Draws an illustrative charging curve for a BatteryConfig inside a card, and again in a taller
 * dialog opened by tapping. The card holds one remembered boolean that opens and closes the
 * dialog. Both places render the same private canvas, and its expanded flag enlarges paddings,
 * strokes and text. The canvas builds a voltage axis from every configured voltage and fills four
 * phase bands across a 0 to 1 progress range. It then draws grid lines, dashed threshold lines, a
 * piecewise-linear curve, labelled phase points, and threshold labels stacked in the right margin.
 * Paddings and text sizes also switch on whether the language is exactly "en".
 */
package com.example.ble_demo.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.foundation.Canvas
import androidx.compose.ui.graphics.nativeCanvas
import com.example.ble_demo.model.BatteryConfig
import kotlin.math.max

@Composable
fun TheoreticalChargeCurveCard(
    config: BatteryConfig,
    language: String,
    modifier: Modifier = Modifier
) {
    // Kept with remember, so it survives recomposition but not recreation of the activity. The
    // info button and a tap on the chart set it to true; dismissing the dialog or pressing its
    // close button sets it to false.
    var showExpandedChart by remember { mutableStateOf(false) }

    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = StringResources.getString("theoreticalChargeCurve", language),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = Color(0xFF333333)
                )
                // Opens the same dialog as tapping the chart area below.
                IconButton(onClick = { showExpandedChart = true }) {
                    Icon(
                        imageVector = Icons.Default.Info,
                        contentDescription = null,
                        modifier = Modifier
                            .size(14.dp)
                            .padding(top = 2.dp),
                        tint = Color(0xFF4B5563)
                    )
                }
            }

            // Fixed at 260dp high. clickable comes before padding, so the whole tinted rectangle,
            // padding included, responds to taps.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(260.dp)
                    .background(Color(0xFFF8F9FA), RoundedCornerShape(8.dp))
                    .clickable { showExpandedChart = true }
                    .padding(8.dp)
            ) {
                // Compact mode (expanded defaults to false), so the smaller paddings and text
                // sizes apply.
                TheoreticalChargeCurveCanvas(
                    config = config,
                    language = language,
                    modifier = Modifier.fillMaxSize()
                )
            }

            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                Icon(
                    imageVector = Icons.Default.Info,
                    contentDescription = null,
                    modifier = Modifier
                        .size(14.dp)
                        .padding(top = 2.dp),
                    tint = Color(0xFF2196F3)
                )
                Text(
                    text = StringResources.getString("theoreticalCurveNote", language),
                    fontSize = 11.sp,
                    color = Color(0xFF666666),
                    lineHeight = 16.sp
                )
            }

            Text(
                text = StringResources.getString("tapChartToExpand", language),
                fontSize = 11.sp,
                color = Color(0xFF1976D2)
            )
        }
    }

    // The dialog is composed only while the flag is true. Its onDismissRequest, fired by back or
    // an outside tap, clears the flag just like the close button does.
    if (showExpandedChart) {
        Dialog(onDismissRequest = { showExpandedChart = false }) {
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(560.dp),
                shape = RoundedCornerShape(16.dp),
                color = MaterialTheme.colorScheme.surface
            ) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = StringResources.getString("theoreticalChargeCurve", language),
                            fontSize = 18.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                        IconButton(onClick = { showExpandedChart = false }) {
                            Icon(
                                imageVector = Icons.Default.Close,
                                contentDescription = null
                            )
                        }
                    }
                    // weight(1f) gives the canvas whatever height is left in the 560dp surface
                    // after the header row and spacing.
                    TheoreticalChargeCurveCanvas(
                        config = config,
                        language = language,
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f),
                        expanded = true
                    )
                }
            }
        }
    }
}

@Composable
private fun TheoreticalChargeCurveCanvas(
    config: BatteryConfig,
    language: String,
    modifier: Modifier = Modifier,
    expanded: Boolean = false
) {
    Canvas(modifier = modifier) {
        // Only the exact string "en" selects the English sizes; every other language value uses
        // the alternate sizes.
        val isEnglish = language == "en"
        val width = size.width
        val height = size.height
        // These paddings are raw pixels, because the canvas size is in pixels. The right padding
        // is the widest because the threshold labels are drawn there.
        val leftPad = if (expanded) {
            if (isEnglish) 112f else 120f
        } else {
            if (isEnglish) 88f else 100f
        }
        val rightPad = if (expanded) {
            if (isEnglish) 160f else 140f
        } else {
            if (isEnglish) 136f else 120f
        }
        val topPad = if (expanded) 48f else 40f
        val bottomPad = if (expanded) 72f else 64f
        val plotWidth = width - leftPad - rightPad
        val plotHeight = height - topPad - bottomPad

        // The last argument is the horizontal progress where the marker's dot and leader line
        // start, as read at mapX(marker.anchorProgress). Equalization is included only when its
        // voltage is positive.
        val markers = buildList {
            add(ThresholdMarker(StringResources.getString("nominalVoltageShort", language), config.nominalVoltage, Color(0xFF757575), 0.08f))
            add(ThresholdMarker(StringResources.getString("fastReturnCompact", language), config.fastReturnVoltage, Color(0xFFFF9800), 0.90f))
            add(ThresholdMarker(StringResources.getString("fullChargeCompact", language), config.fullChargeVoltage, Color(0xFF4CAF50), 0.92f))
            add(ThresholdMarker("OVP", config.overVoltageProtection, Color(0xFFEF5350), 0.97f))
            if (config.equalizationVoltage > 0f) {
                add(ThresholdMarker(StringResources.getString("equalization", language), config.equalizationVoltage, Color(0xFF9C27B0), 0.82f))
            }
        }

        // The list always holds seven non-null voltages, so the ?: 0f fallback here and in
        // maxVoltage never applies. Equalization takes part only when positive, matching the
        // marker rule above.
        val minVoltage = listOf(
            config.nominalVoltage,
            config.bulkChargeStartVoltage,
            config.fastChargeVoltage,
            config.floatChargeVoltage,
            config.fastReturnVoltage,
            config.fullChargeVoltage,
            config.overVoltageProtection,
            if (config.equalizationVoltage > 0f) config.equalizationVoltage else null
        ).filterNotNull().minOrNull() ?: 0f

        val maxVoltage = listOf(
            config.nominalVoltage,
            config.bulkChargeStartVoltage,
            config.fastChargeVoltage,
            config.floatChargeVoltage,
            config.fastReturnVoltage,
            config.fullChargeVoltage,
            config.overVoltageProtection,
            if (config.equalizationVoltage > 0f) config.equalizationVoltage else null
        ).filterNotNull().maxOrNull() ?: 0f

        // Adds 0.8V of headroom on each side and never lets the axis go below zero. Example: min
        // 24.0 and max 30.0 give axisMin 23.2, axisMax 30.8 and axisRange 7.6. The range floor of
        // 0.5 keeps the divisor in mapY from shrinking toward zero.
        val axisMin = max(0f, minVoltage - 0.8f)
        val axisMax = maxVoltage + 0.8f
        val axisRange = (axisMax - axisMin).coerceAtLeast(0.5f)

        // Progress 0 is the left edge of the plot and 1 is the right edge. Example: leftPad 88 and
        // plotWidth 400 put progress 0.45 at x 268.
        fun mapX(progress: Float): Float = leftPad + (plotWidth * progress)

        // Higher voltages are drawn closer to the top of the plot area
        fun mapY(voltage: Float): Float {
            // Example: with axisMin 23.2 and axisRange 7.6, a voltage of 27.0 gives a ratio of
            // 0.5, which lands halfway down the plot. Every configured voltage lies within the
            // axis, so the markers and points stay inside the plot.
            val ratio = (voltage - axisMin) / axisRange
            return topPad + plotHeight - (plotHeight * ratio)
        }

        // Ratios are progress fractions. The borders at 0.15, 0.45 and 0.75 match the curve
        // breakpoints below.
        data class Band(val startRatio: Float, val endRatio: Float, val color: Color)

        val bands = listOf(
            Band(0.0f, 0.15f, Color(0xFFBBDEFB)),
            Band(0.15f, 0.45f, Color(0xFFC8E6C9)),
            Band(0.45f, 0.75f, Color(0xFFFFECB3)),
            Band(0.75f, 1.0f, Color(0xFFE1BEE7))
        )

        // Drawn first so the grid, curve and labels paint over them. The alpha is higher when
        // expanded.
        bands.forEach { band ->
            drawRect(
                color = band.color.copy(alpha = if (expanded) 0.46f else 0.36f),
                topLeft = Offset(mapX(band.startRatio), topPad),
                size = androidx.compose.ui.geometry.Size((mapX(band.endRatio) - mapX(band.startRatio)), plotHeight)
            )
        }

        val axisRight = leftPad + plotWidth
        val yLabelTextSize = if (expanded) 31f else 27f
        // Six evenly spaced lines at ratios 0, 0.2 and so on up to 1. The labels count down from
        // axisMax at the top to axisMin at the bottom, which matches mapY. Example: axisMax 30.8
        // and range 7.6 give 30.8, 29.3, 27.8 and so on.
        repeat(6) { i ->
            val ratio = i / 5f
            val y = topPad + plotHeight * ratio
            drawLine(
                color = Color(0xFFE0E0E0),
                start = Offset(leftPad, y),
                end = Offset(axisRight, y),
                strokeWidth = 1f
            )
            val voltageValue = axisMax - axisRange * ratio
            // Right-aligned so the text ends 14px left of the plot. The +8 lowers the baseline so
            // the text sits roughly centred on its line. String.format uses the default locale, so
            // the decimal separator follows the device settings.
            drawContext.canvas.nativeCanvas.drawText(
                String.format("%.1fV", voltageValue),
                leftPad - 14f,
                y + 8f,
                android.graphics.Paint().apply {
                    color = Color(0xFF666666).toArgb()
                    textSize = yLabelTextSize
                    textAlign = android.graphics.Paint.Align.RIGHT
                    isAntiAlias = true
                }
            )
        }

        // Dashes of 10px drawn, 10px gap, starting with no phase offset.
        val dashEffect = PathEffect.dashPathEffect(floatArrayOf(10f, 10f), 0f)
        markers.forEach { marker ->
            val y = mapY(marker.voltage)
            drawLine(
                color = marker.color.copy(alpha = 0.45f),
                start = Offset(leftPad, y),
                end = Offset(axisRight, y),
                strokeWidth = 2f,
                pathEffect = dashEffect
            )
        }

        // The start is the nominal voltage, capped at 0.4V below bulk start so the first segment
        // always rises; example: nominal 25.6 and bulk 25.0 start the curve at 24.6. The curve
        // climbs to fast-charge voltage by 0.45, stays level to 0.75, moves to float voltage by
        // 0.81 and stays level to the end.
        val curvePath = Path().apply {
            moveTo(mapX(0f), mapY(config.nominalVoltage.coerceAtMost(config.bulkChargeStartVoltage - 0.4f)))
            lineTo(mapX(0.15f), mapY(config.bulkChargeStartVoltage))
            lineTo(mapX(0.45f), mapY(config.fastChargeVoltage))
            lineTo(mapX(0.75f), mapY(config.fastChargeVoltage))
            lineTo(mapX(0.81f), mapY(config.floatChargeVoltage))
            lineTo(mapX(1.0f), mapY(config.floatChargeVoltage))
        }
        drawPath(
            path = curvePath,
            color = Color(0xFF2196F3),
            style = Stroke(width = if (expanded) 5f else 4f, cap = StrokeCap.Round)
        )

        // By their use below, the arguments are label, voltage, curve progress, colour, label
        // progress and vertical text offset. The progress values 0.15, 0.45 and 0.81 match the
        // curve breakpoints, so each dot sits on a corner of the curve.
        val phaseMarkers = listOf(
            CurvePointMarker(StringResources.getString("bulkStartCompact", language), config.bulkChargeStartVoltage, 0.15f, Color(0xFF1976D2), 0.07f, -8f),
            CurvePointMarker(StringResources.getString("fastChargeCompact", language), config.fastChargeVoltage, 0.45f, Color(0xFF1976D2), 0.50f, -34f),
            CurvePointMarker(StringResources.getString("floatChargeCompact", language), config.floatChargeVoltage, 0.81f, Color(0xFF1976D2), 0.93f, -6f)
        )
        val pointLabelSize = if (expanded) {
            if (isEnglish) 28f else 31f
        } else {
            if (isEnglish) 22f else 26f
        }
        val pointVoltageSize = if (expanded) {
            if (isEnglish) 26f else 29f
        } else {
            if (isEnglish) 21f else 25f
        }

        phaseMarkers.forEach { point ->
            val x = mapX(point.progress)
            val y = mapY(point.voltage)
            val textX = mapX(point.textProgress)
            // Negative offsets raise the label above its point. The clamp keeps the baseline at
            // least 26px below the plot top and 16px above the plot bottom. Example: y 60 with
            // offset -34 gives 26, which becomes 66 when topPad is 40.
            val textY = (y + point.textOffsetY)
                .coerceIn(topPad + 26f, topPad + plotHeight - 16f)
            // A larger white disc under a smaller coloured one gives each point a white ring.
            drawCircle(Color.White, if (expanded) 9f else 8f, center = Offset(x, y))
            drawCircle(point.color, if (expanded) 5.5f else 5f, center = Offset(x, y))
            // The leader stops 10px above the text baseline so it does not run through the label.
            drawLine(
                color = point.color.copy(alpha = 0.85f),
                start = Offset(x, y),
                end = Offset(textX, textY - 10f),
                strokeWidth = if (expanded) 2f else 1.5f
            )
            drawContext.canvas.nativeCanvas.drawText(
                point.label,
                textX,
                textY,
                android.graphics.Paint().apply {
                    color = point.color.toArgb()
                    textSize = pointLabelSize
                    textAlign = android.graphics.Paint.Align.CENTER
                    isFakeBoldText = true
                    isAntiAlias = true
                }
            )
            // The voltage is drawn 24px below the phase name, centred on the same x.
            drawContext.canvas.nativeCanvas.drawText(
                String.format("%.1fV", point.voltage),
                textX,
                textY + 24f,
                android.graphics.Paint().apply {
                    color = point.color.toArgb()
                    textSize = pointVoltageSize
                    textAlign = android.graphics.Paint.Align.CENTER
                    isAntiAlias = true
                }
            )
        }

        // Highest voltage first, which means the smallest y first, so each later label only ever
        // needs to be pushed downward.
        val labeledMarkers = markers.sortedByDescending { it.voltage }
        val labelX = axisRight + if (expanded) {
            if (isEnglish) 102f else 86f
        } else {
            if (isEnglish) 82f else 74f
        }
        val minGap = if (expanded) 38f else 32f
        val thresholdLabelTextSize = if (expanded) {
            if (isEnglish) 24f else 26f
        } else {
            if (isEnglish) 20f else 22f
        }
        val thresholdVoltageTextSize = if (expanded) {
            if (isEnglish) 23f else 25f
        } else {
            if (isEnglish) 19f else 22f
        }
        // NEGATIVE_INFINITY marks that no label has been placed yet.
        var labelY = Float.NEGATIVE_INFINITY

        // Stack the threshold labels downwards so they keep at least minGap apart
        labeledMarkers.forEach { marker ->
            val markerY = mapY(marker.voltage)
            // The first label sits at its own marker height; each later one goes at least minGap
            // below the previous one. Example: OVP at y 80 and full charge at y 95 with minGap 32
            // put the second label at 112. Equal voltages are separated the same way.
            labelY = if (labelY == Float.NEGATIVE_INFINITY) markerY else max(markerY, labelY + minGap)
            // Keeps labels inside the plot's bottom edge. Once the clamp applies, later labels
            // share that baseline and the minimum gap is no longer kept.
            labelY = labelY.coerceAtMost(topPad + plotHeight - 8f)
            // The leader runs from the dot on the marker's dashed line to 10px left of the label
            // column, so it bends when the label was pushed down.
            val anchorX = mapX(marker.anchorProgress)
            drawLine(
                color = marker.color.copy(alpha = 0.8f),
                start = Offset(anchorX, markerY),
                end = Offset(labelX - 10f, labelY),
                strokeWidth = 1.5f
            )
            drawCircle(marker.color, if (expanded) 4.5f else 4f, center = Offset(anchorX, markerY))
            // The name ends at labelX, inside the right padding, sitting 3px above labelY, and its
            // voltage goes 16px below.
            drawContext.canvas.nativeCanvas.drawText(
                marker.label,
                labelX,
                labelY - 3f,
                android.graphics.Paint().apply {
                    color = marker.color.toArgb()
                    textSize = thresholdLabelTextSize
                    textAlign = android.graphics.Paint.Align.RIGHT
                    isFakeBoldText = true
                    isAntiAlias = true
                }
            )
            drawContext.canvas.nativeCanvas.drawText(
                String.format("%.1fV", marker.voltage),
                labelX,
                labelY + 16f,
                android.graphics.Paint().apply {
                    color = marker.color.toArgb()
                    textSize = thresholdVoltageTextSize
                    textAlign = android.graphics.Paint.Align.RIGHT
                    isAntiAlias = true
                }
            )
        }

        // Phase names are placed below the plot, inside bottomPad.
        val phaseLabelTextSize = if (expanded) {
            if (isEnglish) 24f else 28f
        } else {
            if (isEnglish) 20f else 24f
        }
        // Each x is the middle of its band: 0.075 of 0 to 0.15, 0.30 of 0.15 to 0.45, 0.60 of 0.45
        // to 0.75 and 0.875 of 0.75 to 1.
        listOf(
            StringResources.getString("prechargeChart", language) to 0.075f,
            StringResources.getString("bulkChart", language) to 0.30f,
            StringResources.getString("absorptionChart", language) to 0.60f,
            StringResources.getString("floatChart", language) to 0.875f
        ).forEach { (text, progress) ->
            val x = mapX(progress)
            // Baseline 42px under the plot bottom, centred on the band midpoint.
            drawContext.canvas.nativeCanvas.drawText(
                text,
                x,
                topPad + plotHeight + 42f,
                android.graphics.Paint().apply {
                    color = Color(0xFF333333).toArgb()
                    textSize = phaseLabelTextSize
                    textAlign = android.graphics.Paint.Align.CENTER
                    isAntiAlias = true
                }
            )
        }
    }
}
