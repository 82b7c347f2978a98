package com.github.bratazo.AutoPostRatingsAnalyzePlugin.tasks

/**
 * Runs the runnable every delay milliseconds.
 */
class DelayTask(private val delay: Long, runnable: Runnable) : Task(runnable) {
    override fun millisToNextRun(): Long = delay
}
