/*
 * Holds a logging flag and the collected log lines; they default to off and empty.
 */
package com.galmevex.sec.android.state

import org.rekotlin.StateType

data class LoggingState(
    val shouldLog: Boolean = false,
    val logContentList: List<String> = listOf()
) : StateType
