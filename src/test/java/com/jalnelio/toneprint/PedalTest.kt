/*
 * Exercises the app against a pedal driven through PedalFrontPanel (imported as panel), which
 * covers plugging in, unplugging, the preset selector, edit mode, firmware and holding for a beam.
 * Each test starts an AppDriver, changes the panel, then waits with idleUntil or runUntil for the
 * UI to react. It then checks list marks, the detail's beam or store control, dialogs found by
 * tag, and what the panel reports as playing or stored in a slot. The private extensions at the
 * top wrap these lookups. The pedal and firmware properties that some tests set are cleared after
 * every test.
 */
package com.jalnelio.toneprint

import android.Manifest
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.jalnelio.toneprint.pedal.PedalFrontPanel as panel
import org.junit.After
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
import java.io.File

/** The pedal, operated through the stand-in's front panel (stubs/device). */
@RunWith(RobolectricTestRunner::class)
class PedalTest {
    /**
     * Runs after every test so that a pedal or firmware set by one test is not seen at the next
     * test's start.
     */
    @After
    fun clearSettings() {
        System.clearProperty("toneprint.pedal")
        System.clearProperty("toneprint.pedalFirmware")
    }

    /**
     * Inside this class, dialog(tag) calls resolve to this version, which returns the fragment
     * whether or not its dialog is showing, so a null check here tests only whether the fragment
     * exists.
     */
    private fun AppDriver.dialog(tag: String) = viewController()!!.childFragmentManager.findFragmentByTag(tag) as DialogFragment?
    private fun AppDriver.connected() = viewController()!!.connected()
    /**
     * Waits until the ViewController reports the pedal gone, so assertions made after this call
     * see the disconnected state.
     */
    private fun AppDriver.unplug() {
        panel.unplug()
        idleUntil { !connected() }
    }
    /**
     * Runs the action and then waits until the connect icon is visible with an animation attached,
     * so the flash itself is what the wait checks.
     */
    private fun AppDriver.connectionIconFlashes(action: () -> Unit) {
        val icon = activity.findViewById<ImageView>(R.id.ivConnect)
        action()
        runUntil { icon.visibility == View.VISIBLE && icon.animation != null }
        idle()
    }
    /**
     * Primary texts of the rows the adapter flags as belonging to the connected product.
     */
    private fun AppDriver.marked() = currentList().adapter!!.baseArrayList.filter { it.isForConnectedProduct }.map { it.primaryText }
    private fun AppDriver.open(vararg rows: String) = rows.forEach { clickRow(it) }
    /** Opens a TonePrint of the connected pedal and waits for the pedal's answer (which redraws the detail). */
    private fun AppDriver.openOnPedal(vararg rows: String) {
        // The playing TonePrint is read first so the wait can end on a change; if the opened
        // TonePrint is already playing, no change comes.
        val before = panel.playingToneprint()
        open(*rows)
        idleUntil { panel.playingToneprint() != before }
    }
    /**
     * Null once the detail fragment has been removed, which the refusal tests wait for.
     */
    private fun AppDriver.detail() = viewController()!!.childFragmentManager.findFragmentByTag("TONEPRINT_FRAGMENT") as ToneprintView?
    private fun AppDriver.beamOrStoreText() = detail()!!.requireView().findViewById<TextView>(R.id.tv_beaming).text.toString()
    private fun AppDriver.clickBeamOrStore() = detail()!!.requireView().findViewById<View>(R.id.clBeaming).performClick()
    /**
     * The resource id the edit button's drawable was made from, which tells the on icon from the
     * off icon.
     */
    private fun AppDriver.editIcon() = shadowOf(detail()!!.requireView().findViewById<ImageView>(R.id.btnEdit).drawable).createdFromResId
    private fun AppDriver.noToneprintText() = textOf(R.id.tvNoToneprint)
    /**
     * Each call clicks the Settings menu item again through the activity's shadow and then returns
     * the settings fragment found by tag.
     */
    private fun AppDriver.settings(): SettingsFragment {
        shadowOf(activity).clickMenuItem(R.id.action_settings)
        idle()
        return viewController()!!.childFragmentManager.findFragmentByTag("SETTINGS_FRAGMENT") as SettingsFragment
    }
    /**
     * Content of the most recent popup window; the beaming wizard is shown in one.
     */
    private fun popup() = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow!!.contentView
    /**
     * Spaces are stripped so key and value checks don't depend on how the JSON is formatted.
     */
    private fun settingsFile(app: AppDriver) = File(app.activity.filesDir, "settings.json").readText().replace(" ", "")

    // ---- one test per feature ----

    @Test
    fun plugInMarksAndScrollsToTheProductAndOffersStoreAndEditUnplugUndoesIt() {
        val app = AppDriver()
        // Help text shown before any pedal connects.
        assertEquals("Pick a TonePrint to see it here. Connect your pedal to store TonePrints in it.", app.noToneprintText())
        app.connectionIconFlashes { panel.plugIn("Quadra FX Station", "") }
        assertEquals("Connected to Quadra FX Station. Pick one of its TonePrints to send it to the pedal.", app.noToneprintText())
        // At the top level only the connected product is marked.
        assertEquals(listOf("Quadra FX Station"), app.marked())
        val list = app.currentList()
        // Connecting scrolls the list until the marked product's row, at position 1, is the first
        // one visible.
        app.idleUntil { (list.rView!!.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition() == 1 }
        app.openOnPedal("Quadra FX Station", "Delay", "Long Shadows")
        // Inside the connected product, every one of its TonePrints is marked.
        assertEquals(listOf("Long Shadows", "Tape Echo Run"), app.marked())
        assertEquals("Store in Pedal", app.beamOrStoreText())
        assertEquals(R.drawable.ic_edit_on, app.editIcon())

        // Unplugging reverses each change: marks cleared, the button back to Beam, the edit icon
        // off, and the first help text again.
        app.connectionIconFlashes { panel.unplug() }
        assertFalse(app.connected())
        assertEquals(emptyList<String>(), app.marked())
        assertEquals("Beam to pedal", app.beamOrStoreText())
        assertEquals(R.drawable.ic_edit_off, app.editIcon())
        assertEquals("Pick a TonePrint to see it here. Connect your pedal to store TonePrints in it.", app.noToneprintText())
    }

    @Test
    fun pedalSettingConnectsAtStartAndBluetoothPairingConnectsOnceLocationIsGranted() {
        // Set before the start so that start-up itself connects to this pedal.
        System.setProperty("toneprint.pedal", "Quadra FX Station")
        val app = AppDriver()
        app.idleUntil { app.connected() }
        assertEquals(listOf("Quadra FX Station"), app.marked())
        assertNull(app.dialog("toneprintAlertDialog"))  // its selector is on a user slot
        // Kept so the later pairing can be checked against the same pedal.
        val serial = panel.serialNumber()
        app.unplug()

        val settings = app.settings()
        // Without location permission, pairing shows a disclaimer first and does not connect.
        settings.requireView().findViewById<View>(R.id.tvOpenBLEPairing).performClick()
        app.idle()
        assertNotNull(settings.childFragmentManager.findFragmentByTag("locationDisclaimerDialog"))
        assertFalse(app.connected())
        // All three location permissions are granted before the second attempt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        settings.requireView().findViewById<View>(R.id.tvOpenBLEPairing).performClick()
        app.idleUntil { app.connected() }
        assertEquals(serial, panel.serialNumber())  // the pedal on the desk, paired
    }

    @Test
    fun theSelectDialogShowsWhileThePresetSelectorIsOffAUserSlot() {
        val app = AppDriver()
        app.plugIn("Quadra FX Station")
        assertNull(app.dialog("toneprintAlertDialog"))
        // Position 0 is not a user slot, so the select dialog appears and the help text changes.
        panel.turnPresetSelector(0)
        app.idleUntil { app.dialog("toneprintAlertDialog") != null }
        assertEquals("Turn the preset selector of Quadra FX Station to a TonePrint slot.", app.noToneprintText())
        // userSlotPosition gives the selector position of user slot 3; once the selector is back
        // on a user slot, the dialog goes away.
        panel.turnPresetSelector(panel.userSlotPosition(3))
        app.idleUntil { app.dialog("toneprintAlertDialog") == null }
    }

    @Test
    fun thePlayEditDialogShowsWhileThePedalIsInPlayMode() {
        val app = AppDriver()
        app.plugIn("Pathway X5 Board")
        // Putting the board into play mode raises the dialog and replaces the help text.
        panel.setEditMode(false)
        app.idleUntil { app.dialog("playEditAlertDialog") != null }
        assertEquals("Switch Pathway X5 Board to edit mode to use it with the app.", app.noToneprintText())
        panel.setEditMode(true)
        app.idleUntil { app.dialog("playEditAlertDialog") == null }
        // Back in edit mode, the normal connected help text returns.
        assertTrue(app.noToneprintText()!!.startsWith("Connected to Pathway X5 Board."))
    }

    @Test
    fun aTonePrintOfAnEffectThePedalCannotRunIsDimmedAndNotAudible() {
        val app = AppDriver()
        app.plugIn("Pathway X5 Board")
        app.open("Pathway X5 Board")
        // At the board's top level exactly one effect row is flagged as disabled.
        assertEquals(listOf("Compressor"), app.currentList().adapter!!.baseArrayList.filter { it.isDisabled }.map { it.primaryText })
        app.open("Compressor", "Glass Squeeze")
        // A TonePrint of a disabled effect gets a header prefix and a no-resources notice, and
        // cannot be edited.
        assertEquals("(Not audible) Glass Squeeze", app.textOf(R.id.tvHeader))
        assertEquals(app.activity.getString(R.string.NoResources), app.textOf(R.id.tv_noSupport))
        assertTrue(app.isShown(R.id.tv_noSupport))
        assertEquals(R.drawable.ic_edit_off, app.editIcon())
        app.back(); app.back()
        app.unplug()  // the rows are bound again: the Compressor is no longer dimmed
        val list = app.currentList().rView!!
        // Waits until the row is laid out so its view holder can be read.
        app.idleUntil { list.findViewHolderForAdapterPosition(app.rows().indexOf("Compressor")) != null }
        val compressor = list.findViewHolderForAdapterPosition(app.rows().indexOf("Compressor"))!!.itemView
        // The row's background is back to the normal drawable.
        assertEquals(R.drawable.rounded_bg_primary, shadowOf(compressor.background).createdFromResId)
    }

    @Test
    fun selectingAToneprintOfTheConnectedProductSendsItToThePedal() {
        val app = AppDriver()
        app.plugIn("Glimmer Mini Chorus")
        app.openOnPedal("Glimmer Mini Chorus", "Vintage Wobble")
        // Opening a TonePrint of the connected product makes the pedal play it.
        assertEquals("TP-101-02", panel.playingToneprint())
        assertEquals("Connected to Glimmer Mini Chorus. Pick one of its TonePrints to send it to the pedal.", app.noToneprintText())
        assertEquals("Vintage Wobble", app.textOf(R.id.tvHeader))
        assertEquals("", panel.toneprintInSlot(0))  // sent, not stored
    }

    @Test
    fun storeWritesTheToneprintIntoTheCurrentUserSlot() {
        val app = AppDriver()
        app.plugIn("Quadra FX Station")
        // Sets the selector to user slot 2, so the store writes there.
        panel.turnPresetSelector(panel.userSlotPosition(2))
        app.openOnPedal("Quadra FX Station", "Reverb", "Cathedral Air")
        app.clickBeamOrStore()
        // An overlay covers the UI while the store runs; runUntil catches it before the store
        // finishes.
        runUntil { app.isShown(R.id.clDisabled) }
        app.idleUntil { app.dialog("toneprintStoredAlertDialog") != null }
        assertEquals("TP-102-03", panel.toneprintInSlot(2))
        // The overlay is gone once the stored dialog shows.
        assertFalse(app.isShown(R.id.clDisabled))
        app.idleUntil { app.dialog("toneprintStoredAlertDialog") == null }
        // Slot 0 is untouched because the store writes only the selected slot.
        assertEquals("", panel.toneprintInSlot(0))

        // Leaving while the stored dialog shows ends the store's task with the detail view.
        val failures = mutableListOf<Throwable>()
        // The default handler is swapped to collect exceptions from any thread, since a crash in
        // the store's background task would not fail the test otherwise; the finally block puts it
        // back for other tests.
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> failures += e }
        try {
            app.clickBeamOrStore()
            app.idleUntil { app.dialog("toneprintStoredAlertDialog") != null }
            app.back()
            // A real wait so the task's remaining steps can run after the detail has been left.
            Thread.sleep(1500)
            app.idle()
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
        assertEquals(emptyList<Throwable>(), failures)
    }

    @Test
    fun beamingWizardBeamsIntoAListeningPedal() {
        val app = AppDriver()
        app.plugIn("Glimmer Mini Chorus")
        app.unplug()  // on the desk, not connected: the detail offers Beam
        // Puts the desk pedal into its beam-receiving state; the test needs this to succeed.
        assertTrue(panel.holdForBeam())
        app.open("Glimmer Mini Chorus", "Glass Harbor")
        app.clickBeamOrStore()
        val wizard = popup()
        val next = wizard.findViewById<TextView>(R.id.btnDelete)
        val counted = mutableListOf<String>()
        // Records every countdown text; distinct() below drops the repeats.
        wizard.findViewById<TextView>(R.id.tvCountdown).doAfterTextChanged { counted += it.toString() }
        // Three clicks go through the two instruction steps and then press Beam.
        repeat(3) { next.performClick(); app.idle() }  // two instruction steps, then Beam
        assertTrue(wizard.findViewById<View>(R.id.tvCountdown).isShown)
        app.idleUntil { wizard.findViewById<TextView>(R.id.tvBeamingInstruction).text == app.activity.getString(R.string.BeamSuccess) }
        // The countdown goes from 3 to 1 and then clears.
        assertEquals(listOf("3", "2", "1", ""), counted.distinct())
        // The beamed TonePrint lands in slot 0.
        assertEquals("TP-101-03", panel.toneprintInSlot(0))

        // Ticking skip writes the setting to settings.json at once, before Next is pressed, and
        // the settings page then shows the wizard box unticked.
        wizard.findViewById<CheckBox>(R.id.cbSkipWizard).performClick()
        assertTrue(settingsFile(app).contains("\"BeamingWizardWanted\":false"))
        next.performClick()
        assertFalse(app.settings().requireView().findViewById<CheckBox>(R.id.cbBeamingWizard).isChecked)
    }

    @Test
    fun aPedalWithOldFirmwareAtStartRaisesTheUpdatePopup() {
        System.setProperty("toneprint.pedal", "13")
        // Firmware 1.2.3 must count as too old, so the update popup appears at start.
        System.setProperty("toneprint.pedalFirmware", "1.2.3")
        val app = AppDriver()
        app.idleUntil { app.dialog("productNeedsUpdateDialog") != null }
        val popup = app.dialog("productNeedsUpdateDialog")!!.requireView()
        assertEquals("Tidewater Tremolo needs a firmware update: tap Get the update to fetch it. Until then TonePrints are " +
            "still sent to it and stored in it.", popup.findViewById<TextView>(R.id.tvBody).text)
        // The help text under the list gives different wording from the popup body.
        assertEquals("Tidewater Tremolo needs a firmware update: get it from its support page. Until then TonePrints are " +
            "still sent to it and stored in it.", app.noToneprintText())
        // The download button starts an activity whose data is the product's support page.
        popup.findViewById<View>(R.id.btnDownload).performClick()
        assertEquals("https://vendor.example/support/firmware/tidewater-tremolo",
            shadowOf(app.activity).nextStartedActivity.dataString)
    }

    @Test
    fun settingsShowTheSerialNumberAndBuildOnceThePedalReportsThem() {
        val app = AppDriver()
        val view = app.settings().requireView()
        val serial = view.findViewById<TextView>(R.id.tvSerialNumber)
        // No pedal yet, so the settings page shows the not-connected text.
        assertEquals("Serial number: Not connected", serial.text.toString())
        app.plugIn("Undertow Bass Drive")
        // The serial shows only after the pedal reports it, hence the wait.
        app.idleUntil { serial.text.toString() == "Serial number: " + panel.serialNumber() }
        assertEquals("Build: 1.0.6 (977)", view.findViewById<TextView>(R.id.tvCDBuild).text.toString())
        app.unplug()
        // Reset right after unplug, with no further waiting.
        assertEquals("Serial number: Not connected", serial.text.toString())
    }

    // ---- rules of the core's device handling ----

    @Test
    fun thePedalRefusesToneprintsInPlayModeOrOffAUserSlotAndTheDetailCloses() {
        val app = AppDriver()
        app.plugIn("Quadra FX Station")
        // In play mode the pedal refuses the TonePrint, and the detail closes.
        panel.setEditMode(false)
        app.open("Quadra FX Station", "Delay", "Long Shadows")
        app.idleUntil { app.detail() == null }
        assertEquals("Switch Quadra FX Station to edit mode to use it with the app.", app.noToneprintText())
        // Nothing plays after the refusal.
        assertEquals("", panel.playingToneprint())

        panel.setEditMode(true)
        // Back in edit mode but off a user slot, the pedal refuses again for the other reason.
        panel.turnPresetSelector(0)
        app.clickRow("Tape Echo Run")
        app.idleUntil { app.detail() == null }
        assertEquals("Turn the preset selector of Quadra FX Station to a TonePrint slot.", app.noToneprintText())
        assertEquals("", panel.playingToneprint())
    }

    @Test
    fun aStoreThePedalRefusesOrCannotFinishLeavesTheSlotsAndGivesTheUiBack() {
        val app = AppDriver()
        app.plugIn("Undertow Bass Drive")
        app.openOnPedal("Undertow Bass Drive", "Grit Floor")
        // Play mode is set after the TonePrint is open, so the store request itself is refused.
        panel.setEditMode(false)
        app.idleUntil { app.dialog("playEditAlertDialog") != null }
        app.clickBeamOrStore()
        app.idleUntil { app.dialog("toneprintStoredAlertDialog") != null }
        // Even after a refusal the stored dialog shows and the overlay is gone.
        assertFalse(app.isShown(R.id.clDisabled))
        app.idleUntil { app.detail()!!.storeCounter == 0 }  // the store task has ended

        panel.setEditMode(true)
        app.idleUntil { app.dialog("playEditAlertDialog") == null }
        app.clickBeamOrStore()
        runUntil { app.isShown(R.id.clDisabled) }
        app.unplug()  // before the pedal has written the slot
        assertFalse(app.isShown(R.id.clDisabled))
        // Neither slot 0 nor slot 1 was written.
        assertEquals(listOf("", ""), listOf(panel.toneprintInSlot(0), panel.toneprintInSlot(1)))
        app.idleUntil { app.detail()!!.storeCounter == 0 }
    }

    @Test
    fun toneprintsOfAnotherProductAreNeitherSentNorStorable() {
        val app = AppDriver()
        app.plugIn("Glimmer Mini Chorus")
        // A TonePrint of a product other than the connected one.
        app.open("Tidewater Tremolo", "Choppy Waters")
        assertEquals(app.activity.getString(R.string.NotSupported), app.textOf(R.id.tv_noSupport))
        assertTrue(app.isShown(R.id.tv_noSupport))
        // Beam and store can't be tapped, and nothing is sent to the pedal.
        assertFalse(app.detail()!!.requireView().findViewById<View>(R.id.clBeaming).isClickable)
        assertEquals("", panel.playingToneprint())
    }

    @Test
    fun firmwareVersionsAreComparedPartByPartAsNumbers() {
        val app = AppDriver()
        // 1.10.0 sorts below 1.2.x as text but must count as newer, and 1.2, with a part missing,
        // must count as old.
        for ((firmware, popup) in listOf("1.2.4" to false, "1.10.0" to false, "1.2" to true)) {
            app.plugIn("Tidewater Tremolo", firmware)
            // The firmware string is the assertion message, so a failure names the case.
            assertEquals(firmware, popup, app.dialog("productNeedsUpdateDialog") != null)
            // Closed so the next round starts with no dialog.
            app.dialog("productNeedsUpdateDialog")?.dismiss()
            app.unplug()
        }
    }

    @Test
    fun unplugClosesTheDialogsAndASingleSlotPedalNeverAsksForASlot() {
        val app = AppDriver()
        app.plugIn("Quadra FX Station")
        // Position 1 is off a user slot on this pedal, and play mode is set as well, so both
        // dialogs should open together.
        panel.turnPresetSelector(1)
        panel.setEditMode(false)
        app.idleUntil { app.dialog("toneprintAlertDialog") != null && app.dialog("playEditAlertDialog") != null }
        app.unplug()
        // Unplugging closes both dialogs.
        assertNull(app.dialog("toneprintAlertDialog"))
        assertNull(app.dialog("playEditAlertDialog"))

        app.plugIn("Ironclad Compressor")
        panel.turnPresetSelector(0)
        // A plain idle() here, since the check is that no dialog appears.
        app.idle()
        assertNull(app.dialog("toneprintAlertDialog"))
    }

    @Test
    fun aSkippedWizardBeamsAtOnceAndAPedalOfAnotherModelIgnoresTheBeam() {
        val app = AppDriver()
        // The pedal left on the desk is a different model from the TonePrint beamed below.
        app.plugIn("Tidewater Tremolo")
        app.unplug()
        assertTrue(panel.holdForBeam())
        // Unticks the beaming wizard, so Beam skips the instruction steps.
        app.settings().requireView().findViewById<CheckBox>(R.id.cbBeamingWizard).performClick()
        app.back()
        app.open("Glimmer Mini Chorus", "Slow Tide")
        app.clickBeamOrStore()
        val wizard = popup()
        // The countdown shows at once, with no instruction steps.
        assertTrue(wizard.findViewById<View>(R.id.tvCountdown).isShown)
        // The app still reports success for the beam.
        app.idleUntil { wizard.findViewById<TextView>(R.id.tvBeamingInstruction).text == app.activity.getString(R.string.BeamSuccess) }
        // The other model ignores the beam, so slot 0 stays empty.
        assertEquals("", panel.toneprintInSlot(0))
    }
}
