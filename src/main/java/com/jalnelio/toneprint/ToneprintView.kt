/*
 * Shows one TonePrint's detail screen from the shared base object: texts, artist and product
 * images, favorite, YouTube and edit buttons, and a bottom action that either beams the TonePrint
 * or stores it in the connected product. setBase must run first; onViewCreated then calls
 * loadContent, and redraw repeats it after a connection change or a new artist image. Beaming goes
 * through a stepped popup wizard whose local step counter is advanced by navigateBeamingWizard.
 * Beaming, countdown and store work runs on Timers kept in fields, which are cancelled when the
 * popup closes and in onDestroyView. User TonePrints can take a new artist image from the gallery
 * or camera; it is saved to an app file and passed to native code.
 */
package com.jalnelio.toneprint

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.drawable.AnimationDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.TooltipCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.DialogFragment

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Timer

import kotlin.jvm.internal.Ref

class ToneprintView : RootFragment() {

    companion object {
        /**
         * Request codes sent with the camera and gallery intents. onActivityResult tells the two
         * results apart by them, so the values must differ.
         */
        private const val REQUEST_CAMERA = 160
        private const val SELECT_FILE = 161
        /**
         * Held in the companion, so one Base is shared by every ToneprintView instance and
         * outlives any single fragment. setBase must run before onCreateView, or reading it throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var base: Base
    }

    /**
     * Timers for the beam animation and the wizard countdown. The popup's dismiss listener and
     * onDestroyView cancel whichever of them is set.
     */
    var beamTimer: Timer? = null
    var countDownTimer: Timer? = null
    /**
     * Reset to 0 in onDestroyView, together with cancelling storeToneprintTimer.
     */
    var storeCounter = 0
    /**
     * Set by storeToneprintInPedal so that onDestroyView can cancel the repeating store task.
     */
    var storeToneprintTimer: Timer? = null
    /**
     * Assigned in onViewCreated. Because it is lateinit, calling redraw before that point throws.
     */
    lateinit var thisView: View
    private var toneprintId = ""
    /**
     * Absolute path of the latest file made by createImageFile; both camera and gallery results
     * are written there. The instance is retained, so the path survives a configuration change
     * while the camera app is open.
     */
    private var mCurrentPhotoPath = ""
    private var currentBeamOrStoreButtonState = BeamOrStoreButtonState.Beam

    /**
     * Must be called before the fragment's view is created, because onCreateView and every later
     * method read base.
     */
    fun setBase(_base: Base) {
        base = _base
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Keeps this instance, and with it mCurrentPhotoPath and the timers, across activity
        // recreation.
        setRetainInstance(true)

        val view: View = container!!.inflate(R.layout.toneprint_view_fragment, false)
        // Copied once at creation; the !! throws if base has no id.
        toneprintId = base.toneprintId!!

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // loadContent runs here rather than in onCreateView because it reaches views through
        // requireView(), which throws until onCreateView has returned.
        thisView = loadContent(view)
    }

    /**
     * Fills every view from base and sets its listeners. It only assigns values, so redraw can
     * call it again to refresh the screen. It returns v unchanged, since the views themselves are
     * found through requireView().
     */
    private fun loadContent(v: View): View {
        // Header
        requireView().findViewById<TextView>(R.id.tvHeader).text =
                if (base.isDisabled) {
                    "(Not audible) ${base.primaryText}"
                } else {
                    base.primaryText
                }

        // Subheader
        requireView().findViewById<TextView>(R.id.tvSubheader).text = base.secondaryText

        // Description
        requireView().findViewById<TextView>(R.id.tvBody).text = base.toneprintDescription

        // Artist bio
        requireView().findViewById<TextView>(R.id.tvBio).text = base.artistBiography

        // Artist image
        val artistImg = base.artistImg
        // There are three cases. A user TonePrint with no image gets the camera placeholder, any
        // TonePrint with an image loads it, and a non-user TonePrint with no image keeps what the
        // layout shows. The image loads with memory and disk caching off, so a redraw reads the
        // file again even when the same path was rewritten.
        if (artistImg.isNullOrBlank() && isUserToneprint()) {
            // No custom artist profile image loaded, use standard placeholder
            requireView().findViewById<ImageView>(R.id.ivArtist).setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.camera_profile_image))
        } else if (!artistImg.isNullOrBlank()) {
            // Artist image exists, load it cropped to a circle
            Glide.with(requireContext()).load(artistImg)
                    .apply(
                            RequestOptions()
                                    .skipMemoryCache(true)
                                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                                    .transform(CircleCrop())
                    )
                    .into(requireView().findViewById(R.id.ivArtist))
        }
        // Every user TonePrint's image, placeholder or picture, offers gallery or camera
        if (isUserToneprint())
            // The click starts the chooser in artistImageViewClicked. Its result ends in
            // imageSelected, which redraws this view.
            requireView().findViewById<ImageView>(R.id.ivArtist).setOnClickListener { artistImageViewClicked() }

        // Product image
        Glide.with(requireContext()).load(base.effectIcon).into(requireView().findViewById(R.id.ivProduct))

        // Favorites
        if (base.isFavorite) {
            // Only the "on" icon is set here. The "off" icon comes from the layout or from
            // favoritesButtonPressed.
            requireView().findViewById<ImageButton>(R.id.btnFavorite).setImageResource(R.drawable.ic_favorite_on)
        }
        requireView().findViewById<ImageButton>(R.id.btnFavorite).setOnClickListener {
            favoritesButtonPressed()
        }
        TooltipCompat.setTooltipText(requireView().findViewById<ImageButton>(R.id.btnFavorite), "Add to favorites")

        // Youtube
        if (!base.youtubeId.isNullOrBlank()) {
            requireView().findViewById<ImageButton>(R.id.btnYoutube).visibility = View.VISIBLE
            requireView().findViewById<ImageButton>(R.id.btnYoutube).setOnClickListener {
                // The stored id is put into a watch URL and opened with ACTION_VIEW, so any app
                // that handles such links can open it.
                val webPage = "https://www.youtube.com/watch?v=${base.youtubeId}"
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(webPage))
                startActivity(intent)
            }
            TooltipCompat.setTooltipText(requireView().findViewById<ImageButton>(R.id.btnYoutube), "Show on YouTube")
        } else {
            requireView().findViewById<ImageButton>(R.id.btnYoutube).visibility = View.GONE
        }

        // Edit TonePrint button
        if (base.canBeEdited) {
            requireView().findViewById<ImageButton>(R.id.btnEdit).visibility = View.VISIBLE
            TooltipCompat.setTooltipText(requireView().findViewById<ImageButton>(R.id.btnEdit), "Edit TonePrint")
            // The edit icon is active only for a TonePrint of the connected product that is not
            // disabled.
            if (base.isForConnectedProduct && !base.isDisabled) {
                requireView().findViewById<ImageButton>(R.id.btnEdit).setImageResource(R.drawable.ic_edit_on)
                requireView().findViewById<ImageButton>(R.id.btnEdit).isClickable = true
            } else {
                requireView().findViewById<ImageButton>(R.id.btnEdit).setImageResource(R.drawable.ic_edit_off)
                requireView().findViewById<ImageButton>(R.id.btnEdit).isClickable = false
            }
            // setOnClickListener makes a view clickable again even after isClickable = false
            // above. The same condition is therefore checked inside the listener, so startEditor
            // never runs in the off state.
            requireView().findViewById<ImageButton>(R.id.btnEdit).setOnClickListener {
                if (base.isForConnectedProduct && !base.isDisabled) {
                    startEditor()
                }
            }
        } else {
            requireView().findViewById<ImageButton>(R.id.btnEdit).visibility = View.GONE
        }

        // Applies only to user TonePrints: favorites and bio are hidden and description editing is
        // offered. Nothing in loadContent switches these back, so they stay set across redraws.
        if (isUserToneprint()) {
            // User TonePrint
            requireView().findViewById<ImageButton>(R.id.btnFavorite).visibility = View.GONE
            requireView().findViewById<ImageButton>(R.id.btnEditDescription).visibility = View.VISIBLE
            requireView().findViewById<ScrollView>(R.id.clDescription).background = ContextCompat.getDrawable(requireContext(), R.drawable.border_blue_filled_dark)
            // INVISIBLE keeps the bio's space in the layout, unlike GONE.
            requireView().findViewById<TextView>(R.id.tvBio).visibility = View.INVISIBLE

            TooltipCompat.setTooltipText(requireView().findViewById<ImageButton>(R.id.btnEditDescription), "Edit TonePrint description")
            requireView().findViewById<ImageButton>(R.id.btnEditDescription).setOnClickListener {
                editDescriptionPopup()
            }
        }

        // The bottom action is worked out again on every load, so a redraw after a connection
        // change switches between beam and store.
        setBeamOrStoreToneprintButton(getCurrentBeamOrStoreToneprintButtonState())

        return v
    }

    /**
     * Sets the header directly, without the "(Not audible)" prefix that loadContent adds for
     * disabled TonePrints. A later redraw writes base.primaryText back.
     */
    fun renameToneprint(toneprintName: String) {
        requireView().findViewById<TextView>(R.id.tvHeader).text = toneprintName
    }

    private fun isUserToneprint(): Boolean {
        // A TonePrint counts as the user's own only when its id is exactly 32 characters long; a
        // null id throws.
        return base.toneprintId!!.length == 32
    }

    private fun startEditor() {
        // The loading overlay shown here stays up until stopEditor hides it.
        requireView().findViewById<View>(R.id.editorLoadBackground).visibility = View.VISIBLE
        val parent = requireActivity() as MainActivity
        parent.startEditor()
    }

    /**
     * Counterpart of startEditor: it hides the overlay that startEditor showed.
     */
    fun stopEditor() {
        requireView().findViewById<View>(R.id.editorLoadBackground).visibility = View.GONE
    }

    private fun redraw() {
        // Runs loadContent again on the existing view, updating texts, images, buttons and
        // listeners in place.
        thisView = loadContent(thisView)
    }

    /**
     * Only redraws. connected() is asked afresh inside getCurrentBeamOrStoreToneprintButtonState,
     * so the new state is picked up there.
     */
    fun deviceConnectionChanged() {
        redraw()
    }

    /**
     * Puts the bottom action area (clBeaming with tv_beaming, ivBeamingButton and tv_noSupport)
     * into one of the four states. The two inactive states leave any earlier click listener on
     * clBeaming and only set isClickable to false.
     */
    private fun setBeamOrStoreToneprintButton(state: BeamOrStoreButtonState) {
        when (state) {
            BeamOrStoreButtonState.Beam -> {
                // Only a productType of "amp", in any letter case, gets the amp wording. Any other
                // type gets the pedal wording, and a null type throws.
                requireView().findViewById<TextView>(R.id.tv_beaming).text = getString(if (base.productType!!.lowercase() == "amp") R.string.BeamToAmp else R.string.BeamToPedal)
                requireView().findViewById<TextView>(R.id.tv_beaming).visibility = View.VISIBLE
                requireView().findViewById<ImageView>(R.id.ivBeamingButton).setImageResource(R.drawable.image_beam_to_pedal)
                requireView().findViewById<ConstraintLayout>(R.id.clBeaming).isClickable = true
                requireView().findViewById<TextView>(R.id.tv_noSupport).visibility = View.INVISIBLE
                requireView().findViewById<ConstraintLayout>(R.id.clBeaming).setOnClickListener { beamToneprintButtonPressed(thisView) }
            }
            BeamOrStoreButtonState.NeedsConnection -> {
                requireView().findViewById<TextView>(R.id.tv_beaming).visibility = View.INVISIBLE
                // Resource id 0 clears the image.
                requireView().findViewById<ImageView>(R.id.ivBeamingButton).setImageResource(0)
                requireView().findViewById<ConstraintLayout>(R.id.clBeaming).isClickable = false
                requireView().findViewById<TextView>(R.id.tv_noSupport).text = "Not connected to ${base.productName}"
                requireView().findViewById<TextView>(R.id.tv_noSupport).visibility = View.VISIBLE
            }
            BeamOrStoreButtonState.StoreActive -> {
                requireView().findViewById<TextView>(R.id.tv_beaming).text = "Store in ${base.productType!!.capitalize()}"
                requireView().findViewById<TextView>(R.id.tv_beaming).visibility = View.VISIBLE
                // The match uses the lowercased form type, so "TonePrint Amp" picks
                // image_transfer_to_amp. An unknown form type falls back to the generic pedal
                // image, and a null one throws.
                requireView().findViewById<ImageView>(R.id.ivBeamingButton).setImageResource(when (base.productFormType!!.lowercase()) {
                    "toneprint x4 type pedal" -> R.drawable.image_transfer_to_pedal_x4
                    "toneprint x5 type pedal board" -> R.drawable.image_transfer_to_px5
                    "toneprint mini pedal" -> R.drawable.image_transfer_to_pedal_mini
                    "toneprint x3 type pedal board" -> R.drawable.image_transfer_to_px3
                    "toneprint amp" -> R.drawable.image_transfer_to_amp
                    "toneprint x2 type pedal" -> R.drawable.image_transfer_to_pedal_x2
                    else -> R.drawable.image_transfer_to_pedal
                })
                requireView().findViewById<ConstraintLayout>(R.id.clBeaming).isClickable = true
                requireView().findViewById<TextView>(R.id.tv_noSupport).visibility = View.INVISIBLE
                requireView().findViewById<ConstraintLayout>(R.id.clBeaming).setOnClickListener { storeToneprintInPedal() }
            }
            BeamOrStoreButtonState.StoreInactive -> {
                // A disabled TonePrint is shown the no-resources text; any other one is shown as
                // not supported.
                requireView().findViewById<TextView>(R.id.tv_noSupport).text = if (base.isDisabled) getString(R.string.NoResources) else getString(R.string.NotSupported)
                requireView().findViewById<TextView>(R.id.tv_beaming).visibility = View.INVISIBLE
                requireView().findViewById<ImageView>(R.id.ivBeamingButton).setImageResource(0)
                requireView().findViewById<ConstraintLayout>(R.id.clBeaming).isClickable = false
                requireView().findViewById<TextView>(R.id.tv_noSupport).visibility = View.VISIBLE
            }
        }
    }

    /**
     * Flips base.isFavorite and swaps the icon. It then passes the new value to MainActivity and
     * has it refresh the favorites list.
     */
    private fun favoritesButtonPressed() {
        if (base.isFavorite) {
            base.isFavorite = false
            requireView().findViewById<ImageButton>(R.id.btnFavorite).setImageResource(R.drawable.ic_favorite_off)
            (requireContext() as MainActivity).toggleFavorites(false)
            (requireContext() as MainActivity).refreshList(ListType.Favorites)
        } else if (!base.isFavorite) {
            base.isFavorite = true
            requireView().findViewById<ImageButton>(R.id.btnFavorite).setImageResource(R.drawable.ic_favorite_on)
            (requireContext() as MainActivity).toggleFavorites(true)
            (requireContext() as MainActivity).refreshList(ListType.Favorites)
        }
    }

    /**
     * When the wizard is wanted, the popup starts at the first instruction page (step 0).
     * Otherwise it goes straight to step 3, the countdown screen.
     */
    private fun beamToneprintButtonPressed(parentView: View) {
        if (getBeamingWizardWanted()) {
            initiateBeamingWizardPopup(parentView, 0)
        } else {
            initiateBeamingWizardPopup(parentView, 3)
        }
    }

    @SuppressLint("InflateParams")
    private fun storeToneprintInPedal() {
        // Does nothing while no product is connected.
        if (connected()) {
            val inflater = requireContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val popupView = inflater.inflate(R.layout.popup_toneprint_stored, null)
            val dialog = TonePrintStoredDialog()
            dialog.dialogView = popupView
            // Runs at once and then every 1200 ms until cancelled. The timer is handed to
            // StoreToneprintTask and also kept in the field for onDestroyView.
            val storeToneprintTimer = Timer()
            this.storeToneprintTimer = storeToneprintTimer
            storeToneprintTimer.scheduleAtFixedRate(StoreToneprintTask(this, dialog, storeToneprintTimer), 0L, 1200L)
        }
    }

    /**
     * Connection is checked first. When connected, a TonePrint for the connected product that is
     * not disabled gives StoreActive, and any other gives StoreInactive. When not connected,
     * needsConnection gives NeedsConnection, else Beam. For example, connected with
     * isForConnectedProduct false gives StoreInactive whatever needsConnection says.
     */
    private fun getCurrentBeamOrStoreToneprintButtonState(): BeamOrStoreButtonState {
        return when {
            connected() -> {
                if (base.isForConnectedProduct && !base.isDisabled) BeamOrStoreButtonState.StoreActive
                else BeamOrStoreButtonState.StoreInactive
            }
            base.needsConnection -> BeamOrStoreButtonState.NeedsConnection
            else -> BeamOrStoreButtonState.Beam
        }
    }

    @SuppressLint("InflateParams")
    private fun initiateBeamingWizardPopup(parentView: View, startStep: Int) {
        // The orientation stays locked while the wizard is open; each button path that closes the
        // popup unlocks it again.
        lockScreenOrientation(true)
        val inflater = requireContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val popupView = inflater.inflate(R.layout.popup_beaming_wizard, null)
        // Created not focusable (last argument false), unlike the description popup.
        val popupWindow = PopupWindow(popupView, ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT, false)

        // However the popup closes, the countdown and beam timers stop, so their tasks no longer
        // touch its views.
        popupWindow.setOnDismissListener {
            countDownTimer?.cancel()
            countDownTimer?.purge()
            beamTimer?.cancel()
            beamTimer?.purge()
        }

        // The checkbox means "skip", so a ticked box stores "wizard wanted" as false.
        popupView.findViewById<CheckBox>(R.id.cbSkipWizard).setOnClickListener {
            if (popupView.findViewById<CheckBox>(R.id.cbSkipWizard).isChecked) {
                setBeamingWizardWanted(false)
            } else {
                setBeamingWizardWanted(true)
            }
        }

        // Captured and changed by both click listeners below.
        var beamingWizardState = startStep

        popupView.findViewById<TextView>(R.id.btnCancel).setOnClickListener {
            // In state 4, Cancel carries the Retry label set by navigateBeamingWizard(4, …).
            // Pressing it renders step 3 again and restarts the countdown. In any other state it
            // closes the wizard.
            if (beamingWizardState != 4) {
                popupWindow.dismiss()
                lockScreenOrientation(false)
            } else {
                beamingWizardState = navigateBeamingWizard(3, popupView)
                countdownTimer(popupView)
            }
        }

        popupView.findViewById<TextView>(R.id.btnDelete).setOnClickListener {
            // Before state 4 this button acts as Next or Beam: it advances one step and starts the
            // countdown once step 3 has been rendered. In state 4 it is Done and closes the
            // wizard.
            if (beamingWizardState != 4) {
                beamingWizardState = navigateBeamingWizard(beamingWizardState, popupView)
                if (beamingWizardState == 4) countdownTimer(popupView)
            } else {
                popupWindow.dismiss()
                lockScreenOrientation(false)
            }
        }

        popupWindow.animationStyle = R.style.PopupAnimation
        popupWindow.showAtLocation(parentView, Gravity.CENTER_HORIZONTAL, 0, 0)
        dimBehind(popupWindow)
        // Renders the start step right after showing the popup. With startStep 3 this returns 4,
        // so the countdown begins at once.
        beamingWizardState = navigateBeamingWizard(beamingWizardState, popupView)
        if (beamingWizardState == 4) countdownTimer(popupView)
    }

    /**
     * Counts from 3, first ticking after one second and then every second. The count lives in a
     * Ref.IntRef so CountdownTimerTask can change it across runs. Each call assigns a new Timer to
     * countDownTimer.
     */
    private fun countdownTimer(popupView: View) {
        countDownTimer = Timer()
        val counter = Ref.IntRef()
        counter.element = 3
        countDownTimer?.scheduleAtFixedRate(CountdownTimerTask(this, popupView, counter), 1000L, 1000L)
    }

    /**
     * The external functions are implemented in native code through JNI. Here connected() drives
     * storing and the button state, and the wizard-wanted pair backs the skip checkbox.
     */
    @Suppress("unused")
    external fun beamToneprint()

    @Suppress("unused")
    external fun isBeaming(): Boolean

    @Suppress("unused")
    external fun connected(): Boolean

    @Suppress("unused")
    external fun getBeamingWizardWanted(): Boolean

    @Suppress("unused")
    external fun setBeamingWizardWanted(beamingWizardWanted: Boolean)

    external fun getModelId(): Int

    external fun modelIdToCmsId(modelId: Int): Int

    external fun getNoOfUserToneprintSlots(): Int

    external fun storeToneprintToTarget()

    external fun currentPresetStateIsOnUserTonePrintSlot(): Boolean

    /**
     * Drives BeamingTimerTask over the three beam frames, with a counter that starts at 0. It
     * first runs after 100 ms, then every 100 ms. The timer goes into beamTimer, so closing the
     * popup or onDestroyView stops it.
     */
    fun beamingTimer(popupView: View) {
        beamTimer = Timer()
        val counter = Ref.IntRef()
        counter.element = 0
        val drawables = intArrayOf(R.drawable.beam_1, R.drawable.beam_2, R.drawable.beam_3)
        beamTimer?.scheduleAtFixedRate(BeamingTimerTask(this, popupView, drawables, counter), 100L, 100L)
    }

    // Returns current state of the beaming wizard AFTER the function has ran
    fun navigateBeamingWizard(navStep: Int, popupView: View): Int {
        // Each branch renders one page and returns the next step: 0→1, 1→2, 2→3, 3→4 (countdown)
        // and 4→5 (result). Any other step, such as 5, changes nothing and returns 0.
        when (navStep) {
            0 -> {
                popupView.findViewById<TextView>(R.id.tvBeamingInstruction).text = base.beamingWizardText
                // Only the first page takes its text and image from base; the later pages use
                // bundled strings and drawables.
                Glide.with(requireContext()).load(base.beamingWizardImage).into(popupView.findViewById(R.id.ivWizardImage))
                popupView.findViewById<ImageView>(R.id.ivWizardImage).scaleType = ImageView.ScaleType.CENTER_INSIDE
                popupView.findViewById<TextView>(R.id.btnDelete).text = getString(R.string.Next)
                popupView.findViewById<ImageView>(R.id.ivNav1).setImageResource(R.drawable.nav_circle_selected)
                popupView.findViewById<ImageView>(R.id.ivNav2).setImageResource(R.drawable.nav_circle_notselected)
                popupView.findViewById<ImageView>(R.id.ivNav3).setImageResource(R.drawable.nav_circle_notselected)
                return 1
            }
            1 -> {
                popupView.findViewById<TextView>(R.id.tvBeamingInstruction).text = getString(R.string.Beam2)
                popupView.findViewById<ImageView>(R.id.ivWizardImage).setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.wizard_2))
                popupView.findViewById<ImageView>(R.id.ivWizardImage).scaleType = ImageView.ScaleType.CENTER_CROP
                popupView.findViewById<TextView>(R.id.btnDelete).text = getString(R.string.Next)
                popupView.findViewById<ImageView>(R.id.ivNav1).setImageResource(R.drawable.nav_circle_notselected)
                popupView.findViewById<ImageView>(R.id.ivNav2).setImageResource(R.drawable.nav_circle_selected)
                popupView.findViewById<ImageView>(R.id.ivNav3).setImageResource(R.drawable.nav_circle_notselected)
                return 2
            }
            2 -> {
                popupView.findViewById<TextView>(R.id.tvBeamingInstruction).text = getString(R.string.Beam3)
                popupView.findViewById<ImageView>(R.id.ivWizardImage).setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.wizard_3))
                // The last instruction page labels the advance button Beam; pressing it renders
                // step 3.
                popupView.findViewById<TextView>(R.id.btnDelete).text = getString(R.string.Beam)
                popupView.findViewById<ImageView>(R.id.ivNav1).setImageResource(R.drawable.nav_circle_notselected)
                popupView.findViewById<ImageView>(R.id.ivNav2).setImageResource(R.drawable.nav_circle_notselected)
                popupView.findViewById<ImageView>(R.id.ivNav3).setImageResource(R.drawable.nav_circle_selected)
                return 3
            }
            3 -> {
                popupView.findViewById<TextView>(R.id.tvBeamingInstruction).text = getString(R.string.BeamLook)
                popupView.findViewById<ImageView>(R.id.ivWizardImage).setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.wizard_phone_pickup))
                popupView.findViewById<ImageView>(R.id.ivWizardImage).scaleType = ImageView.ScaleType.FIT_CENTER
                popupView.findViewById<ImageView>(R.id.ivWizardImage).visibility = View.VISIBLE
                popupView.findViewById<ImageView>(R.id.ivWizardFlash).visibility = View.INVISIBLE
                // The countdown page hides the buttons, page dots and skip checkbox, leaving only
                // the instruction, image, count and arrow.
                popupView.findViewById<ConstraintLayout>(R.id.clButtons).visibility = View.GONE
                popupView.findViewById<LinearLayout>(R.id.beamingWizardNavGroup).visibility = View.GONE
                popupView.findViewById<TextView>(R.id.tvCountdown).visibility = View.VISIBLE
                popupView.findViewById<TextView>(R.id.tvCountdown).text = "3"
                popupView.findViewById<ImageView>(R.id.ivBeams).visibility = View.VISIBLE
                popupView.findViewById<ImageView>(R.id.ivBeams).setImageResource(R.drawable.beam_arrow)
                popupView.findViewById<CheckBox>(R.id.cbSkipWizard).visibility = View.GONE
                val guideline = popupView.findViewById<Guideline>(R.id.guidelineCenter)
                val params = guideline.layoutParams as ConstraintLayout.LayoutParams
                // Moves the centre guideline to 65% for the countdown layout; step 4 sets it back
                // to 50%.
                params.guidePercent = 0.65f
                guideline.layoutParams = params
                return 4
            }
            4 -> {
                popupView.findViewById<TextView>(R.id.tvBeamingInstruction).text = getString(R.string.BeamSuccess)
                popupView.findViewById<ImageView>(R.id.ivWizardImage).visibility = View.INVISIBLE
                popupView.findViewById<ImageView>(R.id.ivWizardFlash).visibility = View.VISIBLE
                // Exact product names pick a product-specific flash animation, and any other name
                // gets the generic one. The cast just below expects each of these to be an
                // AnimationDrawable.
                popupView.findViewById<ImageView>(R.id.ivWizardFlash).setImageResource(when (base.productName) {
                    "SpectraDrive Bass Preamp" -> R.drawable.spectradrive_flash_animation
                    "The Dreamscape" -> R.drawable.dreamscape_flash_animation
                    "Sentry Noise Gate" -> R.drawable.sentry_flash_animation
                    "TonePrint Bass Amps" -> R.drawable.sentry_flash_animation
                    else -> R.drawable.flash_animation
                })
                (popupView.findViewById<ImageView>(R.id.ivWizardFlash).drawable as AnimationDrawable).start()
                // Cancel becomes Retry and Delete becomes Done. The click listeners act on state
                // 4, not on these labels.
                popupView.findViewById<TextView>(R.id.btnCancel).text = getString(R.string.Retry)
                popupView.findViewById<TextView>(R.id.btnCancel).setBackgroundResource(R.drawable.button_red)
                popupView.findViewById<TextView>(R.id.btnCancel).setTextColor(ContextCompat.getColor(requireContext(), R.color.TextColor))
                popupView.findViewById<TextView>(R.id.btnDelete).text = getString(R.string.Done)
                // The box shows as ticked when the stored preference says the wizard is not
                // wanted.
                popupView.findViewById<CheckBox>(R.id.cbSkipWizard).isChecked = !getBeamingWizardWanted()
                popupView.findViewById<CheckBox>(R.id.cbSkipWizard).visibility = View.VISIBLE
                popupView.findViewById<ConstraintLayout>(R.id.clButtons).visibility = View.VISIBLE
                popupView.findViewById<TextView>(R.id.tvCountdown).visibility = View.GONE
                popupView.findViewById<LinearLayout>(R.id.beamingWizardNavGroup).visibility = View.GONE
                popupView.findViewById<ImageView>(R.id.ivBeams).visibility = View.GONE
                val guideline = popupView.findViewById<Guideline>(R.id.guidelineCenter)
                val params = guideline.layoutParams as ConstraintLayout.LayoutParams
                // Restores the centred layout that step 3 moved to 0.65.
                params.guidePercent = 0.5f
                guideline.layoutParams = params
                return 5
            }
        }
        // Reached only for a step outside 0–4.
        return 0
    }

    /**
     * Opens a full-screen popup filled with the current description. Save sends the text to native
     * updateToneprintDescription and shows it in tvBody. Every close hides the soft keyboard.
     */
    private fun editDescriptionPopup() {
        val descriptionText = requireView().findViewById<TextView>(R.id.tvBody).text
        val inflater = requireContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val popupView = inflater.inflate(R.layout.popup_edit_description, null)
        // Focusable (true), so the EditText can take keyboard input.
        val popupWindow = PopupWindow(popupView, ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT, true)

        popupView.findViewById<EditText>(R.id.etDescription).setText(descriptionText)
        popupView.findViewById<ImageButton>(R.id.btnCancel).setOnClickListener(EditDescriptionPopupClickListener(popupWindow))
        popupView.findViewById<ImageButton>(R.id.btnSave).setOnClickListener {
            val newDescription = popupView.findViewById<EditText>(R.id.etDescription).text
            updateToneprintDescription(newDescription.toString())
            // tvBody gets the edited text itself, not the string that updateToneprintDescription
            // returns.
            requireView().findViewById<TextView>(R.id.tvBody).text = newDescription
            popupWindow.dismiss()
        }

        popupWindow.animationStyle = R.style.PopupAnimation
        popupWindow.showAtLocation(requireView(), Gravity.TOP, 0, 0)
        popupView.findViewById<EditText>(R.id.etDescription).requestFocus()
        toggleSoftKeyboard(requireContext(), true)
        dimBehind(popupWindow)
        // Set after the popup is shown, but it still runs on any later dismiss, Save included.
        popupWindow.setOnDismissListener {
            toggleSoftKeyboard(requireContext(), false)
        }
    }

    /**
     * The returned string is what DoneOnEditorActionListener shows; the Save button does not use
     * it.
     */
    @Suppress("SameParameterValue")
    private external fun updateToneprintDescription(description: String): String

    /**
     * Saves the description when the keyboard's Done action is pressed.
     */
    inner class DoneOnEditorActionListener : TextView.OnEditorActionListener {
        override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                val imm = v!!.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(v.windowToken, 0)
                // The field then shows the string the native update returns.
                v.text = updateToneprintDescription(v.text.toString())
                return true
            }
            // Other actions return false so that default handling still runs.
            return false
        }
    }

    /**
     * Locking keeps the current portrait or landscape family but uses the sensor variant, so
     * turning the device upside down is still followed. Unlocking returns phones to sensor
     * portrait and lets tablets, as told by the is_tablet resource, use every orientation.
     */
    private fun lockScreenOrientation(lock: Boolean) {
        if (lock) {
            if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                (requireContext() as MainActivity).requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            } else {
                (requireContext() as MainActivity).requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            }
        } else {
            if (!resources.getBoolean(R.bool.is_tablet)) {
                (requireContext() as MainActivity).requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            } else {
                (requireContext() as MainActivity).requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
            }
        }
    }

    /**
     * Offers Gallery (index 0) or Camera (index 1) as the source of the artist image.
     */
    private fun artistImageViewClicked() {
        val items = arrayOf<CharSequence>(getString(R.string.Gallery), getString(R.string.Camera))

        val builder = AlertDialog.Builder(requireContext())
        builder.setTitle(getString(R.string.GetImageFrom))
        builder.setItems(items) { _, item ->
            if (item == 0) {
                // Without the permission nothing opens. checkPermissionReadExternalStorage asks
                // for it and returns false, so the user must pick again after granting.
                if (checkPermissionReadExternalStorage()) {
                    val getIntent = Intent(Intent.ACTION_GET_CONTENT)
                    getIntent.type = "image/*"
                    // Started from the parent fragment; the result comes back with SELECT_FILE.
                    requireParentFragment().startActivityForResult(Intent.createChooser(getIntent, "Select picture"), SELECT_FILE)
                }
            } else {
                val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                // Goes ahead only if some app can handle image capture.
                if (takePictureIntent.resolveActivity(requireActivity().packageManager) != null) {
                    // Create the File where the photo should go
                    var photoFile: File? = null
                    try {
                        // createImageFile also stores the path in mCurrentPhotoPath, where
                        // onCaptureImageResult reads the photo back.
                        photoFile = createImageFile()
                    } catch (ex: IOException) {
                        ex.printStackTrace()
                    }

                    // If the file could not be created, the camera is not launched.
                    if (photoFile != null) {
                        // The authority must match a FileProvider the app declares. The camera app
                        // writes its photo through the returned content URI.
                        val photoUri = FileProvider.getUriForFile(requireContext(),
                                "com.jalnelio.toneprint.fileprovider",
                                photoFile)
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
                        requireParentFragment().startActivityForResult(takePictureIntent, REQUEST_CAMERA)
                    }
                }
            }
        }
        builder.show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed results are ignored, and other request codes are left alone.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == SELECT_FILE) {
                onSelectFromGalleryResult(data)
            } else if (requestCode == REQUEST_CAMERA) {
                onCaptureImageResult()
            }
        }
    }

    /**
     * Decodes the picked image, creates the destination file, then looks up the picked file's path
     * for its EXIF. Any IOException or IllegalArgumentException is printed. If the bitmap was
     * decoded before the exception, the image is still saved.
     */
    private fun onSelectFromGalleryResult(data: Intent?) {
        var bm: Bitmap? = null
        var galleryPath = ""
        if (data != null) {
            try {
                bm = MediaStore.Images.Media.getBitmap(requireContext().contentResolver, data.data)
                // The picture goes to a new file of the app's own; the picked file is only read.
                createImageFile()
                // getDocumentId throws IllegalArgumentException for a URI that is not a document
                // URI.
                val wholeID = DocumentsContract.getDocumentId(data.data)
                // Split at colon, use the last item in the array
                val id = wholeID.split(":").last()
                // The id after the colon, e.g. "42" from "image:42", is matched against _ID in the
                // external images table to read its DATA path.
                val column = arrayOf(MediaStore.Images.Media.DATA)
                // where id is equal to
                val sel = MediaStore.Images.Media._ID + "=?"

                val cursor = requireContext().contentResolver.query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, column, sel, arrayOf(id), null)!!
                val columnIndex = cursor.getColumnIndex(column[0])

                // With no matching row, galleryPath keeps its initial value.
                if (cursor.moveToFirst()) {
                    // The file path found is where imageSelected reads the rotation from.
                    galleryPath = cursor.getString(columnIndex)
                }
                cursor.close()
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (e: IllegalArgumentException) {
                // Not a document URI: there is no file path to read the rotation from.
                e.printStackTrace()
            }

        }
        // galleryPath serves only as the EXIF source; the output goes to mCurrentPhotoPath.
        if (bm != null) imageSelected(bm, galleryPath)
    }

    private fun onCaptureImageResult() {
        // mCurrentPhotoPath is the file createImageFile made before the camera started, and it now
        // holds the photo.
        val f = File(mCurrentPhotoPath)
        val bm = MediaStore.Images.Media.getBitmap(requireContext().contentResolver, Uri.fromFile(f))
        // sourcePath defaults to mCurrentPhotoPath. The rotation is read from the photo, and the
        // rotated result overwrites the same file.
        imageSelected(bm!!)
    }

    /**
     * Saves the picture as a JPEG into mCurrentPhotoPath, registers that path natively, points
     * base.artistImg at it and redraws.
     */
    private fun imageSelected(bm: Bitmap, sourcePath: String = mCurrentPhotoPath) {
        // The rotation is taken from the source file's EXIF before mCurrentPhotoPath is written.
        // Bitmap.compress writes no EXIF, so the rotation has to be baked into the pixels first.
        val rotAlign = rotateFromExif(bm, sourcePath)

        try {
            val out = FileOutputStream(mCurrentPhotoPath)
            // 85 is the JPEG quality on a 0–100 scale.
            rotAlign.compress(Bitmap.CompressFormat.JPEG, 85, out)
            out.flush()
            out.close()

        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        // Runs even if writing failed, because the catches only print.
        updateUserProfileImage(mCurrentPhotoPath)
        base.artistImg = mCurrentPhotoPath
        // redraw loads the file through Glide with caching off, so the new picture appears.
        redraw()
    }

    @Suppress("unused")
    private external fun updateUserProfileImage(fileLocation: String)

    /**
     * Makes a new empty .jpg whose name is "JPEG_" plus a timestamp. createTempFile adds digits
     * between prefix and suffix, so two calls in the same second still get different files.
     */
    @SuppressLint("SimpleDateFormat")
    @Throws(IOException::class)
    private fun createImageFile(): File {
        // Create an image file name
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val imageFileName = "JPEG_" + timeStamp + "_"
        // The app's own external pictures directory. If it is null, createTempFile uses the system
        // temp directory.
        val storageDir = requireActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        val image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",  /* suffix */
                storageDir      /* directory */
        )

        // Remember the path so the captured image can be read back
        mCurrentPhotoPath = image.absolutePath
        return image
    }

    /**
     * Returns true only when the permission is already granted. Otherwise it shows the app's
     * rationale dialog, or requests the permission directly with request code 123, and returns
     * false.
     */
    private fun checkPermissionReadExternalStorage(): Boolean {
        if (requireContext().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (requireActivity().shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                showPermissionDialog("External storage", requireContext(), requireActivity() as MainActivity, Manifest.permission.READ_EXTERNAL_STORAGE)
            } else {
                requireActivity().requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), 123)
            }
            return false
        }
        return true
    }

    /**
     * getCurrentBeamOrStoreToneprintButtonState chooses one of these four states, and
     * setBeamOrStoreToneprintButton draws it.
     */
    enum class BeamOrStoreButtonState {
        Beam,
        NeedsConnection,
        StoreActive,
        StoreInactive
    }

    /**
     * Stops all three timers so none of their tasks runs against a destroyed view; purge drops the
     * cancelled tasks.
     */
    override fun onDestroyView() {
        countDownTimer?.cancel()
        countDownTimer?.purge()
        beamTimer?.cancel()
        beamTimer?.purge()
        storeToneprintTimer?.cancel()
        storeToneprintTimer?.purge()
        storeCounter = 0
        // Dismisses the stored dialog by its tag if it is still attached; the cast expects that
        // tag to belong to a DialogFragment.
        val fragment = fragmentManager?.findFragmentByTag("toneprintStoredAlertDialog")
        if (fragment != null) {
            (fragment as DialogFragment).dismiss()
        }
        super.onDestroyView()
    }
}
