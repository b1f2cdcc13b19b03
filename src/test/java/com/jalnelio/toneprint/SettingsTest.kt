/*
 * Drives the app through AppDriver to check the settings page: the bass and artist radio buttons,
 * the beaming-wizard checkbox, the info rows and help links, the Bluetooth and location dialogs,
 * the manual TonePrint download and the internal-build database clean. Every test sets any system
 * properties it needs before building its first AppDriver. A second AppDriver built within the
 * same test starts the app again and shows what the first one persisted. The download test copies
 * the cloud fixture into a TemporaryFolder and points the app at the copy, so it can edit
 * toneprints.json without changing the shared fixture.
 */
package com.jalnelio.toneprint

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The settings page (and the list refresh after a download). */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * Holds the cloud path, cloud delay and public-build values for the app. A test assigns them
     * before it constructs an AppDriver, so the app they start sees them.
     */
    @get:Rule val props = SystemProperties()
    /**
     * Gives the download test a writable folder for its copy of the cloud and the offline test a
     * path under which nothing exists.
     */
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Reads a radio button's or checkbox's state on the current screen, so the settings page must
     * be open when it is called with a settings id.
     */
    private fun AppDriver.checked(id: Int) = activity.findViewById<CompoundButton>(id).isChecked

    @Test
    fun filterAndBrowseModeChangeTheLibraryPersistAndResetTheListsToTheirRoots() {
        // Declared var because the test swaps in a new driver at the end to check that both
        // choices survive a restart.
        var app = AppDriver()
        // Drilling into a product first moves the list away from its root, so the later row checks
        // show that changing a setting resets it.
        app.clickRow("Glimmer Mini Chorus")
        app.openSettings()
        assertEquals("Settings", app.toolbarTitle())
        // Choosing bass is a change, so going back rebuilds the lists at their roots and shows
        // only the two bass entries.
        app.click(R.id.rbBass)
        app.back()
        assertEquals("Artist TonePrints", app.toolbarTitle())
        assertEquals(listOf("Undertow Bass Drive", "Deepwell 500 Bass Amp"), app.rows())
        // Tab 2 applies the same filter and shows a single bass row.
        app.selectTab(2)
        assertEquals(listOf("Undertow Bass Drive"), app.rows())
        app.openSettings()
        // Switching the browse mode leaves tab 2 alone, while tab 1 then lists two names instead
        // of products.
        app.click(R.id.rbArtist)
        app.back()
        assertEquals(listOf("Undertow Bass Drive"), app.rows())
        app.selectTab(1)
        assertEquals(listOf("Dex Moreau", "Hollis Brandt"), app.rows())
        // A new driver starts from the stored choices: the list and both radio buttons come back
        // as they were set.
        app = AppDriver()
        assertEquals(listOf("Dex Moreau", "Hollis Brandt"), app.rows())
        app.openSettings()
        assertTrue(app.checked(R.id.rbBass) && app.checked(R.id.rbArtist))
    }

    @Test
    fun closingSettingsWithoutAChangeKeepsTheListsWhereTheyWere() {
        val app = AppDriver()
        app.clickRow("Glimmer Mini Chorus")
        app.openSettings()
        // Opening settings and closing them untouched is no change, so the drilled-in rows stay
        // visible.
        app.back()
        assertEquals(listOf("Slow Tide", "Vintage Wobble", "Glass Harbor"), app.rows())
    }

    @Test
    fun beamingWizardCheckboxIsPersisted() {
        val app = AppDriver()
        app.openSettings()
        // The wizard checkbox starts checked. One click clears it, and the restarted app reads it
        // back as cleared.
        assertTrue(app.checked(R.id.cbBeamingWizard))
        app.click(R.id.cbBeamingWizard)
        val restarted = AppDriver()
        restarted.openSettings()
        assertFalse(restarted.checked(R.id.cbBeamingWizard))
    }

    @Test
    fun appInfoRowsLinksAndBluetoothHelp() {
        val app = AppDriver()
        app.openSettings()
        // With no pedal connected, both device rows say Not connected, while the app's own version
        // and build rows are filled in.
        assertEquals("Serial number: Not connected", app.textOf(R.id.tvSerialNumber))
        assertEquals("Build: Not connected", app.textOf(R.id.tvCDBuild))
        assertEquals("Software version: 2.7.0 - TonePrints 2026.11.1", app.textOf(R.id.tvSoftwareVersion))
        assertEquals("Build: 0412", app.textOf(R.id.tvBuild))
        // Each link starts an intent, and nextIntent returns it so the test can compare its data
        // string with the expected address.
        app.click(R.id.tvOnlineHelp)
        assertEquals("https://vendor.example/toneprints/toneprint-tutorials", app.nextIntent()!!.dataString)
        app.click(R.id.tvPrivacyPolicy)
        assertEquals("https://vendor.example/legal/privacy-policy", app.nextIntent()!!.dataString)
        app.click(R.id.tvBTHelp)
        assertNotNull(app.dialog("bluetoothHelpDialog", settings = true))
        // Without location permissions, the pairing row first shows a disclaimer. After OK and
        // after all three location permissions are granted, a second tap shows no disclaimer.
        app.click(R.id.tvOpenBLEPairing)
        val disclaimer = app.dialog("locationDisclaimerDialog", settings = true)!!
        disclaimer.requireView().findViewById<View>(R.id.btnOk).performClick()
        shadowOf(app.activity).grantPermissions(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION)
        app.click(R.id.tvOpenBLEPairing)
        assertNull(app.dialog("locationDisclaimerDialog", settings = true))
    }

    @Test
    fun downloadShowsProgressAndResultAndTheVisibleListGetsTheNewTonePrint() {
        val cloud = tmp.newFolder("cloud")
        File(System.getProperty("toneprint.cloud")!!).copyRecursively(cloud, overwrite = true)
        props["toneprint.cloud"] = cloud.path
        // A 2000 ms cloud delay keeps the connecting message on screen long enough to be seen
        // before the result arrives.
        props["toneprint.cloudDelayMs"] = "2000"
        val app = AppDriver()
        app.clickRow("Glimmer Mini Chorus")
        val file = File(cloud, "toneprints.json")
        val doc = JSONObject(file.readText())
        // Adds one entry for product 101, so the result reports 1 new and the product list drilled
        // into above gains a fourth row.
        doc.getJSONArray("toneprints").put(JSONObject(mapOf("id" to "TP-101-09", "name" to "Low Tide", "artist" to "A-MARA", "product" to 101)))
        file.writeText(doc.toString())
        app.openSettings()
        // A public build offers the manual download row and has no clean-database row.
        assertNull(app.activity.findViewById(R.id.tvCleanDatabase))
        app.click(R.id.tvManuallyDownloadToneprints)
        val popup = app.dialog("downloadAndUpdatePublicContentDialog", settings = true)!!.requireView()
        val ok = popup.findViewById<View>(R.id.btnOK)
        // The OK button stays disabled while the connecting text shows and becomes enabled only
        // once the download has finished.
        app.idleUntil { popup.findViewById<TextView>(R.id.tvBody).text.toString() == "Connecting to the TonePrint cloud..." }
        assertFalse(ok.isEnabled)
        app.idleUntil { ok.isEnabled }
        assertEquals("Download of TonePrints completed successfully.", popup.findViewById<TextView>(R.id.tvHeader).text.toString())
        // The new entry makes 30 TonePrints in all, counted as 1 new, 0 updated and 0 removed.
        assertTrue(popup.findViewById<TextView>(R.id.tvBody).text.startsWith("TonePrints: 30 (1 new, 0 updated, 0 removed)"))
        ok.performClick()
        app.back()
        // The visible list gains the new TonePrint in place, still drilled into the same product.
        assertEquals(listOf("Slow Tide", "Vintage Wobble", "Glass Harbor", "Low Tide"), app.rows())
    }

    @Test
    fun downloadWhileOfflineShowsTheAppIsOfflineDialog() {
        // The cloud points at a folder that does not exist. The version row then has no TonePrint
        // suffix, and the download opens the offline dialog instead of the progress dialog.
        props["toneprint.cloud"] = File(tmp.root, "missing").path
        val app = AppDriver()
        app.openSettings()
        assertEquals("Software version: 2.7.0", app.textOf(R.id.tvSoftwareVersion))
        app.click(R.id.tvManuallyDownloadToneprints)
        app.idleUntil { app.dialog("appIsOfflineDialog", settings = true) != null }
        assertNull(app.dialog("downloadAndUpdatePublicContentDialog", settings = true))
    }

    @Test
    fun internalBuildCleansTheDatabaseOnTheSecondTapAndHasNoBetaProducts() {
        // An internal build hides the download row, tags the build row and needs two taps before
        // it cleans.
        props["toneprint.publicBuild"] = "false"
        val app = AppDriver()
        app.openSettings()
        assertNull(app.activity.findViewById(R.id.tvManuallyDownloadToneprints))
        assertEquals("Build: 0412 - internal build", app.textOf(R.id.tvBuild))
        app.click(R.id.tvCleanDatabase)
        assertEquals("Tap again to confirm database clean.", ShadowToast.getTextOfLatestToast())
        // The second tap starts the clean. The test waits for its toast, and the row text then
        // reports that cleaning is done.
        app.click(R.id.tvCleanDatabase)
        app.idleUntil { ShadowToast.getTextOfLatestToast() == "Clean done." }
        assertEquals("Clean Database - Cleaning done.", app.textOf(R.id.tvCleanDatabase))
        // With no products activated, the beta download only shows a toast explaining why.
        app.click(R.id.tvBetaToneprintDownload)
        assertEquals("You have no activated products. Connect a product to activate it for Beta download.", ShadowToast.getTextOfLatestToast())
        app.back()
        // After the clean, going back shows the same first product row that the other tests drill
        // into.
        assertEquals("Glimmer Mini Chorus", app.rows().first())
    }
}
