/*
 * A field-less action whose meaning rests entirely on its type.
 */
package com.galmevex.sec.android.actions

import org.rekotlin.Action

class InitialPhoneSeConnection : Action
