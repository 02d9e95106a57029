/*
 * Builds a Glide request that loads into a Drawable, with Glide's automatic disk cache strategy,
 * for the caller to finish with a source and a target.
 */
package com.galmevex.sec.android.helpers.graphics

import android.content.Context
import android.graphics.drawable.Drawable

import com.bumptech.glide.load.engine.DiskCacheStrategy

object BitmapHelper {
    fun newInstance(context: Context): GlideRequest<Drawable> {
        return GlideApp.with(context)
            .`as`(Drawable::class.java)
            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
    }
}
