package com.jalnelio.toneprint

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.google.android.material.tabs.TabLayout
import com.jalnelio.toneprint.pedal.PedalFrontPanel
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Starts MainActivity as the app starts and reads what its screen shows. */
class AppDriver(val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()) {

    init {
        idleUntil { viewController()?.view?.findViewById<TabLayout>(R.id.tabLayout)?.selectedTabPosition == 1 }
    }

    /** Runs the main looper (and its delayed tasks) until [done], for at most 20 s. */
    fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (done()) break
            check(System.currentTimeMillis() < end) { "timed out waiting for the screen" }
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
    }

    fun idle() = idleUntil { true }

    fun viewController() = activity.supportFragmentManager.findFragmentByTag("VIEW_CONTROLLER") as ViewController?

    fun toolbarTitle() = activity.findViewById<Toolbar>(R.id.toolbar).title.toString()

    fun selectedTab() = activity.findViewById<TabLayout>(R.id.tabLayout).selectedTabPosition

    /** The list that the current page shows: the deepest list of that page. */
    fun currentList(): ListFragment {
        val carousel = viewController()!!.childFragmentManager.findFragmentByTag("CAROUSEL_FRAGMENT") as CarouselFragment
        return (carousel.adapter!!.getRegisteredFragment(carousel.pager!!.currentItem) as ListFragment).finalChild
    }

    /** Primary texts of the rows that the current list shows. */
    fun rows(): List<String> = currentList().adapter!!.baseArrayList.map { it.primaryText ?: "" }

    fun selectTab(index: Int) {
        activity.findViewById<TabLayout>(R.id.tabLayout).getTabAt(index)!!.select()
        idle()
    }

    fun clickRow(text: String) {
        val index = rows().indexOf(text)
        check(index >= 0) { "no row $text in ${rows()}" }
        val list = currentList().rView!!
        list.scrollToPosition(index)
        idleUntil { list.findViewHolderForAdapterPosition(index) != null }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        list.findViewHolderForAdapterPosition(index)!!.itemView.performClick()
        idle()
    }

    fun back() {
        activity.onBackPressed()
        idle()
    }

    fun textOf(id: Int) = activity.findViewById<TextView>(id)?.text?.toString()

    fun isShown(id: Int) = activity.findViewById<View>(id)?.isShown == true

    /** Plugs the pedal stand-in of [product] in through its front panel and waits until the app is connected. */
    fun plugIn(product: String, firmware: String = "") {
        assertTrue(PedalFrontPanel.plugIn(product, firmware))
        idleUntil { viewController()!!.connected() }
    }

    /** Types [text] into the open name popup and taps Done; returns whether the popup stays open. */
    fun enterName(text: String): Boolean {
        val p = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        assertTrue("the name field takes the keyboard", p.isFocusable)
        p.contentView.findViewById<EditText>(R.id.etName).setText(text)
        p.contentView.findViewById<View>(R.id.btnDone).performClick()
        idle()
        return p.isShowing
    }
}

/** Runs the main looper's tasks one at a time, without moving its clock (animations stay where they are),
 *  until [done]. */
fun runUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    val looper = shadowOf(Looper.getMainLooper())
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        if (!looper.isIdle) looper.runOneTask() else Thread.sleep(5)
    }
}
