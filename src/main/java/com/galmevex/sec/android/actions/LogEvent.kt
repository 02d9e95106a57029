/*
 * An action carrying one free-text string in its log field.
 */
package com.galmevex.sec.android.actions

import org.rekotlin.Action

class LogEvent(val log: String) : Action
