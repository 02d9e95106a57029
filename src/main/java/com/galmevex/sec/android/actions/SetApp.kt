/*
 * Plain action carrying a single app id as a plain string.
 */
package com.galmevex.sec.android.actions

import org.rekotlin.Action

class SetApp(val appId: String) : Action
