/*
 * Tests the input rules of the editor through the Editor helper from EditorTest.kt. It covers
 * typed slider values, spinner positions, link masters, modifier curve points and the names a save
 * accepts. Results are read from the controls and from the pedal's edit buffer through pedalValue
 * and PedalFrontPanel.editBuffer. The naming test writes user_toneprints.json before the Editor's
 * activity starts, so the app finds those entries.
 */
package com.jalnelio.toneprint

import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

/** The rules the editor's tabs work by: ranges, display steps, typed values, link masters, curves, names. */
@RunWith(RobolectricTestRunner::class)
class EditorRulesTest {
    @Test
    fun typedValuesAreClampedToTheRangeSnappedToAStepOrIgnored() {
        val e = Editor("Quadra FX Station", "Quadra FX Station", "Delay", "Long Shadows")
        // "EXPRESSION PEDAL" appears twice, so lookups by title find the first.
        assertEquals(listOf("DELAY", "EXPRESSION PEDAL", "MAPPING", "EXPRESSION PEDAL", "MASH", "PRODUCT SETTINGS"), e.tabs())
        val time = e.slider("DELAY", 1, 0)  // 0..127 on 20..2000 ms, logarithmic
        // A value above the range clamps to its top, 2000 ms, which the pedal stores as 127.
        e.type(time, "5000")
        assertEquals("2000 ms", e.shown(time))
        assertEquals(127, pedalValue(1, 0))
        // Text that is not a number leaves the value where it was.
        e.type(time, "fast")
        assertEquals("2000 ms", e.shown(time))
        e.type(time, "1")
        assertEquals("20 ms", e.shown(time))
        // On a logarithmic 0..127 scale from 20 to 2000 ms, step v is 20 × 100^(v/127) ms. 100 ms
        // falls at v ≈ 44.4, and step 44 gives about 98.6 ms, shown as 99. The " ms" suffix does
        // not stop the number from being read.
        e.type(time, "100 ms")  // the nearest step
        assertEquals("99 ms", e.shown(time))
        val feedback = e.slider("DELAY", 1, 1)
        // A value below the range clamps to 0 %.
        e.type(feedback, "-5")
        assertEquals("0 %", e.shown(feedback))
        // The items are compared as the spinner holds them, trailing spaces included.
        assertEquals(listOf("1/4 ", "1/8 dotted ", "1/8 ", "Triplet "),
            e.control<Spinner>("DELAY", 1, 5)!!.adapter.let { a -> List(a.count) { a.getItem(it) } })
        e.choose(e.control<Spinner>("DELAY", 1, 5)!!, 3)  // Triplet: the range starts at 1
        // Position 3 stores 4, since this spinner's values start at 1.
        assertEquals(4, pedalValue(1, 5))
    }

    @Test
    fun aLinkMasterEnablesItsParametersOnlyForItsValues() {
        val e = Editor("Quadra FX Station", "Quadra FX Station", "Delay", "Long Shadows")
        val type = e.control<Spinner>("DELAY", 1, 3)!!  // Digital, Tape, Reverse: Tape enables wow & flutter
        val wow = e.slider("DELAY", 1, 4)
        assertFalse(wow.isEnabledForTouch())
        // Only position 1 enables the slider, and choosing 2 afterwards disables it again.
        e.choose(type, 1)
        assertTrue(wow.isEnabledForTouch())
        e.choose(type, 2)
        assertFalse(wow.isEnabledForTouch())
    }

    @Test
    fun curvePointsStayWithinTheParametersRangeAndNoSelectionClearsTheCurve() {
        val e = Editor("Glimmer Mini Chorus", "Glimmer Mini Chorus", "Vintage Wobble")
        val mapping = e.tab<ModifierTabFragment>("MAPPING").rootView
        val view = mapping.findViewById<ModifierView>(R.id.modifierView)
        // The press at half height grabs a point, and the move far above the view must still clamp
        // it to 100 %.
        e.touch(view, MotionEvent.ACTION_DOWN, 1f, view.height / 2f)
        e.touch(view, MotionEvent.ACTION_MOVE, 1f, -view.height.toFloat())  // past the top
        assertEquals("100 %", mapping.findViewWithTag<TextView>("LABEL_1").text)
        val label = mapping.findViewWithTag<TextView>("LABEL_5")  // the last of three points
        // 500 clamps to 100 % and −20 to 0 %. A non-number keeps the last value, 0 %.
        for ((typed, shown) in listOf("500" to "100 %", "-20" to "0 %", "half" to "0 %")) {
            label.performClick()
            e.enter(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.etValue), typed)
            assertEquals(shown, label.text)
        }
        // Position 0 is "No selection". The point labels turn to "-", the maximum is blanked, and
        // slot 0 of POT_DEPTH in the edit buffer becomes null.
        e.choose(mapping.findViewById(R.id.parameterList1), 0)
        assertEquals("-", label.text)
        assertEquals("", mapping.findViewById<TextView>(R.id.tvMaximum).text)
        assertTrue(JSONObject(com.jalnelio.toneprint.pedal.PedalFrontPanel.editBuffer()).getJSONObject("modifiers").getJSONArray("POT_DEPTH").isNull(0))
    }

    @Test
    fun aNewNameIsCheckedForUniquenessOnItsModelBeforeItsLength() {
        val files = RuntimeEnvironment.getApplication().filesDir
        // The file is written before the Editor starts so its activity loads these entries. The
        // first entry counts as the edited TonePrint's model and the second as another model.
        File(files, "user_toneprints.json").writeText(JSONObject().put("userToneprints", org.json.JSONArray()
            .put(JSONObject().put("id", "a".repeat(32)).put("name", "A taken name that is far too long").put("productId", 101))
            .put(JSONObject().put("id", "b".repeat(32)).put("name", "Mine").put("productId", 103))).toString())
        val e = Editor("Glimmer Mini Chorus", "Glimmer Mini Chorus", "Vintage Wobble")
        e.save()
        // The taken name is also far too long, yet the answer is the duplicate message, so
        // uniqueness is checked before length.
        assertEquals("A TonePrint with this name already exists.", e.saveAs("A taken name that is far too long"))
        // Exactly 24 characters is accepted; null means no error toast.
        assertNull(e.saveAs("x".repeat(24)))
        e.save()
        // Saving again now offers "Save as new", since the TonePrint is the user's own.
        e.popup().findViewById<View>(R.id.btnSaveAsNew).performClick()
        assertNull(e.saveAs("Mine"))  // taken only on another model
        // The accepted name becomes the toolbar title.
        assertEquals("Mine", e.app.toolbarTitle())
    }
}
