/*
 * Checks the TonePrint detail view, the favourite heart and the empty-page guides through
 * AppDriver. A TonePrint is opened by clicking rows level by level, starting from the product
 * list. The heart test builds a second AppDriver to show that a favourite is still listed in a new
 * activity.
 */
package com.jalnelio.toneprint

import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The TonePrint detail view, favourites, the pages' guides. */
@RunWith(RobolectricTestRunner::class)
class DetailAndFavoritesTest {
    /**
     * Clicks each row in turn, each click opening the next list down until the TonePrint's detail.
     */
    private fun AppDriver.open(vararg rows: String) = rows.forEach { clickRow(it) }
    /**
     * The heart's state is read from the resource its drawable was created from.
     */
    private fun AppDriver.heartIsOn() =
        shadowOf(activity.findViewById<ImageButton>(R.id.btnFavorite).drawable).createdFromResId == R.drawable.ic_favorite_on

    @Test
    fun detailShowsTheTonePrintsContentAndItsVideo() {
        val app = AppDriver()
        app.open("Quadra FX Station", "Delay", "Long Shadows")
        assertEquals("Long Shadows", app.textOf(R.id.tvHeader))
        assertEquals("Mara Lindqvist \u00b7 Quadra FX Station \u00b7 Delay", app.textOf(R.id.tvSubheader))
        assertEquals("A dark, long delay with soft repeats that melt into each other.", app.textOf(R.id.tvBody))
        assertTrue(app.textOf(R.id.tvBio)!!.startsWith("Mara Lindqvist builds slow, wide soundscapes"))
        app.idleUntil { listOf(R.id.ivArtist, R.id.ivProduct).all { app.activity.findViewById<ImageView>(it).drawable != null } }  // Glide loads them in the background
        assertEquals("Beam to pedal", app.textOf(R.id.tv_beaming))
        assertFalse(app.isShown(R.id.tv_noSupport))
        app.click(R.id.btnYoutube)
        assertEquals("https://www.youtube.com/watch?v=tpDemo10201", app.nextIntent()!!.dataString)
    }

    @Test
    fun beamButtonAndVideoFollowTheTonePrintWhileNothingIsConnected() {
        val app = AppDriver()
        app.open("Glimmer Mini Chorus", "Vintage Wobble")
        // This TonePrint has no video, so its button is hidden.
        assertFalse(app.isShown(R.id.btnYoutube))
        app.back(); app.back()
        app.open("Deepwell 500 Bass Amp", "Round Thump")
        assertEquals("Beam to amp", app.textOf(R.id.tv_beaming))
        app.back(); app.back()
        // With nothing plugged in, the beam label follows the TonePrint's own product: a board
        // product's TonePrint hides the label and names the missing connection instead.
        app.open("Pathway X5 Board", "Drive", "Crunch Rhythm")
        assertFalse(app.isShown(R.id.tv_beaming))
        assertEquals("Not connected to Pathway X5 Board", app.textOf(R.id.tv_noSupport))
        assertTrue(app.isShown(R.id.tv_noSupport))
    }

    @Test
    fun heartAddsAndRemovesAFavouriteThatOutlivesARestart() {
        var app = AppDriver()
        app.selectTab(3)
        // Tab 3 lists favourites and is empty at first, so its guide shows.
        assertTrue(app.guideShown(R.id.clFavoritesGuide))
        app.selectTab(1)
        app.open("Glimmer Mini Chorus", "Slow Tide")
        app.click(R.id.btnFavorite)
        assertTrue(app.heartIsOn())
        app.back()
        app.selectTab(3)
        assertEquals(listOf("Slow Tide"), app.rows())
        assertFalse(app.guideShown(R.id.clFavoritesGuide))
        // A new AppDriver builds a new activity, and the favourite is still listed there.
        app = AppDriver()
        app.selectTab(3)
        assertEquals(listOf("Slow Tide"), app.rows())
        app.open("Slow Tide")
        assertTrue(app.heartIsOn())
        app.click(R.id.btnFavorite)
        assertFalse(app.heartIsOn())
        // Clearing the heart removes the row at once, while the detail is still open.
        assertEquals(emptyList<String>(), app.rows())
        app.back()
        assertTrue(app.guideShown(R.id.clFavoritesGuide))
    }

    @Test
    fun userAndBoardsPagesShowTheirGuidesWhileEmpty() {
        val app = AppDriver()
        app.selectTab(0)
        assertEquals("User TonePrints", app.toolbarTitle())
        assertTrue(app.guideShown(R.id.clUserGuide))
        app.selectTab(4)
        assertTrue(app.guideShown(R.id.clBoardsGuide))
        assertEquals("No boards yet. Connect a Pathway X5 Board or Trio X3 Board to see its boards here.",
            app.currentList().requireView().findViewById<TextView>(R.id.tvNoBoards).text.toString())
    }
}
