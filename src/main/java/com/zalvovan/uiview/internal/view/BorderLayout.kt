/*
 * Draws a border over a FrameLayout after its children are drawn, one line per edge, white by
 * default. setBorderColor and setBorderVisible change the paint or the hidden set, then invalidate
 * so the next draw shows the change.
 */
package com.zalvovan.uiview.internal.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout

/**
 * A frame drawn with a 1dp stroke on its edges; each edge can be hidden.
 */
class BorderLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    FrameLayout(context, attrs, defStyleAttr) {

    private val paint = Paint().apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = resources.displayMetrics.density
    }

    /**
     * Holds the gravity values of hidden edges, matched by exact value, so a combined value such
     * as TOP or LEFT in one int hides neither edge.
     */
    private val hidden = HashSet<Int>()

    init {
        setWillNotDraw(false)
    }

    fun setBorderColor(color: Int) {
        paint.color = color
        invalidate()
    }

    /** gravity: Gravity.TOP, BOTTOM, LEFT or RIGHT. */
    fun setBorderVisible(gravity: Int, visible: Boolean) {
        if (visible) hidden -= gravity else hidden += gravity
        invalidate()
    }

    override fun dispatchDraw(canvas: Canvas) {
        // Children are drawn first so the border lies on top of them.
        super.dispatchDraw(canvas)
        // A stroke is centered on its line, so each line is inset by half the width to stay inside
        // the view; e.g. density 2 gives a 2px stroke at y = 1 on top and y = height - 1 on the
        // bottom.
        val half = paint.strokeWidth / 2
        val right = width - half
        val bottom = height - half
        if (Gravity.TOP !in hidden) canvas.drawLine(0f, half, width.toFloat(), half, paint)
        if (Gravity.BOTTOM !in hidden) canvas.drawLine(0f, bottom, width.toFloat(), bottom, paint)
        if (Gravity.LEFT !in hidden) canvas.drawLine(half, 0f, half, height.toFloat(), paint)
        if (Gravity.RIGHT !in hidden) canvas.drawLine(right, 0f, right, height.toFloat(), paint)
    }
}
