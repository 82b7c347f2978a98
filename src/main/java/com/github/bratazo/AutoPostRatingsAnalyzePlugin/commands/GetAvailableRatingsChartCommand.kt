/*
 * Defines the length of a day in milliseconds and the default 31-day request window used by the
 * chart commands. It also answers /getAvailableRatingsChart by building a chart inside a coroutine
 * and sending it to the requester. When no chart is built, it sends a text message instead. The
 * bot is held through a weak reference, so once it has been collected the command does nothing.
 */
package com.github.bratazo.AutoPostRatingsAnalyzePlugin.commands

import com.github.bratazo.AutoPostRatingsAnalyzePlugin.ChartsBuilders.AvailableRatingsChartBuilder
import com.github.bratazo.AutoPostRatingsAnalyzePlugin.extensions.sendChartSync
import com.github.bratazo.AutoPostTelegramBot.utils.commands.Command
import com.github.bratazo.AutoPostTelegramBot.utils.extensions.executeAsync
import com.pengrad.telegrambot.TelegramBot
import com.pengrad.telegrambot.model.Message
import com.pengrad.telegrambot.request.SendMessage
import kotlinx.coroutines.experimental.launch
import java.lang.ref.WeakReference

internal const val daysMillis = 24 * 60 * 60 * 1000L // milliseconds in one day
/**
 * 31 days, 2,678,400,000 ms, the default period of /getRatingsChangesChart and /getRatingsCountChart.
 */
internal const val defaultDaysForRequestMillis = 31 * daysMillis

class GetAvailableRatingsChartCommand(
    private val botWR: WeakReference<TelegramBot>,
    private val availableRatingsChartBuilder: AvailableRatingsChartBuilder
) : Command() {
    /**
     * Only the bare command matches, so "/getAvailableRatingsChart 5" is ignored.
     */
    override val commandRegex: Regex = "^/getAvailableRatingsChart\$".toRegex()

    override fun onCommand(
        updateId: Int,
        message: Message
    ) {
        launch {
            val bot = botWR.get() ?: return@launch

            val chart = availableRatingsChartBuilder.build()
            // The reply goes to the sender's user id when the message has a sender, and to the
            // chat id otherwise.
            val originChatId = message.from()?.id()?.toLong() ?: message.chat().id()
            if (chart != null) {
                // The file name is the chart name followed by ".jpg".
                bot.sendChartSync(chart.second, originChatId, "${chart.first}.jpg")
            } else {
                bot.executeAsync(
                    SendMessage(
                        originChatId,
                        "Can't build pie chart for ratings, may be, ratings is absent"
                    )
                )
            }
        }
    }
}
