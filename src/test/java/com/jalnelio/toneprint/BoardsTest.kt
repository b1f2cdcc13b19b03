/*
 * Drives the Boards page end to end under Robolectric. Each test builds an AppDriver, plugs a
 * board-type product in through PedalFrontPanel and opens tab 4. It then compares what the list,
 * its rows and the detail views show with the JSON the panel reports for its boards. The private
 * helpers share one pattern: they scroll a position into view before reading its holder, and they
 * parse panel.boards() again on every call so each check sees the pedal's current state. Renames
 * and drags go through the real touch and popup UI. The rule tests call the adapter's move, swap
 * and name checks directly and then refresh the list.
 */
package com.jalnelio.toneprint

import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.tabs.TabLayout
import com.jalnelio.toneprint.pedal.PedalFrontPanel as panel
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The Boards page with a board-type pedal plugged in through the stand-in's front panel (stubs/device). */
@RunWith(RobolectricTestRunner::class)
class BoardsTest {
    /**
     * The names the eight positions hold once loaded, in position order. An empty string marks an
     * empty position: rows() maps a null primary text to "", and pedalNames() gives "" where the
     * boards array holds no object.
     */
    private val factory = listOf("Rehearsal", "Clean Set", "", "Lead", "Ambient", "", "Crunch", "Spare")

    /** Opens the Boards page with [product] plugged in and waits until every board has been loaded. */
    private fun boardsPage(product: String = "Pathway X5 Board", app: AppDriver = AppDriver()) = app.apply {
        // The default app argument builds a new AppDriver, and so a new activity, on each call
        // that does not pass one. The restore test passes its own so it can rebuild that same
        // activity later.
        plugIn(product)
        selectTab(4)
        // Both conditions are needed because the list stays INVISIBLE while boards are still
        // loading, as the first test checks, so rows alone do not prove that loading has finished.
        idleUntil { rows().isNotEmpty() && list().recyclerView.visibility == View.VISIBLE }
    }
    /**
     * requireView throws if the fragment has no view, so this fails at once when the current page
     * has not been built.
     */
    private fun AppDriver.list() = currentList().requireView()
    private val View.recyclerView get() = findViewById<View>(R.id.recyclerView)
    private fun AppDriver.adapter() = currentList().adapter!!
    private fun AppDriver.row(i: Int): View {
        val list = currentList().rView!!
        // RecyclerView keeps holders only for laid-out positions, so the position is scrolled to
        // and the looper idled until its holder exists. Without this,
        // findViewHolderForAdapterPosition returns null for rows off screen.
        list.scrollToPosition(i)
        idleUntil { list.findViewHolderForAdapterPosition(i) != null }
        return list.findViewHolderForAdapterPosition(i)!!.itemView
    }
    /**
     * If no view has the tag, reading text from the null result throws, so a missing slot fails
     * the test instead of reading as empty.
     */
    private fun View.tagged(tag: String) = findViewWithTag<TextView>(tag).text.toString()
    /**
     * Parses the panel's boards JSON again on each call, so checks made after a rename or a drag
     * see the pedal's current state.
     */
    private fun pedalBoards() = JSONObject(panel.boards())
    /**
     * Gives one name per entry of the boards array, or "" where an entry is not an object, so
     * empty positions line up with factory.
     */
    private fun pedalNames() = pedalBoards().getJSONArray("boards").let { a -> List(a.length()) { a.optJSONObject(it)?.getString("name") ?: "" } }
    /**
     * Null once the detail fragment has been removed, which the back-navigation check relies on.
     */
    private fun AppDriver.detail() = viewController()!!.childFragmentManager.findFragmentByTag("BOARD_FRAGMENT")?.view
    private fun popup() = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow

    /** Presses row [from]'s drag handle, moves the finger until the row is over row [to] and lets go. */
    private fun AppDriver.drag(from: Int, to: Int) {
        val list = currentList().rView!!
        // The drag must start from the handle, because BoardMoveCallbackListener turns long-press
        // dragging off; a press elsewhere on the row would not move it.
        val handle = row(from).findViewById<View>(R.id.ivItemMoveIcon)
        // The row pitch is the distance between the tops of rows 0 and 1, so the list needs at
        // least two rows. With every row on the tall screen the drag test sets, these calls to
        // row() leave the handle where it was.
        val pitch = (row(1).top - row(0).top).toFloat()
        val at = IntArray(2).also { handle.getLocationInWindow(it) }
        val origin = IntArray(2).also { list.getLocationInWindow(it) }
        // Events dispatched to the list are in the list's own coordinates, so the handle's window
        // position is taken relative to the list's. x and y0 are the handle's centre.
        val x = at[0] - origin[0] + handle.width / 2f
        val y0 = at[1] - origin[1] + handle.height / 2f
        // Overshoots the target by 0.3 of a row in the direction of travel, so the dragged row
        // ends past the target rather than level with it. From 0 to 3 with a 100 px pitch, dy is
        // (3 + 0.3) × 100 = 330 px; from 3 to 0 it is −330 px.
        val dy = (to - from + if (to > from) 0.3f else -0.3f) * pitch
        // Every event of the gesture shares this down time, as events of one touch do.
        val t = SystemClock.uptimeMillis()
        fun touch(action: Int, y: Float) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, x, y, 0))
            // After each event the looper gets 50 ms, so ItemTouchHelper's callbacks run between
            // steps.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
        touch(MotionEvent.ACTION_DOWN, y0)
        // Twenty small moves instead of one jump let the dragged row pass each row in between, so
        // a move can be reported for each of them.
        for (i in 1..20) touch(MotionEvent.ACTION_MOVE, y0 + dy * i / 20)
        touch(MotionEvent.ACTION_UP, y0 + dy)
        idle()
    }

    // ---- one test per feature ----

    @Test
    fun theBoardsPageEntersBoardModeWaitsForTheAckShowsTheLoadingAndListsEveryBoardSlot() {
        val app = AppDriver()
        app.plugIn("Pathway X5 Board")
        // The tab is selected directly rather than through selectTab, which would idle the looper.
        // This keeps the state before the pedal answers visible.
        app.activity.findViewById<TabLayout>(R.id.tabLayout).getTabAt(4)!!.select()
        val page = app.list()
        val overlay = page.findViewById<View>(R.id.disableListOverlay)
        assertTrue("disabled until the pedal answers", overlay.isClickable)
        // runUntil runs one task at a time without moving the clock. It stops at the first board
        // loaded, when the overlay has already been lifted but the list is still hidden.
        runUntil { page.findViewById<TextView>(R.id.tvBoardsLoading).text == "1 out of 8 boards loaded." }
        assertFalse(overlay.isClickable)
        assertEquals(View.INVISIBLE, page.recyclerView.visibility)
        // idleUntil moves the clock, which lets the remaining boards load and the list appear.
        app.idleUntil { page.recyclerView.visibility == View.VISIBLE }
        assertEquals(View.GONE, page.findViewById<View>(R.id.clBoardsLoading).visibility)
        assertEquals(factory, app.rows())

        val board = app.row(0)
        // The shown index is one-based: position 0 reads "1".
        assertEquals("1", board.findViewById<TextView>(R.id.tvIndex).text)
        assertEquals("Rehearsal", board.findViewById<TextView>(R.id.tvBoardsTitle).text)
        assertEquals(listOf("Glimmer Mini Chorus", "Chorus", "Empty", "Quadra FX Station", "Delay"),
            listOf(board.tagged("slot1_productName"), board.tagged("slot1_effectName"), board.tagged("slot3_effectName"),
                board.tagged("slot4_productName"), board.tagged("slot4_effectName")))
        val slots = app.adapter().baseArrayList[0].boardItems
        // These hex literals exceed Int.MAX_VALUE, so Kotlin types them as Long, and toInt() gives
        // the signed ARGB ints the items hold. The empty third slot has colour 0.
        assertEquals(listOf(0xFF2E8B57.toInt(), 0, 0xFF2196F3.toInt()),  // the board product's Chorus and Delay colours
            listOf(slots[0].boardToneprintEffectColour1, slots[2].boardToneprintEffectColour1, slots[3].boardToneprintEffectColour2))
        // The named board at position 7 shows "Empty board" as its first slot's effect name, where
        // an empty slot inside a filled board shows "Empty".
        assertEquals("Empty board", app.row(7).tagged("slot1_effectName"))
        val empty = app.row(2)
        assertEquals("3", empty.findViewById<TextView>(R.id.tvIndex).text)
        // An empty position keeps its one-based index but hides its handle and slots. INVISIBLE,
        // unlike GONE, keeps the row's height, and without a visible handle the row cannot be
        // dragged.
        assertEquals(View.INVISIBLE, empty.findViewById<View>(R.id.ivItemMoveIcon).visibility)
        assertEquals(View.INVISIBLE, empty.findViewById<View>(R.id.clToneprintSlots).visibility)

        // The panel's boardMode flag turns true on entering the page and, as checked next, false
        // on leaving it for tab 1.
        assertTrue(pedalBoards().getBoolean("boardMode"))
        app.selectTab(1)
        assertFalse("leaving the page leaves board mode", pedalBoards().getBoolean("boardMode"))
    }

    @Test
    fun withoutABoardTypePedalTheBoardsPageShowsItsGuideAndStaysEnabled() {
        val app = AppDriver()
        app.plugIn("Quadra FX Station")
        app.selectTab(4)
        val page = app.list()
        assertEquals(emptyList<String>(), app.rows())
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.clBoardsGuide).visibility)
        assertEquals("No boards yet. Connect a Pathway X5 Board or Trio X3 Board to see its boards here.",
            page.findViewById<TextView>(R.id.tvNoBoards).text.toString())
        assertFalse(page.findViewById<View>(R.id.disableListOverlay).isClickable)
    }

    @Test
    fun aBoardOpensItsDetailViewWithEachSlot() {
        val app = boardsPage()
        app.clickRow("Rehearsal")
        val detail = app.detail()!!
        assertEquals("Rehearsal", detail.findViewById<TextView>(R.id.tvHeader).text)
        // The four slot-1 fields are read by tags built from "slot1_" and each field name.
        assertEquals(listOf("Slow Tide", "Mara Lindqvist", "Glimmer Mini Chorus", "Chorus"),
            listOf("toneprint_name", "artist_name", "product_name", "effect_name").map { detail.tagged("slot1_$it") })
        // Slot 1 holds a TonePrint and slot 3 is empty, so only slot 3's empty marker shows,
        // matching what row 0 shows in the list.
        assertEquals(View.GONE, detail.findViewWithTag<View>("slot1_empty").visibility)
        assertEquals(View.VISIBLE, detail.findViewWithTag<View>("slot3_empty").visibility)
        app.back()
        assertEquals(null, app.detail())
    }

    @Test
    fun eachBoardDetailViewKeepsItsOwnBoardWhenTheScreenIsRebuiltOrRestored() {
        // The controller is kept so this same activity can be recreated and its state saved.
        // AppDriver is handed the activity instead of building its own.
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val app = boardsPage(app = AppDriver(screen.get()))
        app.clickRow("Rehearsal")
        // Opening a second board adds a second detail view, so two BoardDetailView fragments must
        // each keep their own board.
        app.clickRow("Clean Set")
        fun headers(activity: MainActivity) = (activity.supportFragmentManager.findFragmentByTag("VIEW_CONTROLLER") as ViewController)
            .childFragmentManager.fragments.filterIsInstance<BoardDetailView>().map { it.requireView().findViewById<TextView>(R.id.tvHeader).text.toString() }
        // recreate rebuilds the activity as a configuration change does, and screen.get() then
        // returns the new instance.
        screen.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("Rehearsal", "Clean Set"), headers(screen.get()))
        val state = Bundle().also { screen.saveInstanceState(it) }  // the system makes them anew from it
        // A separate activity is set up from the saved bundle alone and must rebuild both views
        // with the right boards.
        assertEquals(listOf("Rehearsal", "Clean Set"), headers(Robolectric.buildActivity(MainActivity::class.java).setup(state).get()))
    }

    @Test
    fun renameChecksTheNameInTheKotlinsOrderAndRenamesOnThePedalInTheListAndTheDetailTitle() {
        val app = boardsPage()
        app.clickRow("Rehearsal")
        app.row(0).findViewById<View>(R.id.btnRename).performClick()
        // enterName returns whether the popup stays open, so false here means an unchanged name
        // closes it without an error.
        assertFalse("unchanged closes", app.enterName("Rehearsal"))
        app.row(0).findViewById<View>(R.id.btnRename).performClick()
        assertEquals("Rehearsal", popup().contentView.findViewById<EditText>(R.id.etName).text.toString())
        // Thirteen spaces exceed the 12-character limit, yet they get the empty-name message, so
        // blankness is checked before length. "Lead" is already the name of position 3.
        for ((name, error) in listOf(" ".repeat(13) to "The name cannot be empty.", "Lead" to "A board with this name already exists.",
                "Thirteen char" to "The board name can be at most 12 characters long.")) {
            assertTrue(name, app.enterName(name))
            assertEquals(error, ShadowToast.getTextOfLatestToast())
        }
        assertFalse(app.enterName("Warm-up"))
        // The new name reaches the list, the pedal's boards and, as checked next, the open
        // detail's header.
        assertEquals(listOf("Warm-up") + factory.drop(1), app.rows())
        assertEquals(listOf("Warm-up") + factory.drop(1), pedalNames())
        assertEquals("Warm-up", app.detail()!!.findViewById<TextView>(R.id.tvHeader).text)
    }

    @Test
    fun draggingABoardOntoABoardMovesItAndOntoAnEmptySlotSwapsThemOnThePedalAndInTheList() {
        RuntimeEnvironment.setQualifiers("+h1500dp")  // every row on the screen: a drag near its edge would scroll
        val app = boardsPage()
        // A drag down onto a board shifts the rows in between up by one, the empty position too:
        // [Rehearsal, Clean Set, "", Lead, …] becomes [Clean Set, "", Lead, Rehearsal, …].
        app.drag(0, 3)
        val moved = listOf("Clean Set", "", "Lead", "Rehearsal", "Ambient", "", "Crunch", "Spare")
        assertEquals(moved, app.rows())
        assertEquals(moved, pedalNames())
        // Position 1 is now empty, so dropping position 0 onto it exchanges the two instead of
        // shifting them: Clean Set moves to 1 and the empty position to 0.
        app.drag(0, 1)
        val swapped = listOf("", "Clean Set") + moved.drop(2)
        assertEquals(swapped, app.rows())
        assertEquals(swapped, pedalNames())
    }

    @Test
    fun aSignalChainTurnedRoundOnThePedalRefreshesTheListInTheNewOrder() {
        val app = boardsPage()
        assertEquals("Chorus", app.row(0).tagged("slot1_effectName"))
        // The five slots of row 0 go from Chorus, Chorus, Empty, Delay, Delay to their mirror
        // order. The list follows without a tap, and the panel records the chain as right-to-left.
        panel.flipSignalChain()
        app.idleUntil { app.row(0).tagged("slot1_effectName") == "Delay" }
        assertEquals(listOf("Delay", "Delay", "Empty", "Chorus", "Chorus"), app.adapter().baseArrayList[0].boardItems.map { it.boardToneprintEffectName2 })
        assertEquals("right-to-left", pedalBoards().getString("signalChain"))
    }

    // ---- rules ----

    @Test
    fun moveShiftsAndSwapExchangesWholePositionsWithinTheBoardCount() {
        val app = boardsPage()
        val a = app.adapter()
        // Position 8 lies past the last of the eight positions, 0..7, and the pedal's order stays
        // as loaded.
        a.swapBoards("board-4", 3, 8)  // beyond the last position
        assertEquals(factory, pedalNames())
        // From the factory order, moving position 6 (Crunch) to 1 gives [Rehearsal, Crunch, Clean
        // Set, "", Lead, Ambient, "", Spare]. The swap below then exchanges Rehearsal and Spare,
        // which gives the expected list.
        a.moveBoard("board-7", 6, 1)   // up: the positions in between, empty ones too, move down by one
        a.swapBoards("board-1", 0, 7)  // with a board as well as with an empty position
        // The list is refreshed because these calls are made on the adapter directly, before the
        // rows are compared.
        app.activity.refreshList(ListType.Boards)
        val expected = listOf("Spare", "Crunch", "Clean Set", "", "Lead", "Ambient", "", "Rehearsal")
        assertEquals(expected, app.rows())
        assertEquals(expected, pedalNames())
    }

    @Test
    fun boardNamesAreCheckedInCharactersAgainstTheConnectedProductsLimitAndForUniquenessAcrossAllBoards() {
        val app = boardsPage("Trio X3 Board")
        val a = app.adapter()
        // This board product allows 10 characters, while the rename test meets a 12-character
        // limit.
        assertEquals(10, a.getBoardNameMaxChars())
        // Length is counted in characters: "Ünïcödé ßø" is 10 characters, though longer in UTF-8
        // bytes, and it passes, while 11 ASCII characters fail.
        assertEquals(listOf(true, false, true), listOf("Ten chars!", "Eleven char", "Ünïcödé ßø").map { a.boardNameIsBelowMaxLength(it) })
        // The check is case- and space-sensitive: only the exact "Ambient" clashes, and the
        // lower-case and trailing-space forms count as unique.
        assertEquals(listOf(false, true, true), listOf("Ambient", "ambient", "Ambient ").map { a.boardNameIsUnique(it) })
    }
}
