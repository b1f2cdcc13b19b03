/*
 * Turns a list of tab descriptions into the pages of a FragmentPagerAdapter. The init block sorts
 * the tabs by their type string into four groups: effect, special, modifier and product settings.
 * It counts each group. getItem, getPageTitle and getCount all lay pages out in that group order
 * from those running counts, so each group's list and its count must stay aligned. Every fragment
 * getItem builds is stored in registeredFragments by position. The effect tab listeners later scan
 * that registry to push updates to waveform tabs and to other effect tabs.
 */
package com.jalnelio.toneprint

import android.os.Bundle
import android.util.SparseArray
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

/**
 * fm is declared nullable but is force-unwrapped for the superclass, so passing null throws
 * NullPointerException at construction.
 */
class EditorFragmentAdapter(
        fm: FragmentManager?,
        _tabs: ArrayList<EditorFragment.TabData>
)
    : FragmentPagerAdapter(fm!!) {
    /**
     * Holds a copy of the constructor list, so later adds or removals on the caller's list do not
     * change the adapter's pages.
     */
    var tabs: ArrayList<EditorFragment.TabData> = ArrayList()
    private val effectTabNames = ArrayList<String>()
    private val specialTabNames = ArrayList<String>()
    private val modifierTabInfos = ArrayList<ModifierTabFragment.ModifierTabInfo>()
    /**
     * Parallel to effectTabNames: entry i holds the effect id and subsection id for effect page i.
     */
    private val fxIdList = ArrayList<Pair<Int, Int>>()
    private var numberOfEffectTabs = 0
    private var numberOfSpecialTabs = 0
    private var numberOfModifierTabs = 0
    private var numberOfProductSettingsTabs = 0
    /**
     * Maps a page position to the fragment getItem created for it; entries are only added or
     * replaced here.
     */
    var registeredFragments: SparseArray<Fragment>

    init {
        tabs.clear()
        tabs.addAll(_tabs)

        for (i in 0 until tabs.size) {
            val tabData = tabs[i]
            // Type matching uses contains, so any type string holding Parameters lands here. An
            // effect tab is kept only when native hasVisibleParameters reports visible parameters
            // for its effect id; otherwise it gets no page at all.
            if (tabData.type.contains("Parameters")) {
                if (hasVisibleParameters(tabData.tabEffectId)) {
                    effectTabNames.add(tabData.name)
                    fxIdList.add(Pair(tabData.tabEffectId, tabData.subsectionId))
                    numberOfEffectTabs++
                }
            } else if (tabData.type.contains("Special tab")) {
                if (tabData.type.contains("waveform")) {
                    specialTabNames.add("WAVEFORM")
                } else if (tabData.type.contains("expression pedal")) {
                    specialTabNames.add("EXPRESSION PEDAL")
                } else if (tabData.type.contains("compressor gainresponse")) {
                    specialTabNames.add("GAIN RESPONSE")
                }

                numberOfSpecialTabs++
            } else if (tabData.type == "Modifier") {
                modifierTabInfos.add(ModifierTabFragment.ModifierTabInfo(tabData.name, tabData.modifierIDs))
                numberOfModifierTabs++
            } else if (tabData.type == "Product settings") {
                numberOfProductSettingsTabs++
            }
        }

        // Array to keep track of rendered tabs
        registeredFragments = SparseArray()
    }

    override fun getItem(position: Int): Fragment {
        // Pages are laid out group by group. For example, with 2 visible effect tabs, 1 special, 2
        // modifier and 1 product settings tab, positions 0-1 are effects, 2 is special, 3-4 are
        // modifiers and 5 is product settings.
        if (position < numberOfEffectTabs) {
            // First create the EffectTabFragment
            val effectTabFragment = EffectTabFragment()
            // Second give it a parameter information, the tab position starts at 1
            val arguments = Bundle()
            // Page numbers given to fragments are one-based, so position 0 becomes TAB_PAGE 1.
            arguments.putInt(TAB_PAGE, position + 1)
            arguments.putInt(TAB_FXID, fxIdList[position].first)
            arguments.putInt(TAB_SUBID, fxIdList[position].second)
            arguments.putString(TAB_NAME, effectTabNames[position])
            effectTabFragment.arguments = arguments

            // Create a FragmentListener in the EffectTabFragment
            // to notify the UpdateSpecialTabs with new values when it is refreshed
            effectTabFragment.setListener(object : EffectTabFragment.UpdateSpecialTabsListener {
                override fun updateSpecialTabs() {
                    // The registry is read when the callback fires, not when it is set, so it
                    // reaches every page created by then, including pages created after this one.
                    for (i in 0 until registeredFragments.size()) {
                        if (registeredFragments.valueAt(i) is WaveformTabFragment) {
                            (registeredFragments.valueAt(i) as WaveformTabFragment).updateWaveform()
                        }
                    }
                }
            })

            effectTabFragment.setListener(object : EffectTabFragment.RefreshLinkedParametersListener {
                override fun refreshLinkedParameters() {
                    for (i in 0 until registeredFragments.size()) {
                        if (registeredFragments.valueAt(i) is EffectTabFragment) {
                            (registeredFragments.valueAt(i) as EffectTabFragment).refreshLinkedParameters()
                        }
                    }
                }
            })

            // Keep track of registered EffectTabs for later GUI updates
            registeredFragments.put(position, effectTabFragment)

            return effectTabFragment
        } else if (position < numberOfEffectTabs + numberOfSpecialTabs) {
            // First create the correct Special tab fragment
            val fragment = when (specialTabNames[position - numberOfEffectTabs]) {
                "WAVEFORM" -> { WaveformTabFragment() }
                "EXPRESSION PEDAL" -> { ExpressionPedalTabFragment() }
                "GAIN RESPONSE" -> { GainResponseTabFragment() }
                else -> { throw NullPointerException() }
            }

            // Second give it a parameter information, the tab position starts at 1
            val arguments = Bundle()
            arguments.putInt(TAB_PAGE, position + 1)
            arguments.putString(TAB_NAME, specialTabNames[position - numberOfEffectTabs])
            fragment.arguments = arguments

            // Keep track of registered Special Tabs for later GUI updates
            registeredFragments.put(position, fragment)

            return fragment
        } else if (position < numberOfEffectTabs + numberOfSpecialTabs + numberOfModifierTabs) {
            // First create the ModifierTabFragment
            val modifierTabFragment = ModifierTabFragment()
            // Second give it a parameter information, the tab position starts at 1
            val arguments = Bundle()
            arguments.putInt(TAB_PAGE, position + 1)
            // The modifier index is the position minus the effect and special counts, for example
            // 3 - (2 + 1) = 0. The same index is also passed as MOD_TAB_IDX.
            arguments.putStringArrayList(MOD_TAB_MOD_IDS, modifierTabInfos[position - (numberOfEffectTabs + numberOfSpecialTabs)].modifierIDs)
            arguments.putString(TAB_NAME, modifierTabInfos[position - (numberOfEffectTabs + numberOfSpecialTabs)].tabName)
            arguments.putInt(MOD_TAB_IDX, position - (numberOfEffectTabs + numberOfSpecialTabs))
            modifierTabFragment.arguments = arguments

            // Keep track of registered ModifierTabs for later GUI updates
            registeredFragments.put(position, modifierTabFragment)

            return modifierTabFragment
        } else if(position == (numberOfEffectTabs + numberOfSpecialTabs + numberOfModifierTabs + numberOfProductSettingsTabs) - 1) {
            val productSettingsTabFragment = ProductSettingsTabFragment()
            registeredFragments.put(position, productSettingsTabFragment)
            return productSettingsTabFragment
        }

        return Fragment()
    }

    override fun getCount(): Int {
        // The total of the four group counts, which is one past the last position getItem and
        // getPageTitle handle.
        return numberOfEffectTabs + numberOfSpecialTabs + numberOfModifierTabs + numberOfProductSettingsTabs
    }

    override fun getPageTitle(position: Int): CharSequence {
        // The same running counts as getItem, so each page gets the name of the tab it shows.
        val effectAndSpecialTabs = numberOfEffectTabs + numberOfSpecialTabs
        // The fallback branch takes the name of the first tab typed exactly Product settings and
        // throws NoSuchElementException if there is none. Every title is upper-cased.
        return when {
            position < numberOfEffectTabs -> effectTabNames[position]
            position < effectAndSpecialTabs -> specialTabNames[position - numberOfEffectTabs]
            position < effectAndSpecialTabs + numberOfModifierTabs -> modifierTabInfos[position - effectAndSpecialTabs].tabName
            else -> tabs.first { it.type == "Product settings" }.name
        }.uppercase()
    }

    // Get all "instantiated" inner EffectTab Fragments
    fun getRegisteredFragment(position: Int): Fragment? {
        assert(position < numberOfEffectTabs + numberOfModifierTabs)
        // Returns null for a position getItem has not created yet.
        return registeredFragments[position]
    }

    fun getNumberOfRegisteredFragments(): Int {
        return registeredFragments.size()
    }

    // Always recreate the pages when the data set changes
    override fun getItemPosition(`object`: Any): Int {
        // POSITION_NONE makes the pager drop every page on notifyDataSetChanged and call getItem
        // again.
        return POSITION_NONE
    }

    /**
     * Implemented in native code through JNI. The native library must be loaded before
     * construction, since init calls this method.
     */
    private external fun hasVisibleParameters(idx: Int): Boolean
    external fun getNumberOfSubSections(idx: Int): Int

    companion object {
        /**
         * Bundle keys under which getItem passes the page number, ids, name and modifier data to
         * the fragments it creates.
         */
        private const val TAB_PAGE = "TAB_PAGE"
        private const val TAB_FXID = "TAB_FXID"
        private const val TAB_SUBID = "TAB_SUBID"
        private const val TAB_NAME = "TAB_NAME"
        private const val MOD_TAB_MOD_IDS = "MOD_TAB_MOD_IDS"
        private const val MOD_TAB_IDX = "MOD_TAB_IDX"
    }
}
