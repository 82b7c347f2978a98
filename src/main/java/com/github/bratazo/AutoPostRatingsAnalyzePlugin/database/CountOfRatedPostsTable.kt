/*
 * Keeps a history of how many posts had a rating at each moment, one row per record, with times
 * stored as epoch milliseconds.
 */
package com.github.bratazo.AutoPostRatingsAnalyzePlugin.database

import org.joda.time.DateTime
import java.sql.Connection

class CountOfRatedPostsTable(private val database: Connection) {
    init {
        database.update("CREATE TABLE IF NOT EXISTS countOfRatedPosts(dateTime BIGINT NOT NULL, ratedPosts INT NOT NULL)")
    }

    fun addCount(dateTime: DateTime, ratedPosts: Int) = database.update(
        "INSERT INTO countOfRatedPosts VALUES (?, ?)", dateTime.millis, ratedPosts
    )

    /**
     * (time, number of rated posts) of each count since the time.
     */
    fun getRates(since: DateTime): List<Pair<DateTime, Int>> = database.select(
        "SELECT dateTime, ratedPosts FROM countOfRatedPosts WHERE dateTime >= ?", since.millis
    ) {
        // Columns are read by position in SELECT order; the query has no ORDER BY, so rows come in
        // no set order.
        DateTime(getLong(1)) to getInt(2)
    }
}
