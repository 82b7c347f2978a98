/*
 * Schedules a daily run: the wait before each run is the time from now until the next occurrence
 * of the configured local time.
 */
package com.github.bratazo.AutoPostRatingsAnalyzePlugin.tasks

import org.joda.time.DateTime
import org.joda.time.LocalTime
import org.joda.time.format.DateTimeFormat

/**
 * Runs the runnable each day at dayTime, "HH:mm" in local time.
 */
class TimeTask(dayTime: String, runnable: Runnable) : Task(runnable) {
    private val time = LocalTime.parse(dayTime, DateTimeFormat.forPattern("HH:mm"))

    internal fun nextRun(now: DateTime): DateTime = now.withTime(time).let {
        // A time equal to now counts as passed; e.g. "10:30" checked at exactly 10:30 gives 10:30
        // tomorrow.
        if (it.isAfter(now)) it else it.plusDays(1)
    }

    override fun millisToNextRun(): Long = DateTime.now().let { nextRun(it).millis - it.millis }
}
