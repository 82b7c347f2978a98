// The host bot's part, as a stand-in: reads the config, starts the Bot API stand-in, opens the
// database, creates the rating table and the plug-in, then hands it console lines as Telegram would
// deliver them.
package com.github.bratazo.AutoPostTelegramBot

import com.github.bratazo.AutoPostRatingsAnalyzePlugin.RatingsAnalyzePlugin
import com.github.bratazo.AutoPostRatingsAnalyzePlugin.config.RatingAnalyzeSendSettings
import com.github.bratazo.AutoPostTelegramBot.plugins.rating.database.PostsLikesTable
import com.github.bratazo.AutoPostTelegramBot.utils.commands.handleMessage
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.pengrad.telegrambot.TelegramBot
import com.pengrad.telegrambot.model.Message
import java.io.File
import java.sql.DriverManager
import kotlin.system.exitProcess

/**
 * The host holds the bot while it runs: the plug-in keeps it only weakly.
 */
lateinit var bot: TelegramBot
    private set

fun startHost(config: JsonObject): PostsLikesTable {
    val server = startBotApiServer(config["port"].asInt, File(config["outputFolder"].asString))
    bot = TelegramBot.Builder("stub").apiUrl("http://127.0.0.1:${server.address.port}/bot").build()
    val database = DriverManager.getConnection(config["databaseUrl"].asString)
    val params = config["params"].asJsonObject
    return PostsLikesTable(database).also {
        RatingsAnalyzePlugin(
            params["chartsChatId"].asLong,
            Gson().fromJson(params["sendSettings"], RatingAnalyzeSendSettings::class.java)
        ).onInit(bot, database, it)
    }
}

/**
 * `like POST USER` and `dislike POST USER` are votes; a line that starts with `/` is a message
 * from user 1 in private chat 1.
 */
fun handleLine(updateId: Int, line: String, postsLikesTable: PostsLikesTable) {
    val vote = Regex("(like|dislike) (\\d+) (\\d+)").matchEntire(line.trim())?.destructured
    when {
        vote != null -> vote.let { (kind, postId, userId) ->
            println("Post $postId rating: ${postsLikesTable.vote(postId.toInt(), userId.toInt(), kind == "like")}")
        }
        line.startsWith("/") -> handleMessage(updateId, Gson().fromJson(Gson().toJson(mapOf(
            "message_id" to updateId,
            "from" to mapOf("id" to 1, "is_bot" to false, "first_name" to "User"),
            "chat" to mapOf("id" to 1, "type" to "private"),
            "text" to line.trim()
        )), Message::class.java))
        else -> println("Usage: like POST USER | dislike POST USER | /command")
    }
}

fun main(args: Array<String>) {
    val postsLikesTable = startHost(JsonParser().parse(File("stubs/config.json").readText()).asJsonObject)
    generateSequence(::readLine).forEachIndexed { updateId, line ->
        handleLine(updateId, line, postsLikesTable)
    }
    exitProcess(0)
}
