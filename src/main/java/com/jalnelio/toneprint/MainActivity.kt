/*
 * Hosts the app's native audio engine and its single ViewController fragment, and forwards UI
 * requests and native events between them. On first launch, onCreate starts JUCE and hands the
 * native side its context. onResume then shows a loading screen and polls the native cache and
 * online-sync flags on a timer until both are done, then calls createNavigation to install the
 * ViewController. The initialized flag gates most forwarding methods. Popups requested before it
 * is set are queued in popupStack and replayed once navigation exists. firstRun and initialized
 * are saved with the instance state, so a recreated activity reattaches the existing fragment
 * instead of loading again.
 */
package com.jalnelio.toneprint

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.media.AudioManager
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.roli.juce.Java
import java.util.ArrayList
import java.util.Timer
import java.util.TimerTask

class MainActivity : AppCompatActivity() {

    /**
     * Set true only in createNavigation. Until then most forwarding methods do nothing and the
     * popup methods queue their request instead of showing it.
     */
    private var initialized = false
    private var lastUpdate: Long = 0
    /**
     * The fragment tagged "VIEW_CONTROLLER". It stays null until createNavigation creates it or a
     * recreated activity finds it by tag, so methods that dereference it with !! may only be
     * called after that.
     */
    private var vc: ViewController? = null
    /**
     * Popups requested before initialization, kept in arrival order and replayed, then emptied, by
     * createNavigation.
     */
    private var popupStack = ArrayList<PopupInfo>()
    /**
     * Saved and restored with the instance state, so an activity recreated after loading skips JUCE
     * setup and the loading screen and only reattaches the existing fragment.
     */
    internal var firstRun = true

    /** Polls the loading state while the loading screen shows; cancelled when loading ends or at destroy. */
    private var timer: Timer? = null

    /**
     * Precondition: vc must already exist; the list comes straight from the ViewController.
     */
    fun getUserFromNative(): ArrayList<Base> {
        return vc!!.getUserFromNative()
    }

    fun getLibraryFromNative(): ArrayList<Base> {
        return vc!!.getLibraryFromNative()
    }

    fun getTemplatesFromNative(): ArrayList<Base> {
        return vc!!.getTemplatesFromNative()
    }

    fun getFavoritesFromNative(): ArrayList<Base> {
        return vc!!.getFavoritesFromNative()
    }

    fun getBoardsFromNative(): ArrayList<Base> {
        return vc!!.getBoardsFromNative()
    }

    fun refreshList(type: ListType) {
        if (vc != null) vc!!.refreshList(type)
    }

    fun setSelectedToneprint(toneprint_id: String) {
        if (vc != null) vc!!.setToneprint(toneprint_id)
    }

    /**
     * Maps a page index to its list, for example 3 to favorites; any index outside 0 to 4 gives
     * null rather than a list.
     */
    fun navigateByPage(page: Int): ArrayList<Base>? {
        return when (page) {
            0 -> vc!!.getUserFromNative()
            1 -> vc!!.getLibraryFromNative()
            2 -> vc!!.getTemplatesFromNative()
            3 -> vc!!.getFavoritesFromNative()
            4 -> vc!!.getBoardsFromNative()
            else -> null
        }
    }

    fun navigateByRow(row: Int): ArrayList<Base> {
        return vc!!.navigateByRow(row)
    }

    fun getNavigateBackButtonPressed(): ArrayList<Base> {
        return vc!!.getNavigateBackButtonPressed()
    }

    fun onMidiDeviceConnecting() {
    }

    fun toggleFavorites(add: Boolean) {
        if (vc != null) vc!!.toggleFavorites(add)
    }

    fun setTonePrint() {}

    /**
     * Rebuilds the options menu so its items are recreated for the new configuration.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {

        Log.d("Toneprint_Orientation", "Orientation changed")
        invalidateOptionsMenu()
        super.onConfigurationChanged(newConfig)
    }

    /**
     * Only sets up native state or reattaches the fragment here; the loading screen and the first
     * ViewController are created later, from onResume.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            firstRun = savedInstanceState.getBoolean("firstRun")
            initialized = savedInstanceState.getBoolean("initialized")
        }
        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        volumeControlStream = AudioManager.STREAM_MUSIC
        if (firstRun) {
            //first launch
            Java.initialiseJUCE(applicationContext)
            // Called after JUCE is initialised, as the first native call of a fresh launch.
            setAppContext()
        } else {

            setContentView(R.layout.main_container_layout)

            //find viewcontroller fragment after rotation
            vc = supportFragmentManager.findFragmentByTag("VIEW_CONTROLLER") as ViewController?
        }
    }

    /**
     * Stops the polling task so it does not keep touching this activity's views after destruction.
     */
    override fun onDestroy() {
        timer?.cancel()
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // One recreated before loading ended starts loading again: this one's poll ends with it.
        outState.putBoolean("firstRun", firstRun || !initialized)
        // Example: rotating during loading saves firstRun true and initialized false, so the new
        // instance runs JUCE setup and the loading screen again.
        outState.putBoolean("initialized", initialized)
        super.onSaveInstanceState(outState)
    }

    override fun onResume() {
        super.onResume()
        // Entered once per fresh launch; firstRun is cleared below as soon as the timer is
        // scheduled, so later resumes skip straight to the fragment lookup.
        if (firstRun) {

            // Holds a portrait start in portrait while loading; a landscape start is left free to
            // rotate.
            if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            }

            setContentView(R.layout.loading_screen)

            val loadingAnimation = findViewById<ImageView>(R.id.ivLoadingAnimation)
            val versionText = findViewById<TextView>(R.id.tvSoftwareVersion)
            versionText.text=getSoftwareVersion()
            loadingAnimation.setImageBitmap(bitmapFromVector(applicationContext, R.drawable.ic_editor_knob))
            val loadingText = findViewById<TextView>(R.id.tvLoading)

            rotateAnimation()
            // A one-element array so the timer task can update the count. It grows by 100 per
            // tick, roughly elapsed milliseconds, so after 51 ticks it reads 5100 and "Still
            // loading..." appears.
            val threadTime = intArrayOf(0)
            val timer = Timer()
            this.timer = timer
            // Runs on the Timer's own thread, first after 100 ms and then every 100 ms; every view
            // change is posted to the UI thread.
            timer.scheduleAtFixedRate(object : TimerTask() {
                override fun run() {

                    // When both flags are true, the switch to navigation is posted before the
                    // status update below. In that update neither inner branch matches, so "App is
                    // ready to rock" stays unless an error is reported. Cancelling only prevents
                    // future ticks; the rest of this tick still runs.
                    if (getCacheReady() && updateDataOnlineDone()) {
                        runOnUiThread {
                            loadingText.text = "App is ready to rock"
                            fadeOutAnimation(loadingText)
                            fadeOutAnimation(findViewById(R.id.ivLoadingAnimation))
                            fadeOutAnimation(findViewById(R.id.loading_background))
                            createNavigation()

                        }

                        timer.cancel()
                        timer.purge()
                    }
                    runOnUiThread {
                        // Error text wins over everything. With exactly one flag done, the message
                        // names which one. With neither, the time checks run in order and later
                        // ones overwrite earlier ones, so at 12000 the text ends as the "Patience"
                        // message.
                        when {
                            getError() -> loadingText.text = "Error: " + getErrorString()
                            getCacheReady() || updateDataOnlineDone() ->
                                when {
                                    getCacheReady() && !updateDataOnlineDone() -> loadingText.text = "TonePrints loaded.\nSyncing with the cloud..."
                                    !getCacheReady() && updateDataOnlineDone() -> loadingText.text = "Online sync is done.\nPreparing TonePrints..."
                                }
                            else -> {
                                if (threadTime[0] > 5000) {
                                    loadingText.text = "Still loading..."
                                }
                                if (threadTime[0] > 10000) {
                                    loadingText.text = "Patience is a virtue of a true musician. Loading for your convenience..."
                                }
                                if (threadTime[0] > 15000) {
                                    loadingText.text = "Almost there..."
                                }
                            }
                        }
                    }
                    threadTime[0] += 100
                }

            }, 100, 100)
            // Cleared when polling starts, not when loading ends; onSaveInstanceState uses
            // initialized to cover the gap.
            firstRun = false
        }

        // Find ViewController
        vc = supportFragmentManager.findFragmentByTag("VIEW_CONTROLLER") as ViewController?

        // Set toolbar
        if (vc != null)
            vc!!.setTitle(vc!!.toolbarTitle)


    }

    /**
     * The save action only acts if the editor child fragment is showing and still returns the
     * superclass result; the settings action is consumed here.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_save_toneprint -> {
                val fragment = vc!!.childFragmentManager.findFragmentByTag("EDITOR_FRAGMENT")
                if (fragment is EditorFragment) {
                    fragment.popupOverwriteOrSaveAsNewDialog()
                }
                return super.onOptionsItemSelected(item)
            }
            R.id.action_settings -> {
                startSettings()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Runs on the UI thread, posted by the loading timer. commitAllowingStateLoss lets the
     * fragment be installed even if the activity state was already saved.
     */
    fun createNavigation() {
        // Before initialization
        // Phones stay in portrait
        if (resources.getBoolean(R.bool.is_tablet) == false) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        }

        setContentView(R.layout.main_container_layout)
        vc = ViewController()
        val transaction = supportFragmentManager.beginTransaction()
        transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
        transaction.replace(R.id.nav_container, vc!!, "VIEW_CONTROLLER")
        transaction.commitAllowingStateLoss()

        // After creation
        initialized = true

        // Certain actions has to be postponed until after the "initialized = true"
        for (info in popupStack) {
            // Each replayed call checks initialized, now true, so it forwards to vc instead of
            // appending to the list being iterated. Identifiers that match none of these are
            // ignored.
            if (info.identifier == "syncError")
                syncError()
            if (info.identifier == "productNeedsUpdate")
                productNeedsUpdatePopup()
            if (info.identifier == "whatsNewInThisVersion")
                showWhatsNewInThisVersionDialog(info.argument)
        }
        // Clear stack after popups has fired
        popupStack.clear()

    }

    /**
     * Spins the knob image one full turn in one second around its centre. Each end sets a
     * one-second start offset and restarts the same animation, giving turn, pause, turn for as
     * long as the loading screen shows.
     */
    fun rotateAnimation() {
        val rotation = RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
        rotation.duration = 1000
        rotation.interpolator = AccelerateDecelerateInterpolator()
        rotation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}

            override fun onAnimationEnd(animation: Animation) {
                rotation.startOffset = 1000
                this@MainActivity.findViewById<View>(R.id.ivLoadingAnimation).startAnimation(rotation)
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })
        this.findViewById<View>(R.id.ivLoadingAnimation).startAnimation(rotation)
    }

    fun fadeOutAnimation(target: View) {
        target.startAnimation(AnimationUtils.loadAnimation(applicationContext, R.anim.fade_out))
    }

    /**
     * On back button pressed call back method for [.vc]
     */
    override fun onBackPressed() {

        // Back presses during loading are swallowed: the superclass handler is never called, so
        // the activity is not closed.
        if (initialized && vc != null) {
            vc!!.onBackPressed()
        }

    }

    /**
     * Closes all child view of a nested list except for the one passed as a parameter.
     * @param viewHolder nested child survivor
     */
    fun closeAllExcept(viewHolder: RecyclerView.ViewHolder) {
        if (vc != null) {
            vc!!.closeAllExcept(viewHolder)
        }
    }

    fun onMidiDeviceConnected() {
        // The keep-screen-on flag changes on every connect or disconnect, even before
        // initialization; only the forwarding is gated.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        if (initialized && vc != null) {
            vc!!.onMidiDeviceConnected()

        }
    }

    fun onMidiDeviceDisconnected() {
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        if (initialized && vc != null) {
            vc!!.onMidiDeviceDisconnected()

        }
    }

    fun refreshOneParameter(fxId: Int, parId: Int) {
        if (initialized && vc != null) {
            vc!!.refreshOneParameter(fxId, parId)
        }
    }

    fun refreshControls() {
        if (initialized && vc != null) {
            vc!!.refreshControls()

        }
    }

    fun onSerialNumberReceivedMessage() {
        if (initialized && vc != null) {
            vc!!.onSerialNumberReceivedMessage()
        }
    }

    fun onGainCurvesReceivedMessage() {
        if (initialized && vc != null) {
            vc!!.onGainCurvesReceivedMessage()
        }
    }

    fun onExpressionPedalADCValueReceivedMessage() {
        if (initialized && vc != null) {
            vc!!.onExpressionPedalADCValueReceivedMessage()
        }
    }

    fun onExpressionPedalMappingCurvesReceived() {
        if (initialized && vc != null) {
            vc!!.onExpressionPedalMappingCurvesReceived()
        }
    }

    fun onPotentiometerValuesChanged() {
        if (initialized && vc != null) {
            vc!!.onPotentiometerValuesChanged()
        }
    }

    fun onPresetChanged(presetVal: Int) {
        if (initialized && vc != null) {
            vc!!.onPresetChanged(presetVal)
        }
    }

    fun createOrReloadEditorContent() {
        if (initialized && vc != null) {
            vc!!.createEditorContent()
        }
    }

    fun refreshSearch() {
        if (initialized && vc != null) {
            vc!!.refreshSearch()
        }
    }

    fun onSetToneprintCommandReceived(toneprintSuccessfullySet: Boolean) {
        if (initialized && vc != null) {
            vc!!.onSetToneprintCommandReceived(toneprintSuccessfullySet)
        }
    }

    fun toggleSwitchChangedMessage() {

    }

    /**
     * Gated only on vc existing, not on initialized.
     */
    fun onEnterBoardModeAckReceived() {
        if (vc != null) {
            vc!!.onEnterBoardModeAckReceived()
        }
    }

    fun onBoardSignalChainDirectionChanged() {
        if (vc != null) {
            vc!!.onBoardSignalChainDirectionChanged()
        }
    }

    /**
     * Progress arrives as part seqNum of seqTot. When the last part arrives, for example 5 of 5,
     * the search list is refreshed as well.
     */
    fun onSetBoardCommandReceived(seqNum: Int, seqTot: Int) {
        if (initialized && vc != null) {
            vc!!.boardsLoading(seqNum, seqTot)

            if (seqNum == seqTot && vc != null) {
                vc!!.refreshSearch()
            }
        }
    }

    fun onStatusParametersReceived() {
        if (initialized && vc != null) {
            vc!!.onStatusParametersReceived()
        }
    }

    fun favoriteListChanged() {
        if (initialized && vc != null) {
            vc!!.favoriteListChanged()
        }
    }

    fun onPlayEditModeChanged(isInEditMode: Boolean) {
        if (initialized && vc != null) {
            vc!!.onPlayEditModeChanged(isInEditMode)
        }
    }

    fun userToneprintListChanged() {
        if (initialized && vc != null) {
            vc!!.userToneprintListChanged()
        }
    }

    fun removeEditor() {
        if (initialized && vc != null) {
            vc!!.removeEditor()
        }
    }

    fun removeDetailView() {
        if (initialized && vc != null) {
            vc!!.removeDetailView()
        }
    }

    fun userToneprintDeleted(uniqueIDForDeletion: String, deletionWasASuccess: Boolean) {
        if (initialized && vc != null)
            vc!!.userToneprintDeleted(uniqueIDForDeletion, deletionWasASuccess)
    }

    fun toneprintRenamed(toneprintId: String, toneprintName: String) {
        if (initialized && vc != null)
            vc!!.toneprintRenamed(toneprintId, toneprintName)
    }

    fun enableUserInterface(shouldBeEnabled: Boolean) {
        if (initialized && vc != null)
            vc!!.enableUserInterface(shouldBeEnabled)

    }

    /**
     * Queued only before initialization; once initialized, a missing vc means the popup is
     * dropped.
     */
    fun syncError() {
        if (initialized) {
            if (vc != null) vc!!.syncError()
        } else
            popupStack.add(PopupInfo("syncError", ""))

    }

    fun productNeedsUpdatePopup() {
        if (initialized) {
            if (vc != null) vc!!.productNeedsUpdatePopup()
        } else
            popupStack.add(PopupInfo("productNeedsUpdate", ""))

    }

    fun onGroupChange(action: Int) {
        if (initialized && vc != null)
            vc!!.onGroupChange(action)
    }

    fun onDipSwitchValuesChanged() {
        if (initialized && vc != null)
            vc!!.onDipSwitchValuesChanged()
    }

    fun onExpressionPedalSenseChanged() {
        if (initialized && vc != null)
            vc!!.onExpressionPedalSenseChanged()

    }

    fun modifierControlledParameterHasChanged() {
        if (vc != null)
            vc!!.modifierControlledParameterHasChanged()
    }

    /**
     * Requires vc; there is no null guard here.
     */
    fun onTabChange(pos: Int) {
        vc!!.onTabChange(pos)

    }

    fun setCurrentSelectedPage(pos: Int) {
        if (vc != null) {
            vc!!.currentSelectedPage = pos

        }
    }

    fun getCurrentSelectedPage(): Int {
        return vc!!.currentSelectedPage
    }

    /**
     * The toneprint is stored on vc first so the detail view it opens can read it.
     */
    fun showDetailView(toneprint: Base) {
        if (vc != null) {
            vc!!.toneprint = toneprint
        }
        if (vc != null) {
            vc!!.showDetailView()
        }
    }

    fun showBoardDetailView(base: Base) {
        if (vc != null) {
            vc!!.showBoardDetailView(base)
        }
    }

    fun updateBoardDetailView() {
        if (vc != null) {
            vc!!.updateBoardDetailView()
        }
    }

    fun startEditor() {
        if (vc != null) {
            vc!!.startEditor()
        }
    }

    fun closeEditor() {
        if (vc != null) {
            vc!!.closeEditor()
        }
    }

    fun startSettings() {
        if (vc != null) {
            vc!!.startSettings()
        }
    }

    fun getToolbarTitle(): String {
        return vc!!.getTitle()
    }

    fun setToolbarTitle(title: String) {
        if (vc != null) {
            vc!!.setTitle(title)
        }
    }

    fun setSettingsPageFlag(b: Boolean) {
        if (vc != null) {
            vc!!.settingsPageFlag = b
        }
    }

    fun getSettingsPageFlag(): Boolean {
        return vc!!.settingsPageFlag
    }

    fun setShowEditor(b: Boolean) {
        if (vc != null) {
            vc!!.showEditor = b
        }
    }

    fun getShowEditor(): Boolean {
        return vc!!.showEditor
    }

    fun newUserToneprintAdded() {
        if (vc != null) {
            vc!!.newUserToneprintAdded()
        }
    }

    /**
     * Closes this activity and every activity below it in the same task.
     */
    fun JNILinkError() {
        finishAffinity()
    }

    /**
     * JNI methods implemented in native code. getCacheReady and updateDataOnlineDone are polled
     * from the timer thread during loading.
     */
    external fun getCacheReady(): Boolean
    external fun getError(): Boolean
    external fun getErrorString(): String

    external fun setAppContext()

    external fun updateDataOnlineDone(): Boolean

    external fun getSoftwareVersion(): String

    /**
     * Requires vc; isInBoardMode below instead answers false when vc is null.
     */
    fun isConnected(): Boolean {
        return vc!!.connected()
    }

    fun isInBoardMode(): Boolean {
        return if (vc != null) {
            vc!!.isInBoardMode
        } else false

    }

    fun onEnterBoardModeCommandSent() {
        if (vc != null) vc!!.onEnterBoardModeCommandSent()
    }

    fun onDownloadAndUpdateActiveBetaContentDone() {
        if (vc != null) vc!!.onDownloadAndUpdateActiveBetaContentDone()
    }

    fun onBetaKeyActivated() {
        if (vc != null) vc!!.onBetaKeyActivated()
    }

    /**
     * Tells vc and also the settings screen, if a SettingsFragment is attached under vc's child
     * manager. The as? cast yields null otherwise, and that call is skipped.
     */
    fun onCleanDBandDownloadPublicContentIsDone() {
        if (vc != null)
            vc!!.onCleanDBandDownloadPublicContentIsDone()
        val fragment = vc!!.childFragmentManager.findFragmentByTag("SETTINGS_FRAGMENT") as? SettingsFragment
        fragment?.onCleanDBandDownloadPublicContentIsDone()
    }

    /**
     * Progress goes only to an attached settings screen; with none attached it is discarded.
     */
    fun onDownloadAndUpdateAllOnlineContentProgressUpdate(progress: Float, message: String) {
        val fragment = vc!!.childFragmentManager.findFragmentByTag("SETTINGS_FRAGMENT") as? SettingsFragment
        fragment?.onDownloadAndUpdateAllOnlineContentProgressUpdate(progress, message)
    }

    /**
     * Before initialization the release text is queued as the popup's argument and shown later by
     * createNavigation.
     */
    fun showWhatsNewInThisVersionDialog(whatsNewInThisVersion: String) {
        if (initialized) {
            if (vc != null) vc!!.showWhatsNewInThisVersionDialog(whatsNewInThisVersion)
        } else {
            popupStack.add(PopupInfo("whatsNewInThisVersion", whatsNewInThisVersion))
        }

    }

    fun onDownloadAndUpdatePublicContentIsDone(wasSuccessful: Boolean, progressEndResultInfo: String) {
        val fragment = vc!!.childFragmentManager.findFragmentByTag("SETTINGS_FRAGMENT") as? SettingsFragment
        fragment?.onDownloadAndUpdatePublicContentIsDone(wasSuccessful, progressEndResultInfo)
    }

    /**
     * The offline notice reaches only an attached settings screen; vc itself is not told.
     */
    fun onDeviceAppearOffline() {
        val fragment = vc!!.childFragmentManager.findFragmentByTag("SETTINGS_FRAGMENT") as? SettingsFragment
        fragment?.onDeviceAppearOffline()
    }
}
