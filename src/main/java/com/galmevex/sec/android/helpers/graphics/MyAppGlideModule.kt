/*
 * Registers the app's Glide module, which Glide's generated GlideApp API depends on, with manifest
 * module parsing turned off.
 */
package com.galmevex.sec.android.helpers.graphics

import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule

@GlideModule
class MyAppGlideModule : AppGlideModule() {
    override fun isManifestParsingEnabled(): Boolean {
        // Turn off manifest parsing.
        return false
    }
}
