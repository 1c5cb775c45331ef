/*
 * Draws the daily and monthly energy cards as grouped column charts. Each public card sorts its
 * records by timestamp and feeds them into a Vico CartesianChartModelProducer from a
 * LaunchedEffect. It also passes the same sorted list to StatsChartCard, as axis labels and summed
 * totals. The bottom axis turns each x value into an index into that label list, so the chart
 * model and the labels must keep the same order.
 */
package com.example.ble_demo.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ble_demo.model.DailyStatRecord
import com.example.ble_demo.model.MonthlyStatRecord
import com.example.ble_demo.ui.components.StringResources
import com.patrykandpatrick.vico.compose.cartesian.CartesianChartHost
import com.patrykandpatrick.vico.compose.cartesian.axis.rememberBottom
import com.patrykandpatrick.vico.compose.cartesian.axis.rememberStart
import com.patrykandpatrick.vico.compose.cartesian.layer.rememberColumnCartesianLayer
import com.patrykandpatrick.vico.compose.cartesian.rememberCartesianChart
import com.patrykandpatrick.vico.compose.common.component.rememberLineComponent
import com.patrykandpatrick.vico.compose.common.fill
import com.patrykandpatrick.vico.core.cartesian.CartesianMeasuringContext
import com.patrykandpatrick.vico.core.cartesian.axis.Axis
import com.patrykandpatrick.vico.core.cartesian.axis.HorizontalAxis
import com.patrykandpatrick.vico.core.cartesian.axis.VerticalAxis
import com.patrykandpatrick.vico.core.cartesian.data.CartesianChartModelProducer
import com.patrykandpatrick.vico.core.cartesian.data.CartesianValueFormatter
import com.patrykandpatrick.vico.core.cartesian.layer.ColumnCartesianLayer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Generation is the first column series and consumption the second; the legend dots use the same
 * two colours so they match the columns.
 */
private val GenerationColor = Color(0xFFFF9800)
private val ConsumptionColor = Color(0xFF2196F3)

/** Generation and consumption of the last 7 days, one column pair per day. */
@Composable
fun Daily7StatsCard(
    records: List<DailyStatRecord>,
    historyBlockedByUnsyncedTime: Boolean,
    language: String,
    onRefresh: () -> Unit,
    onTriggerHourlySnapshot: () -> Unit,
    onTriggerArchive: () -> Unit
) {
    // remember(records) re-sorts only when a different records list arrives; the sorted list is
    // also the LaunchedEffect key, so the chart model is rebuilt each time it changes.
    val sorted = remember(records) { records.sortedWith(DailyStatRecordByTimestamp()) }
    // The producer is remembered without keys, so the same instance lives across recompositions
    // and keeps its chart data while new models are pushed into it.
    val producer = remember { CartesianChartModelProducer() }
    // An empty list skips the update; StatsChartCard then shows its no-data text and never
    // composes the chart that would read the producer.
    LaunchedEffect(sorted) { if (sorted.isNotEmpty()) updateDaily7Model(producer, sorted) }
    // Totals are summed as Double and narrowed to Float once, which keeps Float rounding from
    // building up over the records; labels show month and day.
    StatsChartCard(
        title = if (language == "en") "Last 7 Days" else "近7日统计",
        historyBlocked = historyBlockedByUnsyncedTime,
        language = language,
        producer = producer,
        xLabels = sorted.map { formatStatDate(it.timestamp, "MM-dd") },
        totalGenerationWh = sorted.sumOf { it.generationWh.toDouble() }.toFloat(),
        totalConsumptionWh = sorted.sumOf { it.consumptionWh.toDouble() }.toFloat()
    ) {
        // Each icon helper takes the language and returns a function that is called at once inside
        // its IconButton; the snapshot and archive triggers sit before refresh.
        IconButton(onClick = onTriggerHourlySnapshot) { TriggerHourlySnapshotIcon(language)() }
        IconButton(onClick = onTriggerArchive) { TriggerArchiveIcon(language)() }
        IconButton(onClick = onRefresh) { Daily7RefreshIcon(language)() }
    }
}

/** Generation and consumption of the last 12 months, one column pair per month. */
@Composable
fun Monthly12StatsCard(
    records: List<MonthlyStatRecord>,
    historyBlockedByUnsyncedTime: Boolean,
    language: String,
    onRefresh: () -> Unit
) {
    // Same sort, producer and update pattern as the daily card, with year-month labels and a
    // single refresh action.
    val sorted = remember(records) { records.sortedWith(MonthlyStatRecordByTimestamp()) }
    val producer = remember { CartesianChartModelProducer() }
    LaunchedEffect(sorted) { if (sorted.isNotEmpty()) updateMonthly12Model(producer, sorted) }
    StatsChartCard(
        title = if (language == "en") "Last 12 Months" else "近12个月统计",
        historyBlocked = historyBlockedByUnsyncedTime,
        language = language,
        producer = producer,
        xLabels = sorted.map { formatStatDate(it.timestamp, "yyyy-MM") },
        totalGenerationWh = sorted.sumOf { it.generationWh.toDouble() }.toFloat(),
        totalConsumptionWh = sorted.sumOf { it.consumptionWh.toDouble() }.toFloat()
    ) {
        IconButton(onClick = onRefresh) { Monthly12RefreshIcon(language)() }
    }
}

/**
 * Date takes milliseconds, hence the factor of 1000; each label uses the phone's default time zone
 * and locale, and a fresh formatter is built for every label.
 */
private fun formatStatDate(epochSec: Long, pattern: String): String =
    SimpleDateFormat(pattern, Locale.getDefault()).format(Date(epochSec * 1000L))

/** An empty label list shows a "no data" text instead of the chart. */
@Composable
private fun StatsChartCard(
    title: String,
    historyBlocked: Boolean,
    language: String,
    producer: CartesianChartModelProducer,
    xLabels: List<String>,
    totalGenerationWh: Float,
    totalConsumptionWh: Float,
    actions: @Composable RowScope.() -> Unit
) {
    // Only the exact value "en" selects English titles and legend words; every other language
    // value gets the Chinese ones.
    val en = language == "en"
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Text(text = title, fontSize = 16.sp, fontWeight = FontWeight.Bold, color = Color(0xFF333333))
                // The caller's actions run inside this inner Row, which SpaceBetween pushes to the
                // right end, opposite the title.
                Row(verticalAlignment = Alignment.CenterVertically, content = actions)
            }
            // The time warning is only a note: the chart below is still drawn from whatever
            // records were passed in.
            if (historyBlocked) {
                Text(
                    text = StringResources.getString("deviceTimeNotReady", language),
                    fontSize = 12.sp,
                    color = Color(0xFFE65100),
                    modifier = Modifier.padding(bottom = 8.dp)
                )
            }
            // xLabels comes from the same sorted records as the chart model, so an empty label
            // list means there are no records at all.
            if (xLabels.isEmpty()) {
                Box(
                    modifier = Modifier.fillMaxWidth().height(80.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(text = StringResources.getString("noData", language), fontSize = 13.sp, color = Color.Gray)
                }
            } else {
                // The formatter is remembered per label list, so the axis gets a new one only when
                // the labels change; it reads the captured list.
                val bottomFormatter = remember(xLabels) {
                    object : CartesianValueFormatter {
                        /**
                         * Vico passes x as a Double, which is truncated to an index: 2.0 shows the
                         * third label, and an x outside the list gets an empty label instead of
                         * throwing.
                         */
                        override fun format(
                            context: CartesianMeasuringContext,
                            value: Double,
                            verticalAxisPosition: Axis.Position.Vertical?
                        ): CharSequence = xLabels.getOrNull(value.toInt()) ?: ""
                    }
                }
                CartesianChartHost(
                    chart = rememberCartesianChart(
                        rememberColumnCartesianLayer(
                            ColumnCartesianLayer.ColumnProvider.series(
                                rememberLineComponent(fill(GenerationColor), 8.dp),
                                rememberLineComponent(fill(ConsumptionColor), 8.dp)
                            )
                        ),
                        startAxis = VerticalAxis.rememberStart(),
                        bottomAxis = HorizontalAxis.rememberBottom(valueFormatter = bottomFormatter)
                    ),
                    modelProducer = producer,
                    modifier = Modifier.fillMaxWidth().height(200.dp)
                )
                Spacer(modifier = Modifier.height(8.dp))
                // The legend doubles as the totals line, pairing each colour dot with its sum as
                // formatted by formatEnergy.
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                    LegendTotal(GenerationColor, if (en) "Generation" else "发电", formatEnergy(totalGenerationWh))
                    LegendTotal(ConsumptionColor, if (en) "Consumption" else "用电", formatEnergy(totalConsumptionWh))
                }
            }
        }
    }
}

@Composable
private fun LegendTotal(color: Color, label: String, value: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // A Spacer with a circular background serves as the 8 dp colour dot.
        Spacer(modifier = Modifier.size(8.dp).background(color, CircleShape))
        Spacer(modifier = Modifier.width(4.dp))
        Text(text = "$label $value", fontSize = 12.sp, color = Color(0xFF666666))
    }
}
