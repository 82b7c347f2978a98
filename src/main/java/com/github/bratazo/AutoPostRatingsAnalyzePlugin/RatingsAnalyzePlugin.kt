/*
 * Connects the analysis to the host. It creates the two history tables on the host's connection
 * and adds a listener that writes to both on every rating change the host reports. It then starts
 * the commands and scheduled tasks built from the send settings. Charts built later read only what
 * this listener stored, so changes made before onInit runs are not in the history.
 */
package com.github.bratazo.AutoPostRatingsAnalyzePlugin

import com.github.bratazo.AutoPostRatingsAnalyzePlugin.config.RatingAnalyzeSendSettings
import com.github.bratazo.AutoPostRatingsAnalyzePlugin.database.CountOfRatedPostsTable
import com.github.bratazo.AutoPostRatingsAnalyzePlugin.database.RatingsChangesTable
import com.github.bratazo.AutoPostTelegramBot.base.plugins.Plugin
import com.github.bratazo.AutoPostTelegramBot.plugins.rating.database.PostsLikesTable
import com.pengrad.telegrambot.TelegramBot
import org.joda.time.DateTime
import java.sql.Connection

class RatingsAnalyzePlugin(
    private val chartsChatId: Long,
    private val sendSettings: RatingAnalyzeSendSettings = RatingAnalyzeSendSettings()
) : Plugin {
    /**
     * Records each rating change with the new count of rated posts, and starts the charts'
     * commands and scheduled tasks.
     */
    override fun onInit(bot: TelegramBot, database: Connection, postsLikesTable: PostsLikesTable) {
        val ratingsChangesTable = RatingsChangesTable(database)
        val countOfRatedPostsTable = CountOfRatedPostsTable(database)
        postsLikesTable.subscribe { postId, rating ->
            val now = DateTime.now()
            ratingsChangesTable.addChange(now, postId, rating)
            // The count is read after the change and includes posts whose rating is 0; e.g. "like
            // 1 5" then "like 2 5" then "dislike 2 6" records 1, 2, 2.
            countOfRatedPostsTable.addCount(now, postsLikesTable.getRatings().size)
        }
        // build receives the same tables the listener writes, so the charts read this history.
        sendSettings.build(bot, ratingsChangesTable, countOfRatedPostsTable, postsLikesTable, chartsChatId).forEach {
            it.start()
        }
    }
}
