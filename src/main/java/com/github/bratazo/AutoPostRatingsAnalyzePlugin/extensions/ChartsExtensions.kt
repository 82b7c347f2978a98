package com.github.bratazo.AutoPostRatingsAnalyzePlugin.extensions

import com.pengrad.telegrambot.TelegramBot
import com.pengrad.telegrambot.request.SendDocument
import com.pengrad.telegrambot.response.SendResponse
import org.joda.time.DateTime

private const val chartNameDatePattern = "yyyy.MM.dd HH-mm"

/**
 * The title with the dates from dateTime minus period to dateTime.
 */
fun makeChartName(dateTime: DateTime, period: Long, title: String): String =
    "$title ${dateTime.minus(period).toString(chartNameDatePattern)} - ${dateTime.toString(chartNameDatePattern)}"

/**
 * Sends the chart as a document named fileName and waits for the answer.
 */
fun TelegramBot.sendChartSync(bytes: ByteArray, chatId: Long, fileName: String): SendResponse =
    execute(SendDocument(chatId, bytes).fileName(fileName))
