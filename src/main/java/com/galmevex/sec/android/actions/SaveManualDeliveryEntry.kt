/*
 * Plain action holding the app id and service id for a manual delivery entry.
 */
package com.galmevex.sec.android.actions

import org.rekotlin.Action

class SaveManualDeliveryEntry(val appId: String, val serviceId: String) : Action
