/*
 * Keeps an in-memory, bounded list of log lines and a flag that turns logging on or off. Explicit
 * log events are appended whatever the flag says. User answers, delivery updates and delivery
 * starts become text lines only while the flag is set. Every append goes through addLast, which
 * returns a new trimmed list, so each branch yields a copied LoggingState and leaves the previous
 * one untouched. SetInitialState replaces the whole slice with the restored one, or with the empty
 * default.
 */
package com.galmevex.sec.android.reducers

import com.galmevex.sec.android.actions.LogEvent
import com.galmevex.sec.android.actions.SetInitialState
import com.galmevex.sec.android.actions.SetSingleUserAnswer
import com.galmevex.sec.android.actions.SetUserAnswer
import com.galmevex.sec.android.actions.StartDelivery
import com.galmevex.sec.android.actions.ToggleLogging
import com.galmevex.sec.android.actions.UpdateDelivery
import com.galmevex.sec.android.state.LoggingState
import com.galmevex.sec.delivery.models.DeliveryUpdate
import com.galmevex.sec.utils.Hex

import java.util.LinkedList

import org.rekotlin.Action

/**
 * Maximum number of stored lines, counted after multi-line entries are split rather than per
 * appended entry.
 */
private const val logKeepAmount = 2000

fun loggingReducer(action: Action, state: LoggingState?): LoggingState {
    // A null slice starts empty with logging off.
    val loggingState = state ?: initialLoggingState()

    return when (action) {
        is ToggleLogging -> {
            loggingState.copy(shouldLog = action.log)
        }
        is LogEvent -> {
            // Not gated by shouldLog, unlike the branches below.
            loggingState.copy(logContentList = loggingState.logContentList.addLast(action.log))
        }
        is SetUserAnswer -> {
            if (loggingState.shouldLog) {
                // We can't record cardNumber to the logs!
                val redactedAnswers = action.responses.map {
                    if (it.value.contains("cardNumber", ignoreCase = true)) {
                        Pair(it.key, "Redacted card information.")
                    } else {
                        it
                    }
                }
                // The list of pairs is written with its default string form, e.g. [(id1, value),
                // (id2, Redacted card information.)].
                loggingState.copy(logContentList = loggingState.logContentList.addLast("SetUserAnswer! $redactedAnswers"))
            } else {
                loggingState
            }
        }
        is SetSingleUserAnswer -> {
            if (loggingState.shouldLog) {
                // We can't record cardNumber to the logs!
                if (action.response.contains("cardNumber", ignoreCase = true)) {
                    loggingState.copy(logContentList = loggingState.logContentList.addLast("SetSingleUserAnswer! ID: ${action.id}, Redacted card information."))
                } else {
                    loggingState.copy(logContentList = loggingState.logContentList.addLast("SetSingleUserAnswer! ID: ${action.id} = ${action.response}"))
                }
            } else {
                loggingState
            }
        }
        is UpdateDelivery -> {
            if (loggingState.shouldLog) {
                // Only the four update kinds below produce lines; any other update leaves the
                // state unchanged.
                when (val response = action.response) {
                    is DeliveryUpdate.NeedsUserInteraction -> {
                        loggingState.copy(logContentList = loggingState.logContentList.addLast("NeedsUserInteraction! Requirements: ${response.requirements}"))
                    }
                    is DeliveryUpdate.NeedsUserAction -> {
                        loggingState.copy(logContentList = loggingState.logContentList.addLast("NeedsUserAction! Actions: ${response.actions}"))
                    }
                    is DeliveryUpdate.OperationInProgress -> {
                        val logContentList = loggingState.logContentList
                        val loggingStateWithSession = loggingState.copy(
                                logContentList = logContentList.addLast("Session ID: : ${response.sessionId}")
                        )
                        val loggingStateWithSessionContent = loggingStateWithSession.copy(
                                logContentList = loggingStateWithSession.logContentList.addLast("OperationInProgress! Direction: ${response.dataFlow}")
                        )
                        // Each command APDU is hex-encoded into its own line after the session and
                        // direction lines; a null APDU list adds only those two lines.
                        var temporaryLoggingState = loggingStateWithSessionContent
                        response.apdus?.forEach {
                            temporaryLoggingState = temporaryLoggingState.copy(logContentList = temporaryLoggingState.logContentList.addLast("Command: ${Hex.encodeHex(it)}"))
                        }
                        temporaryLoggingState
                    }
                    is DeliveryUpdate.Finished -> {
                        loggingState.copy(logContentList = loggingState.logContentList.addLast("Delivery finished! ${response.status}"))
                    }
                    else -> loggingState
                }
            } else {
                loggingState
            }
        }
        is StartDelivery -> {
            if (loggingState.shouldLog) {
                loggingState.copy(logContentList = loggingState.logContentList.addLast("Start delivery! AppID: ${action.appId}, ServiceID: ${action.serviceId}, CIN: ${action.cin}"))
            } else {
                loggingState
            }
        }
        is SetInitialState -> {
            action.initialState?.loggingState ?: initialLoggingState()
        }
        else -> loggingState
    }
}

/**
 * Copies the list, adds each newline-separated part of the string as its own line, then drops the
 * oldest lines until at most logKeepAmount remain. For example, 1999 stored lines plus "a\nb"
 * gives 2001, so one oldest line is removed. The whole list is copied on every call.
 */
private fun List<String>.addLast(string: String): List<String> {
    val linkedList = LinkedList(this)
    linkedList.addAll(string.split("\n"))
    while (linkedList.size > logKeepAmount) {
        linkedList.removeFirst()
    }
    return linkedList
}

/**
 * Default slice with logging off and no lines, also used when a restored state has no logging
 * slice.
 */
fun initialLoggingState(): LoggingState {
    return LoggingState(
            shouldLog = false,
            logContentList = emptyList()
    )
}
