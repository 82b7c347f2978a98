/*
 * Answers /getRatingsCountChart by building the ratings count chart for the requested period and
 * sending it to the asker. The period is parsed on the calling thread. Building and the blocking
 * send run in a coroutine. Any failure there is only logged.
 */
package com.github.bratazo.AutoPostRatingsAnalyzePlugin.commands

import com.github.bratazo.AutoPostRatingsAnalyzePlugin.ChartsBuilders.RatingCountChartBuilder
import com.github.bratazo.AutoPostRatingsAnalyzePlugin.extensions.sendChartSync
import com.github.bratazo.AutoPostTelegramBot.base.plugins.commonLogger
import com.github.bratazo.AutoPostTelegramBot.utils.commands.Command
import com.pengrad.telegrambot.TelegramBot
import com.pengrad.telegrambot.model.Message
import kotlinx.coroutines.experimental.launch
import java.lang.ref.WeakReference

class GetRatingsCountChartCommand(
    private val botWR: WeakReference<TelegramBot>,
    private val ratingCountChartBuilder: RatingCountChartBuilder
) : Command() {
    /**
     * Accepts an optional day count of 1 to 8 digits after a single space, 31 days by default.
     */
    override val commandRegex: Regex = "^/getRatingsCountChart( \\d{1,8})?\$".toRegex()

    override fun onCommand(
        updateId: Int,
        message: Message
    ) {
        // The second space-separated word is a day count; e.g. "/getRatingsCountChart 2" gives 2 *
        // daysMillis, and a bare command uses the default.
        val period = message.text().split(" ").getOrNull(1)?.toLongOrNull()?.let { it * daysMillis } ?: defaultDaysForRequestMillis

        launch {
            // The bot is held weakly; once it has been collected, the request is dropped without a
            // reply.
            val bot = botWR.get() ?: return@launch

            try {
                val chart = ratingCountChartBuilder.buildPeriod(period)
                // A user's id is also the id of their private chat with the bot, so the chart goes
                // to the sender; a message with no sender falls back to its chat.
                val originChatId = message.from()?.id()?.toLong() ?: message.chat().id()
                if (chart != null) {
                    bot.sendChartSync(chart.second, originChatId, "${chart.first}.jpg")
                } else {
                    commonLogger.warning("Can't build chart for ratings count")
                }
            } catch (e: Throwable) {
                // Every throwable is caught, so a failing build or send ends only this coroutine.
                commonLogger.throwing(this@GetRatingsCountChartCommand.javaClass.simpleName, "Chart of ratings count building", e)
            }
        }
    }
}
