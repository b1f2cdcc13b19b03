/*
 * Runs the toneprint editor as a tabbed pager. Tab descriptions arrive from native code as JSON,
 * are parsed into TabData and handed to an adapter that builds the child tab fragments. Native
 * functions report which toneprint is selected and do the saving, renaming and storing. Saving
 * goes through popupOverwriteOrSaveAsNewDialog, which either offers overwrite or save-as-new or
 * opens the name dialog directly; saveTonePrintDone checks the name before anything is written.
 * The forwarding methods near the end pass device events on to whichever attached child fragments
 * have the matching type, and the popup fields are kept so onPause can dismiss them.
 */
package com.jalnelio.toneprint

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.EditText
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import org.json.JSONException
import org.json.JSONObject

class EditorFragment : Fragment() {

    /**
     * Native model id, used both for the per-model name uniqueness check and to look up the unique
     * id of a newly saved toneprint.
     */
    external fun getModelId(): Int

    external fun getNameOfModifierTab(idx: Int): String

    external fun getTabs(): String

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // Keeps this fragment instance across configuration changes, so fields such as
        // somethingChanged survive when the activity is recreated.
        this.setRetainInstance(true)

        val view = inflater.inflate(R.layout.editor_layout, container, false)

        // The toolbar title holds the toneprint name; popupOverwriteOrSaveAsNewDialog later reads
        // it back through getToolbarTitle.
        val selectedToneprintName = getSelectedToneprintName()
        (activity as MainActivity).setToolbarTitle(selectedToneprintName)

        pager = view.findViewById<LockableViewPager>(R.id.vpEditor)
        // Any page selection or scroll step hides the slider popups of effect tabs, so a popup
        // opened on one page is not left floating over another page.
        pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageSelected(position: Int) {
                hideSliderPopups()
            }

            // Called repeatedly while a swipe is in progress, so popups disappear as soon as the
            // page starts to move.
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                hideSliderPopups()
            }


            // Scroll state changes need no handling, because the two callbacks above already hide
            // the popups.
            override fun onPageScrollStateChanged(state: Int) {}
        })

        // Tabs
        val tabs = parseJsonToTabsData(getTabs())

        // Set number of most distant pages that should automatically be "loaded"
        pager.setOffscreenPageLimit(tabs.size)

        pager = view.findViewById(R.id.vpEditor)
        // The adapter uses childFragmentManager, so the tab fragments are children of this
        // fragment; the forwarding methods below look them up there.
        pager.adapter = EditorFragmentAdapter(childFragmentManager, tabs)

        // If first tab is "Router" switch over to second tab
        if (tabs.first().name.contains("Router", true)) {
            // Posted with a 50 ms delay instead of being called directly, so the switch runs after
            // this method has returned the view; passing false jumps to the page without the
            // scroll animation.
            pager.postDelayed(Runnable{ pager.setCurrentItem(1, false) }, 50)
        }

        return view
    }


    /**
     * Dismisses every popup that was created. A field that is still set after an earlier dismiss
     * is harmless here, because PopupWindow.dismiss does nothing when the window is not showing.
     */
    override fun onPause() {
        if (popupEditorCloseAlert != null) {
            popupEditorCloseAlert!!.dismiss()
        }
        if (popupNameAndSaveToneprintDialog != null) popupNameAndSaveToneprintDialog!!.dismiss()
        if (editorSaveToneprintDialog != null) editorSaveToneprintDialog!!.dismiss()
        if (overwriteOrSaveAsNewDialog != null) overwriteOrSaveAsNewDialog!!.dismiss()

        super.onPause()

    }



    /**
     * One pager tab. tabEffectId and subsectionId are -1 when the JSON omits them, and modifierIDs
     * is empty unless type is "Modifier".
     */
    data class TabData (val name: String, val type: String, val typeIndex: Int, val tabEffectId: Int,  val subsectionId: Int, val modifierIDs: ArrayList<String>)

    /**
     * Expects {"Tabs":[...]}; for example {"Tab name":"Drive","Tab type":"Effect","Tab type
     * index":0} becomes TabData("Drive","Effect",0,-1,-1,[]). On a JSONException, assert(false)
     * throws only when JVM assertions are enabled; otherwise the tabs parsed before the bad entry
     * are returned.
     */
    private fun parseJsonToTabsData(json: String): ArrayList<TabData> {

        val tabsList = ArrayList<TabData>()

        try {
            val tabsArray = JSONObject(json).getJSONArray("Tabs")

            for (i in 0 until tabsArray.length()) {
                val tabObj = tabsArray[i] as JSONObject

                // These three keys are required; getString or getInt throws JSONException when one
                // of them is missing.
                val tabName = tabObj.getString("Tab name")
                val tabType = tabObj.getString("Tab type")
                val typeIndex = tabObj.getInt("Tab type index")

                // Optional key, so -1 stands for "no effect id".
                var tabEffectId = -1
                if (tabObj.has("Tab effect id")) {
                     tabEffectId = tabObj.getInt("Tab effect id")
                }

                var subsectionId = -1
                if (tabObj.has("Tab subsection id")) {
                    subsectionId = tabObj.getInt("Tab subsection id")
                }

                val modifierIDs = ArrayList<String>()

                // Only Modifier tabs must carry a "Modifiers" array; each entry adds its "Modifier
                // id" string, in array order.
                if (tabType == "Modifier") {
                    val modifiersArray = tabObj.getJSONArray("Modifiers")

                    for (j in 0 until modifiersArray.length()) {
                        val modifierObj = modifiersArray[j] as JSONObject
                        modifierIDs.add(modifierObj.getString("Modifier id"))
                    }
                }

                tabsList.add(TabData(tabName, tabType, typeIndex, tabEffectId, subsectionId, modifierIDs))

            }
        } catch (exception: JSONException) {
            assert(false)
        }

        return tabsList
    }
    external fun getNumberOfModifierTabs(): Int
    external fun getNumberOfEffects(): Int
    /**
     * Popup references and their shown flags; each *Shown flag is set when its popup opens and
     * cleared by that popup's buttons.
     */
    private var popupEditorCloseAlert: PopupWindow? = null
    private var editorCloseAlertShown = false
    private var editorSaveToneprintDialog: PopupWindow? = null
    private var editorSaveToneprintDialogShown = false
    /**
     * Set in onCreateView; hideSliderPopups and onConfigurationChanged rely on it being
     * initialised.
     */
    lateinit var pager: LockableViewPager
    /**
     * Cleared after a successful overwrite or save-as-new.
     */
    var somethingChanged = false

    external fun getSelectedToneprintUniqueIdentifier(): String

    external fun getSelectedToneprintName(): String

    external fun getSelectedToneprintIsAUserToneprint(): Boolean

    external fun setSelectedToneprint(uniqueId: String)

    external fun renameToneprint(uniqueId: String, name: String)

    private external fun storeToneprintToTarget()


    /**
     * Walks the fragments the adapter has registered, not the fragment manager's list. Only effect
     * tabs have a slider popup, and each of them must have sliderPopup set, or !! throws.
     */
    fun hideSliderPopups() {
        for (i in 0 until (pager.adapter as EditorFragmentAdapter).getNumberOfRegisteredFragments()) {

            val fragment = (pager.adapter as EditorFragmentAdapter).registeredFragments.valueAt(i)
            if (fragment is EffectTabFragment) {
                fragment.sliderPopup!!.showPopup(false)
            }
        }
    }

    /**
     * Opens a full-screen, non-focusable confirmation. Cancel only dismisses it; the delete button
     * dismisses it and asks MainActivity to close the editor. The popup is shown first and then
     * dimmed.
     */
    @SuppressLint("InflateParams")
    fun popupEditorCloseAlert() {

        editorCloseAlertShown = true
        val selectLayoutInflater = context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val popupView = selectLayoutInflater.inflate(R.layout.popup_editor_close_alert, null)
        popupEditorCloseAlert = PopupWindow(popupView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, false)
        popupView.findViewById<TextView>(R.id.btnCancel).setOnClickListener {
            popupEditorCloseAlert!!.dismiss()
            editorCloseAlertShown = false
        }
        val btnDelete = popupView.findViewById<TextView>(R.id.btnDelete)
        btnDelete.setOnClickListener {
            popupEditorCloseAlert!!.dismiss()
            editorCloseAlertShown = false
            (activity as MainActivity).closeEditor()
        }
        popupEditorCloseAlert!!.animationStyle = R.style.PopupAnimation
        popupEditorCloseAlert!!.showAtLocation(view, Gravity.CENTER_HORIZONTAL, 0, 0)
        dimBehind(popupEditorCloseAlert!!)
    }

    private var popupNameAndSaveToneprintDialog: PopupWindow? = null
    private var overwriteOrSaveAsNewDialog: PopupWindow? = null
    private var overwriteOrSaveAsNewDialogShown = false
    private var nameAndSaveToneprintShown = false

    @SuppressLint("InflateParams")
    fun popupOverwriteOrSaveAsNewDialog() {
        overwriteOrSaveAsNewDialogShown = true
        val selectLayoutInflater = context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val popupView: View
        if (getSelectedToneprintIsAUserToneprint()) {
            popupView = selectLayoutInflater.inflate(R.layout.popup_editor_overwrite_user_toneprint, null)
            overwriteOrSaveAsNewDialog = PopupWindow(popupView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, false)
            // The body text is formatted with the current toolbar title, which holds the name of
            // the toneprint being edited.
            popupView.findViewById<TextView>(R.id.tvBody).text = getString(R.string.EditorOverwrite, (activity as MainActivity).getToolbarTitle())
            val btnOverwrite = popupView.findViewById<TextView>(R.id.btnOverwrite)

            btnOverwrite.setOnClickListener {
                // Overwrite saves through native code into the selected toneprint and clears the
                // unsaved-changes flag.
                saveEditorChangesToExistingToneprint()
                somethingChanged = false
                overwriteOrSaveAsNewDialogShown = false
                overwriteOrSaveAsNewDialog!!.dismiss()
            }
            val btnSaveAsNew = popupView.findViewById<TextView>(R.id.btnSaveAsNew)
            btnSaveAsNew.setOnClickListener {
                // The name dialog is opened before this choice dialog is dismissed, so both are on
                // screen for a moment.
                popupNameAndSaveToneprint(selectLayoutInflater)
                overwriteOrSaveAsNewDialogShown = false
                overwriteOrSaveAsNewDialog!!.dismiss()

            }
            val btnCancel = popupView.findViewById<TextView>(R.id.btnCancel)

            btnCancel.setOnClickListener {
                overwriteOrSaveAsNewDialogShown = false
                overwriteOrSaveAsNewDialog!!.dismiss()
            }
            overwriteOrSaveAsNewDialog!!.animationStyle = R.style.PopupAnimation
            overwriteOrSaveAsNewDialog!!.showAtLocation(view, Gravity.CENTER_HORIZONTAL, 0, 0)
            dimBehind(overwriteOrSaveAsNewDialog!!)
        } else {
            popupNameAndSaveToneprint(selectLayoutInflater)
        }
    }

    @SuppressLint("InflateParams")
    private fun popupNameAndSaveToneprint(inflater: LayoutInflater?) {
        nameAndSaveToneprintShown = true
        val popupView = inflater!!.inflate(R.layout.popup_enter_name, null)
        // Unlike the other popups this one is focusable (true), so its EditText can take keyboard
        // input.
        popupNameAndSaveToneprintDialog = PopupWindow(popupView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, true)
        popupView.findViewById<TextView>(R.id.btnDone).setOnClickListener { saveTonePrintDone(popupView) }
        popupView.findViewById<TextView>(R.id.btnCancel).setOnClickListener {
            nameAndSaveToneprintShown = false
            popupNameAndSaveToneprintDialog!!.dismiss()
            toggleSoftKeyboard(context!!, false)
        }
        popupNameAndSaveToneprintDialog!!.animationStyle = R.style.PopupAnimation
        popupNameAndSaveToneprintDialog!!.showAtLocation(view, Gravity.TOP, 0, 0)
        dimBehind(popupNameAndSaveToneprintDialog!!)
        val et = popupView.findViewById<EditText>(R.id.etName)
        et.requestFocus()
        // Enter on key-down does the same as Done; returning true consumes the key, and false lets
        // other keys reach the field.
        et.setOnKeyListener { v, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                saveTonePrintDone(v)
                true
            } else
                false
        }
        // Shows the keyboard after the field has requested focus.
        toggleSoftKeyboard(context!!, true)
    }

    external fun toneprintNameForModelIdIsUnique(name: String, modId: Int): Boolean

    private external fun toneprintNameIsBelowMaxLength(name: String): Boolean

    private external fun getUniqueId(midiID: Int, name: String): String

    private external fun saveEditorChangesToExistingToneprint()

    /**
     * Checks run in order: non-blank, unique for this model id, within the native maximum length.
     * A name of spaces fails the first check and shows Err2; a duplicate shows Err1; a name that
     * is too long shows Err3. Each failure shakes the field and switches the icon to the invalid
     * one, and the dialog stays open.
     */
    private fun saveTonePrintDone(popupView: View) {
        val et = popupView.findViewById<EditText>(R.id.etName)
        val inputString = et.text.toString()
        if (inputString.isNotEmpty() && !inputString.isBlank()) {
            if (toneprintNameForModelIdIsUnique(inputString, getModelId())) {
                if (toneprintNameIsBelowMaxLength(inputString)) {
                    nameAndSaveToneprintShown = false
                    popupNameAndSaveToneprintDialog!!.dismiss()
                    // Saved before the unique id is looked up and selected, so the lookup by model
                    // id and name finds the new toneprint; the uniqueness check above makes that
                    // pair unambiguous.
                    saveNewToneprint(inputString)
                    val newUniqueId = getUniqueId(getModelId(), inputString)
                    setSelectedToneprint(newUniqueId)
                    val editText = popupView.findViewById<EditText>(R.id.etName)
                    editText.clearFocus()
                    toggleSoftKeyboard(context!!, false)
                    somethingChanged = false
                    (activity as MainActivity).setToolbarTitle(inputString)
                    (activity as MainActivity).newUserToneprintAdded()

                } else {
                    val shake = AnimationUtils.loadAnimation(context, R.anim.shake)
                    popupView.findViewById<View>(R.id.etName).startAnimation(shake)
                    // Err3 is formatted with the native maximum name length.
                    Toast.makeText(context, getString(R.string.Err3, getTPNameMaxChars()), Toast.LENGTH_LONG).show()
                    val iv = popupView.findViewById<ImageView>(R.id.ivIcon)
                    iv.setImageResource(R.drawable.invalid_name_icon)
                }
            } else {
                val shake = AnimationUtils.loadAnimation(context, R.anim.shake)
                popupView.findViewById<View>(R.id.etName).startAnimation(shake)
                Toast.makeText(context, getString(R.string.Err1), Toast.LENGTH_LONG).show()
                val iv = popupView.findViewById<ImageView>(R.id.ivIcon)
                iv.setImageResource(R.drawable.invalid_name_icon)
            }
        } else {
            val shake = AnimationUtils.loadAnimation(context, R.anim.shake)
            popupView.findViewById<View>(R.id.etName).startAnimation(shake)
            Toast.makeText(context, getString(R.string.Err2), Toast.LENGTH_LONG).show()
            val iv = popupView.findViewById<ImageView>(R.id.ivIcon)
            iv.setImageResource(R.drawable.invalid_name_icon)

        }
    }

    private fun storeInPedal() {
        storeToneprintToTarget()
    }

    /**
     * Search and settings actions are hidden while the editor is visible.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        menu.findItem(R.id.action_search).isVisible = false
        menu.findItem(R.id.action_settings).isVisible = false
    }

    /**
     * Matches by the fragment's TAB_FXID argument, compared as a boxed value, so it matches only
     * when it was stored as an Int equal to fxId. Each EffectTabFragment must have arguments, or
     * !! throws.
     */
    fun refreshOneParameter(fxId: Int, parId: Int) {
        val fragList = childFragmentManager.fragments
        for (i in fragList) {
            if (i is EffectTabFragment) {
                if (i.arguments!!.get("TAB_FXID") == fxId) {
                    i.refreshOneParameter(parId)
                }
            }
        }
    }

    /**
     * Like the other forwarders, it reaches only fragments currently attached to
     * childFragmentManager. Because the offscreen limit equals the number of tabs, every tab stays
     * attached once the pager has created it.
     */
    fun refreshControls() {
        val fragList = childFragmentManager.fragments
        for (i in fragList) {
            if (i is EffectTabFragment) {
                i.refreshControls()
            }
        }
    }

    fun potentiometerValuesChanged() {
        val fragList = childFragmentManager.fragments
        for (i in fragList) {
            if (i is ModifierTabFragment) {
                i.potentiometerValuesChanged()
            }
        }
    }

    fun onGainCurvesReceived() {
        val fragList = childFragmentManager.fragments
        for (i in fragList) {
            if (i is GainResponseTabFragment) {
                i.onGainCurveReceived()
            }
        }
    }

    fun onExpressionPedalADCValueReceivedMessage() {
        val fragList = childFragmentManager.fragments
        for (i in fragList) {
            if (i is ExpressionPedalTabFragment) {
                i.onExpressionPedalADCValueReceived()
            }
        }
    }

    fun onExpressionPedalMappingCurvesReceived() {
        val fragList = childFragmentManager.fragments
        for (i in fragList) {
            if (i is ExpressionPedalTabFragment) {
                i.onExpressionPedalMappingCurvesReceived()
            }
        }
    }

    fun modifierControlledParameterHasChanged() {
        val fragList = childFragmentManager.fragments
        for (i in fragList) {
            if (i is EffectTabFragment) {
                i.modifierControlledParameterHasChanged()
            }
        }
    }

    fun onDipSwitchValuesChanged() {
        val fragList = childFragmentManager.fragments
        for (i in fragList) {
            if (i is ProductSettingsTabFragment) {
                i.dipSwitchValuesChanged()
            }
        }
    }

    /**
     * Both modifier tabs and product settings tabs react to a sense change; each fragment receives
     * only the call for its own type.
     */
    fun onExpressionPedalSenseChanged() {
        val fragList = childFragmentManager.fragments
        for (i in fragList) {
            if (i is ModifierTabFragment) {
                i.expressionPedalSenseChanged()
            }
            if (i is ProductSettingsTabFragment) {
                i.expressionPedalSenseChanged()
            }
        }
    }

    /**
     * Status parameters go to the same two tab types as the sense change above.
     */
    fun onStatusParametersReceived() {
        val fragList = childFragmentManager.fragments
        for (i in fragList) {
            if (i is ProductSettingsTabFragment) {
                i.onStatusParametersReceived()
            }
            if (i is ModifierTabFragment) {
                i.onStatusParametersReceived()
            }

        }
    }

    /**
     * Tells the pager its adapter data changed, so pages are re-queried after the configuration
     * change; no adapter means nothing to refresh.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        val adapter = pager.adapter
        if (adapter != null) {
            adapter.notifyDataSetChanged()
        }
        super.onConfigurationChanged(newConfig)
    }

    external fun supportsMashModifier() : Boolean

    external fun getNumberOfSubSections(fxId : Int) : Int

    /**
     * Used in the Err3 message to tell the user the allowed length.
     */
    external fun getTPNameMaxChars(): Int

    external fun saveNewToneprint(name : String)

    /**
     * Changes the title only when the renamed toneprint is the selected one; renaming another
     * toneprint leaves the toolbar untouched.
     */
    fun updateToneprintName(toneprintId : String, toneprintName : String) {
        if (getSelectedToneprintUniqueIdentifier() == toneprintId) {
            (activity as MainActivity).setToolbarTitle(toneprintName)
        }
    }
}
