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
        var val_toReturn: Boolean
        if (childFragmentManager.getBackStackEntryCount() == 0) {
            // it has no entry in backStack;
            // onBackPressed of parent returns false so that the
            // activity can perform its default back operation
            val_toReturn = false
        } else {
            // it has entry in backStack
            val_toReturn = true
            // let the child fragment handle the back press first
            val act = childFragmentManager.fragments[0]
            val backPressed: Boolean
            backPressed =
                (act as OnBackPressListener).onBackPressed()
            if (!backPressed) {
                childFragmentManager.popBackStackImmediate()
                var frag: ListFragment
                // Requires the parent to be a ListFragment whose context is MainActivity; the
                // casts throw otherwise.
                frag = parentFragment as ListFragment
                frag.refreshListContent((parentFragment.context as MainActivity).getNavigateBackButtonPressed())
            }
        }

        return val_toReturn
    }
}
