/*
 * Maps a delivered UiAction onto one of three Android-side requirement variants, chosen by the
 * action's name string. The companion's from pulls typed values out of the action's parameters
 * map, and every variant keeps the action's description.
 */
package com.galmevex.sec.android.helpers

import com.galmevex.sec.core.models.Translations
import com.galmevex.sec.delivery.models.UiAction

sealed class UiActionRequirement {
    data class PhoneCall(
        val description: Translations,
        val phoneNumber: String
    ) : UiActionRequirement()

    data class OpenApp(
        val description: Translations,
        val appPackage: String?,
        val qualifiedAppName: String?,
        val intentDataUri: String?,
        val extraTextValue: String?
    ) : UiActionRequirement()

    data class NotSupported(
        val description: Translations,
    ) : UiActionRequirement()

    companion object {
        fun from(uiAction: UiAction): UiActionRequirement {
            return when (uiAction.name) {
                "phonecall" -> {
                    // A missing "number" entry becomes an empty string, not null; a value that is
                    // present but not a String throws ClassCastException from the cast.
                    PhoneCall(
                        description = uiAction.description,
                        phoneNumber = uiAction.parameters["number"] as String? ?: ""
                    )
                }
                "open-app" -> {
                    // Each field stays null when its key is absent, with no default substituted as
                    // PhoneCall does.
                    OpenApp(
                        description = uiAction.description,
                        appPackage = uiAction.parameters["android-package"] as String?,
                        qualifiedAppName = uiAction.parameters["android-qualified-app-name"] as String?,
                        intentDataUri = uiAction.parameters["android-intent-data-uri"] as String?,
                        extraTextValue = uiAction.parameters["android-extra-text-value"] as String?
                    )
                }
                else -> {
                    // Any other name lands here, including case variants such as "PhoneCall",
                    // since matching is exact.
                    NotSupported(
                        description = uiAction.description,
                    )
                }
            }
        }
    }
}
