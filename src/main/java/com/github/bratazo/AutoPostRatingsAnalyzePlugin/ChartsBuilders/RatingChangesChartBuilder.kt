/*
 * Replays the rating changes stored since now minus a period into a linked timeline and draws it
 * as a line chart with one line per rating, encoded as JPG. The table returns the changes in time
 * order, and each one is chained to the node made before it. Reading from the head then yields one
 * point per change: its time and a map from rating to the number of posts holding that rating
 * after the change.
 */
package com.github.bratazo.AutoPostRatingsAnalyzePlugin.ChartsBuilders

import com.github.bratazo.AutoPostRatingsAnalyzePlugin.database.RatingsChangesTable
import com.github.bratazo.AutoPostRatingsAnalyzePlugin.extensions.makeChartName
import com.github.bratazo.AutoPostRatingsAnalyzePlugin.utils.RatingsTimelineItem
import org.joda.time.DateTime
import org.knowm.xchart.BitmapEncoder
import org.knowm.xchart.XYChartBuilder
import org.knowm.xchart.style.markers.SeriesMarkers

class RatingChangesChartBuilder(
    private val period: Long,
    private val ratingsChangesTable: RatingsChangesTable,
    private val chartWidth: Int = 1600,
    private val chartHeight: Int = 900,
    private val chartTitle: String = "Ratings changes chart"
) : ChartBuilder {

    override suspend fun build(): Pair<String, ByteArray>? = buildPeriod(period)

    /**
     * Charts, for each rating, how many posts held it after each change since now minus period.
     * Returns null when there are no changes.
     */
    override suspend fun buildPeriod(period: Long): Pair<String, ByteArray>? {
        var last: RatingsTimelineItem? = null
        // Each new item takes the previous one as its link, so after the loop `last` holds the
        // latest change; DateTime.minus(Long) subtracts milliseconds.
        ratingsChangesTable.getChanges(DateTime.now().minus(period)).forEach { (dateTime, postId, rating) ->
            last = RatingsTimelineItem(dateTime, postId to rating, last)
        }
        // head starts the chain at its earliest change, so the list below runs forwards in time.
        val head = last ?.head ?: return null
        val timeline = head.toList()
        val chart = XYChartBuilder().width(chartWidth).height(chartHeight).title(chartTitle)
            .xAxisTitle("Date-Time").yAxisTitle("Posts").build()
        // The pattern formats the labels on the date axis.
        chart.styler.datePattern = "yyyy-MM-dd HH:mm"
        val dates = timeline.map { it.first.toDate() }
        // Every series uses the same list of dates, one per change, and takes its y value from
        // each point's count for that rating.
        head.collectRatings().sorted().forEach { rating ->
            chart.addSeries("Rating $rating", dates, timeline.map { it.second[rating] }).marker = SeriesMarkers.NONE
        }

        val chartName = makeChartName(DateTime.now(), period, "Ratings changes")
        return chartName to BitmapEncoder.getBitmapBytes(chart, BitmapEncoder.BitmapFormat.JPG)
    }
}
