/*
 * Plain action carrying an optional PushProvisioningUrl schema, with null allowed.
 */
package com.galmevex.sec.android.actions

import com.galmevex.sec.utils.GalmevexUrlSchemaType
import org.rekotlin.Action

class SetPushProvisioning(val schema: GalmevexUrlSchemaType.PushProvisioningUrl?) : Action
