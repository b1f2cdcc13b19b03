/*
 * Draws the connector lines that link a selected modifier to three parameter rows, plus a link
 * icon on a filled background. Callers set the public coordinate fields (paramStart, paramViewTop,
 * activeModX, activeModBottom and the three row midpoints) and then invalidate the view. onDraw
 * rebuilds one path from these fields every time it runs. The stroke paint uses a corner path
 * effect, so the bends are rounded.
 */
package com.jalnelio.toneprint

import android.content.Context
import android.graphics.Canvas
import android.graphics.CornerPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View

import androidx.core.content.ContextCompat

class ModifierLinesView : View {
    val margin = 10f
    private val imageMargin: Float = resources.getDimension(R.dimen.ModifierLinkImageMargin)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val paintBackground = Paint(Paint.ANTI_ALIAS_FLAG)
    val path = Path()
    private val cornerPathEffect = CornerPathEffect(20f)
    private var modifierLinkImageHeight = 0f
    private var modifierLinkImageHalfWidth = 0f
    private var modifierLinkImageTopDistance = 0f

    private var modifierLinkImage: Drawable? = null

    @JvmOverloads
    constructor(context: Context,
                attrs: AttributeSet? = null,
                defStyle: Int = 0,
                defStyleRes: Int = 0) : super(context, attrs, defStyle, defStyleRes) {
        paint.color = ContextCompat.getColor(context, R.color.DimColor)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = resources.getDimension(R.dimen.ModifierLineWidth)
        paint.pathEffect = cornerPathEffect
        paintBackground.color = ContextCompat.getColor(context, R.color.WindowCellColor)
        paintBackground.style = Paint.Style.FILL
        modifierLinkImageHeight = resources.getDimension(R.dimen.ModifierLinkImageHeight)
        modifierLinkImageHalfWidth = resources.getDimension(R.dimen.ModifierLinkImageWidth) / 2
        modifierLinkImageTopDistance = resources.getDimension(R.dimen.ModifierLinkImageTopDistance)
        modifierLinkImage = ContextCompat.getDrawable(context, R.drawable.mapped_parameter_light)
    }

    var paramStart = 0f
    var paramViewTop = 0f
    var activeModX = 0f
    var activeModBottom = 0f
    var param1Ymid = 0f
    var param2Ymid = 0f
    var param3Ymid = 0f

    override fun onDraw(canvas: Canvas) {
        path.rewind()
        // The vertical trunk sits halfway between the view's left edge and paramStart; for
        // example, paramStart 400 puts it at x 200.
        val paramEnd = paramStart / 2
        path.moveTo(paramStart, param1Ymid)
        path.lineTo(paramEnd, param1Ymid)
        path.moveTo(paramStart, param2Ymid)
        path.lineTo(paramEnd, param2Ymid)
        path.moveTo(paramStart, param3Ymid)
        path.lineTo(paramEnd, param3Ymid)
        // From the last row stub, the path runs down the trunk to a bend point that is margin
        // below the midpoint between activeModBottom and paramViewTop. For example, values of 100
        // and 300 give y 210. From there it runs across to activeModX and up to the modifier's
        // bottom.
        path.lineTo(paramEnd, activeModBottom + ((paramViewTop - activeModBottom) / 2) + margin)
        path.lineTo(activeModX, activeModBottom + ((paramViewTop - activeModBottom) / 2) + margin)
        path.lineTo(activeModX, activeModBottom)
        canvas.drawPath(path, paint)
        // This rectangle is filled with the window cell colour and drawn after the path, 4 *
        // margin below the midpoint, so it covers any line lying under the icon area.
        canvas.drawRect(
            paramEnd - modifierLinkImageHalfWidth,
            activeModBottom + ((paramViewTop - activeModBottom) / 2) + 4 * margin - imageMargin,
            paramEnd + modifierLinkImageHalfWidth + imageMargin,
            activeModBottom + ((paramViewTop - activeModBottom) / 2) + 4 * margin + modifierLinkImageHeight + 2 * imageMargin,
            paintBackground
        )
        // The icon bounds lie inside that rectangle, offset down by imageMargin from its top, and
        // are truncated to whole pixels.
        modifierLinkImage!!.setBounds(
            (paramEnd - modifierLinkImageHalfWidth).toInt(),
            (activeModBottom + ((paramViewTop - activeModBottom) / 2) + 4 * margin + imageMargin).toInt(),
            (paramEnd + modifierLinkImageHalfWidth).toInt(),
            (activeModBottom + ((paramViewTop - activeModBottom) / 2) + 4 * margin + modifierLinkImageHeight + imageMargin).toInt()
        )
        modifierLinkImage!!.draw(canvas)
        super.onDraw(canvas)
    }
}
