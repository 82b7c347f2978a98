/*
 * Draws a pie chart of the ratings posts hold now and encodes it as JPG bytes, paired with a name
 * that covers the period ending now. build passes the constructor's period to buildPeriod. The
 * period shapes only the name: the slices come from every current rating, whatever its age.
 */
package com.github.bratazo.AutoPostRatingsAnalyzePlugin.ChartsBuilders

import com.github.bratazo.AutoPostRatingsAnalyzePlugin.extensions.makeChartName
import com.github.bratazo.AutoPostTelegramBot.plugins.rating.database.PostsLikesTable
import org.joda.time.DateTime
import org.knowm.xchart.BitmapEncoder
import org.knowm.xchart.PieChartBuilder

class AvailableRatingsChartBuilder(
    private val period: Long,
    private val postsLikesTable: PostsLikesTable,
    private val chartWidth: Int = 1600,
    private val chartHeight: Int = 900,
    private val chartTitle: String = "Available ratings chart"
) : ChartBuilder {

    override suspend fun build(): Pair<String, ByteArray>? = buildPeriod(period)

    /**
     * A pie of the ratings that posts hold now, one slice per rating with its number of posts.
     * Returns null when no post has a rating.
     */
    override suspend fun buildPeriod(period: Long): Pair<String, ByteArray>? {
        // getRatings gives (post id, rating) pairs, so grouping by the second value collects the
        // posts of each rating, and the sorted map orders the slices by rating; e.g. ratings 3,
        // -1, 3 give "Rating -1: 1 posts" then "Rating 3: 2 posts".
        val postsByRating = postsLikesTable.getRatings().groupBy { it.second }.toSortedMap()
        if (postsByRating.isEmpty()) {
            return null
        }
        val chart = PieChartBuilder().width(chartWidth).height(chartHeight).title(chartTitle).build()
        postsByRating.forEach { (rating, posts) ->
            chart.addSeries("Rating $rating: ${posts.size} posts", posts.size)
        }

        val chartName = makeChartName(DateTime.now(), period, "Available ratings")
        return chartName to BitmapEncoder.getBitmapBytes(chart, BitmapEncoder.BitmapFormat.JPG)
    }
}
