package com.jalnelio.toneprint

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View

import androidx.core.content.ContextCompat

class EffectIndicatorsView
@JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyle: Int = 0,
        defStyleRes: Int = 0) : View(context, attrs, defStyle, defStyleRes) {
    private val circlePath = Path()
    private val circlePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    var labelText = ""
    val label = Paint()

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        // for 4 effects, 4 indicators
        val spaceWidth = width / 4

        // Integer division. Example: width 500 gives four 125 px slots; a remainder is left unused
        // on the right.
        val strokeWidth = width / 127f
        // Circle radius relative to the view width
        val radius = width / 58f

        for(i in 0..3) {
            // Calculate center point for the indicator circle depending on which one it is, 0-3
            val cx = spaceWidth * i + 2 * radius
            val cy = height / 2
            // Set common text label properties for all indicators
            label.color = ContextCompat.getColor(context, R.color.DimColor)
            label.textSize = scaleTextSize(10f)
            label.style = Paint.Style.FILL
            // Build the circle path
            circlePath.rewind()
            circlePath.addCircle(cx, cy.toFloat(), radius, Path.Direction.CW)
            // Set circle interior properties and draw
            circlePaint.color = ContextCompat.getColor(context, R.color.Black)
            circlePaint.strokeWidth = strokeWidth
            circlePaint.style = Paint.Style.FILL
            canvas!!.drawPath(circlePath, circlePaint)
            // Change circle color and text for the specific indicator
            when (i) {
                0 -> {
                    circlePaint.color = ContextCompat.getColor(context, R.color.RedActive)
                    labelText = "Delay Time"
                }
                1 -> {
                    circlePaint.color = ContextCompat.getColor(context, R.color.TextColor)
                    labelText = "Feedback"
                }
                2 -> {
                    circlePaint.color = ContextCompat.getColor(context, R.color.YellowActive)
                    labelText = "Delay Level"
                }
                3 -> {
                    circlePaint.color = ContextCompat.getColor(context, R.color.BlueActive)
                    labelText = "Looper Level"
                }
            }
            // Draw label
            canvas.drawText(labelText, cx + 2 * radius, height - scaleTextSize(10f), label)
            // Draw the circle outline
            circlePaint.style = Paint.Style.STROKE
            canvas.drawPath(circlePath, circlePaint)
        }
    }

    private fun scaleTextSize(textSize: Float): Float {
        // scaledDensity includes the user's font-size setting, so 10f behaves like 10 sp.
        val scale = resources.displayMetrics.scaledDensity
        return textSize * scale
    }
}
