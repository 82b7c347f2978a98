/*
 * Handles /getRatingsChangesChart with an optional number of days. It turns that number into a
 * period in milliseconds, builds the ratings-changes chart inside a coroutine and sends it to the
 * requester. A missing chart or a thrown error is only logged.
 */
package com.github.bratazo.AutoPostRatingsAnalyzePlugin.commands

import com.github.bratazo.AutoPostRatingsAnalyzePlugin.ChartsBuilders.RatingChangesChartBuilder
import com.github.bratazo.AutoPostRatingsAnalyzePlugin.extensions.sendChartSync
import com.github.bratazo.AutoPostTelegramBot.base.plugins.commonLogger
import com.github.bratazo.AutoPostTelegramBot.utils.commands.Command
import com.pengrad.telegrambot.TelegramBot
import com.pengrad.telegrambot.model.Message
import kotlinx.coroutines.experimental.launch
import java.lang.ref.WeakReference

class GetRatingsChangesChartCommand(
    private val botWR: WeakReference<TelegramBot>,
    private val ratingsChangesChartBuilder: RatingChangesChartBuilder
) : Command() {
    /**
     * Accepts an optional argument of one to eight digits after a single space, for example
     * "/getRatingsChangesChart 7".
     */
    override val commandRegex: Regex = "^/getRatingsChangesChart( \\d{1,8})?\$".toRegex()

    override fun onCommand(
        updateId: Int,
        message: Message
    ) {
        // one day in milliseconds, default is 31 days
        val period = message.text().split(" ").let {
            // "7" becomes 7 × 86,400,000 = 604,800,000 ms, and with no argument the period is 31
            // days. Converting to Long before multiplying lets even 99,999,999 days fit.
            it.getOrNull(1)?.toIntOrNull()?.let { daysBack ->
                daysBack.toLong() * daysMillis
            } ?: defaultDaysForRequestMillis
        }

        // The period is parsed on the calling thread, before the coroutine starts.
        launch {
            val bot = botWR.get() ?: return@launch

            try {
                val chart = ratingsChangesChartBuilder.buildPeriod(period)
                val originChatId = message.from()?.id()?.toLong() ?: message.chat().id()
                if (chart != null) {
                    bot.sendChartSync(chart.second, originChatId, "${chart.first}.jpg")
                } else {
                    // Unlike the available-ratings command, the user gets no reply when the chart
                    // is null.
                    commonLogger.warning("Can't build chart for ratings changes")
                }
            } catch (e: Throwable) {
                // Catching Throwable keeps errors from building or sending from escaping the
                // coroutine, and each one is logged under this class's simple name.
                commonLogger.throwing(this@GetRatingsChangesChartCommand.javaClass.simpleName, "Chart of ratings changes building", e)
            }
        }
    }
}
