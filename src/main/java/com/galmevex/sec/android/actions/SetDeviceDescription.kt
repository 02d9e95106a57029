/*
 * Plain action pairing a CIN with a Result holding either a DeviceDescription or a ResultError.
 */
package com.galmevex.sec.android.actions

import com.galmevex.sec.android.helpers.Result
import com.galmevex.sec.android.model.ResultError
import com.galmevex.sec.local.models.DeviceDescription
import org.rekotlin.Action

class SetDeviceDescription(val cin: String, val payload: Result<DeviceDescription, ResultError>) : Action
