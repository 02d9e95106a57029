/*
 * Plain action carrying a CIN, an app id and a list of InstanceElement entries.
 */
package com.galmevex.sec.android.actions

import com.galmevex.sec.core.models.InstanceElement
import org.rekotlin.Action

class SetAppExtraInfo(val cin: String, val appId: String, val payload: List<InstanceElement>) : Action
