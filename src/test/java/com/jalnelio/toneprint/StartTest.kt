package com.jalnelio.toneprint

import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun loadingEndsInTheNavigationWithFiveTabsOnTheArtistPage() {
        val app = AppDriver()
        assertEquals(5, app.activity.findViewById<TabLayout>(R.id.tabLayout).tabCount)
        assertEquals(1, app.selectedTab())
        assertEquals("Artist TonePrints", app.toolbarTitle())
    }
}
