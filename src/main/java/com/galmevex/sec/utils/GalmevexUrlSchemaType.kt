package com.galmevex.sec.utils

import java.net.URI
import java.net.URLDecoder

/**
 * Links that start a delivery. The grammar (any host, https only):
 *
 * - `https://{host}/deliver/{appId}/{serviceId}?cin={CIN}&{k}={v}...` → ServiceDeliveryUrl
 * - `https://{host}/push/{appId}/{serviceId}?cin={CIN}&callbackSuccess={url}&callbackError={url}
 *   &callbackCancelled={url}&{k}={v}...` → PushProvisioningUrl
 *
 * cin is optional. Query values are URL-decoded; parameters other than cin and the callbacks go to
 * queryParams (null when there are none). Any other https link is Unknown; a malformed one gives null.
 * Plain data, so it can be persisted with Gson.
 */
sealed class GalmevexUrlSchemaType {
    object Unknown : GalmevexUrlSchemaType()

    data class ServiceDeliveryUrl(
        val appId: String,
        val serviceId: String,
        val cin: String?,
        val queryParams: Map<String, String>?
    ) : GalmevexUrlSchemaType()

    data class PushProvisioningUrl(
        val appId: String,
        val serviceId: String,
        val cin: String?,
        val queryParams: Map<String, String>?,
        val callbackSuccess: String?,
        val callbackError: String?,
        val callbackCancelled: String?
    ) : GalmevexUrlSchemaType()

    companion object {
        fun from(url: String): GalmevexUrlSchemaType? {
            val uri = try {
                URI(url)
            } catch (e: Exception) {
                return null
            }
            val segments = uri.rawPath.orEmpty().split("/").filter { it.isNotEmpty() }.map { decode(it) }
            if (!"https".equals(uri.scheme, true) || segments.size != 3) return Unknown
            val query = uri.rawQuery.orEmpty().split("&").filter { it.isNotEmpty() }.associate {
                decode(it.substringBefore("=")) to decode(it.substringAfter("=", ""))
            }
            val special = listOf("cin", "callbackSuccess", "callbackError", "callbackCancelled")
            val params = (query - special).takeIf { it.isNotEmpty() }
            val (kind, appId, serviceId) = segments
            return when (kind) {
                "deliver" -> ServiceDeliveryUrl(appId, serviceId, query["cin"], params)
                "push" -> PushProvisioningUrl(
                    appId, serviceId, query["cin"], params,
                    query["callbackSuccess"], query["callbackError"], query["callbackCancelled"]
                )
                else -> Unknown
            }
        }

        private fun decode(s: String) = URLDecoder.decode(s, "UTF-8")
    }
}

/**
 * Why a push provisioning ended without success; picks the callback to return to.
 */
enum class PushProvisioningFailedReason { Cancelled, Error }

/**
 * The caller's URL for this outcome, or null when the link gave none.
 */
@JvmName("getCallbackOrNull")
fun GalmevexUrlSchemaType.PushProvisioningUrl.getCallback(reason: PushProvisioningFailedReason): String? =
    when (reason) {
        PushProvisioningFailedReason.Cancelled -> callbackCancelled
        PushProvisioningFailedReason.Error -> callbackError
    }

/**
 * The caller's URL for this outcome, or "" when the link gave none.
 */
fun getCallback(schema: GalmevexUrlSchemaType.PushProvisioningUrl, reason: PushProvisioningFailedReason): String =
    schema.getCallback(reason).orEmpty()
