package com.jalnelio.toneprint

import android.app.AlertDialog
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.jalnelio.toneprint.pedal.PedalFrontPanel as panel
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Opens the editor of a TonePrint of the pedal plugged in (front panel) and operates its tabs. */
class Editor(product: String, vararg rows: String) {
    val app = AppDriver()

    init {
        app.plugIn(product)
        rows.forEach { app.clickRow(it) }
        // the pedal's answer to the TonePrint sent to it (it closes an editor opened before it)
        app.idleUntil { panel.playingToneprint().isNotEmpty() && detail() != null }
        // The editor is opened from the detail view's Edit button.
        detail()!!.requireView().findViewById<View>(R.id.btnEdit).performClick()
        // A view plus a non-empty tab list means the pager has its pages, which every helper below
        // reads.
        app.idleUntil { fragment()?.view != null && tabs().isNotEmpty() }
    }

    fun detail() = app.viewController()!!.childFragmentManager.findFragmentByTag("TONEPRINT_FRAGMENT") as ToneprintView?
    fun fragment() = app.viewController()!!.childFragmentManager.findFragmentByTag("EDITOR_FRAGMENT") as EditorFragment?
    fun adapter() = fragment()!!.pager.adapter as EditorFragmentAdapter
    /**
     * Titles are returned in pager order and can repeat, as "EXPRESSION PEDAL" does. tab() then
     * reaches the first of them, and the later one needs lastIndexOf.
     */
    fun tabs() = (0 until adapter().count).map { adapter().getPageTitle(it).toString() }
    @Suppress("UNCHECKED_CAST")
    fun <T : Fragment> tab(title: String): T = adapter().getRegisteredFragment(tabs().indexOf(title)) as T
    /**
     * Only the given tab's views are searched, so a parameter shown on another tab gives null.
     * "PAR_1_5", for example, is parameter 5 of effect 1.
     */
    fun <T : View> control(tab: String, fx: Int, par: Int): T? = tab<EffectTabFragment>(tab).rootView.findViewWithTag<T>("PAR_${fx}_$par")
    fun slider(tab: String, fx: Int, par: Int) = control<RotarySlider>(tab, fx, par)!!
    /**
     * The value and its unit joined by a space, as in "2000 ms".
     */
    fun shown(s: RotarySlider) = s.textValue + " " + s.textUnit

    /** Types into the value box a double tap on the slider opens, and presses Enter. */
    fun type(s: RotarySlider, text: String) {
        s.onDoubleTap(null)
        // The latest alert dialog is the value box that the double tap just opened.
        enter(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.etValue), text)
    }

    fun enter(et: EditText, text: String) {
        et.setText(text)
        // Only an Enter key-down is sent. The idle that follows lets the typed value reach the
        // control and the pedal.
        et.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        app.idle()
    }

    fun choose(s: Spinner, position: Int) {
        s.setSelection(position)
        // The looper is idled so everything the selection sets off on it has run before the test
        // reads the result.
        app.idle()
    }

    /**
     * Down and event times are 0, and the default point lies near the view's top-left corner.
     */
    fun touch(v: View, action: Int, x: Float = 1f, y: Float = 1f) = v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))

    fun saveItem() = shadowOf(app.activity).optionsMenu.findItem(R.id.action_save_toneprint)
    fun popup() = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow!!.contentView!!
    fun save() {
        shadowOf(app.activity).clickMenuItem(R.id.action_save_toneprint)
        app.idle()
    }

    fun saveAs(name: String): String? {
        app.enterName(name)
        // The toast is read and then cleared, so the next call sees only its own message. Null
        // means the name was accepted.
        return ShadowToast.getTextOfLatestToast()?.also { ShadowToast.reset() }
    }
}

@RunWith(RobolectricTestRunner::class)
class EditorTest {
    // ---- one test per feature ----

    @Test
    fun theEditButtonOpensTheEditorPastTheRouterWithTheNameAndTheSaveItem() {
        val e = Editor("Quadra FX Station", "Quadra FX Station", "Complete presets", "Night Set")
        assertEquals(listOf("ROUTER", "DELAY", "REVERB", "WAVE A", "WAVE B", "OUTPUT", "DRIVE", "WAVEFORM",
            "EXPRESSION PEDAL", "MAPPING", "EXPRESSION PEDAL", "MASH", "PRODUCT SETTINGS"), e.tabs())
        // Page 1 is current: the editor opens past ROUTER, which is page 0.
        assertEquals(1, e.fragment()!!.pager.currentItem)
        assertEquals("Night Set", e.app.toolbarTitle())
        assertTrue(e.saveItem().isVisible)
        // an effect without visible parameters (the noise gate) gets no page, and the pages keep their own names
        assertEquals(listOf("BASS DRIVE", "MAPPING", "TOGGLE SWITCH"), Editor("Undertow Bass Drive", "Undertow Bass Drive", "Grit Floor").tabs())
    }

    @Test
    fun effectTabControlsSetTheEditBufferAndThePedal() {
        val e = Editor("Glimmer Mini Chorus", "Glimmer Mini Chorus", "Vintage Wobble")
        val speed = e.slider("CHORUS", 0, 0)
        assertEquals("2.43 Hz", e.shown(speed))  // the TonePrint's value, 88 of 0..127 on 0.1..10 Hz
        speed.updateProgress(127)  // turned to the end: 100 %
        // The top of the logarithmic 0.1..10 Hz scale, step 127, is 0.1 × 100^(127/127) = 10 Hz.
        assertEquals("10.00 Hz", e.shown(speed))
        assertEquals(127, pedalValue(0, 0))
        e.type(speed, "2")
        // Typed 2 Hz lands on the nearest step, since 0.1 × 100^(83/127) ≈ 2.03 Hz.
        assertEquals("2.03 Hz", e.shown(speed))  // the nearest step, 83
        assertTrue(pedalValue(0, 0) in 82..83)  // as the slider writes it back in its 1 % steps

        val stereo = e.control<Switch>("CHORUS", 0, 6)!!
        stereo.performClick()
        // Clicking the Switch turns stereo on, which is stored as 1.
        assertEquals(1, pedalValue(0, 6))

        // Mode (a spinner) is the link master of Pre-delay: only "Pre-delay" enables it
        val preDelay = e.slider("CHORUS", 0, 4)
        assertFalse(preDelay.isEnabledForTouch())
        e.choose(e.control<Spinner>("CHORUS", 0, 3)!!, 2)
        // The spinner's position is stored as the value, 2.
        assertEquals(2, pedalValue(0, 3))
        assertTrue(preDelay.isEnabledForTouch())
        assertNull(e.control<View>("CHORUS", 0, 7))  // invisible

        // sub-section tabs show their part of the effect
        val t = Editor("Tidewater Tremolo", "Tidewater Tremolo", "Choppy Waters")
        // This effect's parameters are split over the WAVE A, WAVE B and OUTPUT tabs.
        assertEquals(listOf("WAVE A", "WAVE B", "OUTPUT", "WAVEFORM", "MAPPING", "PRODUCT SETTINGS"), t.tabs())
        assertNotNull(t.control<Spinner>("WAVE B", 0, 5))
        // Parameter 0 is on WAVE A, so WAVE B's views do not hold it.
        assertNull(t.control<Spinner>("WAVE B", 0, 0))
        assertNotNull(t.slider("OUTPUT", 0, 12))
    }

    @Test
    fun sliderPopupsFollowTheSliderWithTheWaveformOrTheResponses() {
        val t = Editor("Tidewater Tremolo", "Tidewater Tremolo", "Choppy Waters")
        val depth = t.slider("WAVE A", 0, 3)
        val popup = t.tab<EffectTabFragment>("WAVE A").rootView.findViewById<View>(R.id.SliderPopupLayout)
        t.touch(depth, MotionEvent.ACTION_DOWN)
        // The popup belongs to the tab's layout and shows while the finger is down.
        assertEquals(View.VISIBLE, popup.visibility)
        depth.updateProgress(127)
        assertEquals("Depth A", popup.findViewById<TextView>(R.id.tvName).text)
        assertEquals("100", popup.findViewById<TextView>(R.id.tvValue).text)
        // While the finger is held, the popup names the parameter, shows step 127 as "100" and
        // draws the waveform in frame1.
        assertTrue(popup.findViewById<FrameLayout>(R.id.frame1).getChildAt(0) is WaveformView)
        t.touch(depth, MotionEvent.ACTION_UP)
        assertEquals(View.GONE, popup.visibility)
        // the drag starts on the UI thread, where the finger went down (a dispatched event is recycled), not after a lift
        val down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 500f, 0)
        depth.dispatchTouchEvent(down)
        down.recycle()
        MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1f, 100f, 0)  // the same event object again
        Thread.sleep(200)  // past the slider's 80 ms
        // Sleeping does not run the main looper, so the posted start of the drag has not happened
        // yet.
        assertFalse(depth.field<Boolean>("parameterIsActive"))
        t.app.idle()
        // After idling, the start has run, and the y it keeps is the down's 500, not the 100 the
        // reused event object now holds.
        assertEquals(500f, depth.field<Float>("firstTouchCoorY"))
        t.touch(depth, MotionEvent.ACTION_UP)
        t.touch(depth, MotionEvent.ACTION_DOWN)
        Thread.sleep(200)
        t.touch(depth, MotionEvent.ACTION_UP)
        t.app.idle()
        // A finger lifted before the delay ends leaves the parameter inactive even after the
        // looper runs.
        assertFalse(depth.field<Boolean>("parameterIsActive"))

        val c = Editor("Ironclad Compressor", "Ironclad Compressor", "Country Squash")
        val frames = c.tab<EffectTabFragment>("LOW BAND").rootView
        // The compressor's low band draws a gain response in both popup frames.
        assertTrue(frames.findViewById<FrameLayout>(R.id.frame1).getChildAt(0) is GainResponseView)
        assertTrue(frames.findViewById<FrameLayout>(R.id.frame2).getChildAt(0) is GainResponseView)
    }

    @Test
    fun specialTabsShowTheWaveformTheGainCurvesAndThePedalsMappingAndPosition() {
        val t = Editor("Tidewater Tremolo", "Tidewater Tremolo", "Choppy Waters")
        val wave = t.tab<WaveformTabFragment>("WAVEFORM").rootView.findViewById<WaveformView>(R.id.waveform)
        // The waveform tab follows a spinner that sits on another tab.
        t.choose(t.control<Spinner>("WAVE A", 0, 0)!!, 5)  // shape A: square
        assertEquals(WaveformView.WaveformType.Square, wave.field("wave1Type"))
        t.tab<WaveformTabFragment>("WAVEFORM").rootView.findViewById<CheckBox>(R.id.waveformSelect2).performClick()
        // Unticking the second wave's checkbox hides wave 2, index 1 of the array.
        assertEquals(WaveformView.ShowWaveform.Hide, wave.shouldDrawWavesArray[1])

        val c = Editor("Ironclad Compressor", "Ironclad Compressor", "Country Squash")
        c.type(c.slider("LOW BAND", 0, 0), "-30")  // low threshold; the knee is 6 dB wide
        c.app.idle()
        // The 6 dB knee is centred on the −30 dB threshold, so its borders are −30 ∓ 3, that is
        // −33 and −27, after the first border at −200.
        assertEquals(listOf(-200f, -33f, -27f), gainCurves[0].borders.take(3))
        assertEquals(3, gainCurves.size)

        val q = Editor("Quadra FX Station", "Quadra FX Station", "Complete presets", "Night Set")
        val label = q.tab<ExpressionPedalTabFragment>("EXPRESSION PEDAL").rootView.findViewById<TextView>(R.id.activeFootswitchLabel)
        assertEquals("FOOTSWITCH A", label.text)
        assertEquals(Map(0, 1023, 1023, 0), maps[1])
        panel.pressFootswitch(1)
        // Pressing footswitch 1 on the panel makes B the active footswitch, and the label follows.
        q.app.idleUntil { label.text == "FOOTSWITCH B" }
        assertEquals(Map(0, 1023, 300, 700), maps[0])
        panel.plugExpressionPedal(true)
        q.app.idle()
        val pedal = q.tab<ExpressionPedalTabFragment>("EXPRESSION PEDAL").rootView.findViewById<View>(R.id.expressionPedalView)
        // The invalidation flag is cleared first, so wasInvalidated proves a redraw caused by this
        // move.
        shadowOf(pedal).clearWasInvalidated()
        panel.moveExpressionPedal(300)
        q.app.idleUntil { expressionPedalAdcValue == 300 }
        assertTrue(shadowOf(pedal).wasInvalidated())  // the pedal's new position is drawn
        // the expression pedal modifier's tab (the second of that name) marks the pedal's position too
        val expTab = q.adapter().getRegisteredFragment(q.tabs().lastIndexOf("EXPRESSION PEDAL")) as ModifierTabFragment
        // The 10-bit position is shifted down to 7 bits and scaled to 0..1: 300 shr 3 is 37, and
        // 37 / 127 ≈ 0.291, while 1023 shr 3 is 127, which gives 1.
        assertEquals((300 shr 3) / 127f, expTab.rootView.findViewById<ModifierView>(R.id.modifierView).field<Float>("inputValue"))
    }

    @Test
    fun modifierTabsAssignParametersAndEditCurvesThatFollowThePot() {
        val e = Editor("Glimmer Mini Chorus", "Glimmer Mini Chorus", "Vintage Wobble")
        val mapping = e.tab<ModifierTabFragment>("MAPPING").rootView
        assertNotNull(mapping.findViewWithTag<View>("MOD_1"))
        assertNull(mapping.findViewWithTag<View>("MOD_2"))  // a knob that is no modifier
        val spinnerIds = listOf(R.id.parameterList1, R.id.parameterList2, R.id.parameterList3)
        val spinners = spinnerIds.map { mapping.findViewById<Spinner>(it) }
        // One spinner per slot of the knob; "No selection" marks an empty slot.
        assertEquals(listOf("Chorus - Depth", "Chorus - Speed", "No selection"), spinners.map { it.selectedItem })
        assertEquals("0 %", mapping.findViewById<TextView>(R.id.tvMinimum).text)
        assertEquals("100 %", mapping.findViewById<TextView>(R.id.tvMaximum).text)

        e.choose(spinners[2], 3)  // Tone, on the default ramp
        // The choice fills slot 2, the third spinner's, with a straight three-point ramp from 0 to
        // 1.
        assertEquals("[0,0.5,1]", modifier("POT_DEPTH", 2).getJSONArray("curve").toString())
        assertTrue("POT_DEPTH" in e.slider("CHORUS", 0, 2).visibleModifierIDsControllingThisParameter)
        // The slider lists the knob among its visible controllers and none as hidden.
        assertEquals(listOf<String>(), e.slider("CHORUS", 0, 2).hiddenModifierIDsControllingThisParameter)  // each has its tab
        e.choose(spinners[1], 0)  // no selection: Speed no longer follows the knob
        assertTrue(JSONObject(panel.editBuffer()).getJSONObject("modifiers").getJSONArray("POT_DEPTH").isNull(1))
        assertFalse("POT_DEPTH" in e.slider("CHORUS", 0, 0).visibleModifierIDsControllingThisParameter)

        mapping.findViewWithTag<TextView>("LABEL_3").performClick()  // the middle of three points
        e.enter(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.etValue), "30")
        assertEquals("30 %", mapping.findViewWithTag<TextView>("LABEL_3").text)
        val view = mapping.findViewById<ModifierView>(R.id.modifierView)
        e.touch(view, MotionEvent.ACTION_DOWN, 1f, view.height / 2f)  // the first point, dragged up
        e.touch(view, MotionEvent.ACTION_MOVE, 1f, view.height / 4f)
        // The point starts at half height and ends a quarter of the height from the top. Values
        // rise upwards, so 1 − 0.25 gives 0.75.
        assertEquals(0.75, modifier("POT_DEPTH", 0).getJSONArray("curve").getDouble(0), 0.01)

        panel.turnPot(0, 1023)
        // Turning pot 0 fully, to 1023, brings the curve view's input to 1.
        e.app.idleUntil { view.field<Float>("inputValue") == 1f }

        // a Reverb TonePrint of a multi-effect product: the Time knob's Delay slot stays empty and the knob
        // turns only the Reverb's Decay
        val r = Editor("Quadra FX Station", "Quadra FX Station", "Reverb", "Cathedral Air")
        val time = r.tab<ModifierTabFragment>("MAPPING").rootView
        assertEquals(listOf("No selection", "Reverb - Decay", "No selection"), spinnerIds.map { time.findViewById<Spinner>(it).selectedItem })
        panel.turnPot(0, 1023)
        r.app.idleUntil { pedalValue(2, 0) == 127 }
        // Pot 0 at 1023 brings the Reverb's Decay (effect 2, parameter 0) to 127, while the
        // Delay's first parameter (effect 1, parameter 0) keeps 70.
        assertEquals(70, pedalValue(1, 0))

        // a knob that is no modifier comes first, and a toggle switch has a tab of its own
        val u = Editor("Undertow Bass Drive", "Undertow Bass Drive", "Grit Floor")
        val toggle = u.tab<ModifierTabFragment>("TOGGLE SWITCH").rootView.findViewWithTag<View>("MOD_0").findViewById<ImageView>(R.id.ivModifier)
        // The toggle switch's tab shows the switch as active.
        assertEquals(R.drawable.toggleswitch_active, shadowOf(toggle.drawable).createdFromResId)
        val knobs = u.tab<ModifierTabFragment>("MAPPING")
        knobs.rootView.findViewWithTag<View>("MOD_2").findViewById<View>(R.id.ivModifier).performClick()  // Blend
        u.app.activity.onConfigurationChanged(u.app.activity.resources.configuration)  // turned: the tabs' views are made anew
        u.app.idle()
        // knobs.rootView is read again after the rebuild, and the modifier chosen before must
        // still be the selected one.
        val blend = knobs.rootView.findViewWithTag<View>("MOD_2").findViewById<ImageView>(R.id.ivModifier)
        assertEquals(R.drawable.modifier_active, shadowOf(blend.drawable).createdFromResId)  // still the one selected
        // Slot 0 of POT_DRIVE still points at parameter 0.
        assertEquals(0, modifier("POT_DRIVE", 0).getInt("parameter"))  // and the Drive knob still turns Gain
    }

    @Test
    fun productSettingsFollowThePedalsSwitchesAndCalibrateItsExpressionPedal() {
        val e = Editor("Glimmer Mini Chorus", "Glimmer Mini Chorus", "Vintage Wobble")
        val dips = e.tab<ProductSettingsTabFragment>("PRODUCT SETTINGS")
        assertFalse(dips.bypassDipSwitch!!.isChecked)
        panel.flipDipSwitch("bypass", true)
        // The bypass DIP switch starts off and follows the pedal when it is flipped there.
        e.app.idleUntil { dips.bypassDipSwitch!!.isChecked }

        val q = Editor("Quadra FX Station", "Quadra FX Station", "Complete presets", "Night Set")
        val settings = q.tab<ProductSettingsTabFragment>("PRODUCT SETTINGS").rootView
        val spillover = settings.findViewWithTag<Switch>("Spillover")
        spillover.performClick()
        // The Spillover switch writes the pedal's status parameter 1.
        q.app.idleUntil { panel.statusParameter(1) }
        // The third row of the settings layout is a virtual DIP switch, which writes status
        // parameter 2.
        val virtualDip = settings.findViewById<LinearLayout>(R.id.productSettingsLayout).getChildAt(2).findViewById<Switch>(R.id.switchDip)
        virtualDip.performClick()
        q.app.idleUntil { panel.statusParameter(2) }
        panel.setStatusParameter(0, false)  // MASH off on the pedal: the switch follows, and does not switch it back
        q.app.idleUntil { !settings.findViewWithTag<Switch>("MASH").isChecked }
        assertFalse(panel.statusParameter(0))
        val mash = q.tab<ModifierTabFragment>("MASH").rootView.findViewWithTag<View>("MOD_0").findViewById<ImageView>(R.id.ivModifier)
        // With MASH off, the MASH tab shows its switch with the disabled image.
        assertEquals(R.drawable.mash_switch_disabled, shadowOf(mash.drawable).createdFromResId)

        val calibrate = q.tab<ProductSettingsTabFragment>("PRODUCT SETTINGS").calibrateExpressionPedalButton!!
        // Calibration needs an expression pedal, so the button stays disabled until one is plugged
        // in.
        assertFalse(calibrate.isEnabled)
        panel.plugExpressionPedal(true)
        q.app.idleUntil { calibrate.isEnabled }
        calibrate.performClick()
        val wizard = q.popup()
        // The wizard takes two readings through its Calibrate button, with the pedal at 100 and
        // then at 900.
        for (position in listOf(100, 900)) {
            panel.moveExpressionPedal(position)
            wizard.findViewById<View>(R.id.btnCalibrate).performClick()
            q.app.idle()
        }
        panel.moveExpressionPedal(500)
        // 500 lies halfway through the calibrated 100..900, so the reading is half of the 0..1023
        // scale, 511.
        q.app.idleUntil { expressionPedalAdcValue == 511 }  // 100..900 is the pedal's whole travel now
    }

    @Test
    fun saveAsNewChecksTheNameSelectsAndListsTheNewOneOverwriteAndBackClose() {
        val e = Editor("Glimmer Mini Chorus", "Glimmer Mini Chorus", "Vintage Wobble")
        // Setting Depth (effect 0, parameter 1) to 0 leaves the TonePrint with unsaved changes.
        e.slider("CHORUS", 0, 1).updateProgress(0)  // Depth 0 %
        e.app.back()
        assertEquals("Discard", e.popup().findViewById<TextView>(R.id.btnDelete).text)  // unsaved changes
        // Cancel keeps the editor open with its changes.
        e.popup().findViewById<View>(R.id.btnCancel).performClick()
        e.save()  // a public TonePrint: straight to naming a new one
        // A name made of spaces counts as empty.
        assertEquals("The name cannot be empty.", e.saveAs("  "))
        // "Wobble for the whole band" has 25 characters, one over the limit of 24.
        assertEquals("The name can be at most 24 characters long.", e.saveAs("Wobble for the whole band"))
        assertNull(e.saveAs("Deep Wobble"))
        assertEquals("Deep Wobble", e.app.toolbarTitle())
        val saved = JSONObject(File(e.app.activity.filesDir, "user_toneprints.json").readText()).getJSONArray("userToneprints").getJSONObject(0)
        // The new entry stores Depth's 0 under values "0", then "1": effect first, then parameter.
        assertEquals(0, saved.getJSONObject("parameters").getJSONObject("values").getJSONObject("0").getInt("1"))

        e.slider("CHORUS", 0, 1).updateProgress(127)
        e.save()  // now a user TonePrint: overwrite it
        e.popup().findViewById<View>(R.id.btnOverwrite).performClick()
        val over = JSONObject(File(e.app.activity.filesDir, "user_toneprints.json").readText()).getJSONArray("userToneprints").getJSONObject(0)
        // Overwrite changes the same first entry, which now holds 127.
        assertEquals(127, over.getJSONObject("parameters").getJSONObject("values").getJSONObject("0").getInt("1"))
        e.app.back()  // nothing unsaved: closes
        // Back with nothing unsaved closes the editor without a popup.
        assertNull(e.fragment())
        e.app.selectTab(0)
        // The new TonePrint is listed on tab 0, the User page.
        assertEquals(listOf("Deep Wobble"), e.app.rows())
    }

    @Test
    fun changesOnThePedalReachTheOpenTabsAndItsGroupsOpenAndCloseTheEditor() {
        val e = Editor("Glimmer Mini Chorus", "Glimmer Mini Chorus", "Vintage Wobble")
        panel.turnPot(1, 0)  // the Speed knob: one parameter
        // The Speed knob at 0 gives the bottom of the Speed scale, 0.10 Hz.
        e.app.idleUntil { e.shown(e.slider("CHORUS", 0, 0)) == "0.10 Hz" }
        panel.turnPot(0, 1023)  // the Depth knob: Depth and Speed to the end of their curves
        e.app.idleUntil { e.shown(e.slider("CHORUS", 0, 1)) == "100 %" && e.shown(e.slider("CHORUS", 0, 0)) == "10.00 Hz" }

        panel.setEditMode(false)  // play mode closes the editor; edit mode opens it again
        e.app.idleUntil { e.fragment() == null }
        panel.setEditMode(true)
        e.app.idleUntil { e.fragment()?.view != null }
        // The reopened editor shows the same TonePrint.
        assertEquals("Vintage Wobble", e.app.toolbarTitle())

        val q = Editor("Quadra FX Station", "Quadra FX Station", "Complete presets", "Night Set")
        panel.turnPresetSelector(panel.userSlotPosition(1))  // another group: nothing open there
        // The detail view closes along with the editor.
        q.app.idleUntil { q.fragment() == null && q.detail() == null }
        panel.turnPresetSelector(panel.userSlotPosition(0))  // back: its editor opens again
        q.app.idleUntil { q.fragment()?.view != null }
        assertEquals("Night Set", q.app.toolbarTitle())
        panel.unplug()
        // Unplugging the pedal closes the editor as well.
        q.app.idleUntil { q.fragment() == null }

        val c = Editor("Ironclad Compressor", "Ironclad Compressor", "Country Squash")
        panel.turnPot(0, 0)  // the Sustain knob: three thresholds to 0 at once, each shown
        // The three thresholds are parameters 0, 3 and 6 of effect 0, one on each band tab, and
        // each must show −60.0 dB.
        c.app.idleUntil { listOf("LOW BAND" to 0, "MID BAND" to 3, "HIGH BAND" to 6).all { (t, par) -> c.shown(c.slider(t, 0, par)) == "-60.0 dB" } }
    }

    /**
     * Reads one slot of a modifier's list in the edit buffer. A slot holding null makes
     * getJSONObject throw, which is why the No-selection checks use isNull instead.
     */
    private fun modifier(id: String, slot: Int) = JSONObject(panel.editBuffer()).getJSONObject("modifiers").getJSONArray(id).getJSONObject(slot)
}

/** A parameter's value in the pedal's edit buffer. */
fun pedalValue(fx: Int, par: Int) = JSONObject(panel.editBuffer()).getJSONObject("values").getJSONObject("$fx").getInt("$par")

/**
 * getDeclaredField searches only the object's own class, not its superclasses, so the field must
 * be declared there. The cast is unchecked, so a wrong T fails only where the value is used.
 */
@Suppress("UNCHECKED_CAST")
fun <T> Any.field(name: String): T = javaClass.getDeclaredField(name).let { it.isAccessible = true; it.get(this) as T }

/**
 * Reads RotarySlider's private enableTouch flag, which the link-master tests treat as the slider's
 * enabled state.
 */
fun RotarySlider.isEnabledForTouch() = RotarySlider::class.java.getDeclaredField("enableTouch").let { it.isAccessible = true; it.getBoolean(this) }
