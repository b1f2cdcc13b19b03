/*
 * Builds a settings screen whose data comes entirely from native methods. It reads the saved
 * sorting choices as JSON and fills the version and serial texts. Each control's listener calls a
 * native setter, marks the settings page as changed on MainActivity and then commits. Depending on
 * a native build flag, one of two online-content sections is removed and the app-info header is
 * re-anchored below the one that remains. The host calls the later callbacks to refresh texts and
 * to drive child dialogs, which are looked up by tag so that each is shown at most once.
 */
package com.jalnelio.toneprint

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import org.json.JSONObject

/**
 * The lateinit views are assigned only in onCreateView. updateTextData and the on-prefixed
 * callbacks read them, so calling any of those first throws UninitializedPropertyAccessException.
 */
class SettingsFragment : Fragment() {

    // UI references
    private lateinit var tvSerialNumber: TextView
    private lateinit var tvCDBuild: TextView
    private lateinit var tvSoftwareVersion: TextView
    private lateinit var tvBuild: TextView
    private lateinit var ivSpacer2: ImageView
    private lateinit var tvOnlineHelp: TextView
    private lateinit var tvPrivacyPolicy: TextView
    private lateinit var tvOpenBLEPairing: TextView
    private lateinit var tvBTHelp: TextView
    private lateinit var tvCleanDatabase: TextView
    private lateinit var tvDownloadToneprints: TextView
    private lateinit var tvDownloadBetaToneprints: TextView

    /**
     * These are typed as plain View because the code only ever detaches them from their parent and
     * never sets their text.
     */
    private lateinit var tvBetaToneprintSection: View
    private lateinit var tvDownloadToneprintsSection: View
    private lateinit var ivSpacer4: ImageView

    //user flag settings
    private var allGuitarOrBass: String = "" // All, Guitar, Bass
    /**
     * Both strings are filled once in onCreateView and are only used to preselect radio buttons.
     * Later selections go straight to native setters and are never written back here.
     */
    private var byArtistOrProduct: String = "" // ByArtist, ByProduct

    //internal state
    private var haveTappedCleanDBOnce: Boolean = false

    // settings
    private external fun getUserSettingForSettingsPage(): String
    /**
     * Each external function has a native JNI implementation, and calling one whose implementation
     * is not registered throws UnsatisfiedLinkError.
     */
    external fun setUserSettingAllSorting()
    external fun setUserSettingGuitarSorting()
    external fun setUserSettingBassSorting()
    external fun setUserSettingByArtistSorting()
    external fun setUserSettingByProductSorting()
    /**
     * The listeners below always call this after a setter, so the commit includes the new choice.
     */
    external fun commitUserSettings()
    external fun getBeamingWizardWanted(): Boolean
    external fun setBeamingWizardWanted(wanted: Boolean)
    // text data
    external fun getSerialNumber(): String
    external fun getAvrSvnNumber(): String
    external fun getSoftwareVersion(): String
    external fun getSoftwareVersionInfo(): String
    external fun getAppBuild(): String
    external fun getAppBuildInfo(): String
    external fun getPrivacyPolicyURL(): String
    //ble connect
    external fun openBLEPairingDialog()
    //build information
    external fun isThisBuiltOnMasterBranchAndAPublicVersion(): Boolean
    external fun downloadAndUpdateActivatedBetaContent()
    /**
     * The beta download handler calls this first and only starts
     * downloadAndUpdateActivatedBetaContent when the array is non-empty.
     */
    external fun getAllProductNamesWithActivatedBetaKeys(): Array<String>
    //clean database:
    external fun refreshPublicContent()


    /**
     * The order matters here: views are looked up, unused sections are removed, constraints are
     * rewritten, radio buttons are preselected, and only then are listeners attached. After that,
     * text fields are filled.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val rootView: View = inflater.inflate(R.layout.activity_settings, container, false)
        // Read user settings
        // JSONObject throws JSONException if the native string is not valid JSON, and getString
        // throws if either key is missing. Either one aborts view creation.
        val jsonObj = JSONObject(getUserSettingForSettingsPage())

        allGuitarOrBass = jsonObj.getString("AllGuitarOrBass")

        byArtistOrProduct = jsonObj.getString("ByArtistOrProduct")

        val rbgTonePrints = rootView.findViewById<RadioGroup>(R.id.rbgTonePrints)
        val rbAll = rootView.findViewById<RadioButton>(R.id.rbAll)
        val rbGuitar = rootView.findViewById<RadioButton>(R.id.rbGuitar)
        val rbBass = rootView.findViewById<RadioButton>(R.id.rbBass)

        tvSerialNumber = rootView.findViewById<TextView>(R.id.tvSerialNumber)
        tvCDBuild = rootView.findViewById<TextView>(R.id.tvCDBuild)
        tvSoftwareVersion = rootView.findViewById<TextView>(R.id.tvSoftwareVersion)
        tvBuild = rootView.findViewById<TextView>(R.id.tvBuild)
        ivSpacer2 = rootView.findViewById<ImageView>(R.id.ivSpacer2)
        tvOnlineHelp = rootView.findViewById<TextView>(R.id.tvOnlineHelp)
        tvPrivacyPolicy = rootView.findViewById<TextView>(R.id.tvPrivacyPolicy)
        tvOpenBLEPairing = rootView.findViewById<TextView>(R.id.tvOpenBLEPairing)
        tvBTHelp = rootView.findViewById<TextView>(R.id.tvBTHelp)

        // define Online Content update view references
        tvDownloadBetaToneprints = rootView.findViewById<TextView>(R.id.tvBetaToneprintDownload)
        tvCleanDatabase = rootView.findViewById<TextView>(R.id.tvCleanDatabase)
        tvBetaToneprintSection = rootView.findViewById<View>(R.id.textView6)
        ivSpacer4 = rootView.findViewById<ImageView>(R.id.ivSpacer4)
        tvDownloadToneprintsSection = rootView.findViewById<View>(R.id.textView7)
        tvDownloadToneprints = rootView.findViewById<TextView>(R.id.tvManuallyDownloadToneprints)

        // remove the online content views that don't belong to this kind of build
        val isMasterBranchPublicBuild = isThisBuiltOnMasterBranchAndAPublicVersion()
        // The views are removed rather than hidden. Their lateinit references still point at the
        // detached views, so updateTextData can attach listeners to them without error, but those
        // listeners never fire.
        if (isMasterBranchPublicBuild) {
            // master branch, public release. Hide 'beta updates' and such
            (tvDownloadBetaToneprints.parent as ViewGroup).removeView(tvDownloadBetaToneprints)
            (tvCleanDatabase.parent as ViewGroup).removeView(tvCleanDatabase)
            (tvBetaToneprintSection.parent as ViewGroup).removeView(tvBetaToneprintSection)
            (ivSpacer4.parent as ViewGroup).removeView(ivSpacer4)
        } else {
            // hide the manual toneprint download section
            (tvDownloadToneprintsSection.parent as ViewGroup).removeView(tvDownloadToneprintsSection)
            (tvDownloadToneprints.parent as ViewGroup).removeView(tvDownloadToneprints)
        }

        // Change constraints relation
        val constraintSet: ConstraintSet = ConstraintSet()
        val scrollViewRoot: ConstraintLayout = rootView.findViewById(R.id.scrollViewRoot)
        // clone copies the constraints of the layout's current children, so the removals above
        // must happen before it. The branch below asks the native flag again and must get the same
        // answer as before, or the header would be anchored to a section that is no longer there.
        constraintSet.clone(scrollViewRoot)
        // attach header AppInfo below the online content section that is shown
        if (isThisBuiltOnMasterBranchAndAPublicVersion()) {
            // we don't show "cleanDB" nor "betaToneprintSection"
            constraintSet.connect(R.id.headerAppInfo, ConstraintSet.TOP,
                R.id.downloadToneprintsConstraint, ConstraintSet.BOTTOM,
                0)
        } else {
            // we DO show "cleanDB" + "betaToneprintSection"
            constraintSet.connect(R.id.headerAppInfo, ConstraintSet.TOP,
                R.id.betaToneprintsConstraint, ConstraintSet.BOTTOM,
                0)
        }
        // The rewritten constraints only take effect once applyTo writes them back to the layout.
        constraintSet.applyTo(scrollViewRoot)

        // update radio-Button check state.
        when (allGuitarOrBass) {
            "All" -> {
                // The listeners are attached later, so restoring the saved choice here does not
                // call native setters, set the page flag or commit.
                rbgTonePrints.check(rbAll.id)
            }
            "Guitar" -> {
                rbgTonePrints.check(rbGuitar.id)
            }
            "Bass" -> {
                rbgTonePrints.check(rbBass.id)
            }
            else -> {
                // Any value other than the three known ones, such as an empty string or "guitar"
                // in lower case, shows All. Nothing is written back to native storage in that
                // case.
                rbgTonePrints.check(rbAll.id)
            }
        }

        val rbgLibrary = rootView.findViewById<RadioGroup>(R.id.rbgLibrary)
        val rbProduct = rootView.findViewById<RadioButton>(R.id.rbProduct)
        val rbArtist = rootView.findViewById<RadioButton>(R.id.rbArtist)

        // update radio-Button check state.
        when (byArtistOrProduct) {
            "ByProduct" -> {
                rbgLibrary.check(rbProduct.id)
            }
            "ByArtist" -> {
                rbgLibrary.check(rbArtist.id)
            }
            else -> {
                // An unknown or empty library value preselects ByProduct, again without writing it
                // back.
                rbgLibrary.check(rbProduct.id)
            }
        }

        // handle tone print category selection events
        rbgTonePrints.setOnCheckedChangeListener(
            object : RadioGroup.OnCheckedChangeListener {
                @SuppressLint("ResourceType")
                override fun onCheckedChanged(rg: RadioGroup, checkedId: Int) {
                    // RadioGroup reports -1 when its check is cleared. That id matches no button,
                    // so it falls through to the All case.
                    if (checkedId == rbAll.id) {
                        setUserSettingAllSorting()
                    } else if (checkedId == rbGuitar.id) {
                        setUserSettingGuitarSorting()
                    } else if (checkedId == rbBass.id) {
                        setUserSettingBassSorting()
                    } else {
                        // undefined event, assume ALL
                        setUserSettingAllSorting()
                    }
                    // mark the settings page as changed
                    val act = context as MainActivity
                    // The cast throws if the fragment has no context, for example after it is
                    // detached, or if it is hosted by another activity type.
                    act.setSettingsPageFlag(true)
                    // We alter our display-settings data
                    commitUserSettings()
                }
            }
        )

        // handle library selection events
        rbgLibrary.setOnCheckedChangeListener(
            object : RadioGroup.OnCheckedChangeListener {
                @SuppressLint("ResourceType")
                override fun onCheckedChanged(rg: RadioGroup, checkedId: Int) {
                    // As with the category group, a cleared check (-1) ends in the ByProduct
                    // setter.
                    if (checkedId == rbProduct.id) {
                        setUserSettingByProductSorting()
                    } else if (checkedId == rbArtist.id) {
                        setUserSettingByArtistSorting()
                    } else {
                        // undefined event, assume ByProduct
                        setUserSettingByProductSorting()
                    }
                    // mark the settings page as changed
                    val act = context as MainActivity
                    // The cast has the same host requirement as the category listener.
                    act.setSettingsPageFlag(true)
                    // We alter our display-settings data
                    commitUserSettings()
                }
            }
        )

        val cbBeamingWizard = rootView.findViewById<CheckBox>(R.id.cbBeamingWizard)
        // The box is set before the click listener is attached. OnClickListener does not fire for
        // a programmatic setChecked anyway.
        cbBeamingWizard.setChecked(getBeamingWizardWanted())
        cbBeamingWizard.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // By the time onClick runs, the click has already toggled isChecked, so the new
                // state is stored.
                setBeamingWizardWanted(cbBeamingWizard.isChecked)
                // mark the settings page as changed
                val act = context as MainActivity
                act.setSettingsPageFlag(true)
                // We alter our display-settings data
                commitUserSettings()
            }
        })

        // updateTextData also attaches the click listeners. When it runs again later, each
        // setOnClickListener replaces the earlier listener instead of adding a second one.
        updateTextData()

        return rootView
    }

    /**
     * Fills the info texts from native getters and binds the link, pairing, help, beta, clean and
     * download actions. onSerialNumberReceivedMessage calls it again, so it must be safe to
     * repeat.
     */
    fun  updateTextData() {
        tvSerialNumber.text = getString(R.string.SerialNr, getSerialNumber())
        tvCDBuild.text = getString(R.string.BuildNr, getAvrSvnNumber())
        // The label and version are joined with no separator, so any spacing has to come from the
        // string resource.
        var softwareVersion: String = getString(R.string.SoftwareVers) + getSoftwareVersion()
        if (getSoftwareVersionInfo().length > 0) {
            // With version "2.1" and info "beta", the text becomes label + "2.1 - beta". An empty
            // info string leaves out the " - " part.
            softwareVersion += " - " + getSoftwareVersionInfo()
        }
        tvSoftwareVersion.text = softwareVersion

        // The value "0000" hides both the build row and its spacer. Any other value is formatted
        // into the BuildNr resource, with " - " plus the info appended when the info is non-empty.
        if(getAppBuild() == "0000") {
            tvBuild.visibility = View.GONE;
            ivSpacer2.visibility = View.GONE;
        } else {
            var build: String = getString(R.string.BuildNr, getAppBuild())
            if (getAppBuildInfo().length > 0) {
                build += " - " + getAppBuildInfo()
            }
            tvBuild.text = build
        }

        tvOnlineHelp.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val browserIntent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://vendor.example/toneprints/toneprint-tutorials")
                )
                // If no installed app can handle ACTION_VIEW for the link, startActivity throws
                // ActivityNotFoundException.
                startActivity(browserIntent)
            }
        })

        tvPrivacyPolicy.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val browserIntent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(getPrivacyPolicyURL())
                )
                startActivity(browserIntent)
            }
        })

        tvOpenBLEPairing.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {

                // On devices below API 24, pairing is never attempted and only a toast is shown.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // requireActivity throws when the fragment is not attached, so the handler
                    // returns early before any permission checks.
                    if (!isAdded) {
                        return
                    }

                    // Coarse and fine location are always required. Background location is
                    // required only above API 29. For example, on API 29 with coarse and fine
                    // granted but not background, the second clause is true and pairing opens. On
                    // API 31 with the same grants, both clauses are false and the disclaimer is
                    // shown instead.
                    if ((ContextCompat.checkSelfPermission(requireActivity(), ACCESS_COARSE_LOCATION)
                                == PackageManager.PERMISSION_GRANTED &&
                                ContextCompat.checkSelfPermission(requireActivity(), ACCESS_FINE_LOCATION)
                                == PackageManager.PERMISSION_GRANTED &&
                                ContextCompat.checkSelfPermission(requireActivity(), ACCESS_BACKGROUND_LOCATION)
                                == PackageManager.PERMISSION_GRANTED)
                        || (Build.VERSION.SDK_INT <= 29 &&
                                ContextCompat.checkSelfPermission(requireActivity(), ACCESS_BACKGROUND_LOCATION)
                                != PackageManager.PERMISSION_GRANTED &&
                                ContextCompat.checkSelfPermission(requireActivity(), ACCESS_COARSE_LOCATION)
                                == PackageManager.PERMISSION_GRANTED &&
                                ContextCompat.checkSelfPermission(requireActivity(), ACCESS_FINE_LOCATION)
                                == PackageManager.PERMISSION_GRANTED)
                        ) {
                        openBLEPairingDialog()
                    } else {
                        // The tag lookup keeps repeated taps from stacking several disclaimer
                        // dialogs.
                        if (childFragmentManager.findFragmentByTag("locationDisclaimerDialog") == null) {
                            val dialog = DisclaimerDialog()
                            dialog.show(childFragmentManager, "locationDisclaimerDialog")
                        }
                    }
                } else {
                    Toast.makeText(
                        context,
                        "Bluetooth connection is only supported from Android 7.0 and up",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        })

        tvBTHelp.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // A help dialog that is already showing under this tag blocks a second one.
                if (childFragmentManager.findFragmentByTag("bluetoothHelpDialog") == null) {
                    val dialog = BluetoothHelpDialog()
                    dialog.show(childFragmentManager, "bluetoothHelpDialog")
                }
            }
        })

        tvDownloadBetaToneprints.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {

                var productNamesWithKeys: Array<String> = getAllProductNamesWithActivatedBetaKeys()
                // make sure there are some actual activated products first:
                if(productNamesWithKeys.count() == 0){
                    Toast.makeText(context ,"You have no activated products. Connect a product to activate it for Beta download." ,Toast.LENGTH_LONG).show()
                } else {
                    // The download is requested before either toast. The toasts only report what
                    // was started and which products were included.
                    downloadAndUpdateActivatedBetaContent()
                    Toast.makeText(context, "Download started", Toast.LENGTH_SHORT).show()
                    var msgListPrdNames: String = ""
                    // The loop joins the names with ", " and adds no trailing separator. For
                    // example, ["A","B","C"] becomes "A, B, C", and a single name appears on its
                    // own.
                    for (i in productNamesWithKeys.indices) {
                        msgListPrdNames += productNamesWithKeys[i]
                        if (i != productNamesWithKeys.size - 1) msgListPrdNames += ", "
                    }
                    Toast.makeText(
                        context,
                        "Activated products:\n"
                                + msgListPrdNames, Toast.LENGTH_LONG
                    ).show()
            }
            }
        })

        // tap again to confirm the clean up
        tvCleanDatabase.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The first tap only warns and sets the flag. Nothing resets the flag within this
                // fragment instance, so every tap after the first starts the refresh immediately.
                if(haveTappedCleanDBOnce) {
                    Toast.makeText(
                        context,
                        "Removing old toneprints and downloading updated content from cloud...",
                        Toast.LENGTH_LONG
                    ).show()
                    refreshPublicContent()
                    // This status text is replaced by onCleanDBandDownloadPublicContentIsDone when
                    // the native side reports completion.
                    tvCleanDatabase.text = "Clean Database - Cleaning please wait..."
                } else {
                    Toast.makeText(
                        context,
                        "Replace all factory-toneprints with updated content. This will remove any invalid user-toneprints built upon old invalid templates.",
                        Toast.LENGTH_LONG
                    ).show()
                    Toast.makeText(
                        context,
                        "Tap again to confirm database clean.",
                        Toast.LENGTH_SHORT
                    ).show()
                    haveTappedCleanDBOnce = true
                }
            }
        })

        tvDownloadToneprints.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Only one download dialog can exist under this tag. The progress and completion
                // callbacks below find it by the same tag.
                if (childFragmentManager.findFragmentByTag("downloadAndUpdatePublicContentDialog") == null) {
                    val dialog = DownloadAndUpdatePublicContentDialog()
                    dialog.show(childFragmentManager, "downloadAndUpdatePublicContentDialog")
                }
            }
        })
    }

    /**
     * Rebuilding all texts also re-binds every click listener, not only the serial number field.
     */
    fun onSerialNumberReceivedMessage() {
        updateTextData()
    }

    /**
     * On a public master build this view has been detached, so setting the text has no visible
     * effect.
     */
    fun onCleanDBandDownloadPublicContentIsDone(){
        tvCleanDatabase.text = "Clean Database - Cleaning done."
    }

    /**
     * If the dialog is not showing, the progress update is dropped, since nothing queues it for
     * later.
     */
    fun onDownloadAndUpdateAllOnlineContentProgressUpdate(progress: Float, message: String) {
        if (childFragmentManager.findFragmentByTag("downloadAndUpdatePublicContentDialog") != null) {
            (childFragmentManager.findFragmentByTag("downloadAndUpdatePublicContentDialog") as DownloadAndUpdatePublicContentDialog?)?.onProgressUpdate(progress, message)
        }
    }

    /**
     * The result reaches the dialog only while it is showing under the shared tag. Otherwise it is
     * discarded.
     */
    fun onDownloadAndUpdatePublicContentIsDone(wasSuccessful: Boolean, progressEndResultInfo: String) {
        if (childFragmentManager.findFragmentByTag("downloadAndUpdatePublicContentDialog") != null) {
            (childFragmentManager.findFragmentByTag("downloadAndUpdatePublicContentDialog") as DownloadAndUpdatePublicContentDialog?)?.onDownloadAndUpdatePublicContentIsDone(wasSuccessful, progressEndResultInfo)
        }
    }

    /**
     * Any open download dialog is dismissed first. The offline dialog is then shown unless one
     * already exists under its tag.
     */
    fun onDeviceAppearOffline() {
        if (childFragmentManager.findFragmentByTag("downloadAndUpdatePublicContentDialog") != null) {
            (childFragmentManager.findFragmentByTag("downloadAndUpdatePublicContentDialog") as DownloadAndUpdatePublicContentDialog?)?.dismiss()
        }
        if (childFragmentManager.findFragmentByTag("appIsOfflineDialog") == null) {
            val dialog = AppIsOfflineDialog()
            dialog.show(childFragmentManager, "appIsOfflineDialog")
        }
    }
}
