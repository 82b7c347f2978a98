// Stand-in for the host's rating plug-in table: one vote, like or dislike, per user and post; a
// post's rating is its likes less its dislikes, and listeners hear of each change of it.
package com.github.bratazo.AutoPostTelegramBot.plugins.rating.database

import java.sql.Connection
import java.util.concurrent.CopyOnWriteArrayList

class PostsLikesTable(private val database: Connection) {
    private val ratingListeners = CopyOnWriteArrayList<(postId: Int, rating: Int) -> Unit>()

    init {
        database.createStatement().use {
            it.execute("CREATE TABLE IF NOT EXISTS postsLikes(postId INT, userId INT, isLike BOOLEAN, PRIMARY KEY(postId, userId))")
        }
    }

    fun subscribe(listener: (postId: Int, rating: Int) -> Unit) = ratingListeners.add(listener)

    /**
     * Sets the user's vote on the post and returns the post's rating.
     */
    fun vote(postId: Int, userId: Int, isLike: Boolean): Int {
        val before = getRatings().toMap()[postId]
        database.prepareStatement("MERGE INTO postsLikes KEY(postId, userId) VALUES (?, ?, ?)").use {
            it.setInt(1, postId)
            it.setInt(2, userId)
            it.setBoolean(3, isLike)
            it.executeUpdate()
        }
        val rating = getRatings().toMap().getValue(postId)
        if (rating != before) {
            ratingListeners.forEach { it(postId, rating) }
        }
        return rating
    }

    /**
     * Post id to rating, for each post that has a vote.
     */
    fun getRatings(): List<Pair<Int, Int>> = database.createStatement().use {
        it.executeQuery("SELECT postId, SUM(CASE WHEN isLike THEN 1 ELSE -1 END) FROM postsLikes GROUP BY postId").run {
            generateSequence { if (next()) getInt(1) to getInt(2) else null }.toList()
        }
    }
}
