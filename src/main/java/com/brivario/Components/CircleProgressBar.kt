/*
 * Draws a ring whose stroke and bounds come from the view's current size on every onDraw. setColor
 * and setProgress only store values and call invalidate. setProgressWithAnimation moves the stored
 * progress toward a target over 1.5 s, going through the same setter and getter.
 */
package com.brivario.Components

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * A ring that shows a percentage: the whole ring in the background colour and, from the top
 * clockwise, the share of progress in the progress colour.
 */
class CircleProgressBar(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private var progress = 0f
    private val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val oval = RectF()

    fun setColor(backgroundColor: Int, progressColor: Int) {
        backgroundPaint.color = backgroundColor
        progressPaint.color = progressColor
        invalidate()
    }

    fun setProgress(percent: Float) {
        progress = percent
        invalidate()
    }

    fun getProgress() = progress

    /**
     * ObjectAnimator finds setProgress and getProgress by the property name "progress", reading
     * the start value from the getter, so renaming either stops the animation.
     */
    fun setProgressWithAnimation(percent: Int) {
        ObjectAnimator.ofFloat(this, "progress", percent.toFloat()).setDuration(1500).start()
    }

    override fun onDraw(canvas: Canvas) {
        // A tenth of the smaller side, e.g. 200×100 px gives 10 px; the oval is inset by half of
        // it so the stroke stays inside the view.
        val stroke = Math.min(width, height) / 10f
        backgroundPaint.strokeWidth = stroke
        progressPaint.strokeWidth = stroke
        oval.set(stroke / 2, stroke / 2, width - stroke / 2, height - stroke / 2)
        canvas.drawOval(oval, backgroundPaint)
        // The arc starts at -90°, which is 12 o'clock; progress 25 sweeps 90° clockwise.
        canvas.drawArc(oval, -90f, 360f * progress / 100f, false, progressPaint)
    }
}
