/*
 * Field-less action carrying no data; its type alone is its content.
 */
package com.galmevex.sec.android.actions

import org.rekotlin.Action

class RestartDelivery : Action
