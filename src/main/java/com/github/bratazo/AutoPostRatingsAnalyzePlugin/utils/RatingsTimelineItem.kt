/*
 * Keeps a date-ordered, doubly linked timeline in which each node records one post (first of its
 * pair) moving to a rating (second), and every node can answer which posts hold each rating at its
 * time. A node stores only the rating sets it changes; other lookups fall through to earlier
 * nodes. Inserting a node through the constructor links it by date and recomputes it and every
 * later node, and iteration turns each node from the start node on into per-rating counts.
 */
package com.github.bratazo.AutoPostRatingsAnalyzePlugin.utils

import org.joda.time.DateTime

class RatingsTimelineItem(
    val dateTime: DateTime,
    private val point: Pair<Int, Int>,
    head: RatingsTimelineItem? = null
) : Iterable<Pair<DateTime, Map<Int, Int>>> {
    /**
     * Rating to post-id sets that differ at this node; a missing key means the set is unchanged
     * from the previous node.
     */
    private val data = HashMap<Int, MutableSet<Int>>()

    var next: RatingsTimelineItem? = null
        /**
         * Setting next also repairs the new next's back link and then recomputes it, which
         * recomputes every node after it.
         */
        private set(value) {
            field = value
            value?.apply {
                // insert this item between the new next and its former previous
                if (previous != this@RatingsTimelineItem) {
                    val nextPrevious = previous
                    previous = this@RatingsTimelineItem
                    this@RatingsTimelineItem.previous = nextPrevious
                }
                refresh()
            }
        }

    var previous: RatingsTimelineItem? = null
        private set(value) {
            field = value
            value?.apply {
                // insert this item between the new previous and its former next
                if (next != this@RatingsTimelineItem) {
                    // Empty sets created by lookups at the old head move to the new previous node
                    // so later nodes can still find those keys.
                    this@RatingsTimelineItem.data.filter {
                        it.value.isEmpty()
                    }.also { emptyRatings ->
                        this@RatingsTimelineItem.data -= emptyRatings.keys
                        data.putAll(emptyRatings)
                    }
                    val previousNext = next
                    next = this@RatingsTimelineItem
                    this@RatingsTimelineItem.next = previousNext
                }
            }
        }

    val head: RatingsTimelineItem
        get() {
            var node = this
            while (node.previous != null) {
                node = node.previous!!
            }
            return node
        }

    init {
        // The scan starts from the head of the given list, so any of its nodes can be passed;
        // nodes with an equal time stay after the new one.
        var current = head?.head
        var previousNode: RatingsTimelineItem? = null

        while(
            current != null && current.dateTime.isBefore(dateTime)
        ) {
            previousNode = current
            current = current.next
        }

        when {
            previousNode != null -> {
                previous = previousNode
            }
            current != null -> {
                next = current
            }
        }

        // A new head, alone or placed before the old head, gets no recompute from the setters, so
        // it recomputes here.
        if (previous == null) {
            refresh()
        }
    }

    fun getRatingCount(rating: Int): Int = getRatingPosts(rating).size

    fun getRatingPosts(rating: Int): Set<Int> {
        // Falls through earlier nodes; when even the head lacks the rating, an empty set is stored
        // there so the key is known to the whole list.
        return data[rating] ?: previous?.getRatingPosts(rating) ?: HashSet<Int>().also { data[rating] = it }
    }

    fun collectRatings(): Set<Int> = HashSet<Int>().apply {
        head.collectRatings(this)
    }

    private fun collectRatings(into: MutableSet<Int>) {
        into.addAll(data.keys)
        next?.collectRatings(into)
    }

    private fun refresh() {
        data.clear()
        // Example: A moves post 1 to rating 5 and B moves post 1 to 3; B finds 5, stores 5 as {}
        // and 3 as {1}.
        val oldRating = collectRatings().firstOrNull {
            getRatingPosts(it).contains(point.first)
        }
        if (oldRating != null) {
            data[oldRating] = (getRatingPosts(oldRating) - point.first).toMutableSet()
        }
        data[point.second] = (getRatingPosts(point.second) + point.first).toMutableSet()
        // Later nodes read this node's sets, so they recompute after it.
        next?.refresh()
    }

    override fun iterator(): Iterator<Pair<DateTime, Map<Int, Int>>> = RatingsTimelineItemIterator(
        this
    )

    private class RatingsTimelineItemIterator(
        private var current: RatingsTimelineItem?
    ) : Iterator<Pair<DateTime, Map<Int, Int>>> {
        override fun hasNext(): Boolean  = current != null

        override fun next(): Pair<DateTime, Map<Int, Int>> {
            val toReturn = current
            if (toReturn != null) {
                current = toReturn.next
                return toReturn.dateTime to HashMap<Int, Int>().apply {
                    toReturn.collectRatings().forEach {
                        put(it, toReturn.getRatingCount(it))
                    }
                }
            }
            // Reached only after hasNext turned false.
            throw IllegalStateException("Sequence completed")
        }
    }
}
