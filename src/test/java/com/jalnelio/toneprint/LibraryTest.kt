/*
 * Drives the app in a Robolectric activity to check start-up, browsing the product, artist and
 * template lists, search, and the back-button stack. Most tests build an AppDriver, move through
 * the lists with clickRow, back and selectTab, and compare the visible rows with expected names.
 * The search, openSettings, dialog and nextIntent helpers from the same package give access to the
 * toolbar, dialogs and started intents. Core settings are system properties set through the props
 * rule, which puts the old values back after each test so one test's cloud settings never reach
 * the next.
 */
package com.jalnelio.toneprint

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Start, browsing the Artist TonePrints and Templates pages, search. */
@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    @get:Rule val props = SystemProperties()

    /**
     * Top level of the library in display order; the templates test also builds its expectation
     * from the first five entries, so reordering this list affects both tests.
     */
    private val products = listOf("Glimmer Mini Chorus", "Quadra FX Station", "Tidewater Tremolo", "Ironclad Compressor",
        "Undertow Bass Drive", "Deepwell 500 Bass Amp", "Pathway X5 Board", "Trio X3 Board")
    /**
     * Rows expected after opening the second product: its effect groups plus a final presets row.
     */
    private val quadraEffects = listOf("Delay", "Reverb", "Tremolo", "Drive", "Complete presets")

    @Test
    fun loadingScreenShowsVersionAndSyncTextThenTheLibrary() {
        // Holds the cloud sync back by 3 s so the loading screen keeps its second text long enough
        // for the loop below to see it.
        props["toneprint.cloudDelayMs"] = "3000"
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("2.7.0", activity.findViewById<TextView>(R.id.tvSoftwareVersion).text.toString())
        val loading = activity.findViewById<TextView>(R.id.tvLoading)
        // Polls for at most 2.5 s of wall-clock time, which stays under the 3 s delay, and
        // advances the main looper by 100 ms each round; the short sleep gives background threads
        // time to run.
        val end = System.currentTimeMillis() + 2500
        while (loading.text.toString() != "TonePrints loaded.\nSyncing with the cloud..." && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        // Checked again after the loop so a timeout fails here instead of passing silently.
        assertEquals("TonePrints loaded.\nSyncing with the cloud...", loading.text.toString())
        // Wraps the activity already built above rather than starting a second one.
        val app = AppDriver(activity)
        assertEquals("Artist TonePrints", app.toolbarTitle())
        assertEquals(products, app.rows())
    }

    @Test
    fun offlineStartShowsTheSyncErrorPopupAndTheCachedLibrary() {
        // A first start made before the cloud path is broken; the second start below must still
        // list every product, which the test name calls the cached library.
        AppDriver()
        props["toneprint.cloud"] = "/nonexistent/toneprint-cloud"
        val app = AppDriver()
        assertNotNull(app.dialog("syncErrorAlertDialog"))
        assertEquals(products, app.rows())
    }

    @Test
    fun whatsNewPopupShowsUntilDontShowAgainIsTicked() {
        // The first start shows the popup, and OK without the tick only closes it, so the next
        // start must show it again.
        var popup = AppDriver().dialog("whatsNewInThisVersionDialog")!!.requireView()
        assertTrue(popup.findViewById<TextView>(R.id.tvWhatsNewDescription).text.startsWith("What's new in 2.7.0"))
        popup.findViewById<View>(R.id.btnOk).performClick()
        val app = AppDriver()
        popup = app.dialog("whatsNewInThisVersionDialog")!!.requireView()
        popup.findViewById<View>(R.id.cbShowAgain).performClick()
        popup.findViewById<View>(R.id.btnOk).performClick()
        app.idle()
        // Gone now and also on a brand-new start, so the tick must have been kept between starts.
        assertNull(app.dialog("whatsNewInThisVersionDialog"))
        assertNull(AppDriver().dialog("whatsNewInThisVersionDialog"))
    }

    @Test
    fun browseByProductGoesDownAndBackUpToTheExitToastAndLeaves() {
        val app = AppDriver()
        app.clickRow("Quadra FX Station")
        assertEquals(quadraEffects, app.rows())
        app.clickRow("Delay")
        assertEquals(listOf("Long Shadows", "Tape Echo Run"), app.rows())
        // Each back climbs one level: first from the TonePrints to the effect groups, then to the
        // product list.
        app.back()
        assertEquals(quadraEffects, app.rows())
        app.back()
        app.clickRow("Glimmer Mini Chorus")
        assertEquals(listOf("Slow Tide", "Vintage Wobble", "Glass Harbor"), app.rows())
        app.back()
        assertEquals(products, app.rows())
        app.back()
        // At the top level, the first back only shows a toast and starts nothing.
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast())
        assertNull(app.nextIntent())
        // A second back within the toast's window leaves by starting the home screen.
        app.back()
        assertTrue(app.nextIntent()!!.hasCategory(Intent.CATEGORY_HOME))
    }

    @Test
    fun browseByArtistListsArtistsThenTheirTonePrints() {
        val app = AppDriver()
        app.openSettings()
        // Switches the grouping to artists; the back below returns to the library, which now lists
        // the artists alphabetically.
        app.click(R.id.rbArtist)
        app.back()
        assertEquals(listOf("Dex Moreau", "Hollis Brandt", "Juniper Vale", "Mara Lindqvist", "Theo Okafor"), app.rows())
        app.clickRow("Dex Moreau")
        assertEquals(listOf("Grit Floor", "Slap Bite", "Round Thump"), app.rows())
        // The second TonePrint belongs to two products, and its secondary text joins them with " /
        // ".
        assertEquals("Undertow Bass Drive / Deepwell 500 Bass Amp", app.currentList().adapter!!.baseArrayList[1].secondaryText)
        app.back()
        assertEquals("Dex Moreau", app.rows().first())

        // A row bound again to another TonePrint (the list filtered) shows the effect of a single-effect TonePrint of a
        // multi-effect pedal.
        app.clickRow("Mara Lindqvist")
        app.search("Cathedral")
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so the !!
        // fails the test in that case.
        val row = app.currentList().rView!!.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.ivToneprintBassEffectImage).visibility)
    }

    @Test
    fun templatesPageBrowsesProductsThenTheirTemplates() {
        val app = AppDriver()
        // Tab 2 is the Templates page; tab 1 is the library page used elsewhere.
        app.selectTab(2)
        assertEquals("Templates", app.toolbarTitle())
        // Only five of the products plus one board have templates, and they appear in this order.
        assertEquals(products.take(5) + "Pathway X5 Board", app.rows())
        app.clickRow("Quadra FX Station")
        assertEquals(listOf("Delay template", "Reverb template", "Tremolo template", "Drive template"), app.rows())
        app.back()
        // Two backs go from a product's templates to the product list and then to the exit toast,
        // so this page has the same exit rule as the library.
        app.back()
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun searchFiltersByPrimaryOrSecondaryTextAndAFilteredRowOpensItsTonePrint() {
        val app = AppDriver()
        // Matching ignores case: a lower-case query finds the product.
        app.search("quadra")
        assertEquals(listOf("Quadra FX Station"), app.rows())
        // An empty query brings back the full list.
        app.search("")
        assertEquals(products, app.rows())
        app.clickRow("Glimmer Mini Chorus")
        // Inside a product the query also matches a row's secondary text.
        app.search("juniper")
        assertEquals(listOf("Glass Harbor"), app.rows())
        // The filtered row must open its own TonePrint, not the one at the same position in the
        // unfiltered list.
        app.clickRow("Glass Harbor")
        assertEquals("Glass Harbor", app.textOf(R.id.tvHeader))
    }

    // Rules of the navigation stack

    @Test
    fun eachPageKeepsItsOwnLevelAcrossPageSwitches() {
        val app = AppDriver()
        app.clickRow("Quadra FX Station")
        app.clickRow("Delay")
        // Tab 1 is left two levels deep while the templates page is browsed.
        app.selectTab(2)
        app.clickRow("Glimmer Mini Chorus")
        assertEquals(listOf("Chorus template"), app.rows())
        app.selectTab(1)
        // Returning to tab 1 shows the same effect's TonePrints it was left on.
        assertEquals(listOf("Long Shadows", "Tape Echo Run"), app.rows())
        app.clickRow("Tape Echo Run")
        assertEquals("Tape Echo Run", app.textOf(R.id.tvHeader))
        app.back()
        // The first back closes the detail and the second goes up to the effect groups, so leaving
        // the tab did not reset the stack.
        app.back()
        assertEquals(quadraEffects, app.rows())
        app.selectTab(2)
        assertEquals(listOf("Chorus template"), app.rows())
    }

    @Test
    fun exitToastExpiresAfterTwoSeconds() {
        val app = AppDriver()
        // The first back only shows the exit toast.
        app.back()
        // A real wall-clock wait of 2.2 s, just past the 2 s window, since the test expects the
        // window to follow real time.
        Thread.sleep(2200)
        app.back()
        // Two toasts and no started intent: the late back counts as a first press again.
        assertEquals(2, ShadowToast.shownToastCount())
        assertNull(app.nextIntent())
    }
}
