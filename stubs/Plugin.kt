// Stand-in for the host bot's base.plugins: the plug-in interface that the launcher calls and the
// common logger.
package com.github.bratazo.AutoPostTelegramBot.base.plugins

import com.github.bratazo.AutoPostTelegramBot.plugins.rating.database.PostsLikesTable
import com.pengrad.telegrambot.TelegramBot
import java.sql.Connection
import java.util.logging.Logger

val commonLogger: Logger = Logger.getLogger("common")

interface Plugin {
    fun onInit(bot: TelegramBot, database: Connection, postsLikesTable: PostsLikesTable)
}
