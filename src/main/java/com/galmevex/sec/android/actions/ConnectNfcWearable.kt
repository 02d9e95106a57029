/*
 * A field-less action; its type is the entire message to the store.
 */
package com.galmevex.sec.android.actions

import org.rekotlin.Action

class ConnectNfcWearable : Action
