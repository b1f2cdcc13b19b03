// Stand-in for JUCE's Java side (com.roli.juce.Java), which cannot be had here.
// initialiseJUCE() loads the app's native library; postMessage()/deliverMessage() are the
// message thread that the native core uses to run code on the Android main thread.
package com.roli.juce

import android.content.Context
import android.os.Handler
import android.os.Looper

object Java {
    private var mainHandler: Handler? = null

    @JvmStatic
    fun initialiseJUCE(context: Context) {
        System.loadLibrary("juce_jni")
        mainHandler = Handler(context.mainLooper)
    }

    /** Called by the native core from any thread: runs message [id] on the main thread. */
    @JvmStatic
    fun postMessage(id: Long) {
        (mainHandler ?: Handler(Looper.getMainLooper())).post { deliverMessage(id) }
    }

    @JvmStatic
    external fun deliverMessage(id: Long)
}
