package com.github.bratazo.AutoPostRatingsAnalyzePlugin.commands

private const val daysMillis = 24 * 60 * 60 * 1000L // milliseconds in one day
/**
 * 31 days, 2,678,400,000 ms, the same as the literal default in /getRatingsChangesChart.
 */
private const val defaultDaysForRequestMillis = 31 * daysMillis
