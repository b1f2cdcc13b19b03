/*
 * Supplies five ListFragment pages, each built from a different MainActivity data source, and
 * records which page fragments currently exist. instantiateItem and destroyItem keep a
 * position-to-fragment map in step with the pager. findToneprintViews walks each entry in that map
 * down through first children to collect the ToneprintView instances. POSITION_NONE makes the
 * pager treat every page as changed on notifyDataSetChanged, so each page is destroyed and
 * instantiated again.
 */
package com.jalnelio.toneprint

import android.content.Context
import android.util.SparseArray
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class ViewPagerAdapter(fm: FragmentManager?, val context: Context): FragmentPagerAdapter(fm!!) {
    private val registeredFragments = SparseArray<Fragment>()

    override fun getItem(position: Int): Fragment {
        return when (position) {
            // The context must be a MainActivity, or this cast throws ClassCastException.
            0 -> ListFragment.newInstance(position, (context as MainActivity).getUserFromNative(), ListType.User)
            1 -> ListFragment.newInstance(position, (context as MainActivity).getLibraryFromNative(), ListType.Library)
            2 -> ListFragment.newInstance(position, (context as MainActivity).getTemplatesFromNative(), ListType.Templates)
            3 -> ListFragment.newInstance(position, (context as MainActivity).getFavoritesFromNative(), ListType.Favorites)
            4 -> ListFragment.newInstance(position, (context as MainActivity).getBoardsFromNative(), ListType.Boards)
            else -> ListFragment()
        }
    }

    override fun getCount(): Int {
        return 5
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // The parent may hand back an existing fragment instead of a new one, and either way it is
        // recorded under its position.
        val fragment = super.instantiateItem(container, position) as Fragment
        registeredFragments.put(position, fragment)
        return fragment
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        registeredFragments.remove(position)
        super.destroyItem(container, position, obj)
    }

    fun getRegisteredFragment(position: Int): Fragment? {
        return registeredFragments.get(position)
    }

    fun findToneprintViews(): ArrayList<ToneprintView> {
        val toneprintViews = ArrayList<ToneprintView>()
        // Only pages that are currently instantiated are searched, so ToneprintViews on destroyed
        // pages are not returned.
        for(i in 0 until registeredFragments.size()) {
            var fragment: Fragment? = registeredFragments.valueAt(i)
            var deepestFrag = false
            // Descend through the first child fragment until the innermost one is reached
            while (!deepestFrag && fragment != null) {
                // Only the first child is followed at each level. For a page P whose only child C
                // has no children, the loop moves to C and stops, and C is added only if it is a
                // ToneprintView.
                if (fragment.childFragmentManager.fragments.size > 0) {
                    if (fragment.childFragmentManager.fragments.get(0) != null) {
                        fragment = fragment.childFragmentManager.fragments.get(0)
                    }
                    else
                        deepestFrag = true
                }
                else
                    deepestFrag = true
            }
            if (fragment is ToneprintView)
                toneprintViews.add(fragment)
        }
        return toneprintViews
    }

    override fun getItemPosition(`object`: Any): Int {
        return POSITION_NONE
    }
}
