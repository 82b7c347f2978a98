/*
 * Checks nextRun on both sides of the day time: before 10:30 the run is today, and at exactly
 * 10:30 it moves to the next day.
 */
package com.github.bratazo.AutoPostRatingsAnalyzePlugin.tasks

import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Test

class TimeTaskTest {
    @Test
    fun nextRunIsTheDayTimeTodayUntilItPassesThenTomorrow() {
        val task = TimeTask("10:30", Runnable {})
        assertEquals(DateTime(2026, 12, 17, 10, 30), task.nextRun(DateTime(2026, 12, 17, 9, 0)))
        assertEquals(DateTime(2026, 12, 18, 10, 30), task.nextRun(DateTime(2026, 12, 17, 10, 30)))
    }
}
