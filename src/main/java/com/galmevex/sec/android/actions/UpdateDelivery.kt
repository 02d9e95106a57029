/*
 * Plain action carrying a CIN, the ConnectionType in use and a DeliveryUpdate response.
 */
package com.galmevex.sec.android.actions

import com.galmevex.sec.android.model.ConnectionType
import com.galmevex.sec.delivery.models.DeliveryUpdate
import org.rekotlin.Action

class UpdateDelivery(
        val cin: String,
        val connectionType: ConnectionType,
        val response: DeliveryUpdate
): Action
