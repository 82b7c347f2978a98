/*
 * Runs the plug-in end to end. Each test starts the host with a JSON config, feeds it console
 * lines, then waits for the JPG files that the local Bot API server saves per chat. Chats are
 * folders named by chat id under a fresh temp folder. Commands come from user 1, so requested
 * charts land in folder 1, while scheduled ones go to chartsChatId 100. Sending runs in
 * coroutines, so the tests poll with a deadline instead of checking once.
 */
package com.github.bratazo.AutoPostRatingsAnalyzePlugin

import com.github.bratazo.AutoPostRatingsAnalyzePlugin.database.CountOfRatedPostsTable
import com.github.bratazo.AutoPostRatingsAnalyzePlugin.database.RatingsChangesTable
import com.github.bratazo.AutoPostTelegramBot.handleLine
import com.github.bratazo.AutoPostTelegramBot.startHost
import com.google.gson.JsonParser
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.sql.DriverManager

/**
 * Each job as the launcher runs it: console lines into the host, charts out of the Bot API stand-in.
 */
class RatingsAnalyzePluginTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own folder and no earlier
     * test's file can satisfy an await.
     */
    private val output = createTempDir()

    /**
     * Starts the host with the plug-in and hands it the console lines.
     */
    private fun run(sendSettings: String, vararg lines: String, databaseUrl: String = "jdbc:h2:mem:") = startHost(
        JsonParser().parse(
            """{"databaseUrl": "$databaseUrl", "port": 0, "outputFolder": "${output.path}",
                "params": {"chartsChatId": 100, "sendSettings": $sendSettings}}"""
        ).asJsonObject
    ).also { postsLikesTable ->
        lines.forEachIndexed { i, line -> handleLine(i, line, postsLikesTable) }
    }

    /**
     * Polls every 100 ms for up to a minute; get returns null for a result that is not there yet.
     */
    private fun <T : Any> await(what: String, get: () -> T?): T {
        val deadline = System.currentTimeMillis() + 60000
        while (System.currentTimeMillis() < deadline) {
            get()?.let { return it }
            Thread.sleep(100)
        }
        throw AssertionError("No $what")
    }

    private fun assertJpgChart(chatId: Long, title: String) {
        val bytes = await("$title chart in chat $chatId") {
            // A file of 2 bytes or fewer counts as not there yet, so a file still being written is
            // read again on the next poll.
            File(output, "$chatId").listFiles()?.firstOrNull { it.name.startsWith("$title ") }?.readBytes()?.takeIf { it.size > 2 }
        }
        // JPG data starts with the bytes FF D8.
        assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), bytes.take(2))
    }

    @Test
    fun recordsEachRatingChangeWithTheCountOfRatedPosts() {
        // DB_CLOSE_DELAY=-1 keeps the named in-memory database alive after the host's connection,
        // so a second connection sees the same rows. The repeated "like 1 5" changes no rating and
        // is not recorded, and "dislike 2 6" brings post 2 back to 0.
        run("{}", "like 1 5", "like 1 5", "like 2 5", "dislike 2 6", databaseUrl = "jdbc:h2:mem:record;DB_CLOSE_DELAY=-1")
        val database = DriverManager.getConnection("jdbc:h2:mem:record")
        assertEquals(
            listOf(1 to 1, 2 to 1, 2 to 0),
            RatingsChangesTable(database).getChanges(DateTime(0)).map { it.second to it.third }
        )
        // Post 2 at rating 0 still has votes, so the count stays 2.
        assertEquals(listOf(1, 2, 2), CountOfRatedPostsTable(database).getRates(DateTime(0)).map { it.second })
    }

    @Test
    fun sendsRatingsChangesChartToTheAsker() {
        run("""{"sendRatingsChanging": true}""", "like 1 5", "/getRatingsChangesChart")
        assertJpgChart(1, "Ratings changes")
    }

    @Test
    fun sendsRatingsCountChartToTheAsker() {
        // "2" asks for two days of counts.
        run("""{"sendCountOfRatings": true}""", "like 1 5", "/getRatingsCountChart 2")
        assertJpgChart(1, "Ratings count")
    }

    @Test
    fun answersAvailableRatingsWithTextBeforeVotesAndWithPieChartAfter() {
        val postsLikesTable = run("""{"sendAvailableRatings": true}""")
        val stdout = System.out
        val printed = ByteArrayOutputStream()
        // Standard output is swapped to catch the line the server prints for sendMessage; before
        // any vote there is no rating, so the reply is text, not a chart.
        System.setOut(PrintStream(printed, true))
        try {
            handleLine(0, "/getAvailableRatingsChart", postsLikesTable)
            await("text reply") {
                printed.toString().contains("sendMessage 1 Can't build pie chart for ratings").takeIf { it }
            }
        } finally {
            // Restored in finally so that later output is printed normally even when the await
            // fails.
            System.setOut(stdout)
        }
        handleLine(1, "like 1 5", postsLikesTable)
        handleLine(2, "/getAvailableRatingsChart", postsLikesTable)
        assertJpgChart(1, "Available ratings")
    }

    @Test
    fun sendsScheduledChartsToTheChartsChat() {
        // No command is sent here, so each of the three charts must arrive in chat 100 from the
        // scheduled tasks.
        run("""{"delay": 200, "sendRatingsChanging": true, "sendCountOfRatings": true, "sendAvailableRatings": true}""", "like 1 5")
        assertJpgChart(100, "Ratings changes")
        assertJpgChart(100, "Ratings count")
        assertJpgChart(100, "Available ratings")
    }
}
