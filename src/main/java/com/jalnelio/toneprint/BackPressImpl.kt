package com.jalnelio.toneprint

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

class BackPressImpl(private val parentFragment: Fragment?) : OnBackPressListener {
    override fun onBackPressed(): Boolean {
        if (parentFragment == null) return false

        // child's hosted fragment manager
        val childFragmentManager: FragmentManager = parentFragment.childFragmentManager

        // True whenever the child back stack is non-empty, whether the child or the pop consumed
        // the press.
        var consumed: Boolean
        if (childFragmentManager.getBackStackEntryCount() == 0) {
            // it has no entry in backStack;
            // onBackPressed of parent returns false so that the
            // activity can perform its default back operation
            consumed = false
        } else {
            // it has entry in backStack
            consumed = true
            // let the child fragment handle the back press first
            val child = childFragmentManager.fragments[0]
            val backPressed: Boolean
            backPressed =
                (child as OnBackPressListener).onBackPressed()
            if (!backPressed) {
                childFragmentManager.popBackStackImmediate()
                var frag: ListFragment
                // Requires the parent to be a ListFragment whose context is MainActivity; the
                // casts throw otherwise.
                frag = parentFragment as ListFragment
                frag.refreshListContent((parentFragment.context as MainActivity).getNavigateBackButtonPressed())
            }
        }

        return consumed
    }
}
