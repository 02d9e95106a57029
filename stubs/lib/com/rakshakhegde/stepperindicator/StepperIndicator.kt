// Stand-in for the StepperIndicator view library, which no registry serves here. Written from DeliveryStepper:
// a row of numbered circles with their labels; steps up to currentStep are drawn as done.
package com.rakshakhegde.stepperindicator

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * Draws one circle per label in equal-width cells, filled in the done colour for indexes up to
 * currentStep, numbered from 1, with the label below; it asks for a height of 52 dp.
 */
class StepperIndicator @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    var labels: Array<out CharSequence> = emptyArray()
        set(value) { field = value; requestLayout(); invalidate() }

    var currentStep: Int = 0
        set(value) { field = value; invalidate() }

    private val density = resources.displayMetrics.density
    private val donePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#0D9488") }
    private val todoPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#B0BEC5") }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#212121"); textSize = 11 * density; textAlign = Paint.Align.CENTER
    }
    private val numberPaint = Paint(textPaint).apply { color = Color.WHITE }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val height = (52 * density).toInt()
        setMeasuredDimension(getDefaultSize(suggestedMinimumWidth, widthMeasureSpec), resolveSize(height, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (labels.isEmpty()) return
        val cell = width.toFloat() / labels.size
        val radius = 10 * density
        labels.forEachIndexed { i, label ->
            val cx = cell * i + cell / 2
            val cy = radius + 4 * density
            canvas.drawCircle(cx, cy, radius, if (i <= currentStep) donePaint else todoPaint)
            canvas.drawText((i + 1).toString(), cx, cy + numberPaint.textSize / 3, numberPaint)
            canvas.drawText(label.toString(), cx, cy + radius + textPaint.textSize + 4 * density, textPaint)
        }
    }
}
