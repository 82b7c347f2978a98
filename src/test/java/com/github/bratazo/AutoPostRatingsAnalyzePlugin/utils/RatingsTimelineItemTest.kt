/*
 * Checks that timeline nodes end up in time order even when created out of order, and that each
 * node's map counts the posts per rating after its change.
 */
package com.github.bratazo.AutoPostRatingsAnalyzePlugin.utils

import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Test

class RatingsTimelineItemTest {
    @Test
    fun countsPostsOfEachRatingAfterEachMoveWhereverTheNodeIsInserted() {
        var last = RatingsTimelineItem(DateTime(10), 1 to 1)
        last = RatingsTimelineItem(DateTime(20), 2 to 1, last)
        last = RatingsTimelineItem(DateTime(40), 1 to 2, last)
        // The nodes at 30 and 0 are created after the node at 40 but fall into place by time; the
        // node at 0 puts post 4 at rating 3 first, so rating 3 counts 1 at every point.
        RatingsTimelineItem(DateTime(30), 3 to 2, last)
        RatingsTimelineItem(DateTime(0), 4 to 3, last)

        assertEquals(listOf(0L, 10L, 20L, 30L, 40L), last.head.map { it.first.millis })
        assertEquals(
            listOf(
                mapOf(1 to 0, 2 to 0, 3 to 1),
                mapOf(1 to 1, 2 to 0, 3 to 1),
                mapOf(1 to 2, 2 to 0, 3 to 1),
                mapOf(1 to 2, 2 to 1, 3 to 1),
                mapOf(1 to 1, 2 to 2, 3 to 1)
            ),
            last.head.map { it.second }
        )
    }
}
