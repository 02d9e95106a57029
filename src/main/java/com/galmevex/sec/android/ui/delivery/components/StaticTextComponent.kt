/*
 * Renders a DataRequirement.Text label as Markdown in a read-only text view. When the rendered
 * text is long, it turns the surrounding scroll view into a fixed-height bordered box. getValue
 * always returns an empty string because the component collects no input.
 */
package com.galmevex.sec.android.ui.delivery.components

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.widget.NestedScrollView
import com.galmevex.sec.android.R
import com.galmevex.sec.android.helpers.toPx
import com.galmevex.sec.delivery.models.DataRequirement
import ru.noties.markwon.Markwon

/**
 * A simple component that does not take input but displays text to the user
 */
class StaticTextComponent @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null, defStyleAttr:Int = 0, defStyleRes: Int = 0):
    LinearLayout(context,attributeSet, defStyleAttr, defStyleRes), FormComponent {
    init {
        LayoutInflater.from(context).inflate(R.layout.form_component_statictext, this)
    }

    override fun setContent(requirement: DataRequirement, prefill: String?) {

        val dataRequirement = requirement as? DataRequirement.Text ?: return
        Markwon.setMarkdown(findViewById(R.id.textView), dataRequirement.label.toString())
        // The length tested is that of the text after Markwon has rendered the markup, not of the
        // raw label. Above 700 characters, the scroll view is capped at 300 units converted by
        // toPx, and the text gets an 8-unit margin on each side.
        if(findViewById<TextView>(R.id.textView).text.length>700){
            findViewById<NestedScrollView>(R.id.scrollView).layoutParams.height = 300.toPx()
            val textLayoutParams = findViewById<TextView>(R.id.textView).layoutParams as ViewGroup.MarginLayoutParams
            textLayoutParams.setMargins(8.toPx(),8.toPx(),8.toPx(),8.toPx())
            findViewById<NestedScrollView>(R.id.scrollView).background = ContextCompat.getDrawable(context, R.drawable.background_border)
            // enable nested scrolling for the long text
            ViewCompat.setNestedScrollingEnabled ( findViewById<NestedScrollView>(R.id.scrollView),  true);
        }
    }

    override fun getValue(): String = ""
}
