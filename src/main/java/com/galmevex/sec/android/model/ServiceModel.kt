/*
 * Immutable record tying an app ID and a service ID to a service description and a service type.
 */
package com.galmevex.sec.android.model

import com.galmevex.sec.core.models.ServiceDescription

data class ServiceModel(
        val appId: String,
        val serviceId: String,
        val description: ServiceDescription,
        val type: ServiceType
)
