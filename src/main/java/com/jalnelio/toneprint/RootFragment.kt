package com.jalnelio.toneprint

import androidx.fragment.app.Fragment

//Base class for root fragments; back presses are delegated to BackPressImpl
open class RootFragment : Fragment(), OnBackPressListener {

    override fun onBackPressed() : Boolean{
        // A new BackPressImpl is created for each press, so nothing is kept between presses.
        return BackPressImpl(this).onBackPressed()
    }

}
