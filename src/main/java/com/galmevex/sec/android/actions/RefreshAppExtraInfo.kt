/*
 * Plain action holding a CIN and an app id, with no logic of its own.
 */
package com.galmevex.sec.android.actions

import org.rekotlin.Action

class RefreshAppExtraInfo(val cin: String, val appId: String) : Action
