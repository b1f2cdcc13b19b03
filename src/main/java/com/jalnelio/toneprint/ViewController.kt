/*
 * Runs the main navigator screen: a toolbar, a carousel of list pages and the detail, board,
 * editor and settings panes, all held as child fragments and found again by their string tags.
 * Native (JNI) functions hand back JSON strings, and parseJSONToArray turns them into Base lists
 * for the lists and the detail view. Device and native events arrive through the public on*
 * methods, which return early while the fragment is detached and otherwise pass the event to the
 * tagged child fragment. Boolean flags record which pane is open, and back handling, menu
 * visibility and tab titles all depend on them. Popups requested while detached wait in popupStack
 * until onResume shows them.
 */
package com.jalnelio.toneprint

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import java.util.ArrayList
import java.util.Timer
import java.util.TimerTask
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ViewController : Fragment() {
    /**
     * Set in onCreateView; later methods dereference it with !!, so they must only run after the
     * view has been created.
     */
    var rootView: View? = null

    /**
     * Cached title, applied again in onCreateView and onResume because the toolbar is inflated
     * anew each time; onTabChange and setTitle keep it up to date.
     */
    var toolbarTitle: String = ""
    /**
     * Index of the carousel page on screen, using the numbering in onTabChange (0 user, 1 artist,
     * 2 templates, 3 favorites, 4 boards). closeEditor and closeSettings pass it back to
     * onTabChange to restore the page title.
     */
    var currentSelectedPage = 1
    /**
     * Captured in onPrepareOptionsMenu; the show*MenuItem helpers dereference it with !!, so they
     * throw if called before the menu has been prepared.
     */
    private var optionsMenu: Menu? = null
    /**
     * Connection state last seen; onMidiDeviceDisconnected only animates and tears down panes when
     * this was true, so a second disconnect event does not repeat that work.
     */
    private var wereConnected = false
    /**
     * These four flags mirror which panes were added or removed. They are not read back from the
     * fragment manager, so every transaction that adds or removes one of those fragments must also
     * update its flag.
     */
    private var settingsViewActive = false
    private var editorViewActive = false
    private var toneprintDetailViewActive = false
    private var boardDetailViewActive = false
    /**
     * Counts back presses the carousel did not consume. It is volatile because the exitCountTimer
     * thread resets it to 0.
     */
    @Volatile private var exitCount = 0
    /**
     * The second argument makes the timer a daemon thread, so it does not keep the process alive.
     */
    private var exitCountTimer = Timer("ExitCountTimer", true)
    /**
     * Base last fetched from native for the detail pane; showDetailView does nothing while it is
     * null.
     */
    var toneprint: Base? = null
    /**
     * Preset reported by onPresetChanged, -1 until then and again after a disconnect;
     * showAlertDialog passes it to native to decide whether the select dialog is shown.
     */
    private var presetSelected = -1
    /**
     * When false, onBackPressed ignores presses unless called with force = true.
     */
    private var uiEnabled = true
    /**
     * When set, closing settings resets the native views to root, rebuilds the carousel and then
     * clears the flag.
     */
    var settingsPageFlag = false

    /**
     * createEditorContent opens the editor only while this is true and the fragment is added.
     */
    var showEditor : Boolean = false
    /**
     * True while page 4 is current. It makes onTabChange call leaveBoardMode only on the first
     * change away from that page, and it gates onBoardSignalChainDirectionChanged.
     */
    var isInBoardMode: Boolean = false

    /**
     * Popups requested while the fragment was not added, stored with an identifier and an
     * argument. onResume shows them in insertion order and then empties the list.
     */
    val popupStack = ArrayList<PopupInfo>()

    /**
     * Inflates the layout and installs its toolbar as the action bar of the host, which the cast
     * requires to be a MainActivity. setHasOptionsMenu(true) is what gets onPrepareOptionsMenu
     * called, and that call supplies optionsMenu.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val rootView = inflater.inflate(R.layout.activity_navigator, container, false)
        this.rootView = rootView

        //adds our toolbar
        val toneprintToolbar = rootView!!.findViewById<Toolbar>(R.id.toolbar)
        (context as MainActivity).setSupportActionBar(toneprintToolbar)
        toneprintToolbar.title = toolbarTitle
        setHasOptionsMenu(true)

        return this.rootView
    }

    /**
     * Applies the cached title again, shows the preset dialog when a connected device has more
     * than one user slot, then replays queued popups. An UnsatisfiedLinkError from the native
     * calls is passed to MainActivity.JNILinkError.
     */
    override fun onResume() {
        super.onResume()

        val toneprintToolbar = rootView!!.findViewById<Toolbar>(R.id.toolbar)
        toneprintToolbar.title = toolbarTitle

        try {
            // The && short-circuits, so the slot count is only requested from native while
            // connected.
            if(connected() && getNoOfUserToneprintSlots() > 1) {
                showAlertDialog()
            }
        }
        catch (e: UnsatisfiedLinkError) {
            (activity as MainActivity).JNILinkError()
        }

        // Show the popups queued while the fragment was detached
        for (popup in popupStack) {
            // Popups are matched by identifier string; an identifier matching none of these three
            // is dropped by the clear() below.
            if(popup.identifier == "syncError") {
                syncError()
            }
            if(popup.identifier == "productNeedsUpdate") {
                productNeedsUpdatePopup()
            }
            if(popup.identifier == "whatsNewInThisVersionDialog") {
                showWhatsNewInThisVersionDialog(popup.argument)
            }
        }
        // isAdded is true during onResume, so the replayed calls show their dialogs instead of
        // queueing themselves again; clearing afterwards therefore loses nothing that was listed.
        popupStack.clear()
    }

    /**
     * retainInstance keeps this instance, with its flags and popupStack, across activity
     * recreation. The initial connection state and the carousel are set up before super.onCreate;
     * a missing native binding is passed to MainActivity.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        retainInstance = true
        try {
            wereConnected = connected()
            initScreen()
        } catch (e: UnsatisfiedLinkError) {
            (activity as MainActivity).JNILinkError()
        }
        super.onCreate(savedInstanceState)
    }

    /**
     * Stores the menu for the show*MenuItem helpers and restores the editor's save item whenever
     * the menu is prepared again.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        optionsMenu = menu
        if (editorViewActive) {
            showEditorMenuItems(true)
        }
    }

    /**
     * When no editor is open, the detail pane is removed and added again so it follows the new
     * layout; showDetailView only adds it if the new layout has detail_container.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        if(!editorViewActive) {
            closeDetailView()
            showDetailView()
        }
        super.onConfigurationChanged(newConfig)
    }

    /**
     * Expects an object with a "Content type" string and an "Items" array. Each item becomes a
     * Base built with that content type, filled from its object and given its index as rowNumber,
     * so three items get rows 0, 1 and 2. A JSONException is printed and the items parsed so far
     * are returned: bad top-level JSON gives an empty list, and a failure at index 2 gives rows 0
     * and 1.
     */
    private fun parseJSONToArray(jsonFileString: String): ArrayList<Base> {
        val base = ArrayList<Base>()
        try {
            val obj = JSONObject(jsonFileString)
            val contentType = obj.getString("Content type")
            val jArray: JSONArray = obj.getJSONArray("Items")
            for (i in 0 until jArray.length()) {
                val objJSON = jArray.getJSONObject(i)
                val item = Base(contentType)
                item.parseJSONObject(objJSON)
                item.rowNumber = i
                base.add(item)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return base
    }

    /**
     * The JSON comes from native rowSelected for the given row and y position; navigateByRow
     * always passes 0 for yPos.
     */
    private fun getLibraryFromNativeByRow(row: Int, yPos: Int): ArrayList<Base> {
        return parseJSONToArray(rowSelected(row, yPos))
    }

    /**
     * This getter and the four below each ask native for one list type's JSON and parse it;
     * refreshList picks one per ListType.
     */
    fun getLibraryFromNative(): ArrayList<Base> {
        return parseJSONToArray(navigateLibraryButtonPressed())
    }

    fun getUserFromNative(): ArrayList<Base> {
        return parseJSONToArray(navigateUserButtonPressed())
    }

    fun getTemplatesFromNative(): ArrayList<Base> {
        return parseJSONToArray(navigateTemplatesButtonPressed())
    }

    fun getFavoritesFromNative(): ArrayList<Base> {
        return parseJSONToArray(navigateFavoritesButtonPressed())
    }

    fun getBoardsFromNative(): ArrayList<Base> {
        return parseJSONToArray(navigateBoardsButtonPressed())
    }

    /**
     * Replaces nav_container with a new CarouselFragment tagged CAROUSEL_FRAGMENT, the tag every
     * other method uses to find it. commit() is asynchronous, so the new carousel cannot be found
     * by tag until the transaction runs.
     */
    private fun initScreen() {
        val pagerFragment: Fragment = CarouselFragment()
        val fragmentManager = childFragmentManager
        val ft = fragmentManager
                .beginTransaction()
        ft.setCustomAnimations( R.anim.abc_slide_in_bottom, R.anim.abc_slide_out_bottom)
        ft.replace(R.id.nav_container, pagerFragment, "CAROUSEL_FRAGMENT")
        ft.commit()
        // Same preset-dialog check as in onResume.
        if(connected() && getNoOfUserToneprintSlots() > 1) {
            showAlertDialog()
        }
    }

    /**
     * Asks native whether presetSelected is on a user TonePrint slot. If it is not, a
     * TonePrintSelectDialog is shown, and the tag lookup keeps it to one instance. If it is, any
     * open dialog is dismissed.
     */
    private fun showAlertDialog() {
        if(!getPresetSelectorValueIsOnUserTonePrintSlot(presetSelected)) {
            val fm = childFragmentManager
            var dialog = fm.findFragmentByTag("toneprintAlertDialog")
            if (dialog == null) {
                dialog = TonePrintSelectDialog()
                dialog.show(fm, "toneprintAlertDialog")
            }
        }
        else {
            val fm = childFragmentManager
            var dialog = fm.findFragmentByTag("toneprintAlertDialog")
            dialog?.let {
                (dialog as TonePrintSelectDialog).dismiss()
            }
        }
    }

    /**
     * Same show-or-dismiss pattern keyed by mode: shown while not in edit mode, dismissed once
     * edit mode is entered.
     */
    private fun showPlayEditDialog(isInEditMode: Boolean) {
        if(!isInEditMode) {
            val fm = childFragmentManager
            var dialog = fm.findFragmentByTag("playEditAlertDialog")
            if (dialog == null) {
                dialog = PlayEditAlertDialog()
                dialog.show(fm, "playEditAlertDialog")
            }
        }
        else {
            val fm = childFragmentManager
            var dialog = fm.findFragmentByTag("playEditAlertDialog")
            dialog?.let {
                (dialog as PlayEditAlertDialog).dismiss()
            }
        }
    }

    /**
     * Shown at most once per tag; onMidiDeviceDisconnected is where it gets dismissed.
     */
    private fun showSyncErrorDialog() {
        val fm = childFragmentManager
        var dialog = fm.findFragmentByTag("syncErrorAlertDialog")
        if (dialog == null) {
            dialog = SyncErrorAlertDialog()
            dialog.show(fm, "syncErrorAlertDialog")
        }
    }

    /**
     * Shown at most once per tag; nothing in this class dismisses it.
     */
    private fun showProductNeedsUpdateDialog() {
        val fm = childFragmentManager
        var dialog = fm.findFragmentByTag("productNeedsUpdateDialog")
        if (dialog == null) {
            dialog = ProductNeedsUpdateDialog()
            dialog.show(fm, "productNeedsUpdateDialog")
        }
    }

    /**
     * Fetches the toneprint again (asking native to send it to the pedal) and pushes it into an
     * open detail pane. Then it finds the list fragment for the carousel's current page by tag
     * suffix, so currentItem 3 matches a tag ending in "3", follows the first child fragment down
     * to the innermost one and tells that one the connection changed.
     */
    private fun redrawListAndDetailViews() {

        val detailFrag = childFragmentManager.findFragmentByTag("TONEPRINT_FRAGMENT")
        if (detailFrag != null) {
            val toneprintFromNative = refreshToneprintView(true)
            if(toneprintFromNative != null) {
                val toneprintView = detailFrag as ToneprintView
                toneprintView.setBase(toneprintFromNative)
                toneprintView.deviceConnectionChanged()
            }
        }

        val pagerFrag = childFragmentManager.findFragmentByTag("CAROUSEL_FRAGMENT")
        if (pagerFrag is CarouselFragment) {
            val tempFrag = pagerFrag.childFragmentManager.fragments
            val len = tempFrag.size
            for (f in 0 until len) {
                if (tempFrag[f] is ListFragment) {
                    // A null tag makes the safe call yield null, so the !! requires every
                    // ListFragment child of the carousel to carry a tag.
                    if (tempFrag[f].tag?.endsWith(pagerFrag.pager!!.currentItem.toString())!!) {
                        var listFragment : Fragment
                        listFragment = tempFrag[f]
                        // The innermost fragment reached is cast to ListFragment, so that nesting
                        // must end in one.
                        while(listFragment.childFragmentManager.fragments.size > 0) {
                            listFragment = listFragment.childFragmentManager.fragments[0]
                        }
                        (listFragment as ListFragment).deviceConnectionChanged()
                    }
                }
            }
        }
    }

    /**
     * clDisabled is an overlay. When disabled it is made visible and clickable so it takes the
     * screen's touches, and it fades in; when enabled it is hidden. Layouts without it are left
     * alone.
     */
    private fun enableUI(enabled: Boolean) {
        val layout = view!!.findViewById<View>(R.id.clDisabled) ?: return
        if(enabled) {
            view!!.findViewById<ConstraintLayout>(R.id.clDisabled)?.visibility = View.GONE
            view!!.findViewById<ConstraintLayout>(R.id.clDisabled)?.isClickable = false
        }
        else {
            view!!.findViewById<ConstraintLayout>(R.id.clDisabled)?.visibility = View.VISIBLE
            view!!.findViewById<ConstraintLayout>(R.id.clDisabled)?.isClickable = true
            val fadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_in)
            view!!.findViewById<ConstraintLayout>(R.id.clDisabled)?.startAnimation(fadeInAnimation)
        }
    }

    /**
     * Tells native the editor is shown and adds an EditorFragment tagged EDITOR_FRAGMENT. With a
     * detail_container (two-pane layout) it goes there and hides search only in portrait.
     * Otherwise it covers nav_container, and search and settings are both hidden.
     */
    @SuppressLint("CommitTransaction")
    fun startEditor() {
        setCurrentGroupStateSetShowEditor(true)
        editorViewActive = true

        val editorFragment: Fragment = EditorFragment()
        val fragmentManager = childFragmentManager
        val ft = fragmentManager
                .beginTransaction()
        ft.setCustomAnimations( R.anim.popup_in, R.anim.popup_out)
        if (rootView!!.findViewById<View>(R.id.detail_container) != null) {
            ft.add(R.id.detail_container, editorFragment, "EDITOR_FRAGMENT")
            editorViewActive = true

            if(resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                showSearchMenuItem(false)
            }
        } else {
            ft.add(R.id.nav_container, editorFragment, "EDITOR_FRAGMENT")
            showSearchMenuItem(false)
            showSettingsMenuItem(false)
        }
        // The transaction runs later, but the menu changes below apply at once and need
        // optionsMenu to be set.
        ft.commit()
        showEditorMenuItems(true)
    }

    private external fun setCurrentGroupStateSetShowEditor(showEditor: Boolean)

    /**
     * Clears the flag first, even when no editor fragment exists. commitAllowingStateLoss lets the
     * removal go through after the host has saved its state. The native editor flag is only
     * cleared while connected. Then the ToneprintView in the detail pane, or every ToneprintView
     * in the carousel, is told to stop editing.
     */
    fun closeEditor() {
        editorViewActive = false
        val frag = childFragmentManager.findFragmentByTag("EDITOR_FRAGMENT")
        if (frag != null) {
            val fragmentManager = childFragmentManager
            val ft = fragmentManager
                    .beginTransaction()
            ft.remove(frag).commitAllowingStateLoss()

            if(connected()) setCurrentGroupStateSetShowEditor(false)

            // This must follow the flag being cleared, because onTabChange only rewrites the title
            // when no editor is active.
            onTabChange(currentSelectedPage)

            val pagerFrag = childFragmentManager.findFragmentByTag("CAROUSEL_FRAGMENT")
            if (pagerFrag != null) {
                val pager = pagerFrag as CarouselFragment
                if(toneprintDetailViewActive) {
                    val tpFrag = childFragmentManager.findFragmentByTag("TONEPRINT_FRAGMENT")
                    if (tpFrag != null) {
                        val toneprintFrag = tpFrag as ToneprintView
                        toneprintFrag.stopEditor()
                    }
                }
                else {
                    val fragList = pager.getToneprintFragments()
                    for (tpFrag in fragList)
                        tpFrag.stopEditor()
                }
            }

            showSettingsMenuItem(true)
            showEditorMenuItems(false)
        }
    }

    /**
     * Opens the editor only when the fragment is attached and showEditor has been set.
     */
    fun createEditorContent() {
        if(isAdded && showEditor) {
            startEditor()
        }
    }

    /**
     * Builds a ToneprintView for the current toneprint and acts only when the layout has
     * detail_container. On tablets it first removes any editor and detail fragments; on phones it
     * pops detail panes with forced back presses. commitNow adds the new pane at once, so it can
     * be found by tag right after this call.
     */
    @SuppressLint("CommitTransaction")
    fun showDetailView() {
        val fragmentManager = childFragmentManager
        val ft = fragmentManager
                .beginTransaction()
        val toneprintView = ToneprintView()
        if(toneprint != null) {
            toneprintView.setBase(toneprint!!)
            if (rootView!!.findViewById<View>(R.id.detail_container) != null) {
                if (resources.getBoolean(R.bool.is_tablet)) {
                    var editorFrag = fragmentManager.findFragmentByTag("EDITOR_FRAGMENT")
                    if (editorFrag != null) {
                        childFragmentManager.beginTransaction().remove(editorFrag).commit()
                        // Clearing this lets the add below go ahead on tablets even when an editor
                        // was open.
                        editorViewActive = false
                    }
                    var tpFrag = fragmentManager.findFragmentByTag("TONEPRINT_FRAGMENT")
                    if (tpFrag != null) {
                        childFragmentManager.beginTransaction().remove(tpFrag).commit()
                        toneprintDetailViewActive = false
                    }
                }
                else{
                    // Remove every TonePrint View from the backstack
                    while(toneprintDetailViewActive && onBackPressed(true));
                }
                // On phones an open editor stops the detail pane from being added, and the flags
                // and menus stay as they are.
                if(!editorViewActive) {
                    ft.add(R.id.detail_container, toneprintView, "TONEPRINT_FRAGMENT")
                    ft.commitNow()
                    showSearchMenuItem(resources.getBoolean(R.bool.is_tablet))
                    showSettingsMenuItem(!settingsViewActive)
                    showEditorMenuItems(editorViewActive)
                    toneprintDetailViewActive = true
                }
            } else {
                // A single-pane layout has no detail slot, so only search is hidden.
                showSearchMenuItem(false)
            }
        }
    }

    /**
     * Always adds the board pane to detail_container. On tablets it first removes any editor,
     * detail and earlier board panes through the helpers, which reset their flags; on phones it
     * pops detail panes with forced back presses.
     */
    @SuppressLint("CommitTransaction")
    fun showBoardDetailView(base: Base) {
        val fragmentManager = childFragmentManager
        val ft = fragmentManager
                .beginTransaction()
        val boardView = BoardDetailView(base)

        if (resources.getBoolean(R.bool.is_tablet)) {
            if (editorViewActive) {
                removeEditorFragment()
            }
            if (toneprintDetailViewActive) {
                removeToneprintDetailView()
            }
            if (boardDetailViewActive) {
                removeBoardDetailView()
            }
        } else {
            // Remove every TonePrint View from the backstack
            while(toneprintDetailViewActive && onBackPressed(true));
        }
        ft.add(R.id.detail_container, boardView, "BOARD_FRAGMENT").commit()

        showSearchMenuItem(resources.getBoolean(R.bool.is_tablet))
        showSettingsMenuItem(true)
        boardDetailViewActive = true
    }

    /**
     * Asks an open board pane to update its title; does nothing when none is shown.
     */
    fun updateBoardDetailView() {
        val fragmentManager = childFragmentManager
        var bdvFrag = fragmentManager.findFragmentByTag("BOARD_FRAGMENT")
        if (bdvFrag != null) {
            (bdvFrag as BoardDetailView).updateTitle()
        }
    }

    /**
     * Removes the tagged detail pane if present. Otherwise it removes each ToneprintView the
     * carousel adapter holds, each in its own state-loss-tolerant transaction. The flag is cleared
     * either way.
     */
    private fun closeDetailView() {
        val fragmentManager = childFragmentManager
        var tpFrag = fragmentManager.findFragmentByTag("TONEPRINT_FRAGMENT")
        if (tpFrag != null) {
            val ft = fragmentManager.beginTransaction()
            ft.remove(tpFrag).commit()
        } else {
            val pagerFrag = fragmentManager.findFragmentByTag("CAROUSEL_FRAGMENT")
            if (pagerFrag is CarouselFragment) {
                val carouselAdapter = pagerFrag.adapter
                val tpFragments = carouselAdapter!!.findToneprintViews()
                if (!tpFragments.isEmpty()) {
                    for (frag in tpFragments) {
                        val ft = fragmentManager.beginTransaction()
                        ft.remove(frag).commitAllowingStateLoss()
                    }
                }
            }
        }
        toneprintDetailViewActive = false
    }

    /**
     * The flag is only cleared when an editor fragment was actually found.
     */
    fun removeEditorFragment () {
        val frag = childFragmentManager.findFragmentByTag("EDITOR_FRAGMENT")
        if(frag != null) {
            val fragmentManager = childFragmentManager
            val ft = fragmentManager.beginTransaction()
            ft.remove(frag).commit()
            editorViewActive = false
        }
    }

    /**
     * Like removeEditorFragment, but for the detail pane and its flag.
     */
    fun removeToneprintDetailView () {
        val frag = childFragmentManager.findFragmentByTag("TONEPRINT_FRAGMENT")
        if(frag != null) {
            val fragmentManager = childFragmentManager
            val ft = fragmentManager.beginTransaction()
            ft.remove(frag).commit()
            toneprintDetailViewActive = false
        }
    }

    /**
     * Like removeEditorFragment, but for the board pane and its flag.
     */
    fun removeBoardDetailView() {
        val frag = childFragmentManager.findFragmentByTag("BOARD_FRAGMENT")
        if(frag != null) {
            val fragmentManager = childFragmentManager
            val ft = fragmentManager.beginTransaction()
            ft.remove(frag).commit()
            boardDetailViewActive = false
        }
    }

    /**
     * Sets the title to "Settings" and adds a SettingsFragment to settings_container, or over
     * nav_container when the layout lacks one. The search, settings and save menu items are hidden
     * until closeSettings restores them.
     */
    fun startSettings() {
        settingsViewActive = true
        setTitle("Settings")
        val settingsFragment: Fragment = SettingsFragment()
        val fragmentManager = childFragmentManager
        val ft = fragmentManager
                .beginTransaction()
        ft.setCustomAnimations( R.anim.slide_in_bottom, R.anim.slide_out_bottom)
        if (rootView!!.findViewById<View>(R.id.settings_container) != null) {
            ft.add(R.id.settings_container, settingsFragment, "SETTINGS_FRAGMENT")
        } else {
            ft.add(R.id.nav_container, settingsFragment, "SETTINGS_FRAGMENT")
        }
        ft.commit()
        showSearchMenuItem(false)
        showSettingsMenuItem(false)
        showEditorMenuItems(false)
    }

    /**
     * Does nothing unless settings are open. onTabChange runs first to replace the "Settings"
     * title with the page title. The save item comes back only if an editor is still open
     * underneath. If settingsPageFlag is set, native views go back to root and a fresh carousel
     * replaces the old one.
     */
    private fun closeSettings() {
        if(settingsViewActive) {
            onTabChange(currentSelectedPage)

            settingsViewActive = false
            val frag = childFragmentManager.findFragmentByTag("SETTINGS_FRAGMENT")
            if (frag != null) {
                val fragmentManager = childFragmentManager
                val ft = fragmentManager.beginTransaction()
                ft.setCustomAnimations( R.anim.slide_in_bottom, R.anim.slide_out_bottom)
                ft.remove(frag).commit()
            }
            showSearchMenuItem(true)
            showSettingsMenuItem(true)
            showEditorMenuItems(editorViewActive)
            //Reset to root views
            if(settingsPageFlag) {
                resetAllViewsToRoot()
                initScreen()
                settingsPageFlag = false
            }
        }
    }

    /**
     * Sets the title from the page index unless an editor is open, in which case the title stays;
     * an index outside 0..4 also keeps it. Example: moving from page 4 to page 2 sets "Templates",
     * clears isInBoardMode and calls leaveBoardMode once.
     */
    fun onTabChange(newPageNum: Int) {
        currentSelectedPage = newPageNum
        val toneprintToolbar = rootView!!.findViewById<Toolbar>(R.id.toolbar)
        if(!editorViewActive) {
            toolbarTitle = when (newPageNum) {
                0 -> "User TonePrints"
                1 -> "Artist TonePrints"
                2 -> "Templates"
                3 -> "Favorites"
                4 -> "Boards"
                else -> toolbarTitle
            }
        }
        toneprintToolbar.title = toolbarTitle

        // Page 4 is the boards page
        if (newPageNum == 4) {
            isInBoardMode = true
            if (this.connected()) {
                this.enterBoardMode()
                onEnterBoardModeCommandSent()
            }
            refreshList(ListType.Boards)
        } else if (isInBoardMode) {
            isInBoardMode = false
            leaveBoardMode()
        }
    }

    /**
     * Also stores the title so onCreateView and onResume can apply it again.
     */
    fun setTitle(title: String) {
        val toneprintToolbar = rootView!!.findViewById<Toolbar>(R.id.toolbar)
        toolbarTitle = title
        toneprintToolbar?.title = title
    }

    /**
     * Falls back to "TonePrint" when the toolbar or its title is missing.
     */
    fun getTitle(): String {
        val toneprintToolbar = rootView!!.findViewById<Toolbar>(R.id.toolbar)
        if(toneprintToolbar != null && toneprintToolbar.title != null)
            return toneprintToolbar.title.toString()
        else
            return "TonePrint"
    }

    /**
     * Along with the next two helpers, this needs optionsMenu to be prepared and skips items
     * missing from the menu.
     */
    private fun showSearchMenuItem(shouldBeVisible: Boolean) {
        val item = optionsMenu!!.findItem(R.id.action_search)
        item?.isVisible = shouldBeVisible
    }

    private fun showSettingsMenuItem(shouldBeVisible: Boolean) {
        val item = optionsMenu!!.findItem(R.id.action_settings)
        item?.isVisible = shouldBeVisible
    }

    /**
     * In portrait, showing the save item also hides search; hiding it leaves search as it is.
     */
    private fun showEditorMenuItems(shouldBeVisible: Boolean) {
        val itemShare = optionsMenu!!.findItem(R.id.action_save_toneprint)
        itemShare?.isVisible = shouldBeVisible
        if(resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if(shouldBeVisible) {
                showSearchMenuItem(false)
            }
        }
    }


    /**
     * Checks panes in priority order: settings, then editor, then the phone detail pane, then the
     * phone board pane, then the carousel. Returns false only when the editor has unsaved changes
     * and its close alert is shown; every other path returns true, including a press ignored
     * because the UI is disabled. force = true is used by the detail-clearing loops.
     */
    fun onBackPressed(force: Boolean = false): Boolean {
        if(uiEnabled || force) {
            if (settingsViewActive) {
                val settings =
                    childFragmentManager.findFragmentByTag("SETTINGS_FRAGMENT")
                if (settings is SettingsFragment) {
                    closeSettings()
                }
            } else if (childFragmentManager.findFragmentByTag("EDITOR_FRAGMENT") != null && editorViewActive) {
                val edit = childFragmentManager.findFragmentByTag("EDITOR_FRAGMENT")
                if (edit is EditorFragment) {
                    val changedSettings = edit.somethingChanged
                    if (!changedSettings) {
                        closeEditor()
                    } else {
                        edit.popupEditorCloseAlert()
                        return false
                    }
                }
            } else {
                // Only phones close the detail pane with back; on tablets it stays beside the
                // list.
                if (childFragmentManager.findFragmentByTag("TONEPRINT_FRAGMENT") != null && !resources.getBoolean(R.bool.is_tablet)) {
                    var tpFrag = childFragmentManager.findFragmentByTag("TONEPRINT_FRAGMENT")
                    if (tpFrag is ToneprintView) {
                        val fragmentManager = childFragmentManager
                        val ft = fragmentManager.beginTransaction()
                        ft.remove(tpFrag).commit()
                        toneprintDetailViewActive = false
                    }
                } else if(childFragmentManager.findFragmentByTag("BOARD_FRAGMENT") != null && !resources.getBoolean(R.bool.is_tablet)) {
                    removeBoardDetailView()
                }
                else {
                    // The carousel gets the press first. If it does not consume it, the first
                    // press shows a toast and resets the count after 2000 ms, and a second press
                    // inside that window sends the HOME intent. Example: presses at 0 s and 1.5 s
                    // go home; presses at 0 s and 2.5 s show the toast twice.
                    val pager = childFragmentManager.findFragmentByTag("CAROUSEL_FRAGMENT")
                    if (pager != null) {
                        val consumed = (pager as CarouselFragment).onBackPressed()
                        if (consumed) {
                            showSearchMenuItem(true)
                            exitCount = 0
                        } else {
                            exitCount++
                            when (exitCount) {
                                1 -> {
                                    Toast.makeText(context, R.string.ExitString, Toast.LENGTH_SHORT).show()
                                    exitCountTimer.schedule(object : TimerTask() {
                                        override fun run() {
                                            exitCount = 0
                                        }
                                    }, 2000)
                                }
                                2 -> {
                                    val startMain = Intent(Intent.ACTION_MAIN)
                                    startMain.addCategory(Intent.CATEGORY_HOME)
                                    startActivity(startMain)
                                }
                            }
                        }
                    }
                }
                // Search comes back after any back press that did not go to settings or the
                // editor.
                showSearchMenuItem(true)
            }
        }
        return true
    }


    /**
     * Returns the first item of the native detail JSON, or null when it is empty or fails to
     * parse; the flag is passed on to native.
     */
    fun refreshToneprintView(sendToneprintToPedal: Boolean): Base? {
        val parsedBase = parseJSONToArray(refreshDetailView(sendToneprintToPedal))
        return if(!parsedBase.isEmpty()) {
            parsedBase.first()
        } else
            null
    }

    // Collapse every row of the User and Boards lists except the given one
    fun closeAllExcept(viewHolder: RecyclerView.ViewHolder) {
        val pagerFrag = childFragmentManager.findFragmentByTag("CAROUSEL_FRAGMENT")
        if (pagerFrag is CarouselFragment) {
            // Every fragment from getListFragments is cast to ListFragment.
            val fragList = pagerFrag.getListFragments()
            for (f in fragList) {
                val frag = f as ListFragment
                if (frag.type == ListType.User || frag.type == ListType.Boards) {
                    frag.closeAllExcept(viewHolder)
                }
            }
        }
    }

    /**
     * Passed on only when the tagged fragment really is an EditorFragment.
     */
    fun modifierControlledParameterHasChanged() {
        val editorFrag = childFragmentManager.findFragmentByTag("EDITOR_FRAGMENT")
        if(editorFrag != null && editorFrag is EditorFragment) {
            editorFrag.modifierControlledParameterHasChanged()
        }
    }

    // Asks the native side to select the toneprint with the given id
    fun setToneprint(toneprint_id: String) {
        setSelectedToneprint(toneprint_id)
    }

    /**
     * Row navigation always passes 0 as the y position.
     */
    fun navigateByRow(row: Int): ArrayList<Base> {
        return getLibraryFromNativeByRow(row, 0)
    }

    /**
     * Parses the list native returns after navigating back.
     */
    fun getNavigateBackButtonPressed(): ArrayList<Base> {
        return parseJSONToArray(navigateBackButtonPressed())
    }

    /**
     * No id is passed; native works out which item to add or remove.
     */
    fun toggleFavorites(isSelected: Boolean) {
        if (isSelected) addToFavorites()
        else removeFromFavorites()
    }

    /**
     * Refreshes only the list fragment of the page on screen, and only when its type equals the
     * one asked for; native is queried only on that match. Example: refreshList(Favorites) while
     * the User page is on screen changes nothing.
     */
    fun refreshList(type: ListType) {
        val pagerFrag = childFragmentManager.findFragmentByTag("CAROUSEL_FRAGMENT") as? CarouselFragment
        if(pagerFrag != null) {
            val tempFrag = pagerFrag.childFragmentManager.fragments
            val len = tempFrag.size
            for (f in 0 until len) {
                if (tempFrag[f] is ListFragment) {
                    if (tempFrag[f].tag?.endsWith(pagerFrag.pager!!.currentItem.toString())!!) {
                        val frag = tempFrag[f] as ListFragment
                        if (frag.type == type) {
                            val newList = when (type) {
                                ListType.User -> {
                                    getUserFromNative()
                                }
                                ListType.Library ->{
                                    getLibraryFromNative()
                                }
                                ListType.Templates ->{
                                    getTemplatesFromNative()
                                }
                                ListType.Favorites ->{
                                    getFavoritesFromNative()
                                }
                                ListType.Boards ->{
                                    getBoardsFromNative()
                                }
                            }
                            (tempFrag[f] as ListFragment).refreshListContent(newList)
                        }
                    }
                }
            }
        }
    }

    private external fun addToFavorites()
    private external fun removeFromFavorites()

    /**
     * Plays the connect icon animation and hides the icon when it ends, then checks the preset
     * dialog (with no connection check here) and redraws the lists and detail only while
     * connected. Ignored while detached.
     */
    fun onMidiDeviceConnected() {
        if(!isAdded) return
        val isConnectedStatus = rootView!!.findViewById<ImageView>(R.id.ivConnect)
        val zoomInAndFadeOutAnimation = AnimationUtils.loadAnimation(context, R.anim.zoom_in_fade_out)
        isConnectedStatus.visibility = View.VISIBLE
        isConnectedStatus.startAnimation(zoomInAndFadeOutAnimation)
        zoomInAndFadeOutAnimation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationRepeat(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) {
                isConnectedStatus.visibility = View.INVISIBLE
            }
        })
        if(getNoOfUserToneprintSlots() > 1) {
            showAlertDialog()
        }
        //redraw the list & detail views here
        if(connected()) {
            redrawListAndDetailViews()
        }
        wereConnected = true
    }

    /**
     * Animation and pane teardown happen only on a change from connected. The three device dialogs
     * are closed and the preset is reset on every call, and an open settings pane updates its
     * text.
     */
    fun onMidiDeviceDisconnected() {
        if(!isAdded) return
        if(wereConnected) {
            val isConnectedStatus = rootView!!.findViewById<ImageView>(R.id.ivConnect)
            val zoomOutAndFadeIn = AnimationUtils.loadAnimation(context, R.anim.zoom_out_fade_in)
            isConnectedStatus.visibility = View.VISIBLE
            isConnectedStatus.startAnimation(zoomOutAndFadeIn)
            zoomOutAndFadeIn.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {}
                override fun onAnimationRepeat(animation: Animation) {}
                override fun onAnimationEnd(animation: Animation) {
                    isConnectedStatus.visibility = View.INVISIBLE
                }
            })

            //redraw the list view here
            closeEditor()
            removeBoardDetailView()
            redrawListAndDetailViews()
            updateNoToneprintText()
        }
        //close the preset dialog if opened
        var dialog = childFragmentManager.findFragmentByTag("toneprintAlertDialog")
        dialog?.let {
            (dialog as TonePrintSelectDialog).dismiss()
        }
        //close the play edit dialog if opened
        var dialog2 = childFragmentManager.findFragmentByTag("playEditAlertDialog")
        dialog2?.let {
            (dialog2 as PlayEditAlertDialog).dismiss()
        }
        //close the sync error dialog if opened
        var dialog3 = childFragmentManager.findFragmentByTag("syncErrorAlertDialog")
        dialog3?.let {
            (dialog3 as SyncErrorAlertDialog).dismiss()
        }
        wereConnected = false
        presetSelected = -1 // Reset the preset selector
        val frag = childFragmentManager.findFragmentByTag("SETTINGS_FRAGMENT")
        if (frag != null) {
            (frag as SettingsFragment).updateTextData()
        }
    }

    /**
     * This and the editor forwarders that follow return when detached, then pass the event to the
     * tagged editor if present; the cast requires that tag to hold an EditorFragment.
     */
    fun refreshOneParameter(fxId: Int, parId: Int) {
        if(!isAdded) return
        val frag = childFragmentManager.findFragmentByTag("EDITOR_FRAGMENT")
        if (frag != null) {
            (frag as EditorFragment).refreshOneParameter(fxId, parId)
        }
    }

    /**
     * Asks an open editor to refresh its controls.
     */
    fun refreshControls() {
        if(!isAdded) return
        val frag = childFragmentManager.findFragmentByTag("EDITOR_FRAGMENT")
        if (frag != null) {
            (frag as EditorFragment).refreshControls()
        }
    }

    /**
     * Passes the event to an open settings pane, which must be a SettingsFragment.
     */
    fun onSerialNumberReceivedMessage() {
        if(!isAdded) return
        val frag = childFragmentManager.findFragmentByTag("SETTINGS_FRAGMENT")
        if (frag != null) {
            (frag as SettingsFragment).onSerialNumberReceivedMessage()
        }
    }

    /**
     * Passes gain-curve data arrival on to an open editor.
     */
    fun onGainCurvesReceivedMessage() {
        if(!isAdded) return
        val frag = childFragmentManager.findFragmentByTag("EDITOR_FRAGMENT")
        if (frag != null) {
            (frag as EditorFragment).onGainCurvesReceived()
        }
    }

    /**
     * Passes the expression pedal ADC value event on to an open editor.
     */
    fun onExpressionPedalADCValueReceivedMessage() {
        if(!isAdded) return
        val frag = childFragmentManager.findFragmentByTag("EDITOR_FRAGMENT")
        if (frag != null) {
            (frag as EditorFragment).onExpressionPedalADCValueReceivedMessage()
        }
    }

    /**
     * Passes the pedal mapping curves event on to an open editor.
     */
    fun onExpressionPedalMappingCurvesReceived() {
        if(!isAdded) return
        val frag = childFragmentManager.findFragmentByTag("EDITOR_FRAGMENT")
        if (frag != null) {
            (frag as EditorFragment).onExpressionPedalMappingCurvesReceived()
        }
    }

    /**
     * Passes the potentiometer value change on to an open editor.
     */
    fun onPotentiometerValuesChanged() {
        if(!isAdded) return
        val frag = childFragmentManager.findFragmentByTag("EDITOR_FRAGMENT")
        if (frag != null) {
            (frag as EditorFragment).potentiometerValuesChanged()
        }
    }

    /**
     * Stores the preset and checks the select dialog again; with one or no user slots, nothing is
     * shown or dismissed.
     */
    fun onPresetChanged(presetVal: Int) {
        if(!isAdded) return
        presetSelected = presetVal
        if(getNoOfUserToneprintSlots() > 1) {
            showAlertDialog()
        }
    }

    /**
     * Calls refreshList for every ListType, so at most the type matching the page on screen is
     * fetched from native again.
     */
    fun refreshSearch() {
        if(!isAdded) return
        //Refresh the list of every type
        for (type in ListType.values()) {
            refreshList(type)
        }
    }

    /**
     * Passes loading progress to every child of the carousel, each cast to ListFragment.
     */
    fun boardsLoading(sequenceNumber: Int, sequenceTotal: Int) {
        if(!isAdded) return
        var pagerFragment = childFragmentManager.findFragmentByTag("CAROUSEL_FRAGMENT")
        if (pagerFragment is CarouselFragment) {
            val frags = pagerFragment.childFragmentManager.fragments
            for (fragment in frags) {
                (fragment as ListFragment).boardsLoading(sequenceNumber, sequenceTotal)
            }
        }
    }

    /**
     * Passes status parameters on to an open editor.
     */
    fun onStatusParametersReceived() {
        if(!isAdded) return
        var editorFrag = childFragmentManager.findFragmentByTag("EDITOR_FRAGMENT")
        if (editorFrag != null) {
            (editorFrag as EditorFragment).onStatusParametersReceived()
        }
    }

    /**
     * On success the toneprint is fetched without sending it to the pedal and the detail pane is
     * shown; on failure the detail pane is removed. The editor is closed and the empty-content
     * text updated in both cases.
     */
    fun onSetToneprintCommandReceived(toneprintSuccessfullySet: Boolean) {
        if(!isAdded) return
        if (toneprintSuccessfullySet){
            toneprint = refreshToneprintView(false)
            showDetailView()
        } else {
            closeDetailView()
        }
        closeEditor()
        updateNoToneprintText()
    }

    fun favoriteListChanged() {
        refreshList(ListType.Favorites)
    }

    /**
     * In edit mode the play/edit dialog is dismissed; otherwise it is shown.
     */
    fun onPlayEditModeChanged(isInEditMode: Boolean) {
        showPlayEditDialog(isInEditMode)
    }

    fun userToneprintListChanged() {
        refreshList(ListType.User)
    }

    /**
     * Public name for closeEditor.
     */
    fun removeEditor () {
        closeEditor()
    }

    /**
     * Public name for closeDetailView.
     */
    fun removeDetailView () {
        closeDetailView()
    }

    /**
     * Only a successful deletion refreshes the User list.
     */
    fun userToneprintDeleted(uniqueIDForDeletion: String, deletionWasASuccess: Boolean) {
        if (deletionWasASuccess) {
            refreshList(ListType.User)
        }
    }

    /**
     * The new name reaches the editor and the detail pane only when their flags say they are open.
     */
    fun toneprintRenamed(toneprintId: String, toneprintName: String) {
        if(editorViewActive) {
            var editorFrag = childFragmentManager.findFragmentByTag("EDITOR_FRAGMENT")
            if (editorFrag != null) {
                (editorFrag as EditorFragment).updateToneprintName(toneprintId, toneprintName)
            }
        }
        if(toneprintDetailViewActive){
            var TPViewFrag = childFragmentManager.findFragmentByTag("TONEPRINT_FRAGMENT")
            if (TPViewFrag != null) {
                (TPViewFrag as ToneprintView).renameToneprint(toneprintName)
            }
        }

    }

    /**
     * Stores the state for onBackPressed and shows or hides the touch-blocking overlay.
     */
    fun enableUserInterface(shouldBeEnabled: Boolean) {
        uiEnabled = shouldBeEnabled
        enableUI(shouldBeEnabled)
    }

    /**
     * Queued while detached and shown by onResume; shown at once otherwise.
     */
    fun syncError() {
        if(!isAdded) {
            popupStack.add(PopupInfo("syncError", ""))
        }
        else {
            showSyncErrorDialog()
        }
    }

    /**
     * Queued while detached, as syncError is.
     */
    fun productNeedsUpdatePopup() {
        if(!isAdded) {
            popupStack.add(PopupInfo("productNeedsUpdate", ""))
        }
        else {
            showProductNeedsUpdateDialog()
        }
    }

    /**
     * Action 0 closes the editor and detail pane. Action 1 then opens the editor. Action 2 fetches
     * the toneprint, sending it to the pedal, and shows the detail pane. Any other value only
     * updates the empty-content text.
     */
    fun onGroupChange(action: Int) {
        if(!isAdded) return
        when (action) {
            0 -> {
                closeEditor()
                closeDetailView()
            }
            1 -> {
                closeEditor()
                closeDetailView()
                startEditor()
            }
            2 -> {
                closeEditor()
                closeDetailView()
                toneprint = refreshToneprintView(true)
                showDetailView()
            }
        }
        this.updateNoToneprintText()
    }

    /**
     * Runs only while page 0 is current, and then refreshes every User-type list fragment, visible
     * or not.
     */
    fun newUserToneprintAdded() {
        // Page 0 is the user toneprints page
        if (currentSelectedPage == 0) {
            var pagerFrag = childFragmentManager.findFragmentByTag("CAROUSEL_FRAGMENT")
            if (pagerFrag is CarouselFragment) {
                var fragments = pagerFrag.getListFragments()
                for (fragment in fragments) {
                    var listFrag = fragment as ListFragment
                    if (listFrag.type == ListType.User) {
                        listFrag.refreshListContent(getUserFromNative())
                    }
                }
            }
        }
    }

    /**
     * Results other than RESULT_OK are ignored; request codes 160 and 161 are passed on to the
     * open detail pane.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(resultCode != Activity.RESULT_OK)
        {
                return
        }
        when(requestCode){
            160, 161 ->{
                var TPViewFrag = childFragmentManager.findFragmentByTag("TONEPRINT_FRAGMENT")
                if (TPViewFrag != null) {
                    (TPViewFrag as ToneprintView).onActivityResult(requestCode, resultCode, data)
                }
            }
        }
    }

    /**
     * Passes DIP switch changes on to an open editor.
     */
    fun onDipSwitchValuesChanged() {
        if(!isAdded) return
        val frag = childFragmentManager.findFragmentByTag("EDITOR_FRAGMENT")
        if (frag != null) {
            (frag as EditorFragment).onDipSwitchValuesChanged()
        }
    }

    /**
     * Passes expression pedal sense changes on to an open editor.
     */
    fun onExpressionPedalSenseChanged() {
        if(!isAdded) return
        val frag = childFragmentManager.findFragmentByTag("EDITOR_FRAGMENT")
        if (frag != null) {
            (frag as EditorFragment).onExpressionPedalSenseChanged()
        }
    }

    /**
     * Puts the native empty-content message into tvNoToneprint when the layout has it; otherwise
     * shows it as a toast, except while the detail pane is open.
     */
    fun updateNoToneprintText() {
        if(!isAdded) return
        val textContents: TextView? = view?.findViewById(R.id.tvNoToneprint)
        val newText = getEmptyContentViewMessage()
        if (textContents != null) {
            textContents.text = newText
        } else {
            if (!toneprintDetailViewActive) {
                Toast.makeText(context, newText, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * This and the next method form a pair: the boards list is disabled when the enter command is
     * sent and enabled again when its ack arrives.
     */
    fun onEnterBoardModeCommandSent() {
        if(!isAdded) return
        disableListUI(true)
    }

    fun onEnterBoardModeAckReceived() {
        if(!isAdded) return
        disableListUI(false)
    }

    /**
     * Only Boards-type list fragments are disabled or enabled.
     */
    private fun disableListUI(disabled: Boolean) {
        val carouselFrag = childFragmentManager.findFragmentByTag("CAROUSEL_FRAGMENT")
        if (carouselFrag is CarouselFragment) {
            val listFragments = carouselFrag.getListFragments()
            for (fragment in listFragments) {
                var listFrag = fragment as ListFragment
                if (listFrag.type == ListType.Boards) {
                    listFrag.disableListUI(disabled)
                }
            }
        }
    }

    /**
     * Board list refreshes are ignored outside board mode.
     */
    fun onBoardSignalChainDirectionChanged() {
        if (isAdded && isInBoardMode) {
            refreshList(ListType.Boards)
        }
    }

    /**
     * This and the two methods below only show a toast, and skip it while detached.
     */
    fun onDownloadAndUpdateActiveBetaContentDone(){
        if(!isAdded) return
        Toast.makeText(
            context,
            "Download Finished",
            Toast.LENGTH_SHORT
        ).show()
    }

    fun onBetaKeyActivated(){
        if(!isAdded) return
        Toast.makeText(
            context,
            "A new product has been activated for beta.",
            Toast.LENGTH_LONG
        ).show()
    }

    fun onCleanDBandDownloadPublicContentIsDone(){
        if(!isAdded) return
        Toast.makeText(
            context,
            "Clean done.",
            Toast.LENGTH_LONG
        ).show()
    }

    /**
     * Queued with its text while detached. Otherwise a WhatsNewInThisVersionDialog is shown at
     * most once per tag and given the text right after show().
     */
    fun showWhatsNewInThisVersionDialog(whatsNewInThisVersion: String){
        if(!isAdded) {
            popupStack.add(PopupInfo("whatsNewInThisVersionDialog", whatsNewInThisVersion))
        }
        else {
            val fm = childFragmentManager
            var dialog = fm.findFragmentByTag("whatsNewInThisVersionDialog")
            if (dialog == null) {
                dialog = WhatsNewInThisVersionDialog()
                dialog.show(fm, "whatsNewInThisVersionDialog")
                dialog.setWhatsNewDescription(whatsNewInThisVersion)
            }
        }
    }

    //====native methods====
    external fun enterBoardMode()
    /**
     * Called when leaving page 4, without a connection check.
     */
    external fun leaveBoardMode()
    /**
     * Gates the preset dialog, the redraw after connecting and the clearing of the native editor
     * flag.
     */
    external fun connected(): Boolean
    /**
     * Returns JSON in the "Content type"/"Items" shape that parseJSONToArray reads.
     */
    external fun refreshDetailView(sendToneprintToPedal: Boolean): String
    external fun getEmptyContentViewMessage(): String
    /**
     * Returns the list JSON for the selected row.
     */
    external fun rowSelected(row: Int, yPos: Int): String
    /**
     * Called by closeSettings before the carousel is rebuilt.
     */
    external fun resetAllViewsToRoot()
    /**
     * These navigation calls each return list JSON for parseJSONToArray.
     */
    external fun navigateBackButtonPressed(): String
    external fun navigateUserButtonPressed(): String
    external fun navigateLibraryButtonPressed(): String
    external fun navigateTemplatesButtonPressed(): String
    external fun navigateFavoritesButtonPressed(): String
    external fun navigateBoardsButtonPressed(): String
    /**
     * Decides in showAlertDialog whether the select dialog is shown or dismissed.
     */
    external fun getPresetSelectorValueIsOnUserTonePrintSlot(selectedPreset: Int): Boolean
    /**
     * The preset dialog logic only runs when this is greater than 1.
     */
    external fun getNoOfUserToneprintSlots(): Int
    external fun setSelectedToneprint(toneprintId: String)
    external fun getProductNeedsUpdateURL(): String
}
