package com.github.bratazo.AutoPostRatingsAnalyzePlugin.tasks

import kotlinx.coroutines.experimental.delay
import kotlinx.coroutines.experimental.launch

/**
 * Runs the runnable at each next run until the process ends.
 */
abstract class Task(private val runnable: Runnable) {
    protected abstract fun millisToNextRun(): Long

    fun start() = launch {
        while (true) {
            delay(millisToNextRun())
            runnable.run()
        }
    }
}
