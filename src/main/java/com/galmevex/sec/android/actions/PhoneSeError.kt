/*
 * A field-less action; it carries no reason or error detail.
 */
package com.galmevex.sec.android.actions

import org.rekotlin.Action

class PhoneSeError : Action
