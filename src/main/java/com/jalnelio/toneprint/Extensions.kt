package com.jalnelio.toneprint

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.annotation.LayoutRes

/**
 * With the default false, the layout gets this group's layout params but is not added to it.
 */
fun ViewGroup.inflate(@LayoutRes layoutRes: Int, attachToRoot: Boolean = false): View {
    return LayoutInflater.from(context).inflate(layoutRes, this, attachToRoot)
}

/**
 * Shows a long toast unless isShort is true.
 */
fun String.toastIt(context: Context, isShort: Boolean = false) =
    Toast.makeText(context, this, if (isShort) Toast.LENGTH_SHORT else Toast.LENGTH_LONG).show()
