/*
 * Builds one editor tab of controls for an effect's parameters, or for one sub-section of them,
 * using values and metadata that come from native functions. On each resume, populateView reads
 * the tab's fragment arguments and asks the native side how many parameters there are and whether
 * each is visible. It also gets each parameter's UI type, range, name and current value, then
 * creates a Switch, CustomSpinner or RotarySlider for it. Each widget is wrapped in a
 * ParameterControl and kept in controls, which the refresh and link methods walk later. User edits
 * are written back through setParameterValueForEffect and reported to the parent EditorFragment
 * and the registered listeners. The link-icon pass pairs entries of the parsed JSON view
 * description with controls by position.
 */
package com.jalnelio.toneprint

import android.annotation.SuppressLint
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import org.json.JSONException
import org.json.JSONObject

/**
 * Must be hosted as a child of an EditorFragment, because somethingChanged casts parentFragment to
 * that type. The two listener setters should be called before the user touches any control, since
 * the edit handlers dereference the listeners with !!.
 */
class EffectTabFragment : Fragment() {

    /**
     * Sub-section id read from the TAB_SUBID argument; -1 selects the whole effect, any other
     * value selects a sub-section whose parameter indices are remapped through
     * getMetaModelParameterIndex.
     */
    var subId : Int = -1

    /**
     * Called after every control edit so tabs outside this fragment can redraw from the new model
     * values.
     */
    interface UpdateSpecialTabsListener {
        fun updateSpecialTabs()
    }

    /**
     * Called only when an edited parameter is a link master, so the host can update the parameters
     * that master enables or disables.
     */
    interface RefreshLinkedParametersListener {
        fun refreshLinkedParameters()
    }

    /**
     * Argument keys; populateView builds controls only when both TAB_NAME and TAB_FXID are present
     * in the arguments.
     */
    private val TAB_NAME = "TAB_NAME"
    private val TAB_FXID = "TAB_FXID"
    private val TAB_SUBID = "TAB_SUBID"

    /**
     * Current horizontal row of rotary sliders; it is reassigned whenever populateView starts a
     * new row, and is only read after at least one row has been created.
     */
    private lateinit var slidersLayout : LinearLayout
    lateinit var rootView : View
    var fxId=-1
    /**
     * Last positive root width seen by the layout listener, used to size the sliders to the tab.
     */
    var w = 0

    /**
     * One entry from the native JSON view description; the two ID lists say which visible and
     * hidden modifiers drive the parameter and feed the link icons.
     */
    data class Control(val type:Int,val effectId:Int,val parameterId:Int,val name:String,val visibleModifierIDsControllingThisParameter:ArrayList<String>,val hiddenModifierIDsControllingThisParameter:ArrayList<String>)
    /**
     * Parsed form of the whole JSON view description; sliderPopupType picks the extra views that
     * SliderPopup adds (3 or 4, anything else shows text only).
     */
    data class EffectTabData(val name : String,val controls : ArrayList<Control>, val shouldShowSliderPopUp : Boolean, val sliderPopupType : Int)

    /**
     * Binds one native parameter (fxId, parId) to the widget that shows it. It is an inner class
     * so it can use the fragment's context for drawables. It remembers the last model value it
     * displayed, so refreshes can skip controls that have not changed.
     */
    inner class ParameterControl{
        var parameterView : View? = null

        var fxId = 0
        var parId = 0

        /**
         * Set from parameterIsDisabled in refreshLinkedParameters and re-applied by
         * modifierControlledParameterHasChanged, so a link-master lock survives a redraw of the
         * icons.
         */
        var isDisabledByLinkMaster = false

        // hold the model data at the time the control was last refreshed
        private var currentDataModelValue = 0
        /**
         * These lists are not filled by the shown code; the lists from the parsed JSON are passed
         * straight to updateLinkIcon instead.
         */
        var visibleModifierIDsControllingThisParameter = ArrayList<String>()
        var hiddenModifierIDsControllingThisParameter = ArrayList<String>()

        /**
         * Reads the model value again through the native getter and redraws only on a mismatch.
         * Calling it after each external change therefore costs one native call per control when
         * nothing moved.
         */
        fun refreshIfDataValueChanged()
        {
            // if the current model data has changed since the control was
            // last updated, refresh the control
            if(getParameterValue(fxId,parId)!=currentDataModelValue)
            {
                dataValueChanged()
            }
        }

        /**
         * Pulls the current model value into the widget. Each widget type stores a different form
         * of it in currentDataModelValue: the raw value for switches and sliders, and the offset
         * from the range minimum for spinners.
         */
        fun dataValueChanged()
        {
            if (parameterView is Switch)
            {
                currentDataModelValue =  getParameterValue(fxId,parId)
                (parameterView as Switch).isChecked = currentDataModelValue > 0

            }
            else if(parameterView is CustomSpinner)
            {
                // Spinner rows start at the range minimum. For example, with min 2 and value 4 the
                // selection is row 2.
                currentDataModelValue =  getParameterValue(fxId,parId) - getParameterRangeMin(fxId,parId)
                // A negative offset means the value is below the range minimum; the selection is
                // then left unchanged, but the spinner is still redrawn.
                if(currentDataModelValue>=0)(parameterView as CustomSpinner).setSelection(currentDataModelValue,true)
                (parameterView as CustomSpinner).redraw()

            }
            else if(parameterView is RotarySlider)
            {
                currentDataModelValue = getParameterValue(fxId,parId)
                (parameterView as RotarySlider).updateProgress(currentDataModelValue)
                // The native formatter returns a two-element array: index 0 is the value text and
                // index 1 is the unit text.
                val displayableValue:Array<String> = stepToDisplay(fxId, parId, currentDataModelValue)
                (parameterView as RotarySlider).textValue = displayableValue[0]
                (parameterView as RotarySlider).textUnit = displayableValue[1]
            }
        }

        /**
         * Shows the control as locked by a link master. Switches get the "off" track and thumb
         * drawables plus a light link image, spinners are disabled and dimmed, and sliders are
         * disabled with a light link image.
         */
        fun setUserInteractionDisabled()
        {
            if (parameterView is Switch)
            {
                val switch = parameterView as Switch

                switch.trackDrawable = ContextCompat.getDrawable(context!!, R.drawable.switch_bg_off)
                switch.thumbDrawable = ContextCompat.getDrawable(context!!, R.drawable.switch_thumb_off)

                // the link image is owned by the layout containing the switch
                val switchContainerParent = switch.parent as ConstraintLayout
                // The "LINKIMAGE" tag is set when populateView inflates the switch layout, so the
                // switch's parent must be that ConstraintLayout or the cast fails.
                val linkImage =  switchContainerParent.findViewWithTag<ImageView>("LINKIMAGE")
                linkImage.setImageResource(R.drawable.mapped_parameter_light)

            }
            else if(parameterView is CustomSpinner)
            {
                (parameterView as CustomSpinner).isEnabled = false
                (parameterView as CustomSpinner).modifierLinkImage = ContextCompat.getDrawable(context!!, R.drawable.mapped_parameter_dark)
                (parameterView as CustomSpinner).background = ContextCompat.getDrawable(context!!, R.drawable.rounded_bg_dim)
            }
            else if(parameterView is RotarySlider)
            {
                (parameterView as RotarySlider).modifierLinkImage = ContextCompat.getDrawable(context!!, R.drawable.mapped_parameter_light)
                (parameterView as RotarySlider).enabled(false)
            }

            // Every control added to controls has a view assigned in populateView, so the !! holds
            // for listed controls.
            parameterView!!.invalidate()
        }


        /**
         * Reverses setUserInteractionDisabled with the normal drawables and a white link image;
         * modifierControlledParameterHasChanged calls one or the other for every control on each
         * pass.
         */
        fun setUserInteractionEnabled()
        {
            if (parameterView is Switch)
            {
                val switch = parameterView as Switch

                switch.trackDrawable = ContextCompat.getDrawable(context!!, R.drawable.switch_bg)
                switch.thumbDrawable = ContextCompat.getDrawable(context!!, R.drawable.switch_thumb)

                // the link image is owned by the layout containing the switch
                val switchContainerParent = switch.parent as ConstraintLayout
                val linkImage =  switchContainerParent.findViewWithTag<ImageView>("LINKIMAGE")
                linkImage.setImageResource(R.drawable.mapped_parameter_white)

            }
            else if(parameterView is CustomSpinner)
            {
                (parameterView as CustomSpinner).isEnabled = true
                (parameterView as CustomSpinner).modifierLinkImage = ContextCompat.getDrawable(context!!, R.drawable.mapped_parameter_white)
                (parameterView as CustomSpinner).background = ContextCompat.getDrawable(context!!, R.drawable.rounded_bg_dark)
            }
            else if(parameterView is RotarySlider)
            {
                (parameterView as RotarySlider).modifierLinkImage = ContextCompat.getDrawable(context!!, R.drawable.mapped_parameter_white)
                (parameterView as RotarySlider).enabled(true)
            }

            parameterView!!.invalidate()
        }


        /**
         * Switches only toggle their own link image; spinners and sliders receive both lists and
         * draw their indicator themselves.
         */
        fun updateLinkIcon(visibleModifiers :ArrayList<String>,hiddenModifiers : ArrayList<String>)
        {
            if (parameterView is Switch)
            {
                // the link image is owned by the layout containing the switch
                val switchContainerParent = (parameterView as Switch).parent as ConstraintLayout
                val linkImage =  switchContainerParent.findViewWithTag<ImageView>("LINKIMAGE")

                // INVISIBLE rather than GONE keeps the image's space, so the switch row does not
                // shift when a modifier link appears or is removed.
                if(visibleModifiers.size>0) linkImage.visibility = View.VISIBLE
                else  linkImage.visibility = View.INVISIBLE
            }
            else if(parameterView is CustomSpinner)
            {
                (parameterView as CustomSpinner).visibleModifierIDsControllingThisParameter = visibleModifiers
                (parameterView as CustomSpinner).hiddenModifierIDsControllingThisParameter = hiddenModifiers
            }
            else if(parameterView is RotarySlider)
            {
                (parameterView as RotarySlider).visibleModifierIDsControllingThisParameter = visibleModifiers
                (parameterView as RotarySlider).hiddenModifierIDsControllingThisParameter = hiddenModifiers
            }
        }


        /**
         * Native counterparts of the fragment's own functions with the same names, so
         * ParameterControl can query the model without going through the fragment.
         */
        private external fun stepToDisplay(fxId:Int, index:Int, currentValue : Int ) : Array<String>
        external fun getParameterRangeMax(effectInstanceId:Int, parId:Int):Int
        external fun getParameterRangeMin(effectInstanceId:Int, parId:Int):Int
        external fun getParameterValue(effectInstanceId : Int,parId : Int) : Int
    }

    /**
     * One entry per visible parameter, in the order populateView met them; hidden parameters get
     * no entry.
     */
    val controls = ArrayList<ParameterControl>()

    /**
     * Overlay inside the tab's SliderPopupLayout that shows the value, unit and name of the slider
     * being dragged. Depending on the type it also shows a waveform view or two gain-response
     * views. It is created only when the view description asks for it.
     */
    inner class SliderPopup(val rootView : View,popupType: Int) {
        private val sliderPopupView: ConstraintLayout = rootView.findViewById(R.id.SliderPopupLayout)
        private var gainResponseView: GainResponseView? = null
        private var dynamicResponseView: GainResponseView? = null
        private var waveformView: WaveformView?=null

        // Shows with a 150 ms fade to full alpha; hides by setting GONE and starting a 350 ms fade
        // to zero alpha.
        fun showPopup(show : Boolean)
        {
            if(show)
            {
                sliderPopupView.visibility = View.VISIBLE
                sliderPopupView.animate().alpha(1f).setDuration(150)

            }
            else
            {
                sliderPopupView.visibility = View.GONE
                sliderPopupView.animate().alpha(0f).setDuration(350)

            }
        }

        // Keeps the constructor argument as a property so updateData can choose the extra views to
        // refresh after construction.
        private val popupType = popupType

        // Called from the slider listener at touch start and on every progress change, so the text
        // and graphs follow the value while dragging.
        fun updateData(value : String,unit : String,name : String)
        {
            sliderPopupView.findViewById<TextView>(R.id.tvValue).setText(value)
            sliderPopupView.findViewById<TextView>(R.id.tvUnit).setText(unit)
            sliderPopupView.findViewById<TextView>(R.id.tvName).setText(name)
            // Types other than 3 and 4 update the text only, matching the init block, which hides
            // both frames for them.
            when(popupType)
            {
                3->{// waveform view
                    waveformView?.updateFromData()
                    waveformView?.invalidate()

                }
                4->{// gain and dynamic response views
                    gainResponseView?.updateGainCurves()
                    dynamicResponseView?.updateGainCurves()


                }
            }
        }

        // Adds the extra views once, when the popup is constructed, into frame1 and frame2 of the
        // popup layout; frames left unused are set to GONE.
        init
        {
            when(popupType)
            {
                3->{// waveform view
                        waveformView = WaveformView(this@EffectTabFragment.context!!)
                        sliderPopupView.findViewById<FrameLayout>(R.id.frame1).addView(waveformView)
                        sliderPopupView.findViewById<FrameLayout>(R.id.frame1).visibility = View.VISIBLE
                        sliderPopupView.findViewById<FrameLayout>(R.id.frame2).visibility = View.GONE
                }
                4->{// gain and dynamic response views
                    gainResponseView = GainResponseView(this@EffectTabFragment.context!!)
                    dynamicResponseView = GainResponseView(this@EffectTabFragment.context!!)

                    sliderPopupView.findViewById<FrameLayout>(R.id.frame1).addView(gainResponseView)
                    sliderPopupView.findViewById<FrameLayout>(R.id.frame1).visibility = View.VISIBLE

                    sliderPopupView.findViewById<FrameLayout>(R.id.frame2).addView(dynamicResponseView)
                    sliderPopupView.findViewById<FrameLayout>(R.id.frame2).visibility = View.VISIBLE

                    // The two response views are set up with different fixed arguments; the shown
                    // code gives them no other configuration.
                    gainResponseView!!.initialise(0,-120,0,10,-60,50,10)
                    dynamicResponseView!!.initialise(1,-100,0,10,-100,10,10)
                }
                else->{
                    sliderPopupView.findViewById<FrameLayout>(R.id.frame1).visibility = View.GONE
                    sliderPopupView.findViewById<FrameLayout>(R.id.frame2).visibility = View.GONE
                }
            }


        }

    }

    /**
     * Null unless the view description's ShouldShowSliderPopUp was true; every use checks for null
     * first.
     */
    var sliderPopup  : SliderPopup?=null


    private var refreshLinkedParametersListener: RefreshLinkedParametersListener? = null
    private var updateSpecialTabsListener : UpdateSpecialTabsListener ?= null

    /**
     * Overloads chosen by the argument's interface type; a host that implements both interfaces
     * has to call each overload with a typed reference.
     */
    fun setListener(l: UpdateSpecialTabsListener) {
        updateSpecialTabsListener = l
    }

    fun setListener(l: RefreshLinkedParametersListener) {
        refreshLinkedParametersListener = l
    }

    /**
     * Requires a non-null container. The inflated view is kept in rootView, which populateView and
     * the layout listener read, so this must run before onResume.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = container!!.inflate(R.layout.effect_tab_fragment, false)
        return rootView
    }


    /**
     * Rebuilds the whole tab on every resume, then registers a layout listener that resizes the
     * sliders once the real root width is known, and finally re-applies the link icons and lock
     * states.
     */
    override fun onResume() {


        populateView()
        // Global layout can fire before the view has a width; the listener ignores those passes
        // and acts only on the first one with a positive width.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {

                val width = rootView.width
                if (width > 0) {
                    w = width

                    // Splits the width into 22 units: four sliders of 5 units each plus a 1-unit
                    // margin on both sides makes 22. For example, a 1100 px root gives 50 px
                    // units, 250 px sliders and 50 px row margins.
                    val dpValue = w / 22
                    // scale the sliders so they fit the width
                    val parameterLayout = rootView.findViewById<LinearLayout>(R.id.parameterLayout)
                    for (row in 0 until parameterLayout.getChildCount()) {
                        val viewRow = parameterLayout.getChildAt(row)
                        if (viewRow is LinearLayout) {
                            for (column in 0 until viewRow.getChildCount()) {
                                val v = viewRow.getChildAt(column)
                                if (v is RotarySlider) {
                                    // Only RotarySlider children are resized; rows from switches
                                    // and spinners are not direct children of parameterLayout, so
                                    // this loop skips them.
                                    v.setLayoutParams(LinearLayout.LayoutParams(dpValue * 5, dpValue * 5))
                                    v.invalidate()
                                }
                            }
                            // Replaces the row's fixed 5-unit height from populateView with
                            // WRAP_CONTENT, so the row follows the newly sized sliders.
                            val paramsSliderLayout = LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT)
                            paramsSliderLayout.setMargins(dpValue, dpValue, dpValue, dpValue)
                            viewRow.setLayoutParams(paramsSliderLayout)
                        }
                    }
                    // Starts with the popup hidden, whatever visibility the layout gave it.
                    sliderPopup?.showPopup(false)

                    // Removes itself so the resize runs once per resume; without this it would run
                    // on every later layout pass.
                    rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this)

                }
            }
        })


        // populateView already ends with this call, so after a resume the icons and lock states
        // are applied twice.
        modifierControlledParameterHasChanged()

        super.onResume()
    }


    /**
     * Lets each RotarySlider release its own resources before the fragment goes away; switches and
     * spinners need no such call.
     */
    override fun onDestroy() {
        for (control in controls) {
            if(control.parameterView is RotarySlider)(control.parameterView as RotarySlider).destroy()
        }
        super.onDestroy()
    }

    /**
     * Flags the parent editor as modified; it throws if the parent fragment is not an
     * EditorFragment.
     */
    fun somethingChanged()
    {
        (parentFragment as EditorFragment).somethingChanged = true
    }

    fun shuffleControls()
    {
    }

    /**
     * Matches on parId alone, so every control with that id is refreshed; each one reloads from
     * the model whether or not it changed.
     */
    fun refreshOneParameter(parId : Int)
    {
        for (control in controls) {
            if(control.parId == parId)
                control.dataValueChanged()
        }
    }

    /**
     * Only link masters trigger the listener; the listener must be set by then, because of the !!.
     */
    fun onControlValueChanged(fxId : Int,parId : Int)
    {
        if(parameterIsLinkMaster(fxId, parId))
        {
            refreshLinkedParametersListener!!.refreshLinkedParameters()
        }
    }

    /**
     * Asks the native side, per control, whether a link master currently disables it, and records
     * the answer so later icon refreshes keep the same state.
     */
    fun refreshLinkedParameters()
    {
        for (control in controls)
        {
            if(parameterIsDisabled(control.fxId,control.parId))
            {
                control.isDisabledByLinkMaster  = true  //note this control is disabled by the link master
                control.setUserInteractionDisabled()
            }
            else
            {
                control.isDisabledByLinkMaster  = false
                control.setUserInteractionEnabled()
            }


        }
    }

    /**
     * Used after model changes made elsewhere; cheaper than rebuilding because unchanged controls
     * are skipped.
     */
    fun refreshControls()
    {
        // refresh every control whose model value has changed since it was last updated
        for (control in controls) {
            control.refreshIfDataValueChanged()
        }

    }

    /**
     * Converts density-independent pixels to pixels, rounding to the nearest pixel. For example, 8
     * dp at density 1.3125 is 10.5, plus 0.5 gives 11.0, so 11 px.
     */
    private fun dpAsPx(dp : Int) : Int {
        val scale = resources.displayMetrics.density
        return (dp * scale + 0.5f).toInt()
    }

    /**
     * Returns null for an empty string or when a JSONException is thrown, for example when a
     * required key is missing. Both callers apply !!, so a null result ends in a
     * NullPointerException at the caller.
     */
    private fun parseJsonToEffectTabData(json: String):EffectTabData? {
        var d: EffectTabData? = null
        // An empty string skips parsing and yields null.
        if(json.length != 0) {
            try {
                val jovParent = JSONObject(json)

                // Get the ParameterView controls
                val parameterViewControlsJSONArray = jovParent.getJSONArray("ParameterView controls")
                var cL = ArrayList<Control>()

                //for each control in parameterViewControlsJSONArray, create a Control and add it to the list
                for (i in 0 until parameterViewControlsJSONArray.length()) {

                    // Each array element must be a JSON object; other types raise
                    // ClassCastException, which the catch does not handle.
                    val jovControl = parameterViewControlsJSONArray.get(i) as JSONObject
                    val type = jovControl.getInt("Control type")
                    val effectId = jovControl.getInt("Control effect id")
                    val parameterId = jovControl.getInt("Control parameter id")
                    val name = jovControl.getString("Control name")

                    val visibleModifierIDsControllingThisParameter = ArrayList<String>()
                    val visibleModifierIDsControllingThisParameterJSONArray = jovControl.getJSONArray("controlledByVisibleModifierIDs")
                    for (j in 0 until visibleModifierIDsControllingThisParameterJSONArray.length()) {
                        // Modifier IDs must be JSON strings; numbers in these arrays would fail
                        // the cast.
                        visibleModifierIDsControllingThisParameter.add(visibleModifierIDsControllingThisParameterJSONArray.get(j) as String)
                    }

                    val hiddenModifierIDsControllingThisParameter = ArrayList<String>()
                    val hiddenModifierIDsControllingThisParameterJSONArray = jovControl.getJSONArray("controlledByHiddenModifierIDs")
                    for (j in 0 until hiddenModifierIDsControllingThisParameterJSONArray.length()) {
                        hiddenModifierIDsControllingThisParameter.add(hiddenModifierIDsControllingThisParameterJSONArray.get(j) as String)
                    }


                    val control = Control(type, effectId, parameterId, name,visibleModifierIDsControllingThisParameter,hiddenModifierIDsControllingThisParameter)

                    cL.add(control)
                }

                // The top-level keys are read after the controls, so a missing "Name" still
                // discards the whole result.
                d = EffectTabData(jovParent.getString("Name"), cL,jovParent.getBoolean("ShouldShowSliderPopUp"),jovParent.getInt("SliderPopupType"))
            } catch (err: JSONException) {

                assert(false)
            }
        }
        return d
    }


    /**
     * Counts the sliders in the current row; populateView adds to the row while the count is 1 to
     * 3 and starts a new row at 0 or 4, which limits each row to four sliders.
     */
    private var numberOfSlidersInCurrentView = 0

    /**
     * Clears the layout and the controls list, then adds one control per visible parameter in
     * native index order. Switches and spinners each take a full-width row of their own. Rotary
     * sliders are packed four to a horizontal row. It finishes by applying the link icons from the
     * JSON view description.
     */
    @SuppressLint("InflateParams")
    private fun populateView() {

        // start a new slider row
        numberOfSlidersInCurrentView = 0

        // Clearing both the views and the list keeps controls and on-screen widgets in step across
        // repeated resumes.
        val parameterLayout = rootView.findViewById<LinearLayout>(R.id.parameterLayout)
        parameterLayout.removeAllViews()

        controls.clear()

        // The screen width sizes the rows at build time; the layout listener later resizes the
        // sliders using the tab's real width.
        val display = activity!!.windowManager.defaultDisplay
        val metrics =  DisplayMetrics()
        display.getMetrics(metrics)
        val screenWidth = metrics.widthPixels
        // For example, a 1080 px wide screen gives a unit of 49 px, a slider row height of 245 px
        // and margins of 49 px.
        val dpValue = screenWidth/22

        val arguments = arguments
        if(arguments != null)
        {
            val hasTabName = arguments.containsKey(TAB_NAME)
            val hasFxId = arguments.containsKey(TAB_FXID)

            if(hasTabName && hasFxId)
            {
                fxId = arguments.getInt(TAB_FXID)
                // Bundle.getInt returns 0 when TAB_SUBID is absent, so a missing key selects
                // sub-section 0 rather than the whole effect.
                subId = arguments.getInt(TAB_SUBID)


                // Sub-sections have their own parameter count; their indices are remapped to model
                // parameter ids below.
                val numberOfSliders = if(subId == -1) getNumberOfParameters(fxId) else getNumberOfParametersForSubSection(fxId,subId)

                // The same JSON is parsed again by modifierControlledParameterHasChanged; here
                // only the popup settings are used.
                var effectData = parseJsonToEffectTabData(getParameterView(fxId,subId))

                if(effectData!!.shouldShowSliderPopUp)
                {
                    sliderPopup = SliderPopup(rootView,effectData.sliderPopupType)
                }

                for(i in 0 until numberOfSliders)
                {
                    // For a sub-section, position i is converted to the model parameter id that
                    // all the later native calls use.
                    val parId  = if(subId == -1) i else getMetaModelParameterIndex(fxId,subId,i)

                    // parVal is a var because the rotary listener below captures and updates it on
                    // each drag.
                    var parVal =  getParameterValue(fxId, parId)


                    val parameterControl = ParameterControl()
                    parameterControl.fxId = fxId
                    parameterControl.parId = parId

                    // Hidden parameters get no widget and no entry in controls, but still receive
                    // the write-back after this block.
                    if(parameterIsVisible(fxId, parId))
                    {
                        var parameterRangeMin = getParameterRangeMin(fxId, parId)
                        val parameterRangeMax = getParameterRangeMax(fxId, parId)

                        //construct a control for the parameter described by fxId||paramID
                        val uiControlType = getParameterUiControlType(fxId, parId)

                        val inflater = layoutInflater

                        // Types 1 and 4 become switches and types 2 and 5 become spinners; every
                        // other type falls through to a rotary slider.
                        when (uiControlType) {

                            // The switch, its label and its link image come from one inflated
                            // layout whose root is what gets added to parameterLayout.
                            1, 4 -> {

                                val internalLayout = inflater.inflate(R.layout.editor_switch_layout, null)
                                val tempSwitch = internalLayout.findViewById<Switch>(R.id.editor_switch)

                                parameterControl.parameterView = tempSwitch

                                // Any value of 1 or more shows as on; the listener writes back
                                // exactly 1 or 0.
                                tempSwitch.isChecked = parVal > 0.5
                                tempSwitch.setTag("PAR_" + fxId + "_" + parId)
                                val tempTextView = internalLayout.findViewById<TextView>(R.id.switch_textView)
                                tempTextView.text = getParameterName(fxId, parId)
                                tempTextView.setTextColor(ContextCompat.getColor(context!!, R.color.TextColor))
                                val imageView = internalLayout.findViewById<ImageView>(R.id.linkImage)
                                // Tagged so the ParameterControl methods can find this image again
                                // through the switch's parent.
                                imageView.tag = "LINKIMAGE"

                                // The handler writes the new value to the model, checks for
                                // link-master effects, marks the editor modified and tells the
                                // other tabs.
                                tempSwitch.setOnCheckedChangeListener { buttonView, isChecked ->

                                    val value = if(isChecked) 1 else 0

                                    setParameterValueForEffect(fxId, parId, value)
                                    onControlValueChanged(fxId, parId)
                                    somethingChanged()
                                    updateSpecialTabsListener!!.updateSpecialTabs()
                                }

                                val params = LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.MATCH_PARENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT)
                                // Fixed 8 dp margins, converted to pixels, unlike the width-based
                                // margins used for slider rows.
                                params.setMargins(dpAsPx(  8), dpAsPx(  8), dpAsPx( 8), dpAsPx(  8))
                                internalLayout.setLayoutParams(params)
                                parameterLayout.addView(internalLayout)

                                // now, we want to start a new slider row...reset count to 0
                                numberOfSlidersInCurrentView = 0
                            }

                            // One spinner row per step in the inclusive range, labelled with the
                            // native value and unit text.
                            2, 5 -> {

                                val parameterSpinner =  CustomSpinner(context!!, mode = 1)
                                parameterControl.parameterView = parameterSpinner

                                var spinnerArray = ArrayList<String>()

                                // An inverted range leaves the list empty. For example, min 2 and
                                // max 5 gives four rows for 2, 3, 4 and 5.
                                if(parameterRangeMin <= parameterRangeMax)
                                {
                                    var i = parameterRangeMin
                                    var displayableValue = stepToDisplay(fxId, parId, i)
                                    spinnerArray.add(displayableValue[0]+" "+displayableValue[1])
                                    // The loop advances the local parameterRangeMin itself, so
                                    // after it the local equals the maximum.
                                    while (parameterRangeMin != parameterRangeMax) {
                                        i++
                                        displayableValue = stepToDisplay(fxId, parId, i )
                                        spinnerArray.add(displayableValue[0]+" "+displayableValue[1])
                                        parameterRangeMin++
                                    }
                                }


                                val spinnerArrayAdapter = ArrayAdapter(context!!, android.R.layout.simple_spinner_item, spinnerArray)
                                parameterSpinner.adapter = spinnerArrayAdapter
                                // Fetches the minimum again because the local parameterRangeMin
                                // was advanced by the loop above. The selected row is the value's
                                // offset from the minimum.
                                parameterSpinner.setSelection(parVal - getParameterRangeMin(fxId, parId))
                                parameterSpinner.tag = "PAR_" + fxId + "_" + parId
                                parameterSpinner.setPopupBackgroundResource(R.drawable.border_blue_filled_dark)

                                // vertical layout with the parameter name above the spinner
                                val internalLayout = LinearLayout(context)
                                internalLayout.orientation = LinearLayout.VERTICAL

                                val tempTextView = TextView(context)
                                tempTextView.text = getParameterName(fxId, parId)
                                tempTextView.setTextColor(ContextCompat.getColor(context!!, R.color.TextColor))

                                internalLayout.addView(tempTextView)

                                // Maps the row back to a model value by adding the range minimum,
                                // the inverse of the selection offset above.
                                parameterSpinner.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {

                                    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {

                                        // For example, with min 2, row 2 writes the value 4.
                                        var value = position + getParameterRangeMin(fxId, parId)

                                        setParameterValueForEffect(fxId, parId, value)
                                        onControlValueChanged(fxId, parId)
                                        updateSpecialTabsListener!!.updateSpecialTabs()
                                    }

                                    override fun onNothingSelected(parent: AdapterView<*>?) {}
                                })
                                internalLayout.addView(parameterSpinner)

                                val params = LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.MATCH_PARENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT)
                                params.setMargins(dpAsPx(8), dpAsPx(  8), dpAsPx(  8), dpAsPx( 8))
                                internalLayout.setLayoutParams(params)

                                parameterLayout.addView(internalLayout)

                                // now, we want to start a new slider row...reset count to 0
                                numberOfSlidersInCurrentView = 0

                            }


                            else -> {

                                // The slider's minimum and maximum come from the native range; its
                                // progress is set from the raw model value.
                                val rotarySlider = RotarySlider(context!!)
                                parameterControl.parameterView = rotarySlider
                                rotarySlider.maximum = parameterRangeMax
                                rotarySlider.minimum = parameterRangeMin
                                rotarySlider.textName = getParameterName(fxId, parId)
                                var displayableValue = stepToDisplay(fxId, parId, parVal)
                                rotarySlider.textValue = displayableValue[0]
                                rotarySlider.textUnit = displayableValue[1]
                                rotarySlider.setPadding(dpValue, dpValue, dpValue, dpValue)
                                rotarySlider.updateProgress(parVal)
                                // MATCH_PARENT is replaced by a 5-unit square once the layout
                                // listener runs.
                                rotarySlider.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)

                                rotarySlider.setListener(object :RotarySlider.RotarySliderListener
                                {
                                    override fun onProgressChanged(seekbar: RotarySlider, progress: Int) {

                                        // Treats progress as a percentage of the range and
                                        // truncates toward zero. For example, min -60, max 0 and
                                        // progress 33 give -60 + 19.8 = -40.2, which becomes -40.
                                        parVal = ((progress / 100.0f) *(parameterRangeMax-parameterRangeMin) + parameterRangeMin).toInt()


                                        displayableValue =  stepToDisplay(fxId, parId, parVal)
                                        seekbar.textValue = displayableValue[0]
                                        seekbar.textUnit = displayableValue[1]
                                        setParameterValueForEffect(fxId,parId,parVal)
                                        somethingChanged()
                                        updateSpecialTabsListener!!.updateSpecialTabs()

                                        // The popup shows the same text that the slider just
                                        // displayed.
                                        if(sliderPopup!=null)sliderPopup?.updateData(displayableValue[0], displayableValue[1], seekbar.textName!!)

                                    }

                                    // displayableValue holds the latest text, updated on every
                                    // progress change, so the popup opens with the current value.
                                    override fun onStartTouch(seekBar: RotarySlider) {
                                        if(sliderPopup!=null){
                                            sliderPopup?.showPopup(true)
                                            sliderPopup?.updateData(displayableValue[0], displayableValue[1], seekBar.textName!!)
                                        }
                                    }

                                    override fun onStopTouch(seekBar: RotarySlider) {
                                        if(sliderPopup!=null)sliderPopup?.showPopup(false)
                                    }

                                    // Typed input is handed to the native side as a string; the
                                    // model value is then read back, so the slider shows whatever
                                    // the native side stored.
                                    override fun onNewValueEntered(seekBar: RotarySlider, value: String) {

                                        setParameterValueForEffectFromString(fxId,parId,value)
                                        val parameterValue = getParameterValue(fxId, parId)
                                        seekBar.updateProgress(parameterValue)
                                        val newDisplayableValue =  stepToDisplay(fxId, parId, parameterValue)
                                        seekBar.textValue = newDisplayableValue[0]
                                        seekBar.textUnit = newDisplayableValue[1]
                                        somethingChanged()
                                        updateSpecialTabsListener!!.updateSpecialTabs()

                                    }
                                })

                                rotarySlider.tag = "PAR_" + fxId + "_" + parId

                                // Adds to the current row while it holds one to three sliders; an
                                // empty count or a full row of four starts a new row.
                                if (numberOfSlidersInCurrentView != 0 && numberOfSlidersInCurrentView<=3) {
                                    slidersLayout.addView(rotarySlider)
                                } else {
                                    // Starting at 0 and then incrementing below makes the new
                                    // slider count as the row's first.
                                    numberOfSlidersInCurrentView  = 0
                                    slidersLayout = LinearLayout(context)
                                    slidersLayout.orientation = LinearLayout.HORIZONTAL
                                    val paramsSliderLayout = LinearLayout.LayoutParams(
                                            LinearLayout.LayoutParams.MATCH_PARENT,
                                            5*dpValue)
                                    paramsSliderLayout.setMargins(dpValue,dpValue, dpValue, dpValue)
                                    slidersLayout.layoutParams = paramsSliderLayout

                                    parameterLayout.addView(slidersLayout)

                                    slidersLayout.addView(rotarySlider)
                                }
                                // Switches and spinners reset this count to 0, so the next slider
                                // after them always opens a new row.
                                numberOfSlidersInCurrentView++
                            }
                        }

                        // Added after the widget is built, so each listed control has a non-null
                        // parameterView.
                        controls.add(parameterControl)
                    }
                    // set the parameter to its current model value
                    setParameterValueForEffect(fxId, parId, parVal)


                }
            }
        }

        // Applies the link icons and lock states to the controls that were just built.
        modifierControlledParameterHasChanged()
    }

    /**
     * Pairs the N-th control in the JSON view description with the N-th entry in controls. The two
     * lists must be in the same order, and controls must have at least as many entries. It
     * refreshes each control's link icon, re-applies its recorded lock state and redraws it.
     */
    fun modifierControlledParameterHasChanged()
    {
        // Uses the fxId and subId that populateView stored, so it must not run before
        // populateView.
        var effectData = parseJsonToEffectTabData(getParameterView(fxId,subId))
        var i = 0
        for (control in effectData!!.controls)
        {
            // controls[i] throws IndexOutOfBoundsException if the JSON lists more controls than
            // were built.
            var updateControl = controls[i]
            i++

            updateControl.updateLinkIcon(control.visibleModifierIDsControllingThisParameter,control.hiddenModifierIDsControllingThisParameter)

            // Re-applies the state recorded by refreshLinkedParameters; the native disabled flag
            // is not read here.
            if(updateControl.isDisabledByLinkMaster)
            {
                updateControl.setUserInteractionDisabled()
            }
            else
            {
                updateControl.setUserInteractionEnabled()
            }

            when {
                // Switches are redrawn by the enable and disable calls themselves, so only
                // spinners and sliders need the extra redraw.
                updateControl.parameterView is CustomSpinner -> {
                    (updateControl.parameterView as CustomSpinner).redraw()
                }
                updateControl.parameterView is RotarySlider -> (updateControl.parameterView as RotarySlider).invalidate()
            }
        }
    }





    /**
     * Native functions the fragment uses only while building its controls.
     */
    private external fun getParameterUiControlType(fxID : Int, parId : Int):Int
    private external fun getNumberOfParametersForSubSection(fxId: Int, subId: Int): Int
    private external fun getMetaModelParameterIndex(fxId: Int, subId: Int, i: Int) : Int

    external fun getParameterName(fxID : Int, paramID : Int): String
    external fun getParameterRangeMin(fxID: Int, paramID: Int): Int
    external fun getParameterRangeMax(fxID: Int, paramID: Int): Int
    external fun getNumberOfParameters(fxID:Int):Int
    /**
     * Writes a parameter's model value; every control edit goes through this or the string variant
     * below.
     */
    external fun setParameterValueForEffect(effectInstanceId:Int,id:Int,value:Int)
    external fun getParameterValue(effectInstanceId : Int, parId: Int):Int
    /**
     * Returns the JSON view description that parseJsonToEffectTabData reads; an empty string makes
     * that parser return null.
     */
    external fun getParameterView(fxID:Int, subId: Int):String
    external fun stepToDisplay(fxId:Int, index:Int, currentValue : Int ) : Array<String>
    /**
     * True when a change to this parameter can enable or disable other parameters.
     */
    external fun parameterIsLinkMaster(fxId: Int, parId: Int)  : Boolean
    /**
     * Queried per control by refreshLinkedParameters to decide the lock state.
     */
    external fun parameterIsDisabled(fxId: Int, parId: Int) : Boolean
    /**
     * Takes the model parameter id, which is already remapped for sub-sections.
     */
    external fun parameterIsVisible(fxId: Int, metaModelParId: Int) : Boolean
    external fun setParameterValueForEffectFromString(fxId: Int, parId: Int, value: String)
}
