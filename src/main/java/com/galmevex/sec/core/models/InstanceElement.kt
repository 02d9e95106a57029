package com.galmevex.sec.core.models

import java.io.Serializable

/**
 * Extra information about an installed app instance (e.g. a token): markdown text and an image URL.
 */
data class InstanceElement(val description: Translations?, val image: String?) : Serializable

/**
 * Body of GET v2/apps/{appId}/instance-elements.
 */
data class InstanceElementsResponse(val instanceElements: List<InstanceElement>?)
