/*
 * Holds an app's display and service data: names and optional descriptions as string-keyed maps,
 * an organization, and optional logo, feature, currency and service strings.
 */
package com.galmevex.sec.android.data

import java.util.Currency

@Deprecated(
        "Required for state migration from v0.47.2",
        replaceWith = ReplaceWith("Remove after prudential time")
)
/**
 * Callers must pass name, description and organization, though description may be null; the other
 * seven fields default to null.
 */
data class CachedAppDescription(
  val name: Map<String, String>,
  val description: Map<String, String>?,
  val organization: String,
  val logo: String? = null,
  val feature: String? = null,
  val currency: Currency? = null,
  val installServices: List<String>? = null,
  val suspendService: String? = null,
  val unsuspendService: String? = null,
  val uninstallService: String? = null
)
