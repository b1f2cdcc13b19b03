/*
 * Draws a circular arc slider whose filled part shows where value sits between minimum and
 * maximum. The user changes that value by dragging vertically, or replaces the displayed text by
 * double-tapping. Touches go through onTouchEvent to a gesture detector. onDown starts a short
 * timer whose task activates the parameter and builds a vertical drag band around the finger;
 * onScroll then maps the finger's screen Y within that band to a value, and updateProgress turns
 * the value into arc degrees and redraws. onStopTouch, run on release, cancel or fling, clears the
 * timer and deactivates dragging, while listener callbacks report touch start and stop, progress
 * changes and entered text.
 */
package com.jalnelio.toneprint

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.GestureDetector
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.EditText

import androidx.core.content.ContextCompat
import androidx.core.view.GestureDetectorCompat

import java.util.Timer
import java.util.TimerTask

import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Its context must be a MainActivity, because init casts it to read the screen height. It
 * implements both gesture listener interfaces, so one detector delivers its taps, double taps,
 * scrolls and flings.
 */
class RotarySlider @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
    defStyle: Int = 0, defStyleRes: Int = 0
) : View(context, attrs, defStyle, defStyleRes), GestureDetector.OnGestureListener,
    GestureDetector.OnDoubleTapListener {

    private var arcPaint: Paint? = null
    private var progressPaint: Paint? = null
    private var textValuePaint: Paint? = null
    private var textUnitPaint: Paint? = null
    private var textNamePaint: Paint? = null
    private var arcRect: RectF = RectF()
    private var alertDialog: AlertDialog? = null

    /**
     * Radius in pixels around the view centre inside which drag moves are ignored, compared by
     * ignoreTouch against view-local touch coordinates.
     */
    private val touchIgnore = 10.0f

    private var arcColor: Int = 0
    private var accentColor: Int = 0
    private var arcMax: Int = 100
    private var arcWidth: Int = 8

    private var arcRadius: Int = 0
    private var arcStartAngle: Int = 0
    private var arcSweepAngle: Int = 270
    private var arcProgress: Int = 0
    private var percentageValue: Int = 0
    private var screenHeight: Int = 0
    /**
     * Half the measured height and width, set in onMeasure; ignoreTouch treats them as the view
     * centre.
     */
    private var yTrans: Int = 0
    private var xTrans: Int = 0

    /**
     * Margin in pixels kept from the top and bottom screen edges: the drag band is computed as if
     * the screen ended this far in, and finger positions are clamped into it.
     */
    private val edgeFingerStretch: Float = 70.0f
    private var touchTimer: Timer? = null
    /**
     * Set only by activateParameter after the timer fires and cleared by onStopTouch;
     * updateOnTouch ignores moves while it is false.
     */
    private var parameterIsActive: Boolean = false

    private var firstTouchCoorY: Float = 0f
    private var firstTouchCoorX: Float = 0f
    private var firstProgressValue: Int = 0
    /**
     * Width of the value range, captured when the parameter activates and used to scale drag
     * fractions back into values.
     */
    private var valueSpectre: Int = 0
    /**
     * With dragTopY and dragBottomY this is the screen-Y band mapped onto the range: the bottom
     * edge is minimum, the top edge maximum, and this field their distance, which can grow during
     * a drag.
     */
    private var totalSpectreArea: Float = 0f
    private var dragTopY: Float = 0f
    private var dragBottomY: Float = 0f
    private var textValuePadding: Int = 0
    private var textUnitPadding: Int = 0
    private var enableTouch = true

    var value: Int = 0
    var maximum: Int = 0
    var minimum: Int = 0
    var textValue = ""
    var textName: String? = ""
    var textUnit: String? = ""
    /**
     * A non-empty list makes onDraw show modifierLinkImage near the top of the arc.
     */
    var visibleModifierIDsControllingThisParameter = ArrayList<String>()
    var hiddenModifierIDsControllingThisParameter = ArrayList<String>()
    var modifierLinkImage: Drawable? = null

    //Listener
    private var rotarySliderListener: RotarySliderListener? = null

    private var gDetector : GestureDetectorCompat? = null

    /**
     * Degrees of the progress arc, derived in updateProgress and drawn from the same start angle
     * as the background arc.
     */
    private var progressSweep: Float = 0f

    private var valueFontSize = 0f
    private var unitFontSize = 0f
    private var nameFontSize = 0f
    private var modifierLinkImageHeight = 0f
    private var modifierLinkImageHalfWidth = 0f
    private var modifierLinkImageTopDistance = 0f

    interface RotarySliderListener {
        fun onStartTouch(rotarySlider: RotarySlider)

        fun onStopTouch(rotarySlider: RotarySlider)

        fun onProgressChanged(rotarySlider: RotarySlider, progress: Int)

        fun onNewValueEntered(rotarySlider: RotarySlider, value: String)
    }

    fun setListener(listener: RotarySliderListener) {
        this.rotarySliderListener = listener
    }

    init {
        val displaymetrics = DisplayMetrics()
        (context as MainActivity).windowManager.defaultDisplay.getMetrics(displaymetrics)
        screenHeight = displaymetrics.heightPixels

        // Load attributes
        attrs?.let {
            // Attributes are read by index into the styleable array, each falling back to the
            // field's current default when absent.
            val typedArray = context.obtainStyledAttributes(
                attrs, R.styleable.RotarySlider,
                defStyle, 0
            )
            arcMax = typedArray.getInteger(1, arcMax)
            arcProgress = typedArray.getInteger(6, arcProgress)
            arcStartAngle = typedArray.getInt(8, arcStartAngle)
            arcSweepAngle = typedArray.getInt(9, arcSweepAngle)
            arcColor = typedArray.getColor(0, arcColor)
            accentColor = typedArray.getColor(7, accentColor)
            typedArray.recycle()
        }

        // These clamps keep progress at most arcMax and sweep and start within 0..360; a start
        // above 360 resets to 0 rather than being capped.
        arcProgress = if (arcProgress > arcMax) arcMax else arcProgress
        arcSweepAngle = if (arcSweepAngle > 360) 360 else arcSweepAngle
        arcSweepAngle = if (arcSweepAngle < 0) 0 else arcSweepAngle
        arcStartAngle = if (arcStartAngle > 360) 0 else arcStartAngle
        arcStartAngle = if (arcStartAngle < 0) 0 else arcStartAngle

        gDetector = GestureDetectorCompat(context, this)
        gDetector?.setOnDoubleTapListener(this)
        // With long press off, a finger held still keeps receiving scroll events instead of the
        // detector switching to long-press mode.
        gDetector?.setIsLongpressEnabled(false)

        valueFontSize = resources.getDimension(R.dimen.RotaryValueFontSize)
        unitFontSize = resources.getDimension(R.dimen.RotaryUnitFontSize)
        nameFontSize = resources.getDimension(R.dimen.RotaryNameFontSize)
        modifierLinkImageHeight = resources.getDimension(R.dimen.ModifierLinkImageHeight)
        modifierLinkImageHalfWidth = resources.getDimension(R.dimen.ModifierLinkImageWidth) / 2
        modifierLinkImageTopDistance = resources.getDimension(R.dimen.ModifierLinkImageTopDistance)
        arcWidth = resources.getDimension(R.dimen.RotaryArcWidth).toInt()

        modifierLinkImage = ContextCompat.getDrawable(context, R.drawable.mapped_parameter_white)

        // Picks the enabled colours and builds the paints, which onDraw dereferences with !!.
        enabled(true)
    }

    /**
     * Rebuilds every Paint from the current colours and font sizes; a paint keeps the colour it
     * was given here, so colour changes show only after this runs again.
     */
    fun paint() {
        // Paint for arc
        this.arcPaint = Paint()
        this.arcPaint!!.color = this.arcColor
        this.arcPaint!!.isAntiAlias = true
        this.arcPaint!!.style = Paint.Style.STROKE
        this.arcPaint!!.strokeWidth = this.arcWidth.toFloat()
        this.arcPaint!!.strokeCap = Paint.Cap.ROUND

        // Paint for progress arc
        this.progressPaint = Paint()
        this.progressPaint!!.color = this.accentColor
        this.progressPaint!!.isAntiAlias = true
        this.progressPaint!!.style = Paint.Style.STROKE
        this.progressPaint!!.strokeWidth = this.arcWidth.toFloat()
        this.progressPaint!!.strokeCap = Paint.Cap.ROUND

        // Paint for text inside
        this.textValuePaint = Paint()
        this.textValuePaint!!.color = accentColor
        this.textValuePaint!!.textAlign = Paint.Align.CENTER
        this.textValuePaint!!.textSize = valueFontSize
        this.textValuePaint!!.isFakeBoldText = true
        this.textValuePaint!!.isAntiAlias = true
        // Baseline offset of the value text below the arc centre, a third of the value font size.
        this.textValuePadding = (valueFontSize / 3).toInt()

        this.textUnitPaint = Paint()
        this.textUnitPaint!!.color = accentColor
        this.textUnitPaint!!.textAlign = Paint.Align.CENTER
        this.textUnitPaint!!.textSize = unitFontSize
        this.textUnitPaint!!.isFakeBoldText = true
        this.textUnitPaint!!.isAntiAlias = true
        this.textUnitPadding = valueFontSize.toInt()

        this.textNamePaint = Paint()
        this.textNamePaint!!.color = accentColor
        this.textNamePaint!!.textAlign = Paint.Align.CENTER
        this.textNamePaint!!.textSize = nameFontSize
        this.textNamePaint!!.isAntiAlias = true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Canvas angles run clockwise from three o'clock, so with start 0 and sweep 270 the arc
        // begins at 135 degrees and ends at 45, leaving the gap centred at the bottom.
        val arcStart = arcStartAngle + arcSweepAngle / 2

        canvas.drawArc(arcRect, arcStart.toFloat(), arcSweepAngle.toFloat(), false, arcPaint!!)

        // The progress arc shares the start angle, so it fills clockwise from the left end of the
        // gap.
        canvas.drawArc(arcRect, arcStart.toFloat(), progressSweep, false, progressPaint!!)

        // Draw the text values
        val xPos = arcRect.centerX()
        val yPos1 = arcRect.centerY() + this.textValuePadding
        // The name sits on the bottom edge, lifted by the paint's descent so descenders stay
        // inside; textName must not be null when drawing.
        val yPos2 = height - this.textNamePaint!!.descent()
        // The size is fitted to the text before it is drawn.
        setTextSizeForWidth(this.textValuePaint!!, valueFontSize, width - arcWidth * 5, textValue)
        canvas.drawText(textValue, xPos, yPos1, this.textValuePaint!!)

        setTextSizeForWidth(this.textNamePaint!!, nameFontSize, width, this.textName!!)
        canvas.drawText(this.textName!!, xPos, yPos2, this.textNamePaint!!)

        val leftX = (arcRect.centerX() - modifierLinkImageHalfWidth).toInt()
        val topY = (arcRect.top + modifierLinkImageTopDistance).toInt()
        val rightX = (arcRect.centerX() + modifierLinkImageHalfWidth).toInt()
        val bottomY = (topY + modifierLinkImageHeight).toInt()

        // The icon is centred horizontally a fixed distance below the arc's top, and is drawn only
        // when some visible modifier controls this parameter.
        if (visibleModifierIDsControllingThisParameter.size > 0) {
            modifierLinkImage!!.setBounds(leftX, topY, rightX, bottomY)
            modifierLinkImage!!.draw(canvas)
        }
    }

    /**
     * Fits a square arc rect into the smaller side, centred in the view. For example, a 300 by 200
     * view with left padding 20 gives diameter 180, radius 90 and rect 60,10,240,190.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val height = View.getDefaultSize(this.suggestedMinimumHeight, heightMeasureSpec)
        val width = View.getDefaultSize(this.suggestedMinimumWidth, widthMeasureSpec)
        val min = Math.min(width, height)
        xTrans = (width * 0.5f).toInt()
        yTrans = (height * 0.5f).toInt()
        val arcDiameter = min - this.paddingLeft
        arcRadius = arcDiameter / 2
        val halfHeight = (height / 2).toFloat()
        val halfWidth = (width / 2).toFloat()
        arcRect.set(
            halfWidth - arcRadius,
            halfHeight - arcRadius,
            halfWidth - arcRadius + arcDiameter,
            halfHeight - arcRadius + arcDiameter
        )

        // Dimensions are reloaded on every measure pass, so they follow the current resources.
        valueFontSize = resources.getDimension(R.dimen.RotaryValueFontSize)
        unitFontSize = resources.getDimension(R.dimen.RotaryUnitFontSize)
        nameFontSize = resources.getDimension(R.dimen.RotaryNameFontSize)
        modifierLinkImageHeight = resources.getDimension(R.dimen.ModifierLinkImageHeight)
        modifierLinkImageHalfWidth = resources.getDimension(R.dimen.ModifierLinkImageWidth) / 2
        modifierLinkImageTopDistance = resources.getDimension(R.dimen.ModifierLinkImageTopDistance)
        arcWidth = resources.getDimension(R.dimen.RotaryArcWidth).toInt()

        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // While disabled the view returns false and so takes no part in the gesture.
        if (enableTouch) {
            // The detector sees every event first, and its result decides whether this view keeps
            // receiving the gesture.
            val result = gDetector!!.onTouchEvent(event)

            when (event.action) {
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // Release and cancel end the touch here because the detector has no callback
                    // for them; this also lets the parent intercept touches again.
                    this.onStopTouch()

                    isPressed = false
                    parent.requestDisallowInterceptTouchEvent(false)
                }
            }

            return result
        }

        return false
    }

    /**
     * Opens a dialog whose field is prefilled with the current text and fully selected. The dialog
     * is kept in alertDialog so the Enter handler and destroy can dismiss it.
     */
    @SuppressLint("InflateParams")
    override fun onDoubleTap(e: MotionEvent?): Boolean {
        val layoutInflaterAndroid = LayoutInflater.from(context)
        val mView = layoutInflaterAndroid.inflate(R.layout.popup_enter_value, null)
        val alertDialogBuilderUserInput = AlertDialog.Builder(context)
        alertDialogBuilderUserInput.setView(mView)
        val inputValue = mView.findViewById<EditText>(R.id.etValue)
        inputValue.setText(textValue)
        inputValue.selectAll()

        alertDialogBuilderUserInput
            .setCancelable(true)

        alertDialog = alertDialogBuilderUserInput.create()

        // Only Enter commits, on its key-down. The raw text is stored and passed on unparsed, and
        // value and progress are left unchanged.
        inputValue.setOnKeyListener { v, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN) {
                textValue = inputValue.text.toString()
                if (rotarySliderListener != null) {
                    rotarySliderListener!!.onNewValueEntered(this@RotarySlider, textValue)
                }

                invalidate()
                alertDialog!!.dismiss()
                toggleSoftKeyboard(context, false)
                true
            } else false
        }

        alertDialog!!.show()

        toggleSoftKeyboard(context, true)

        return true
    }

    override fun onDoubleTapEvent(e: MotionEvent?): Boolean {
        return true
    }

    override fun onSingleTapConfirmed(e: MotionEvent?): Boolean {
        return true
    }

    override fun onShowPress(e: MotionEvent?) {
        //Does nothing
    }

    override fun onSingleTapUp(e: MotionEvent?): Boolean {
        return true
    }

    /**
     * Returning true is what makes the detector go on to report scrolls for this gesture. A second
     * down while the timer still exists, or any exception such as from a null event, returns
     * false.
     */
    override fun onDown(e: MotionEvent?): Boolean {
        try {
            if (touchTimer == null) {
                onStartTouch()

                // Activate the parameter once the finger has rested on the slider briefly
                touchTimer = Timer()
                // The framework recycles e once it is dispatched, so the task keeps a copy.
                val down = MotionEvent.obtain(e!!)
                // The task runs on the Timer's own thread and posts the activation to the UI
                // thread, where it is dropped if onStopTouch has run since. touchTimer stays
                // non-null until onStopTouch, so a second down in between returns false.
                touchTimer!!.schedule(object : TimerTask() {
                    override fun run() {
                        post { if (touchTimer != null) this@RotarySlider.activateParameter(down) }
                    }
                }, 80)

                return true
            }
        } catch (ex: Exception) {
        }

        return false
    }

    /**
     * Records the touch point and builds a drag band around it whose split above and below matches
     * where value sits in its range, so the finger's starting position maps to the current value.
     */
    private fun activateParameter(e: MotionEvent) {
        firstTouchCoorY = e.rawY
        firstTouchCoorX = e.rawX
        firstProgressValue = value

        val topSpectre = firstTouchCoorY - edgeFingerStretch
        // Room between the touch and each screen edge, less the edge margin.
        val bottomSpectre = screenHeight - firstTouchCoorY - edgeFingerStretch

        // Distances the finger may travel above and below the touch point
        var heightAbove = topSpectre
        // The smaller room bounds the band, so that both directions fit on screen.
        var heightBelow = Math.min(topSpectre, bottomSpectre)

        // When minimum does not exceed maximum, both branches equal maximum minus minimum;
        // currentValueSpectre likewise equals value minus minimum when minimum ≤ value ≤ 0.
        valueSpectre =
            if (maximum >= 0)
                maximum - minimum
            else
                abs(minimum) - abs(maximum)

        val currentValueSpectre =
            if (value > 0)
                value - minimum
            else
                abs(minimum) - abs(value)

        // ratio is the value's fraction of the range. Example: range 0..100, value 75, touch at
        // rawY 1000 on a 2000 px screen. Both rooms are 930, heightBelow stays 930, and
        // heightAbove becomes 0.25 × 930 / 0.75 = 310, giving the band 690..1930.
        val ratio = 1f / valueSpectre * currentValueSpectre
        val ratioComplement = 1f - ratio

        if (ratio.toDouble() > 0.5) {
            heightAbove = ratioComplement * (heightBelow / ratio)

        } else if (ratio.toDouble() < 0.5) {
            // Below the midpoint the full room goes above and the part below shrinks; for example,
            // ratio 0.25 gives 930 above and 310 below.
            heightAbove = heightBelow
            heightBelow = ratio * (heightBelow / ratioComplement)

        } else if (ratio == 0.5f) {
            heightAbove = heightBelow
        } else {
            // Reached only when ratio is NaN, as with a zero range and value at minimum; the band
            // then uses the raw room on each side.
            heightBelow = bottomSpectre
        }

        // With these bounds the start point sits at fraction ratio up from the bottom: 930 / 1240
        // = 0.75 in the example.
        totalSpectreArea = heightBelow + heightAbove
        dragTopY = firstTouchCoorY - heightAbove
        dragBottomY = firstTouchCoorY + heightBelow
        parameterIsActive = true

        // Stops parent containers from taking over the vertical drag while the parameter is
        // active.
        parent.requestDisallowInterceptTouchEvent(true)
    }

    /**
     * A fling ends the touch early, and the following ACTION_UP runs onStopTouch again.
     */
    override fun onFling(e1: MotionEvent?, e2: MotionEvent?, velocityX: Float, velocityY: Float): Boolean {
        this.onStopTouch()
        return false
    }

    override fun onLongPress(e: MotionEvent?) {
        //Does nothing
    }

    override fun onScroll(e1: MotionEvent?, e2: MotionEvent?, distanceX: Float, distanceY: Float): Boolean {
        // e1 is the gesture's down event, so direction is judged over the whole drag, not the last
        // step.
        this.updateOnTouch(e1!!,e2!!)
        return false
    }

    private fun onStartTouch() {
        if (this.rotarySliderListener != null) {
            this.rotarySliderListener!!.onStartTouch(this)
        }
    }

    /**
     * Cancelling and nulling the timer both drops a pending activation and lets the next onDown
     * start a new one.
     */
    private fun onStopTouch() {
        if (touchTimer != null) {
            touchTimer!!.cancel()
            touchTimer!!.purge()
            touchTimer = null
        }

        parameterIsActive = false

        if (rotarySliderListener != null) {
            rotarySliderListener!!.onStopTouch(this)
        }
    }

    /**
     * Sets value from the finger's screen Y within the drag band, with higher positions giving
     * larger values, and refreshes the arc. It returns false without change when inactive, near
     * the centre, or when the move is more sideways than vertical.
     */
    private fun updateOnTouch(eventDown: MotionEvent, eventMove: MotionEvent): Boolean {
        if (!parameterIsActive) {
            return false
        }

        var result = true
        try {
            val xDiff = abs(eventDown.rawX - eventMove.rawX)
            val yDiff = abs(eventDown.rawY - eventMove.rawY)

            if (ignoreTouch(eventMove.x, eventMove.y) || xDiff > yDiff) {
                return false
            }

            isPressed = true

            var yPos = eventMove.rawY

            // Clamping to the edge margin keeps positions within the same area the band was built
            // for.
            if (yPos < edgeFingerStretch) yPos = edgeFingerStretch
            else if (yPos > screenHeight - edgeFingerStretch) yPos = screenHeight - edgeFingerStretch

            // Moving past either end stretches the band to the finger, so the end just reached
            // maps to the range limit and later moves are rescaled.
            if (yPos > dragBottomY || yPos < dragTopY) {
                if (yPos > dragBottomY) dragBottomY = yPos

                if (yPos < dragTopY) dragTopY = yPos

                totalSpectreArea = dragBottomY - dragTopY
            }

            val sectorHeight = dragBottomY - yPos
            // Fraction up from the bottom of the band: in the example, yPos 1000 gives 930 / 1240
            // = 0.75, which times a range of 100 gives value 75.
            var progressSectorValue = 1 / totalSpectreArea * sectorHeight

            progressSectorValue =
                when {
                    progressSectorValue > 1.0f -> 1.0f
                    progressSectorValue < 0.0f -> 0.0f
                    else -> progressSectorValue
                }

            // toInt truncates, so the largest value is reached only at the band's top.
            val touchedProgressValue = (progressSectorValue * valueSpectre).toInt()

            // Map the drag position onto the value range
            value = touchedProgressValue + minimum

            // Refresh the rotarySlider
            this.onProgressRefresh(value)
        } catch (e: Exception) {
            result = false
        }

        return result
    }

    private fun ignoreTouch(xPos: Float, yPos: Float): Boolean {
        val x = abs(xPos - xTrans)
        val y = abs(yPos - yTrans)

        val touchOffset = sqrt(x * x + y * y)

        return touchOffset < touchIgnore
    }

    private fun onProgressRefresh(progress: Int) {
        updateProgress(progress)
    }

    /**
     * Converts value to a percentage of the range, clamped to 0..arcMax, then to sweep degrees.
     * Example: range 0..200, value 50, arcMax 100 and sweep 270 give percentage 25 and a sweep of
     * 67.5. The listener receives the clamped percentage, not the value.
     */
    fun updateProgress(progress: Int) {
        value = progress
        // If maximum equals minimum, the float division yields infinity or NaN, which ends as
        // arcMax or 0 after toInt and the clamps.
        percentageValue = (((value - minimum) * 100).toFloat() / (maximum - minimum).toFloat()).toInt()
        percentageValue = if (percentageValue > arcMax) arcMax
        else percentageValue
        percentageValue = if (percentageValue < 0) 0
        else percentageValue

        arcProgress = percentageValue

        // Update the caller
        if (rotarySliderListener != null) {
            rotarySliderListener!!.onProgressChanged(this, arcProgress)
        }

        progressSweep = percentageValue.toFloat() / arcMax * arcSweepAngle

        invalidate()
    }

    /**
     * Switches colours and touch handling together, then rebuilds the paints and redraws.
     */
    fun enabled(enable: Boolean) {
        if (enable) {
            this.arcColor = ContextCompat.getColor(context, R.color.DarkBackgroundColor)
            this.accentColor = ContextCompat.getColor(context, R.color.TextColor)
        }
        else {
            this.arcColor = ContextCompat.getColor(context, R.color.WindowCellColor)
            this.accentColor = ContextCompat.getColor(context, R.color.DimColor)
        }
        this.enableTouch = enable

        paint()
        invalidate()
    }

    /**
     * Dismisses the last value-entry dialog, if one was created, so it is not left showing.
     */
    fun destroy() {
        if (alertDialog != null) {
            alertDialog!!.dismiss()
        }
    }
}
