// Stand-in for the host bot's utils.commands: a command registers itself when constructed and is
// handed each incoming message whose text matches its regex.
package com.github.bratazo.AutoPostTelegramBot.utils.commands

import com.pengrad.telegrambot.model.Message
import java.util.concurrent.CopyOnWriteArrayList

private val commands = CopyOnWriteArrayList<Command>()

fun handleMessage(updateId: Int, message: Message) = commands.filter {
    it.commandRegex.matches(message.text() ?: "")
}.forEach {
    it.onCommand(updateId, message)
}

abstract class Command {
    abstract val commandRegex: Regex

    init {
        commands.add(this)
    }

    abstract fun onCommand(updateId: Int, message: Message)
}
