package com.github.bratazo.AutoPostRatingsAnalyzePlugin.ChartsBuilders

private const val maxChartLabels = 20

interface ChartBuilder {
    /**
     * Chart name to JPG bytes, or null when there is nothing to chart.
     */
    suspend fun build(): Pair<String, ByteArray>?

    suspend fun buildPeriod(period: Long): Pair<String, ByteArray>?
}

/**
 * Every step-th date gets a label, so that at most [maxChartLabels] labels are shown; at least 1.
 */
fun getChartLabelsStep(dates: List<Double>): Int = dates.size / maxChartLabels + 1
