// Stand-in for the host bot's utils.extensions: pengrad's asynchronous execute, failures logged.
package com.github.bratazo.AutoPostTelegramBot.utils.extensions

import com.github.bratazo.AutoPostTelegramBot.base.plugins.commonLogger
import com.pengrad.telegrambot.Callback
import com.pengrad.telegrambot.TelegramBot
import com.pengrad.telegrambot.request.BaseRequest
import com.pengrad.telegrambot.response.BaseResponse
import java.io.IOException

fun <T : BaseRequest<T, R>, R : BaseResponse> TelegramBot.executeAsync(request: T) = execute(
    request,
    object : Callback<T, R> {
        override fun onResponse(request: T, response: R) {}

        override fun onFailure(request: T, e: IOException) {
            commonLogger.warning("${request.method} failed: $e")
        }
    }
)
