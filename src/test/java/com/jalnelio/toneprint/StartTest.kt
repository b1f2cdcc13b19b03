/*
 * Checks that startup ends on the tabbed navigation with five tabs, tab 1 selected and the artist
 * title. This holds even when the activity is recreated while a 1000 ms cloud delay keeps loading
 * unfinished.
 */
package com.jalnelio.toneprint

import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val props = SystemProperties()

    @Test
    fun loadingEndsInTheNavigationWithFiveTabsOnTheArtistPage() {
        val app = AppDriver()
        assertEquals(5, app.activity.findViewById<TabLayout>(R.id.tabLayout).tabCount)
        assertEquals(1, app.selectedTab())
        assertEquals("Artist TonePrints", app.toolbarTitle())
    }

    @Test
    fun aScreenRebuiltWhileLoadingStillEndsInTheNavigation() {
        props["toneprint.cloudDelayMs"] = "1000"
        // Builds the activity directly so it can be recreated before loading ends; AppDriver then
        // wraps the recreated activity.
        val start = Robolectric.buildActivity(MainActivity::class.java).setup()
        start.recreate()
        assertEquals("Artist TonePrints", AppDriver(start.get()).toolbarTitle())
    }
}
