/*
 * Stores each rating change as a row holding the time in epoch milliseconds, the post id and the
 * post's new rating, and reads back the changes made at or after a given time.
 */
package com.github.bratazo.AutoPostRatingsAnalyzePlugin.database

import org.joda.time.DateTime
import java.sql.Connection

class RatingsChangesTable(private val database: Connection) {
    init {
        database.update("CREATE TABLE IF NOT EXISTS ratingsChanges(dateTime BIGINT NOT NULL, postId INT NOT NULL, rating INT NOT NULL)")
    }

    fun addChange(dateTime: DateTime, postId: Int, rating: Int) = database.update(
        "INSERT INTO ratingsChanges VALUES (?, ?, ?)", dateTime.millis, postId, rating
    )

    /**
     * (time, post id, new rating) of each change since the time, in time order.
     */
    fun getChanges(since: DateTime): List<Triple<DateTime, Int, Int>> = database.select(
        "SELECT dateTime, postId, rating FROM ratingsChanges WHERE dateTime >= ? ORDER BY dateTime", since.millis
    ) {
        // DateTime(long) restores the stored milliseconds; the ORDER BY gives the time order that
        // the timeline chart builds on.
        Triple(DateTime(getLong(1)), getInt(2), getInt(3))
    }
}
