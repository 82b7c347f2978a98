/*
 * Reads the rating counts recorded since a cutoff of now minus a period, orders them by time and
 * draws them as an area chart. It returns the chart's name paired with the chart encoded as JPG
 * bytes. build uses the period given to the constructor, while buildPeriod takes any period. If no
 * rows fall inside the window, the result is null.
 */
package com.github.bratazo.AutoPostRatingsAnalyzePlugin.ChartsBuilders

import com.github.bratazo.AutoPostRatingsAnalyzePlugin.database.CountOfRatedPostsTable
import com.github.bratazo.AutoPostRatingsAnalyzePlugin.extensions.makeChartName
import org.joda.time.DateTime
import org.knowm.xchart.BitmapEncoder
import org.knowm.xchart.XYChartBuilder
import org.knowm.xchart.XYSeries
import org.knowm.xchart.style.markers.SeriesMarkers

class RatingCountChartBuilder(
    private val period: Long,
    private val countOfRatedPostsTable: CountOfRatedPostsTable,
    private val chartWidth: Int = 1600,
    private val chartHeight: Int = 900,
    private val chartTitle: String = "Ratings count chart"
) : ChartBuilder {

    override suspend fun build(): Pair<String, ByteArray>? = buildPeriod(period)

    override suspend fun buildPeriod(period: Long): Pair<String, ByteArray>? {
        // Joda's minus(Long) subtracts milliseconds, so a period of 2,678,400,000 puts the cutoff
        // 31 days before now.
        val tableValues = countOfRatedPostsTable.getRates(DateTime.now().minus(period))
        if (tableValues.isEmpty()) {
            return null
        }
        // The x values and the label map below are both indexed in this sorted order, so dates[i]
        // always belongs to sortedTableValues[i].
        val sortedTableValues = tableValues.sortedBy {
            it.first.millis
        }
        val dates = sortedTableValues.map {
            it.first.millis.toDouble()
        }
        val chart = XYChartBuilder().apply {
            width(chartWidth)
            height(chartHeight)
            title(chartTitle)
            xAxisTitle("Date-Time")
            yAxisTitle("Ratings")
        }.build()
        chart.styler.apply {
            defaultSeriesRenderStyle = XYSeries.XYSeriesRenderStyle.Area
        }
        // Each point's y value is the row's second component converted to Double, and the points
        // have no markers.
        val ratingSeries = chart.addSeries(
            "Count",
            dates.toDoubleArray(),
            sortedTableValues.map {
                it.second.toDouble()
            }.toDoubleArray()
        )
        ratingSeries.marker = SeriesMarkers.NONE

        chart.styler.xAxisLabelRotation = 90
        val step = getChartLabelsStep(dates)
        // Only every step-th point gets its DateTime as a label, and the rest get a blank label.
        // For example, with step 3 the points at indices 0, 3 and 6 are labelled.
        chart.setXAxisLabelOverrideMap(
            dates.mapIndexed { i, axisValue ->
                axisValue to if (i % step != 0) {
                    " "
                } else {
                    sortedTableValues[i].first.toString()
                }
            }.toMap()
        )

        // The name is built from a second call to now(), not from the instant used for the query
        // cutoff.
        val currentDateTime = DateTime.now()
        val chartName = makeChartName(currentDateTime, period, "Ratings count")
        return chartName to BitmapEncoder.getBitmapBytes(chart, BitmapEncoder.BitmapFormat.JPG)
    }

}
