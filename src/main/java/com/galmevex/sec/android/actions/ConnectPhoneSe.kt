/*
 * A field-less action; no data travels with it beyond its type.
 */
package com.galmevex.sec.android.actions

import org.rekotlin.Action

class ConnectPhoneSe : Action
