/*
 * Draws up to three parameter curves of the parent fragment's active modifier as dots joined by
 * lines, with a marker on each curve at the current input position, and lets a vertical drag move
 * one curve point. setTabReference must be called before the first draw or touch, because all
 * drawing and touch code reads modifierArray and the active index through parentFragment. onDraw
 * paints a black background and runs drawCurves, which calls drawAndConnectDots, computeY and
 * drawMarker for each visible parameter. A touch-down picks the nearest dot index. Each vertical
 * move then writes a new value into modifierArray, passes it to native code, refreshes the
 * fragment's labels and redraws.
 */
package com.jalnelio.toneprint

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import androidx.core.content.ContextCompat

import kotlin.math.abs

class ModifierView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
    defStyleRes: Int = 0
) : View(context, attrs, defStyle, defStyleRes) {

    /**
     * Set through setTabReference; reading it before that throws, since it is lateinit.
     */
    private lateinit var parentFragment: ModifierTabFragment

    /**
     * Last size reported by onSizeChanged; touch handling maps coordinates with these, while
     * drawing uses the canvas size.
     */
    private var viewWidth = 0
    private var viewHeight = 0

    /**
     * Dot index chosen on ACTION_DOWN and reused by every following ACTION_MOVE of the same
     * gesture.
     */
    private var currentlySelectedDot = 0

    /**
     * Pointer position of the previous handled event, so the drag-direction test compares
     * consecutive events.
     */
    private var dragStartX = 0f
    private var dragStartY = 0f

    /**
     * Marker position across the width as a fraction; drawCurves may overwrite it with a snapped
     * value for MASHSWITCH modifiers.
     */
    private var inputValue = 0F

    var numberOfCurvePoints = 5
    /**
     * Pixel size used as the diameter of curve dots and as the outer radius of markers.
     */
    private var dotSize = dpAsPx(10)

    fun setTabIndex(idx: Int) { _tabIndex = idx }
    private var _tabIndex: Int = -1

    fun setTabName(name: String) { _tabName = name }
    private var _tabName: String = ""

    fun setTabReference(_parentFragment: ModifierTabFragment) {
        parentFragment = _parentFragment
    }

    override fun onDraw(canvas: Canvas?) {
        // Painting black first means each draw starts from an empty background before the curves
        // go on top.
        canvas!!.drawColor(ContextCompat.getColor(context, R.color.Black))
        drawCurves(canvas)
        super.onDraw(canvas)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // Cached for onTouchEvent, which works outside onDraw and has no canvas size to read.
        viewWidth = w
        viewHeight = h
        super.onSizeChanged(w, h, oldw, oldh)
    }

    // Uses Display Metrics to convert a dp size to pixels on the current display
    private fun dpAsPx(i: Int): Float = i * resources.displayMetrics.density + 0.5F

    // Makes the view refresh drawing based on a value from 0 to 1 given by the caller
    fun setInputValue(value: Float) {
        inputValue = value
        // invalidate schedules onDraw, which places each marker at the value times the canvas
        // width.
        invalidate()
    }

    // A marker is drawn as a small dot, on top of a bigger ring when the parameter is active
    private fun drawMarker(center: PointF, parameter: Int, size: Float, canvas: Canvas) {
        val modifierList = parentFragment.modifierArray
        val activeModifierIndex = parentFragment.getIndexOfActiveModifier()
        // Resource id chosen by the parameter's active state; drawRingFittingInsideView resolves
        // it with ContextCompat.getColor.
        val color = getColor(activeModifierIndex, parameter)
        // Draw the bigger ring
        if (modifierList[activeModifierIndex].isActiveInView[parameter]) {
            // For an active parameter, a ring of radius size is filled with its center color and
            // outlined in its active color, so it shows around the smaller dot drawn next.
            val borderColor = getMarkerColor(parameter)
            val outerOvalRect = RectF(center.x - size, center.y - size, center.x + size, center.y + size)
            drawRingFittingInsideView(outerOvalRect, color, borderColor, canvas)
        }

        // Draw a smaller dot above the already drawn ring
        val innerOvalSize = size / 2
        val innerOvalRect = RectF(
            center.x - innerOvalSize, center.y - innerOvalSize,
            center.x + innerOvalSize, center.y + innerOvalSize
        )
        // The inner dot has radius size/2, a black fill and the parameter color as outline, and is
        // drawn after the ring so it stays on top.
        drawRingFittingInsideView(innerOvalRect, color, R.color.Black, canvas)
    }

    /**
     * Fills the oval with fillColor, then strokes its outline 3 dp wide in color; both arguments
     * are color resource ids, not ARGB values.
     */
    private fun drawRingFittingInsideView(ovalBounds: RectF, color: Int, fillColor: Int, canvas: Canvas) {
        val strokeWidth = dpAsPx(3)
        val circle = Path()
        // A full 360-degree arc gives a closed path matching the oval bounds.
        circle.addArc(ovalBounds, 0f, 360f)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.color = ContextCompat.getColor(context, fillColor)
        paint.style = Paint.Style.FILL
        paint.isAntiAlias = true
        canvas.drawPath(circle, paint)
        paint.color = ContextCompat.getColor(context, color)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = strokeWidth
        canvas.drawPath(circle, paint)
    }

    private fun drawCurves(canvas: Canvas) {
        val modifierList = parentFragment.modifierArray
        val activeModifierIndex = parentFragment.getIndexOfActiveModifier()
        val activeModifierIsValid = activeModifierIndex != -1

        // With no active modifier (index -1) nothing but the black background is drawn.
        if (!activeModifierIsValid) { return }

        // draw inactive curve points _always first_ to allow active points to be above them (z order of drawing)
        for (i in 0..2) {
            // A first curve value of -1 marks a parameter that is skipped entirely; an empty value
            // list still counts as drawable.
            val parameterDefaultsTo0 =
                (!modifierList[activeModifierIndex].normalizedModifierValues[i].isEmpty()
                        && modifierList[activeModifierIndex].normalizedModifierValues[i][0] == -1F)

            // This loop handles only inactive parameters; the second loop draws the active ones.
            if (!parameterDefaultsTo0 && !modifierList[activeModifierIndex].isActiveInView[i]) {
                drawAndConnectDots(i, canvas)

                // MASH-Switch
                if (modifierList[activeModifierIndex].modifierType == ModifierTabFragment.ModifierType.MASHSWITCH) {
                    // Snaps the input for MASHSWITCH: below 0.02 becomes 0 and from 0.02 up to
                    // 0.25 becomes 0.25, so 0.1 puts the marker at a quarter of the width; the
                    // snapped value stays in inputValue until the next setInputValue.
                    if (inputValue < 0.02F) inputValue = 0F
                    else if (inputValue < 0.25F) inputValue = 0.25F
                }

                val markerX = inputValue.times(canvas.width)
                // The marker's y is read off the curve's polyline at that x, so it lies on the
                // segment between the two nearest dots.
                val markerY = computeY(inputValue.times(canvas.width), canvas.width.toFloat(), canvas.height.toFloat(), activeModifierIndex, i)

                drawMarker(PointF(markerX, markerY), i, dotSize, canvas)
            }
        }
        // then also the active points on top
        for (i in 0..2) {
            val parameterDefaultsTo0 =
                !modifierList[activeModifierIndex].normalizedModifierValues[i].isEmpty()
                        && modifierList[activeModifierIndex].normalizedModifierValues[i][0] == -1F

            // Same steps as the first loop for active parameters, drawn last so their lines, dots
            // and markers cover the inactive ones.
            if (!parameterDefaultsTo0 && modifierList[activeModifierIndex].isActiveInView[i]) {
                drawAndConnectDots(i, canvas)

                // MASH-Switch
                if (modifierList[activeModifierIndex].modifierType == ModifierTabFragment.ModifierType.MASHSWITCH) {
                    if (inputValue < 0.02F) inputValue = 0F
                    else if (inputValue < 0.25F) inputValue = 0.25F
                }

                val markerX = inputValue.times(canvas.width)
                val markerY = computeY(inputValue.times(canvas.width), canvas.width.toFloat(), canvas.height.toFloat(), activeModifierIndex, i)

                drawMarker(PointF(markerX, markerY), i, dotSize, canvas)
            }
        }
    }

    /**
     * Linear interpolation over evenly spaced points, for example width 400 with 5 points gives
     * step 100; x=150 with height 200 and values 0.2 and 0.6 at points 1 and 2 gives yLeft 160,
     * yRight 80 and y = 160 - 0.8*50 = 120. Values are flipped so 1 is the top, an x on a shared
     * boundary uses the left segment, and an x in no segment returns 0.
     */
    private fun computeY(x: Float, width: Float, height: Float, modIdx: Int, parIdx: Int): Float {
        val modifierList = parentFragment.modifierArray
        var y = 0.0F
        val stepSize = width / (modifierList[modIdx].normalizedModifierValues[parIdx].size - 1)
        for (p in 1 until modifierList[modIdx].normalizedModifierValues[parIdx].size) {
            val xLimitRight = p * stepSize
            val xLimitLeft = (p - 1) * stepSize
            if (x in xLimitLeft..xLimitRight) {
                val yLimitLeft = height * (1 - modifierList[modIdx].normalizedModifierValues[parIdx][p - 1])
                val yLimitRight = height * (1 - modifierList[modIdx].normalizedModifierValues[parIdx][p])
                y = yLimitLeft + ((yLimitRight - yLimitLeft) / (xLimitRight - xLimitLeft)) * (x - xLimitLeft)
                break
            }
        }
        return y
    }

    // From the curve points compute the dot positions, connect them with lines and draw the dots
    private fun drawAndConnectDots(parId: Int, canvas: Canvas) {
        val modifierList = parentFragment.modifierArray
        val activeModifierIndex = parentFragment.getIndexOfActiveModifier()
        val numCurveDots = modifierList[activeModifierIndex].normalizedModifierValues[parId].size
        // Integer division, for example a 1001 px canvas with 5 dots gives 250 px spacing, so the
        // last dot lands at x 1000.
        val xDivisions = canvas.width / (numCurveDots - 1)
        val color = getColor(activeModifierIndex, parId)
        val strokeWidth = dpAsPx(3)

        // Internal data structure update, mapping the Normalized values to
        // XY coordinates (pixel values) separately for X and Y.
        for (p in 0 until numCurveDots) {
            val normValue = modifierList[activeModifierIndex].normalizedModifierValues[parId][p]
            val yVal = canvas.height.times(1 - normValue)

            // The pixel lists grow on first use and are overwritten on later draws, keeping them
            // index-aligned with normalizedModifierValues inside the shared modifier object.
            if (modifierList[activeModifierIndex].dotXvalues[parId].size < (p + 1)) {
                modifierList[activeModifierIndex].dotXvalues[parId].add(xDivisions * p.toFloat())
                modifierList[activeModifierIndex].dotYvalues[parId].add(yVal)
            } else {
                modifierList[activeModifierIndex].dotXvalues[parId][p] = xDivisions * p.toFloat()
                modifierList[activeModifierIndex].dotYvalues[parId][p] = yVal
            }
        }

        // The range runs one past the last index, but the guard below limits drawing to pairs p
        // and p+1, so n dots give n-1 lines.
        for (p in 0..modifierList[activeModifierIndex].normalizedModifierValues[parId].size) {
            if (p < (modifierList[activeModifierIndex].normalizedModifierValues[parId].size - 1)) {
                val startX = modifierList[activeModifierIndex].dotXvalues[parId][p]
                val startY = modifierList[activeModifierIndex].dotYvalues[parId][p]
                val startPoint = PointF(startX, startY)
                val endPoint = PointF(
                    modifierList[activeModifierIndex].dotXvalues[parId][p + 1],
                    modifierList[activeModifierIndex].dotYvalues[parId][p + 1]
                )
                // MASH-Switch
                if (modifierList[activeModifierIndex].modifierType == ModifierTabFragment.ModifierType.MASHSWITCH && p == 0) {
                    // The label box starts at one sixth of the second dot's x and sits one font
                    // height plus the stroke width above the line.
                    val labelBoxLength = (endPoint.x / 6f)
                    val labelBoxStartX = labelBoxLength
                    val labelBoxEnd = 2 * (endPoint.x / 3f)
                    val fontSize = resources.getDimension(R.dimen.MashDefaultFontSize)
                    val labelBoxStartY = startPoint.y - fontSize - strokeWidth
                    val labelRectF =
                        RectF(labelBoxStartX, labelBoxStartY, labelBoxEnd, labelBoxStartY + fontSize)
                    val textColor = color

                    setMashLineLabel(labelRectF, textColor, canvas)

                    // set the actual endPoint for the MASH lines such that a horizontal line (from 0 to 2/3)
                    // is drawn
                    endPoint.y = startPoint.y
                    endPoint.x = 2 * (endPoint.x / 3)
                    drawLine(startPoint, endPoint, color, strokeWidth, true, canvas)
                } else {
                    drawLine(startPoint, endPoint, color, strokeWidth, false, canvas)
                }
            }
        }
        // Dots come after all lines so they cover the line ends.
        for (p in 0 until modifierList[activeModifierIndex].normalizedModifierValues[parId].size) {
            // Shifting by half of dotSize centers each dot's bounding box on its point.
            val dotStartX = modifierList[activeModifierIndex].dotXvalues[parId][p] - dotSize / 2
            val dotStartY = modifierList[activeModifierIndex].dotYvalues[parId][p] - dotSize / 2
            drawRingFittingInsideView(
                RectF(dotStartX, dotStartY, dotStartX + dotSize, dotStartY + dotSize),
                color,
                R.color.Black,
                canvas
            )
        }
    }

    // Draws the label "Default" above the MASH line
    private fun setMashLineLabel(frame: RectF, textColor: Int, canvas: Canvas) {
        val mashFontSize = resources.getDimension(R.dimen.MashDefaultFontSize)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.textSize = mashFontSize
        paint.color = ContextCompat.getColor(context, textColor)
        paint.isAntiAlias = true
        // drawText treats the y argument as the baseline, so the text rests on the top edge of
        // frame and rises above it.
        canvas.drawText("Default", frame.left, frame.top, paint)
    }

    /**
     * color is a resource id; the dashed variant alternates 5 px drawn and 10 px skipped.
     */
    fun drawLine(
        startPoint: PointF,
        endPoint: PointF,
        color: Int,
        lineWidth: Float,
        shouldBeDashed: Boolean,
        canvas: Canvas
    ) {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.color = ContextCompat.getColor(context, color)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = lineWidth
        paint.isAntiAlias = true
        if (shouldBeDashed) paint.pathEffect = DashPathEffect(floatArrayOf(5f, 10f), 0f)

        canvas.drawLine(startPoint.x, startPoint.y, endPoint.x, endPoint.y, paint)
    }

    /**
     * Maps parameters 0, 1 and 2 to yellow, red and blue, in the active or passive shade from
     * isActiveInView; any other index gets black.
     */
    private fun getColor(modIdx: Int, parIdx: Int): Int {
        val modifierList = parentFragment.modifierArray

        return when (parIdx) {
            0 -> if (modifierList[modIdx].isActiveInView[parIdx]) R.color.YellowActive else R.color.YellowPassive
            1 -> if (modifierList[modIdx].isActiveInView[parIdx]) R.color.RedActive else R.color.RedPassive
            2 -> if (modifierList[modIdx].isActiveInView[parIdx]) R.color.BlueActive else R.color.BluePassive
            else -> R.color.Black
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        val modifierList = parentFragment.modifierArray

        if (event!!.action == MotionEvent.ACTION_DOWN) {
            var x = event.x
            if (modifierList.isNotEmpty()) {
                // Nearest-dot rounding adds half a step before dividing, for example viewWidth 400
                // and 5 points give step 100, so a touch at x=160 becomes 210 and selects dot 2.
                for (m in modifierList.indices) {
                    for (p in 0..2) {
                        if (modifierList[m].isActiveInView[p]) {
                            val stepSize = viewWidth / (modifierList[m].normalizedModifierValues[p].size - 1)
                            x += (stepSize / 2).toFloat()
                            currentlySelectedDot = (x / stepSize).toInt()
                            dragStartX = event.x
                            dragStartY = event.y
                        }
                    }
                }
            }
            // Returning true claims the gesture so the following ACTION_MOVE events reach this
            // view.
            return true
        } else if (event.action == MotionEvent.ACTION_MOVE) {
            // if the amount of horizontal movement is too much, do not use the
            // gesture "y" movement in any way at all:
            return if (abs(dragStartX - event.x) * 2 < abs(dragStartY - event.y)) {
                // The sum reduces to event.y, so the value comes from the touch's absolute height
                // in the view, not from the drag distance.
                var normalizedValue = (dragStartY + (event.y - dragStartY))
                normalizedValue /= viewHeight.toFloat()
                // Clamped to 0..1, for example y=50 in a 200 px view gives 0.25.
                if (normalizedValue >= 1) normalizedValue = 1F else if (normalizedValue < 0) normalizedValue = 0F

                if (modifierList.isNotEmpty()) {
                    for (m in modifierList.indices) {
                        for (p in 0..2) {
                            // Points holding -1 are left unchanged; currentlySelectedDot has to be
                            // a valid index into each active parameter's list.
                            if (modifierList[m].isActiveInView[p]
                                && modifierList[m].normalizedModifierValues[p][currentlySelectedDot].toInt() != -1
                            ) {
                                // Flips to curve orientation, where 1 is the top, so the 0.25
                                // above is stored as 0.75.
                                normalizedValue = 1 - normalizedValue
                                // The value goes into the Kotlin array used for drawing and, by
                                // modifier ID, to native code through JNI.
                                setNormalizedValue(normalizedValue, m, p, currentlySelectedDot)
                                setModifierCurvePointFromNormalizedValue(
                                    modifierList[m].ID,
                                    p,
                                    currentlySelectedDot,
                                    normalizedValue
                                )
                                // Labels are refreshed and a redraw is queued after each changed
                                // point.
                                updateLabels()
                                invalidate()
                            }
                        }
                    }
                }
                // Moves the baseline so the next direction test compares against this event.
                dragStartX = event.x
                dragStartY = event.y
                true
            } else super.onTouchEvent(event)
        }
        // Other actions, such as ACTION_UP, go to View's default handling.
        return super.onTouchEvent(event)
    }

    private fun setNormalizedValue(value: Float, modifierIndex: Int, parameterIndex: Int, curvePoint: Int) {
        // Writes into the modifierArray held by the parent fragment; the next draw recomputes the
        // dot pixels from it.
        parentFragment.modifierArray[modifierIndex].normalizedModifierValues[parameterIndex][curvePoint] = value
    }

    fun updateLabels() {
        // The labels below the mapping window belong to the parent fragment, so this only
        // delegates.
        parentFragment.updateLabelsBelowMappingWindow()
    }

    /**
     * Fill colors for a marker's outer ring, one per parameter index, with black for any other
     * index.
     */
    private fun getMarkerColor(parameter: Int): Int {
        return when (parameter) {
            0 -> R.color.YellowCenter
            1 -> R.color.RedCenter
            2 -> R.color.BlueCenter
            else -> R.color.Black
        }
    }

    /**
     * Implemented in native code through JNI; receives the changed point by modifier ID, parameter
     * index and dot index.
     */
    private external fun setModifierCurvePointFromNormalizedValue(modId: String, parIdx: Int, dotIdx: Int, value: Float)
    /**
     * JNI native method returning an array of strings for the given modifier ID and parameter
     * index.
     */
    external fun getModifierCurvePointValueAndUnitTexts(modifierID: String, parameterIdx: Int): Array<String>
}
