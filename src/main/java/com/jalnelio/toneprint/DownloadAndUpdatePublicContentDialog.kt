/*
 * A blocking dialog that starts a native download and update of public content as soon as its view
 * is built. Progress and the final result reach it through two public callbacks. Both callbacks
 * write to lateinit views, so they must run only after onCreateView. Until the done callback
 * arrives, the dialog cannot be cancelled and its OK button is disabled. On success the progress
 * widgets are removed and the layout is rebuilt to show the result text.
 */
package com.jalnelio.toneprint

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.Guideline
import androidx.fragment.app.DialogFragment

class DownloadAndUpdatePublicContentDialog : DialogFragment() {
    /**
     * Native JNI method; its body lives in a loaded native library, not in Kotlin.
     */
    external fun downloadAndUpdatePublicContent()

    lateinit var rootConstraintLayout: ConstraintLayout
    lateinit var titleTextView: TextView
    lateinit var messageTextView: TextView
    lateinit var guidelineCenter: Guideline
    lateinit var activityIndicator: ProgressBar
    lateinit var progressBar: ProgressBar
    lateinit var okButton: TextView

    @SuppressLint("InflateParams")
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.popup_download_and_update_public_content, null)

        rootConstraintLayout = view.findViewById(R.id.publicDownloadDialog)
        titleTextView = view.findViewById(R.id.tvHeader)
        messageTextView = view.findViewById(R.id.tvBody)
        guidelineCenter = view.findViewById(R.id.guidelineCenter)
        activityIndicator = view.findViewById(R.id.activityIndicator)
        progressBar = view.findViewById(R.id.progressBar)
        // A maximum of 100 matches onProgressUpdate, which scales a 0 to 1 fraction into percent.
        progressBar.max = 100
        okButton = view.findViewById(R.id.btnOK)

        okButton.setOnClickListener {
            dismiss()
        }
        // Dimmed and disabled until the done callback enables it.
        okButton.isEnabled = false
        okButton.alpha = 0.3f

        // Back presses and outside taps cannot close the dialog while the download runs.
        isCancelable = false

        // Start the native download and update
        downloadAndUpdatePublicContent()

        return view
    }

    fun onProgressUpdate(progress: Float, message: String) {
        // For example, 0.37 becomes 37; toInt truncates, so 0.999 shows 99.
        val newProgress = (progress * 100).toInt()
        progressBar.setProgress(newProgress, true)
        messageTextView.text = message
    }

    /**
     * On failure only the message changes; the title and the progress widgets stay in place.
     */
    fun onDownloadAndUpdatePublicContentIsDone(wasSuccessful: Boolean, progressEndResultInfo: String) {
        isCancelable = true
        okButton.isEnabled = true
        okButton.alpha = 1f

        if (wasSuccessful) {
            titleTextView.text = "Download of TonePrints completed successfully."
            messageTextView.text = progressEndResultInfo
            changePopupToShowResult()
        } else {
            messageTextView.text = "Download of TonePrints failed."
        }
    }

    /**
     * Removes both progress widgets and then re-anchors the header and body around the guideline.
     * Calling it a second time would throw, because the removed views no longer have a parent to
     * cast.
     */
    fun changePopupToShowResult() {
        (activityIndicator.parent as ViewGroup).removeView(activityIndicator)
        (progressBar.parent as ViewGroup).removeView(progressBar)

        var lp: ConstraintLayout.LayoutParams = guidelineCenter.layoutParams as ConstraintLayout.LayoutParams

        //Move center between tvHeader and tvBody
        lp.guidePercent = 0.4f
        guidelineCenter.layoutParams = lp

        val constraintSet = ConstraintSet()
        // Cloning copies the current constraints, so only the connections set below change.
        constraintSet.clone(rootConstraintLayout)
        // Position the title right above the center guideline
        constraintSet.connect(R.id.tvHeader, ConstraintSet.BOTTOM, R.id.guidelineCenter, ConstraintSet.TOP, 20)

        // Position messageTextView right between guidelineCenter and buttonsConstraintLayout
        constraintSet.connect(R.id.tvBody, ConstraintSet.BOTTOM, R.id.clButtons, ConstraintSet.TOP,2)
        constraintSet.connect(R.id.tvBody, ConstraintSet.TOP, R.id.guidelineCenter, ConstraintSet.BOTTOM,2)
        // But don't let its height get smaller than 200
        constraintSet.constrainMinHeight(R.id.tvBody, 200)

        constraintSet.applyTo(rootConstraintLayout)

        // Style the body text for the result
        messageTextView.setTextColor(Color.BLACK)
        messageTextView.gravity = Gravity.LEFT
        // Together with left gravity, this lets long result text scroll inside the body view.
        messageTextView.movementMethod = ScrollingMovementMethod()
    }
}
