/*
 * Stores a device description in a cacheable form and converts it to the library's
 * DeviceDescription. The conversion turns the name and description maps into Translations, builds
 * a DeviceBatch from the batch id alone and hands capabilities to CachedCapabilities; the
 * deprecated iin is dropped.
 */
package com.galmevex.sec.android.data

import com.galmevex.sec.core.models.Translations
import com.galmevex.sec.local.models.DeviceBatch
import com.galmevex.sec.local.models.DeviceDescription

data class CachedDeviceDescription(
        val cin: String,
        @Deprecated("Field not used anymore",
                replaceWith = ReplaceWith("Remove after prudential time"))
        val iin: String = "",
        val name: Map<String, String>,
        val description: Map<String, String>?,
        val imageUrl: String?,
        val siteUrl: String?,
        val capabilities: CachedCapabilities,
        val batch: CachedDeviceBatch
) {

    fun toLibraryDescription(): DeviceDescription {
        // If the name conversion gives null, one English entry with empty text stands in, so the
        // result always has a name.
        val nameTranslations =
                name.toTranslations() ?: Translations(mapOf("en" to ""))
        return DeviceDescription(
                cin = cin,
                name = nameTranslations,
                description = description.toTranslations(),
                batch = DeviceBatch(
                        batchId = batch.batchId
                ),
                imageUrl = imageUrl,
                siteUrl = siteUrl,
                capabilities = capabilities.toLibraryCapabilities()
        )
    }
}
