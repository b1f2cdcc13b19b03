/*
 * Draws two periodic modulation curves and their weighted mix as stroked paths over a filled
 * background. updateFromData pulls the shapes, mix and ten shape parameters through native calls.
 * onDraw picks a time span from the slower active frequency and renders each curve with
 * createWaveform. It copies the first and second results out before mixing, because both calls
 * share wArray and rArray. It then draws the blue, yellow and red curves, a translucent fill under
 * the mix, and finally a border.
 */
package com.jalnelio.toneprint

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.util.AttributeSet
import android.view.View

import androidx.core.content.ContextCompat

import kotlin.math.exp
import kotlin.math.min
import kotlin.math.sin

class WaveformView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyle: Int = 0, defStyleRes: Int = 0
) : View(context, attrs, defStyle, defStyleRes) {

    /**
     * Native accessors: the view calls them from updateFromData, which also runs during
     * construction.
     */
    external fun getTremoloMix(): Float
    external fun getTremoloHiCut(): Float
    external fun getTremoloData(): FloatArray
    external fun getTremoloWaveformType(number: Int): Int

    var mix = 0.0f

    /**
     * Span of time, in milliseconds, that one view width represents; onDraw sets it before each
     * createWaveform call, which divides by it.
     */
    private var timeScaleMs = 0

    enum class ShowWaveform(val show: Int) {
        Show(0),
        Hide(1)
    }

    enum class WaveformType(val type: Int) {
        Sine(0),
        Sine2(1),
        Sine4(2),
        Triangle(3),
        Random(4),
        Square(5);

        companion object {
            private val map = values().associateBy(WaveformType::type)
            /**
             * Returns null for any code outside 0..5, which updateFromData turns into an exception
             * through `!!`.
             */
            fun fromInt(type: Int) = map[type]
        }

    }

    private lateinit var wave1Type: WaveformType
    private lateinit var wave2Type: WaveformType
    private var waveHiCut = 0.0f
    /**
     * Ten parameters per layout read in onDraw: indices 0..4 are frequency, pulse width, depth,
     * phase offset and hi cut of the first curve, and 5..9 the same for the second.
     */
    private var waveformData = floatArrayOf(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f)

    /**
     * Holds one period of the current shape while createWaveform runs, then the mixed curve built
     * in onDraw.
     */
    private var wArray: ArrayList<Float>
    /**
     * Output list returned by createWaveform and reused by every call.
     */
    private var rArray: ArrayList<Float>

    /**
     * Visibility per curve, indexed 0 first, 1 second, 2 mix; the mix fill is drawn even when the
     * mix is hidden.
     */
    var shouldDrawWavesArray: Array<ShowWaveform> = arrayOf(ShowWaveform.Show, ShowWaveform.Show, ShowWaveform.Show)

    val borderWidth = 4

    private val bgPath = Path()
    private val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    private val w1Array = arrayListOf<Float>()
    private val w2Array = arrayListOf<Float>()

    private val graphPath = Path()

    private var placeholderArray = arrayListOf<Float>()

    private val pathPointsArray = arrayListOf<PointF>()
    val point = PointF()

    private val redBottomFillPath = Path()
    private val paintFill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val paintWave = Paint(Paint.ANTI_ALIAS_FLAG)


    // Waveform Controls

    private fun createWaveform (width: Int, type: WaveformType, freq: Float, pWidth: Float, depth: Float, phaseOffset: Float, hiCut: Float) : ArrayList<Float> {
        // Only rArray is cleared here; add(i, v) below inserts at i, so the fresh period always
        // fills indices 0..width-1 ahead of any older entries.
        rArray.clear()

        when (type) {
            WaveformType.Sine -> {
                for (i in 0 until width) {
                    // Phase-shifted by a quarter period, so the curve starts at 1, falls to 0 at
                    // the middle and returns to 1.
                    val v = 0.5f * sin((i + width / 4f) * (2 * Math.PI) / width).toFloat() + 0.5f
                    wArray.add(i, v)
                }
            }
            WaveformType.Sine2 -> {
                for (i in 0 until width) {
                    val vx = sin((width / 4 + i) * (2 * Math.PI) / width.toFloat())
                    // signum keeps the sign of the squared sine; width / 4 is integer division
                    // here, unlike the Sine case.
                    val v = 0.5 + 0.5 * Math.signum(vx) * Math.pow(vx, 2.0)
                    wArray.add(i, v.toFloat())
                }
            }
            WaveformType.Sine4 -> {
                for (i in 0 until width) {
                    val vx = sin((width / 4 + i) * (2 * Math.PI) / width.toFloat())
                    val v = 0.5 + 0.5 * Math.signum(vx) * Math.pow(vx, 4.0)
                    wArray.add(i, v.toFloat())
                }
            }
            WaveformType.Triangle -> {
                for (i in 0 until width) {
                    val v = i / width.toFloat()
                    // v stays below 1, so the first branch never runs; 1 - 2v falls from 1 to 0
                    // over the first half, then rises back toward 1.
                    val v2 = if (v >= 1) {
                        v - 1
                    } else {
                        if (v < 0.5) {
                            -4 * v
                        } else {
                            ((v - 0.75) * 4 - 1).toFloat()
                        }
                    }
                    val v3 = 1 + 0.5f * v2
                    wArray.add(i, v3)
                }
            }
            WaveformType.Random -> {
                val array = ArrayList<Float>()
                // Four random levels held for width / 4 samples each; for width 10 the steps are 2
                // long, and samples 8..9 keep the last level.
                val steps = width / 4
                repeat(4) {
                    array.add(it, Math.random().toFloat())
                }

                var v = 0.0f
                for (i in 0 until width) {
                    if (i < steps) v = array[0]
                    else if (i < steps * 2) v = array[1]
                    else if (i < steps * 3) v = array[2]
                    else if (i < steps * 4) v = array[3]
                    wArray.add(i, v)
                }
            }
            WaveformType.Square -> {
                for (i in 0 until width) {
                    val v = if (i < width / 2) 0.0f else 1.0f
                    wArray.add(i, v)
                }
            }
        }

        // Seconds per pixel: timeScaleMs 500 over width 1000 gives 0.0005.
        val hz1 = 1 / (width / (timeScaleMs / 1E3f))
        var rate1 = 0.5f * freq * hz1 * width
        // The base rate is 0.5 × freq × timeScaleMs / 1000, so 2 Hz over 500 ms gives 0.5. With
        // pulse width 0.75, the first half of the table is read at 0.5 / 0.25 = 2 and the second
        // half at 0.5 / 0.75 ≈ 0.667. That makes width/4 + 3·width/4 = width samples per period,
        // with pulse width setting the second half's share.
        val rate2 = (1 / (1 - pWidth)) * rate1
        rate1 *= 1 / pWidth
        var ridx = 0.0f
        val samples = width * 2
        // Two views' worth of samples are produced; onDraw plots only the second half, by which
        // time the filter below has settled from its zero start.
        ridx += phaseOffset * width

        for (i in 0 until samples) {
            var rate = rate1
            if (ridx < (width / 2f)) {
                rate = rate2
            }
            ridx += rate

            if (ridx >= width) {
                ridx %= width.toFloat()
            }

            if (type != WaveformType.Square) {
                // The index is advanced before the read, so the first sample comes from offset +
                // rate; the extra 0.001 in depth keeps a depth of 0 from giving an exact zero.
                var v = wArray[ridx.toInt()]

                // Scale to proper depth
                v *= depth + 0.001f
                rArray.add(v)
            }
            else {
                // At extreme pulse widths the square output is flat 0 or 1 and ignores depth.
                if (pWidth <= 0.05f) {
                    rArray.add(0.0f)
                }
                else if (pWidth >= 0.99f) {
                    rArray.add(1.0f)
                }
                else {
                    var v = wArray[ridx.toInt()]

                    // Scale to proper depth
                    v *= depth + 0.001f
                    rArray.add(v)
                }
            }
        }

        // Simple 1st order low pass, run as a transposed biquad with zero b1, b2 and a2
        val a1 = -exp((hz1 * Math.PI).toFloat() * -2.0f * hiCut)
        // Since z2 stays 0, each output is y = (1 − p)·x + p·y_prev with p = exp(−2π·hiCut·hz1).
        // For hiCut 10 and hz1 0.0005, p ≈ 0.969. A hiCut of 0 gives p = 1, b0 = 0 and an all-zero
        // output.
        val b0 = a1 + 1.0f
        var z1 = 0.0f
        var z2 = 0.0f

        repeat (rArray.size) {
            val v = rArray[it]
            val t = b0 * v + z1
            rArray[it] = t
            val b1v = 0.0f * v
            z1 = z2 + (b1v - a1 * t)
            z2 = b1v - 0 * t
        }

        // The same list object is returned each time, so callers must copy it before calling
        // again.
        return rArray
    }

    /**
     * Re-range 0..100 to 0.1...99.9 percent, as a fraction of 1
     */
    private fun reRange2Percent(value: Float) = (((value * 99.8f) / 100.0f) + 0.1f) / 100.0f

    fun updateFromData() {
        val tremoloWaveform1 = getTremoloWaveformType(1)
        this.wave1Type = WaveformType.fromInt(tremoloWaveform1)!!

        // Maps 0..100 to 0.001..0.999; for example, 50 becomes 0.5.
        this.mix = reRange2Percent(getTremoloMix())

        val tremoloWaveform2 = getTremoloWaveformType(2)
        this.wave2Type = WaveformType.fromInt(tremoloWaveform2)!!

        this.waveHiCut = getTremoloHiCut()
        this.waveformData = getTremoloData()

        // Keep the first pulse width away from 0 and 1
        if (this.waveformData[1] < 0.005f) this.waveformData[1] = 0.005f
        // Both divisions by pulse width and by 1 − pulse width in createWaveform stay finite for
        // the first curve; index 6 is not clamped.
        if (this.waveformData[1] > 0.99f) this.waveformData[1] = 0.99f
    }

    /**
     * wArray and rArray are assigned before the native read, because createWaveform relies on them
     * later.
     */
    init {
        wArray = ArrayList()
        rArray = ArrayList()
        updateFromData()
    }

    override fun onDraw(canvas: Canvas) {
        val viewWidth = width
        val viewHeight = height - borderWidth

        // Draw background
        bgPath.rewind()
        bgPath.moveTo(0f, 0f)
        bgPath.lineTo(viewWidth.toFloat(), 0f)
        bgPath.lineTo(viewWidth.toFloat(), viewHeight + dpAsPx(2))
        bgPath.lineTo(0f, viewHeight + dpAsPx(2))
        bgPath.close()
        redBottomFillPath.rewind()

        bgPaint.style = Paint.Style.FILL
        bgPaint.color = ContextCompat.getColor(context, bgColor)
        canvas.drawPath(bgPath, bgPaint)

        // With mix under 0.01 only the first curve matters, so its period sets the span; 2 Hz
        // gives 500 ms. Otherwise the lower frequency's longer period is used.
        timeScaleMs = when {
            mix < 0.01 -> (1 / waveformData[0] * 1000).toInt()
            mix > 0.99 -> (1 / waveformData[5] * 1000).toInt()
            else -> (1 / min(waveformData[0], waveformData[5]) * 1000).toInt()
        }

        // Create two waveforms
        w1Array.clear()
        w2Array.clear()
        // addAll copies each shared result before the next call overwrites it.
        w1Array.addAll(createWaveform(viewWidth, wave1Type, waveformData[0], waveformData[1], waveformData[2], waveformData[3], waveformData[4]))
        w2Array.addAll(createWaveform(viewWidth, wave2Type, waveformData[5], waveformData[6], waveformData[7], waveformData[8], waveformData[9]))

        // Mix the two
        wArray.clear()
        for (i in 0 until viewWidth) {
            // Samples at viewWidth..2·viewWidth−1 are the settled second pass; a mix of 0.25 takes
            // 75% from the first curve.
            val v = w1Array[i + viewWidth] * (1.0f - mix) + w2Array[i + viewWidth] * mix
            wArray.add(v)
        }

        for (waveIndex in 0..2) {
            graphPath.rewind()

            var currentStartingIndex = 0
            when (waveIndex) {
                0 -> {
                    currentStartingIndex = viewWidth
                    placeholderArray = w1Array
                }
                1 -> {
                    currentStartingIndex = viewWidth
                    placeholderArray = w2Array
                }
                2 -> {
                    currentStartingIndex = 0
                    placeholderArray = wArray
                }
            }

            pathPointsArray.clear()
            for (i in 0 until viewWidth) {
                // Larger values map lower on screen: 0 sits at y = 8, and 1 sits at 8 +
                // viewHeight.
                point.set(i.toFloat(), borderWidth * 2f + placeholderArray[currentStartingIndex + i] * viewHeight)
                pathPointsArray.add(point)

                if (i == 0) {
                    graphPath.moveTo(point.x, point.y)
                } else {
                    graphPath.lineTo(point.x, point.y)
                }
            }

            // The fill closes the mix path down to the bottom edge before the stroke, so the red
            // line stays on top.
            if (waveIndex == 2) {
                redBottomFillPath.addPath(graphPath)
                redBottomFillPath.lineTo(viewWidth.toFloat(), viewHeight.toFloat())
                redBottomFillPath.lineTo(0f, viewHeight.toFloat())
                redBottomFillPath.close()
                paintFill.color = ContextCompat.getColor(context, R.color.transparentRed)
                paintFill.style = Paint.Style.FILL
                canvas.drawPath(redBottomFillPath, paintFill)
            }
            paintWave.style = Paint.Style.STROKE
            paintWave.strokeWidth = dpAsPx(3)
            val color = when (waveIndex) {
                0 -> R.color.BlueActive
                1 -> R.color.YellowActive
                2 -> R.color.RedActive
                else -> R.color.transparent
            }
            paintWave.color = ContextCompat.getColor(context, color)
            paintWave.isAntiAlias = true
            if (shouldDrawWavesArray[waveIndex] == ShowWaveform.Show) {
                canvas.drawPath(graphPath, paintWave)
            }
        }

        // The border is stroked last over the same background path, so it covers curve ends at the
        // edges.
        bgPaint.style = Paint.Style.STROKE
        bgPaint.strokeWidth = dpAsPx(2)
        bgPaint.color = ContextCompat.getColor(context, R.color.DimColor)
        canvas.drawPath(bgPath, bgPaint)
    }

    /**
     * Adds half a pixel without rounding; 2 dp at density 2.0 gives 4.5.
     */
    private fun dpAsPx (dp: Int) : Float {
        var px: Float = dp * resources.displayMetrics.density
        px += 0.5f
        return px
    }

    /**
     * Read only in onDraw, so changing it needs a redraw to show.
     */
    var bgColor = R.color.WindowCellColor

}
