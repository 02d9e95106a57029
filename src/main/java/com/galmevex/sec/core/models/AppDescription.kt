package com.galmevex.sec.core.models

import java.io.Serializable

/**
 * An app of the store (GET v2/apps...). installServices are the services that install the app,
 * uninstallService (and the suspend pair) the ones that act on an installed app.
 */
data class AppDescription(
    val appId: String,
    val name: Translations,
    val description: Translations?,
    val organization: Organization,
    val logo: String?,
    val installServices: List<String>,
    val uninstallService: String?,
    val suspendService: String? = null,
    val unsuspendService: String? = null
) : Serializable

/**
 * The organization offering an app.
 */
data class Organization(val name: String) : Serializable
