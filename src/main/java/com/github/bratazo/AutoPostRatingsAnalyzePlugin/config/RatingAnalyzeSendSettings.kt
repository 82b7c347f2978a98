/*
 * Turns chart settings into scheduled tasks that post rating charts to one chat. The build method
 * creates a chart builder for each enabled flag and hands that same builder to a matching command.
 * It then wraps all enabled builders in one Runnable. That Runnable is given to a DelayTask when
 * delay is set and to a TimeTask when dayTime is set. Charts are chartsWidth by chartsHeight in
 * size and cover chartsPeriod.
 */
package com.github.bratazo.AutoPostRatingsAnalyzePlugin.config

import com.github.bratazo.AutoPostRatingsAnalyzePlugin.ChartsBuilders.AvailableRatingsChartBuilder
import com.github.bratazo.AutoPostRatingsAnalyzePlugin.ChartsBuilders.RatingChangesChartBuilder
import com.github.bratazo.AutoPostRatingsAnalyzePlugin.ChartsBuilders.RatingCountChartBuilder
import com.github.bratazo.AutoPostRatingsAnalyzePlugin.commands.GetAvailableRatingsChartCommand
import com.github.bratazo.AutoPostRatingsAnalyzePlugin.commands.GetRatingsChangesChartCommand
import com.github.bratazo.AutoPostRatingsAnalyzePlugin.commands.GetRatingsCountChartCommand
import com.github.bratazo.AutoPostRatingsAnalyzePlugin.database.CountOfRatedPostsTable
import com.github.bratazo.AutoPostRatingsAnalyzePlugin.database.RatingsChangesTable
import com.github.bratazo.AutoPostRatingsAnalyzePlugin.extensions.sendChartSync
import com.github.bratazo.AutoPostRatingsAnalyzePlugin.tasks.DelayTask
import com.github.bratazo.AutoPostRatingsAnalyzePlugin.tasks.Task
import com.github.bratazo.AutoPostRatingsAnalyzePlugin.tasks.TimeTask
import com.github.bratazo.AutoPostTelegramBot.plugins.rating.database.PostsLikesTable
import com.pengrad.telegrambot.TelegramBot
import kotlinx.coroutines.experimental.launch
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit

/**
 * Each flag turns on one kind of chart; chartsPeriod defaults to 30 days, which is 2,592,000,000
 * ms.
 */
data class RatingAnalyzeSendSettings(
    val delay: Long? = null,
    val dayTime: String? = null,
    val sendRatingsChanging: Boolean = false,
    val sendCountOfRatings: Boolean = false,
    val sendAvailableRatings: Boolean = false,
    val chartsWidth: Int = 1920,
    val chartsHeight: Int = 1080,
    val chartsPeriod: Long = TimeUnit.DAYS.toMillis(30L)
) {
    /**
     * Returns zero, one or two tasks, all running the same Runnable; with delay and dayTime both
     * null the list is empty and nothing is scheduled, though commands for enabled flags are still
     * created.
     */
    fun build(
        bot: TelegramBot,
        ratingsChangesTable: RatingsChangesTable,
        countOfRatedPostsTable: CountOfRatedPostsTable,
        postsLikesTable: PostsLikesTable,
        chartsChatId: Long
    ): List<Task> {
        // The task and the commands hold the bot weakly, so once it is collected the Runnable does
        // nothing.
        val botWR = WeakReference(bot)
        val ratingChangedChartBuilder = if (sendRatingsChanging) {
            RatingChangesChartBuilder(
                chartsPeriod,
                ratingsChangesTable,
                chartsWidth,
                chartsHeight
            ).also {
                // The command gets the same builder instance that the scheduled task uses.
                GetRatingsChangesChartCommand(botWR, it)
            }
        } else {
            null
        }
        val ratingCountChartBuilder = if (sendCountOfRatings) {
            RatingCountChartBuilder(
                chartsPeriod,
                countOfRatedPostsTable,
                chartsWidth,
                chartsHeight
            ).also {
                GetRatingsCountChartCommand(botWR, it)
            }
        } else {
            null
        }
        val availableRatingsChartBuilder = if (sendAvailableRatings) {
            AvailableRatingsChartBuilder(
                chartsPeriod,
                postsLikesTable,
                chartsWidth,
                chartsHeight
            ).also {
                GetAvailableRatingsChartCommand(botWR, it)
            }
        } else {
            null
        }
        // Builds the charts and sends each one with bytes to the charts chat
        val taskToExecute = Runnable {
            // launch moves building and sending onto a coroutine, so the Runnable returns without
            // waiting for the charts; each file is named from the chart's first value plus ".jpg".
            botWR.get() ?.let { bot ->
                launch {
                    // listOfNotNull drops builders whose flag is off and charts with nothing to
                    // chart.
                    listOfNotNull(
                        ratingChangedChartBuilder ?.build(),
                        ratingCountChartBuilder ?.build(),
                        availableRatingsChartBuilder ?.build()
                    ).forEach { chart ->
                        bot.sendChartSync(chart.second, chartsChatId, chart.first + ".jpg")
                    }
                }
            }
        }
        // Example: delay = 3600000 with dayTime null yields one DelayTask; setting both yields two
        // tasks that each send the charts.
        return arrayOf(
            delay?.let {
                DelayTask(it, taskToExecute)
            },
            dayTime?.let {
                TimeTask(it, taskToExecute)
            }
        ).filterNotNull()
    }
}
