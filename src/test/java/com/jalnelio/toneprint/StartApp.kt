/*
 * Starts the app, prints a text summary of what its screen shows and saves its window as a PNG
 * under target. It reads the toolbar title, the selected tab and the rows of the current list's
 * adapter. When that list is empty, it prints every visible text of the list fragment. It then
 * asks the view controller whether a pedal is connected and which rows are marked for it, and it
 * lists the view controller's dialog fragments by tag.
 */
package com.jalnelio.toneprint

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The README's start command (not part of the test run): starts the app in its Robolectric host,
 * lets loading finish, prints what the screen shows and saves a screenshot under target/.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val app = AppDriver()
        println("Toolbar:  " + app.toolbarTitle())
        println("Tab:      " + app.selectedTab() + " (" + app.toolbarTitle() + ")")
        // Uses the adapter's backing list rather than the bound views, so rows scrolled out of
        // sight are printed too.
        val rows = app.currentList().adapter!!.baseArrayList
        if (rows.isEmpty()) println("Guide:    " + shownTexts(app.currentList().requireView()).joinToString(" | "))
        for (row in rows) println("Row:      " + row.primaryText + " - " + row.secondaryText)
        println("Text:     " + app.textOf(R.id.tvNoToneprint))
        println("Pedal:    " + if (app.viewController()!!.connected()) "connected, marks " +
            rows.filter { it.isForConnectedProduct }.map { it.primaryText } else "not connected")
        val dialogs = app.viewController()!!.childFragmentManager.fragments.filterIsInstance<DialogFragment>()
        if (dialogs.isNotEmpty()) println("Dialogs:  " + dialogs.map { it.tag })
        val root = app.activity.window.decorView
        // The bitmap takes the decor view's laid-out size; Bitmap.createBitmap throws if either
        // size is zero.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/start-screen.png")
        // Writes the PNG at quality 100, relative to the working directory the test runs in.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: " + file.absolutePath)
    }

    /**
     * Walks the views depth first in child order. A view that is not shown drops its whole
     * subtree, and leaves that are not TextViews add nothing.
     */
    private fun shownTexts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { shownTexts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
