/*
 * Lets an implementer handle a back press and report a Boolean result.
 */
package com.jalnelio.toneprint

interface OnBackPressListener {
    fun onBackPressed(): Boolean
}
