package com.jalnelio.toneprint

import android.content.Intent
import android.view.View
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

// Helpers of the library, detail, favourites and settings tests.

/** Sets the core's settings (Java system properties) for one test and restores them after it. */
class SystemProperties : ExternalResource() {
    private val saved = HashMap<String, String?>()
    operator fun set(name: String, value: String) {
        if (name !in saved) saved[name] = System.getProperty(name)
        System.setProperty(name, value)
    }
    override fun after() = saved.forEach { (k, v) -> if (v == null) System.clearProperty(k) else System.setProperty(k, v) }
}

/** Types [query] into the toolbar's search view and waits for the list to be filtered. */
fun AppDriver.search(query: String) {
    val before = currentList().adapter!!.baseArrayList
    (activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_search).actionView as SearchView).setQuery(query, false)
    idleUntil { currentList().adapter!!.baseArrayList !== before }
}

/** The toolbar menu's Settings item. */
fun AppDriver.openSettings() {
    activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_settings, 0)
    idle()
}

fun AppDriver.click(id: Int) {
    activity.findViewById<View>(id).performClick()
    idle()
}

/** Whether the current list's guide (an empty page's help) with this id is shown. */
fun AppDriver.guideShown(id: Int) = currentList().requireView().findViewById<View>(id).isShown

/** The dialog with this tag, shown by the ViewController or (settings = true) by the settings page. */
fun AppDriver.dialog(tag: String, settings: Boolean = false): DialogFragment? {
    val vc = viewController()!!
    val fm = if (settings) vc.childFragmentManager.findFragmentByTag("SETTINGS_FRAGMENT")!!.childFragmentManager else vc.childFragmentManager
    return (fm.findFragmentByTag(tag) as DialogFragment?)?.takeIf { it.dialog?.isShowing == true }
}

fun AppDriver.nextIntent(): Intent? = shadowOf(activity).nextStartedActivity
