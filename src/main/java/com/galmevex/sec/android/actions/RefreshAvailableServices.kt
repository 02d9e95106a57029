/*
 * Plain action holding only the app id whose services are to be refreshed.
 */
package com.galmevex.sec.android.actions

import org.rekotlin.Action

class RefreshAvailableServices(val appId: String) : Action
