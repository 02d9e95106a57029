/*
 * Field-less action, so only its type tells the store what happened.
 */
package com.galmevex.sec.android.actions

import org.rekotlin.Action

class RefreshPhoneSeEligible : Action
