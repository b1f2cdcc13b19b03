/*
 * Hosts a five-page ViewPager with a matching row of five TabLayout tabs, and keeps the pager, the
 * tabs and MainActivity in step. Picking a tab jumps the pager to the same index and reports it to
 * the activity. Each page change asks the activity for that page's list and loads it into the
 * page's innermost list fragment. onCreateView must run before onActivityCreated, which attaches
 * the adapter. A delayed task then restores the activity's saved page and sets the screen
 * orientation. The two getters walk each page's chain of first child fragments.
 */
package com.jalnelio.toneprint

import android.annotation.SuppressLint
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout

class CarouselFragment : Fragment() {
    var pager: ViewPager? = null
    var adapter: ViewPagerAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The instance is retained across configuration changes, so the adapter field survives and
        // onActivityCreated reuses it instead of building a new one.
        super.setRetainInstance(true)

        val view = inflater.inflate(R.layout.fragment_carousel, container, false)

        view.tag = "CAROUSEL"

        pager = view.findViewById(R.id.vp_pages)
        // With five pages, a limit of 4 on each side keeps every page alive from any position, so
        // getRegisteredFragment can return any of the five.
        pager!!.offscreenPageLimit = 4

        val tabLayout = view.findViewById<TabLayout>(R.id.tabLayout)
        tabLayout.apply {
            // Tab order must match page order, because the tab's position is passed straight to
            // setCurrentItem.
            addTab(newTab().setCustomView(R.layout.ic_user_tab))
            addTab(newTab().setCustomView(R.layout.ic_library_tab))
            addTab(newTab().setCustomView(R.layout.ic_templates_tab))
            addTab(newTab().setCustomView(R.layout.ic_favorites_tab))
            addTab(newTab().setCustomView(R.layout.ic_boards_tab))
        }

        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {

            override fun onTabSelected(tab: TabLayout.Tab?) {
                // false jumps straight to the page with no scroll animation.
                pager!!.setCurrentItem(tab!!.position, false)

                (context as MainActivity).onTabChange(tab.position)
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {

                // empty
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {

                // empty
            }

        })

        pager!!.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {

            // This method will be invoked when a new page becomes selected.
            override fun onPageSelected(position: Int) {
                var fragment: ListFragment

                // Returns early while no adapter is attached or the page fragment is not
                // registered yet.
                val registeredFragment = adapter?.getRegisteredFragment(position) ?: return
                fragment = registeredFragment as ListFragment

                fragment = fragment.finalChild

                // The activity supplies the list for this position; list!! throws if it returns
                // null.
                val list = (activity as MainActivity).navigateByPage(position)

                // The same list goes to setData and initialBaseArrayList before one
                // notifyDataSetChanged refreshes the view.
                fragment.adapter!!.setData(list!!)
                fragment.adapter!!.initialBaseArrayList = list
                fragment.adapter!!.notifyDataSetChanged()

            }

            // Called when the scroll state changes:
            // SCROLL_STATE_IDLE, SCROLL_STATE_DRAGGING, SCROLL_STATE_SETTLING
            override fun onPageScrollStateChanged(state: Int) {
                //empty
            }

            // This method will be invoked when the current page is scrolled
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }
        })

        // Posted so it runs after onCreateView returns and onActivityCreated has attached the
        // adapter.
        pager!!.postDelayed({
            pager!!.setCurrentItem((activity as MainActivity).getCurrentSelectedPage(), false)
            // Also when no onPageSelected fires (a rebuilt carousel already on that page), the native side learns the page.
            (activity as MainActivity).navigateByPage(pager!!.currentItem)
            // getTabAt(...)!! throws for a page index outside 0..4. The first added tab starts
            // selected, so selecting tab 0 reaches the empty onTabReselected and does not call
            // onTabChange.
            tabLayout.getTabAt((activity as MainActivity).getCurrentSelectedPage())!!.select()

            // Phones are held to sensor portrait, while tablets may rotate freely.
            if (!resources.getBoolean(R.bool.is_tablet)) {
                (context as MainActivity).requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            } else {
                (context as MainActivity).requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
            }
        }, 50)

        return view
    }

    /**
     * Checks only pages 1..3. For each one it follows the first child fragment down until a
     * fragment has no children, and it keeps that deepest fragment only if it is a ToneprintView.
     * For example, page 1 → A → B, where B has no children, checks B.
     */
    @SuppressLint("RestrictedApi")
    fun getToneprintFragments(): ArrayList<ToneprintView> {
        val fragments = ArrayList<ToneprintView>()
        for (i in 1..3) {
            var fragment: Fragment? = adapter!!.getRegisteredFragment(i)
            if (fragment != null) {
                var areWeFinished = false
                while (!areWeFinished) {
                    if (fragment!!.childFragmentManager.fragments.size > 0) {
                        if (fragment.childFragmentManager.fragments[0] != null) {
                            fragment = fragment.childFragmentManager.fragments[0]
                        }else if (fragment.childFragmentManager.fragments[0] == null) {
                            areWeFinished = true
                        }
                    }else{
                        break
                    }
                }
                if (fragment is ToneprintView) {
                    fragments.add(fragment)
                }
            }
        }
        return fragments
    }

    /**
     * Covers all five pages and adds the page fragment plus every first child along its chain, top
     * first. A page nested two levels deep adds three entries.
     */
    fun getListFragments(): ArrayList<Fragment> {
        val fragments = ArrayList<Fragment>()
        for (i in 0..4) {
            var fragment: Fragment? = adapter!!.getRegisteredFragment(i)
            if (fragment != null) {
                fragments.add(fragment)
                var areWeFinished = false
                while (!areWeFinished) {
                    if (fragment!!.childFragmentManager.fragments.size > 0) {
                        if (fragment.childFragmentManager.fragments[0] != null) {
                            fragment = fragment.childFragmentManager.fragments[0]
                            fragments.add(fragment)
                        }else if (fragment.childFragmentManager.fragments[0] == null) {
                            areWeFinished = true
                        }
                    }else{
                        break
                    }
                }
            }
        }
        return fragments
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The adapter uses childFragmentManager, so the pages are children of this fragment, which
        // lets the getters walk it; context!! throws if the fragment is detached.
        if (adapter == null) adapter = ViewPagerAdapter(childFragmentManager, context!!)
        pager!!.adapter = adapter
    }

    fun onBackPressed(): Boolean {
        // Casts the current page fragment to OnBackPressListener and returns its answer, so every
        // page fragment must implement it.
        return (adapter!!.getRegisteredFragment(pager!!.currentItem) as OnBackPressListener).onBackPressed()
    }
}
