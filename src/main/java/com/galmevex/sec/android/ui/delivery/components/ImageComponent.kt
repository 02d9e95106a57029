/*
 * Loads a remote image whose address comes from an image requirement's label into the form. It
 * rounds the corners when the selected app is in paymentTokenAppIds, and it contributes no answer.
 */
package com.galmevex.sec.android.ui.delivery.components

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.galmevex.sec.android.R
import com.galmevex.sec.android.store
import com.galmevex.sec.android.helpers.paymentTokenAppIds
import com.galmevex.sec.android.helpers.graphics.BitmapHelper
import com.galmevex.sec.android.helpers.toPx
import com.galmevex.sec.delivery.models.DataRequirement

class ImageComponent @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
    defStyleRes: Int = 0
) : LinearLayout(
    context,
    attrs,
    defStyle,
    defStyleRes
), FormComponent {
    init {
        LayoutInflater.from(context).inflate(R.layout.form_component_image, this)
    }

    override fun setContent(requirement: DataRequirement, prefill: String?) {
        // This check is made before the type check, so it runs even when the requirement is not an
        // image.
        val shouldRoundImage = paymentTokenAppIds.contains(store.state.selectedAppState.selectedApp)

        val image = requirement as? DataRequirement.Image ?: return
        // The label text is used as the image URI.
        val url = Uri.parse(image.label.toString())

        var options = RequestOptions()

        if (shouldRoundImage) {
            // Corner radius of 10 passed through toPx.
            options = options.transform(RoundedCorners(10.toPx()))
        }

        BitmapHelper
            .newInstance(context)
            .load(url)
            .apply(options)
            .into(findViewById<ImageView>(R.id.imageView))
    }

    /**
     * Always empty, because an image collects no input.
     */
    override fun getValue(): String = ""
}
