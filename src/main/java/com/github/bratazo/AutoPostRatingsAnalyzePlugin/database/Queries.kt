/*
 * JDBC helpers: each call prepares the SQL, binds the values to its parameters in order, runs it,
 * and closes the statement even when it throws.
 */
package com.github.bratazo.AutoPostRatingsAnalyzePlugin.database

import java.sql.Connection
import java.sql.PreparedStatement
import java.sql.ResultSet

private fun <T> Connection.prepare(sql: String, values: Array<out Any>, block: PreparedStatement.() -> T): T =
    prepareStatement(sql).use {
        // JDBC parameters are numbered from 1, so values[0] binds the first '?'.
        values.forEachIndexed { i, value -> it.setObject(i + 1, value) }
        it.block()
    }

internal fun Connection.update(sql: String, vararg values: Any) = prepare(sql, values) { executeUpdate() }

internal fun <T : Any> Connection.select(sql: String, vararg values: Any, row: ResultSet.() -> T): List<T> = prepare(sql, values) {
    // Rows are read into a list while the statement is still open, and the row block runs with the
    // cursor on the current row.
    executeQuery().run { generateSequence { if (next()) row() else null }.toList() }
}
