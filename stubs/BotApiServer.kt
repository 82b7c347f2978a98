// Stand-in for the Telegram Bot API server: an HTTP server on 127.0.0.1 that answers sendDocument
// and sendMessage as the Bot API does, saves each received file as <outputFolder>/<chat id>/<file
// name> and prints one line per request.
package com.github.bratazo.AutoPostTelegramBot

import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder

fun startBotApiServer(port: Int, outputFolder: File): HttpServer = HttpServer.create(
    InetSocketAddress("127.0.0.1", port), 0
).apply {
    var messageId = 0
    createContext("/") { exchange ->
        val method = exchange.requestURI.path.substringAfterLast('/')
        val params = readParams(exchange.requestHeaders.getFirst("Content-Type") ?: "", exchange.requestBody.readBytes())
        val chatId = params["chat_id"]?.second?.let { String(it) }?.toLongOrNull()
        val (fileName, bytes) = params["document"] ?: null to null
        val text = params["text"]?.second?.let { String(it) }
        val result = when {
            chatId == null -> null
            method == "sendDocument" && fileName != null && bytes != null -> {
                File(outputFolder, chatId.toString()).apply { mkdirs() }.resolve(fileName).writeBytes(bytes)
                println("$method $chatId $fileName ${bytes.size}")
                // The real Bot API returns an opaque file_id and more fields; here file_id is just
                // the chat id and file name.
                mapOf("document" to mapOf("file_id" to "$chatId/$fileName", "file_name" to fileName))
            }
            method == "sendMessage" && text != null -> {
                println("$method $chatId $text")
                mapOf("text" to text)
            }
            else -> null
        }
        val answer = Gson().toJson(
            if (result == null) {
                // Any unknown method also gets 400 here, while the real Bot API answers 404 Not
                // Found.
                mapOf("ok" to false, "error_code" to 400, "description" to "Bad Request")
            } else {
                mapOf("ok" to true, "result" to result + mapOf(
                    "message_id" to ++messageId,
                    "date" to System.currentTimeMillis() / 1000,
                    "chat" to mapOf("id" to chatId, "type" to "private")
                ))
            }
        ).toByteArray()
        exchange.sendResponseHeaders(if (result == null) 400 else 200, answer.size.toLong())
        exchange.responseBody.use { it.write(answer) }
    }
    start()
}

/**
 * Name to (file name, bytes) of a form or multipart request body.
 */
private fun readParams(contentType: String, body: ByteArray): Map<String, Pair<String?, ByteArray>> {
    val text = String(body, Charsets.ISO_8859_1)
    if (!contentType.startsWith("multipart/")) {
        return text.split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to
                (null to URLDecoder.decode(it.substringAfter('='), "UTF-8").toByteArray())
        }
    }
    return text.split("--" + contentType.substringAfter("boundary=")).drop(1).dropLast(1).associate { part ->
        val headers = part.substringBefore("\r\n\r\n")
        headers.substringAfter("name=\"").substringBefore('"') to (
            headers.substringAfter("filename=\"", "").substringBefore('"').takeIf { it.isNotEmpty() } to
                part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        )
    }
}
