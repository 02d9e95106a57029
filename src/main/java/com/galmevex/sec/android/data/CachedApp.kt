/*
 * Pairs one app's on-device record with an optional cached description and three flags: suspended,
 * virtual and on-store.
 */
package com.galmevex.sec.android.data

import com.galmevex.sec.android.model.InstalledApp

/*
 * InstalledApp wrapped with state 
 */
@Deprecated(
        "Required for state migration from v0.47.2",
        replaceWith = ReplaceWith("Remove after prudential time")
)
/**
 * Being a data class, its equality, hashCode and copy cover all six fields.
 */
data class CachedApp(
  val appId: String,
  val description: CachedAppDescription?,
  val isSuspended: Boolean,
  val isVirtual: Boolean,
  val onStore: Boolean,
  val onDevice: InstalledApp
)
