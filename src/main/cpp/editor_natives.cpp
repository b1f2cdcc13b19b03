// JNI functions of the TonePrint editor: ViewController.setCurrentGroupStateSetShowEditor, EditorFragment,
// EditorFragmentAdapter, EffectTabFragment (and its ParameterControl), ModifierTabFragment (and its ModifierData),
// ModifierView, WaveformView, GainResponseView. Thin wrappers over the editor model (editor.h). The special tabs that
// read the pedal (expression pedal, product settings, calibration) are in editor_pedal.cpp.
// Kotlin `internal` functions get their module's name appended ("$toneprint" -> "_00024toneprint").
#include <jni.h>

#include "editor.h"
#include "jni_bridge.h"
#include "user_toneprints.h"

using namespace tp;
namespace ed = tp::editor;

namespace {

jstring str(JNIEnv* env, const std::string& s) { return jni::toJ(env, s); }

jfloatArray floats(JNIEnv* env, const std::vector<float>& v) {
    jfloatArray a = env->NewFloatArray(static_cast<jsize>(v.size()));
    if (a && !v.empty()) env->SetFloatArrayRegion(a, 0, static_cast<jsize>(v.size()), v.data());
    return a;
}

jobjectArray valueAndUnit(JNIEnv* env, int fx, int par, int v) {
    std::pair<std::string, std::string> t{std::to_string(v), ""};
    {
        auto l = core().lock();
        if (const ed::ParamDef* p = ed::state(core()).def.param(fx, par)) t = p->text(v);
    }
    return jni::toJStringArray(env, {t.first, t.second});
}

template <class T, class F>
T withParam(int fx, int par, T fallback, F&& f) {
    auto l = core().lock();
    const ed::ParamDef* p = ed::state(core()).def.param(fx, par);
    return p ? f(*p) : fallback;
}

int modelIdOfEditor(Core& c) {
    const Product* p = c.content.product(ed::state(c).productId);
    return p ? p->modelId : c.connectedModelId();
}

// Sets a parameter from the UI; a compressor value makes the pedal send its new gain curves.
void setParameter(int fx, int par, int v, const std::string* text) {
    bool gain;
    {
        auto l = core().lock();
        Core& c = core();
        if (text) {
            if (!ed::setValueFromString(c, fx, par, *text)) return;
        } else {
            ed::setValue(c, fx, par, v);
        }
        const ed::EffectDef* e = ed::state(c).def.effect(fx);
        gain = e && e->gainComputer.is_object() && ed::hasGainComputer(c);
    }
    if (gain) ui::post("onGainCurvesReceivedMessage");
}

}  // namespace

extern "C" {

// ---------------------------------------------------------------------------------------------------------
// ViewController: the editor of the pedal's current group is shown (true) or closed (false). Showing it opens the
// selected TonePrint in the edit buffer.

JNIEXPORT void JNICALL Java_com_jalnelio_toneprint_ViewController_setCurrentGroupStateSetShowEditor(JNIEnv*, jobject,
                                                                                                     jboolean show) {
    auto l = core().lock();
    ed::State& s = ed::state(core());
    s.showEditor = show == JNI_TRUE;
    if (s.showEditor) ed::open(core());
    else s.open = false;
}

// ---------------------------------------------------------------------------------------------------------
// EditorFragment

JNIEXPORT jint JNICALL Java_com_jalnelio_toneprint_EditorFragment_getModelId(JNIEnv*, jobject) {
    auto l = core().lock();
    return modelIdOfEditor(core());
}

JNIEXPORT jstring JNICALL Java_com_jalnelio_toneprint_EditorFragment_getTabs(JNIEnv* env, jobject) {
    auto l = core().lock();
    if (!ed::state(core()).open) ed::open(core());
    return str(env, ed::tabs(core()).dump());
}

JNIEXPORT jstring JNICALL Java_com_jalnelio_toneprint_EditorFragment_getSelectedToneprintUniqueIdentifier(JNIEnv* env,
                                                                                                         jobject) {
    auto l = core().lock();
    return str(env, core().selected.toneprintId);
}

JNIEXPORT jstring JNICALL Java_com_jalnelio_toneprint_EditorFragment_getSelectedToneprintName(JNIEnv* env, jobject) {
    auto l = core().lock();
    Core& c = core();
    if (auto item = c.toneprintItem(c.selected)) return str(env, item->value("Primary text", std::string()));
    return str(env, ed::state(c).name);
}

JNIEXPORT jboolean JNICALL Java_com_jalnelio_toneprint_EditorFragment_getSelectedToneprintIsAUserToneprint(JNIEnv*,
                                                                                                          jobject) {
    auto l = core().lock();
    return core().selected.toneprintId.size() == user::kIdLength ? JNI_TRUE : JNI_FALSE;
}

// The TonePrint just saved as new becomes the selected one, and the one the editor has open.
JNIEXPORT void JNICALL Java_com_jalnelio_toneprint_EditorFragment_setSelectedToneprint(JNIEnv* env, jobject,
                                                                                       jstring id) {
    const std::string tid = jni::toStd(env, id);
    auto l = core().lock();
    Core& c = core();
    ed::State& s = ed::state(c);
    // Not selectToneprint: that sends the TonePrint to the pedal, which plays it already (it is the edit buffer),
    // and the pedal's answer would close the editor.
    c.selected = Selection{tid, s.productId};
    s.toneprintId = tid;
    if (auto item = c.toneprintItem(c.selected)) s.name = item->value("Primary text", s.name);
}

JNIEXPORT jboolean JNICALL Java_com_jalnelio_toneprint_EditorFragment_toneprintNameForModelIdIsUnique(JNIEnv* env,
                                                                                                     jobject,
                                                                                                     jstring name,
                                                                                                     jint modelId) {
    const std::string n = jni::toStd(env, name);
    auto l = core().lock();
    return user::nameIsUnique(core(), n, modelId) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_jalnelio_toneprint_EditorFragment_toneprintNameIsBelowMaxLength(JNIEnv* env,
                                                                                                   jobject,
                                                                                                   jstring name) {
    return utf8Length(jni::toStd(env, name)) <= static_cast<size_t>(ed::kToneprintNameMaxChars) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_com_jalnelio_toneprint_EditorFragment_getTPNameMaxChars(JNIEnv*, jobject) {
    return ed::kToneprintNameMaxChars;
}

JNIEXPORT jstring JNICALL Java_com_jalnelio_toneprint_EditorFragment_getUniqueId(JNIEnv* env, jobject, jint modelId,
                                                                                 jstring name) {
    const std::string n = jni::toStd(env, name);
    auto l = core().lock();
    return str(env, user::idFor(core(), modelId, n));
}

// Overwrite: the open user TonePrint gets the edit buffer.
JNIEXPORT void JNICALL Java_com_jalnelio_toneprint_EditorFragment_saveEditorChangesToExistingToneprint(JNIEnv*,
                                                                                                      jobject) {
    auto l = core().lock();
    Core& c = core();
    if (user::UserToneprint* t = user::find(c, c.selected.toneprintId)) {
        t->parameters = ed::toneprintData(c);
        user::save(c);
    }
}

// Save as new: a user TonePrint of the open TonePrint's product (and effect) holding the edit buffer.
JNIEXPORT void JNICALL Java_com_jalnelio_toneprint_EditorFragment_saveNewToneprint(JNIEnv* env, jobject, jstring name) {
    const std::string n = jni::toStd(env, name);
    auto l = core().lock();
    Core& c = core();
    const ed::State& s = ed::state(c);
    if (!s.open) return;
    auto t = user::newFrom(c, s.toneprintId, s.productId);  // its product, effect, description and picture
    if (!t) return;
    t->name = n;
    t->parameters = ed::toneprintData(c);
    user::add(c, *t);
}

// ---------------------------------------------------------------------------------------------------------
// EditorFragmentAdapter

JNIEXPORT jboolean JNICALL Java_com_jalnelio_toneprint_EditorFragmentAdapter_hasVisibleParameters(JNIEnv*, jobject,
                                                                                                jint fx) {
    auto l = core().lock();
    const ed::EffectDef* e = ed::state(core()).def.effect(fx);
    if (e)
        for (const auto& p : e->params)
            if (p.visible) return JNI_TRUE;
    return JNI_FALSE;
}

// ---------------------------------------------------------------------------------------------------------
// EffectTabFragment

JNIEXPORT jint JNICALL Java_com_jalnelio_toneprint_EffectTabFragment_getParameterUiControlType(JNIEnv*, jobject,
                                                                                             jint fx, jint par) {
    return withParam(fx, par, 0, [](const ed::ParamDef& p) { return p.controlType; });
}

JNIEXPORT jint JNICALL Java_com_jalnelio_toneprint_EffectTabFragment_getNumberOfParametersForSubSection(JNIEnv*,
                                                                                                      jobject,
                                                                                                      jint fx,
                                                                                                      jint sub) {
    auto l = core().lock();
    const ed::EffectDef* e = ed::state(core()).def.effect(fx);
    return e ? static_cast<jint>(ed::sectionParams(*e, sub).size()) : 0;
}

JNIEXPORT jint JNICALL Java_com_jalnelio_toneprint_EffectTabFragment_getMetaModelParameterIndex(JNIEnv*, jobject,
                                                                                              jint fx, jint sub,
                                                                                              jint i) {
    auto l = core().lock();
    const ed::EffectDef* e = ed::state(core()).def.effect(fx);
    if (!e) return 0;
    auto params = ed::sectionParams(*e, sub);
    return i >= 0 && static_cast<size_t>(i) < params.size() ? params[i]->id : 0;
}

JNIEXPORT jstring JNICALL Java_com_jalnelio_toneprint_EffectTabFragment_getParameterName(JNIEnv* env, jobject, jint fx,
                                                                                       jint par) {
    return str(env, withParam(fx, par, std::string(), [](const ed::ParamDef& p) { return p.name; }));
}

JNIEXPORT jint JNICALL Java_com_jalnelio_toneprint_EffectTabFragment_getParameterRangeMin(JNIEnv*, jobject, jint fx,
                                                                                        jint par) {
    return withParam(fx, par, 0, [](const ed::ParamDef& p) { return p.min; });
}

JNIEXPORT jint JNICALL Java_com_jalnelio_toneprint_EffectTabFragment_getParameterRangeMax(JNIEnv*, jobject, jint fx,
                                                                                        jint par) {
    return withParam(fx, par, 0, [](const ed::ParamDef& p) { return p.max; });
}

JNIEXPORT jint JNICALL Java_com_jalnelio_toneprint_EffectTabFragment_getNumberOfParameters(JNIEnv*, jobject, jint fx) {
    auto l = core().lock();
    const ed::EffectDef* e = ed::state(core()).def.effect(fx);
    return e ? static_cast<jint>(e->params.size()) : 0;
}

JNIEXPORT void JNICALL Java_com_jalnelio_toneprint_EffectTabFragment_setParameterValueForEffect(JNIEnv*, jobject,
                                                                                              jint fx, jint par,
                                                                                              jint v) {
    setParameter(fx, par, v, nullptr);
}

JNIEXPORT void JNICALL Java_com_jalnelio_toneprint_EffectTabFragment_setParameterValueForEffectFromString(
    JNIEnv* env, jobject, jint fx, jint par, jstring text) {
    const std::string t = jni::toStd(env, text);
    setParameter(fx, par, 0, &t);
}

JNIEXPORT jint JNICALL Java_com_jalnelio_toneprint_EffectTabFragment_getParameterValue(JNIEnv*, jobject, jint fx,
                                                                                     jint par) {
    auto l = core().lock();
    return ed::value(core(), fx, par);
}

JNIEXPORT jstring JNICALL Java_com_jalnelio_toneprint_EffectTabFragment_getParameterView(JNIEnv* env, jobject, jint fx,
                                                                                       jint sub) {
    auto l = core().lock();
    json v = ed::parameterView(core(), fx, sub);
    return str(env, v.is_null() ? std::string() : v.dump());
}

JNIEXPORT jobjectArray JNICALL Java_com_jalnelio_toneprint_EffectTabFragment_stepToDisplay(JNIEnv* env, jobject,
                                                                                         jint fx, jint par, jint v) {
    return valueAndUnit(env, fx, par, v);
}

JNIEXPORT jboolean JNICALL Java_com_jalnelio_toneprint_EffectTabFragment_parameterIsLinkMaster(JNIEnv*, jobject,
                                                                                             jint fx, jint par) {
    return withParam(fx, par, JNI_FALSE,
                     [](const ed::ParamDef& p) -> jboolean { return p.enables.empty() ? JNI_FALSE : JNI_TRUE; });
}

JNIEXPORT jboolean JNICALL Java_com_jalnelio_toneprint_EffectTabFragment_parameterIsDisabled(JNIEnv*, jobject, jint fx,
                                                                                           jint par) {
    auto l = core().lock();
    return ed::isDisabled(core(), fx, par) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_jalnelio_toneprint_EffectTabFragment_parameterIsVisible(JNIEnv*, jobject, jint fx,
                                                                                          jint par) {
    return withParam(fx, par, JNI_FALSE, [](const ed::ParamDef& p) -> jboolean { return p.visible ? JNI_TRUE : JNI_FALSE; });
}

// EffectTabFragment.ParameterControl (an inner class with its own natives)

JNIEXPORT jobjectArray JNICALL Java_com_jalnelio_toneprint_EffectTabFragment_00024ParameterControl_stepToDisplay(
    JNIEnv* env, jobject, jint fx, jint par, jint v) {
    return valueAndUnit(env, fx, par, v);
}

JNIEXPORT jint JNICALL Java_com_jalnelio_toneprint_EffectTabFragment_00024ParameterControl_getParameterRangeMax(
    JNIEnv*, jobject, jint fx, jint par) {
    return withParam(fx, par, 0, [](const ed::ParamDef& p) { return p.max; });
}

JNIEXPORT jint JNICALL Java_com_jalnelio_toneprint_EffectTabFragment_00024ParameterControl_getParameterRangeMin(
    JNIEnv*, jobject, jint fx, jint par) {
    return withParam(fx, par, 0, [](const ed::ParamDef& p) { return p.min; });
}

JNIEXPORT jint JNICALL Java_com_jalnelio_toneprint_EffectTabFragment_00024ParameterControl_getParameterValue(
    JNIEnv*, jobject, jint fx, jint par) {
    auto l = core().lock();
    return ed::value(core(), fx, par);
}

// ---------------------------------------------------------------------------------------------------------
// ModifierTabFragment, its ModifierData, ModifierView

namespace {

const ed::ModifierDef* modifier(JNIEnv* env, jstring id) {
    return ed::state(core()).def.modifier(jni::toStd(env, id));
}

int curvePoints(JNIEnv* env, jstring id) {
    auto l = core().lock();
    const ed::ModifierDef* m = modifier(env, id);
    return m ? m->points : 3;
}

std::vector<float> normalizedValues(JNIEnv* env, jstring id) {
    auto l = core().lock();
    std::vector<float> v;
    const ed::ModifierDef* m = modifier(env, id);
    auto* sl = ed::slots(core(), jni::toStd(env, id));
    for (int k = 0; k < ed::kSlots; ++k)
        for (int p = 0; p < (m ? m->points : 3); ++p)
            v.push_back(sl && static_cast<size_t>(p) < (*sl)[k].curve.size() ? (*sl)[k].curve[p] : -1.0f);
    return v;
}

jobjectArray curvePointTexts(JNIEnv* env, jstring id, jint slot) {
    std::vector<std::string> texts;
    {
        auto l = core().lock();
        auto* sl = ed::slots(core(), jni::toStd(env, id));
        if (sl && slot >= 0 && slot < ed::kSlots)
            for (float v : (*sl)[slot].curve) texts.push_back(ed::slotValueText(core(), (*sl)[slot], v));
    }
    return jni::toJStringArray(env, texts);
}

void curvePoint(JNIEnv* env, jstring id, jint slot, jint point, jfloat v) {
    auto l = core().lock();
    ed::setCurvePoint(core(), jni::toStd(env, id), slot, point, v);
}

// The text of the controlled parameter's end of range; empty for a slot without a parameter.
jstring rangeEnd(JNIEnv* env, jstring id, jint slot, bool max) {
    std::string out;
    {
        auto l = core().lock();
        auto* sl = ed::slots(core(), jni::toStd(env, id));
        if (sl && slot >= 0 && slot < ed::kSlots && (*sl)[slot].assigned())
            out = ed::slotValueText(core(), (*sl)[slot], max ? 1.0f : 0.0f);
    }
    return str(env, out);
}

json potsOfProduct() { return ed::state(core()).def.pots; }

}  // namespace

JNIEXPORT jint JNICALL Java_com_jalnelio_toneprint_ModifierTabFragment_getNumberOfPotentiometers(JNIEnv*, jobject) {
    auto l = core().lock();
    return static_cast<jint>(potsOfProduct().size());
}

JNIEXPORT jstring JNICALL Java_com_jalnelio_toneprint_ModifierTabFragment_getPotentiometerName(JNIEnv* env, jobject,
                                                                                             jint i) {
    auto l = core().lock();
    json pots = potsOfProduct();
    return str(env, i >= 0 && static_cast<size_t>(i) < pots.size() ? pots[i].value("name", std::string()) : "");
}

JNIEXPORT jboolean JNICALL Java_com_jalnelio_toneprint_ModifierTabFragment_potentiometerIsAModifier(JNIEnv*, jobject,
                                                                                                  jint i) {
    auto l = core().lock();
    for (const auto& m : ed::state(core()).def.modifiers)
        if (m.type == ed::Potentiometer && m.potIndex == i) return JNI_TRUE;
    return JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_com_jalnelio_toneprint_ModifierTabFragment_getModifierType(JNIEnv* env, jobject,
                                                                                     jstring id) {
    auto l = core().lock();
    const ed::ModifierDef* m = modifier(env, id);
    return m ? m->type : ed::Potentiometer;
}

JNIEXPORT jstring JNICALL Java_com_jalnelio_toneprint_ModifierTabFragment_getModifierName(JNIEnv* env, jobject,
                                                                                        jstring id) {
    std::string name;
    {
        auto l = core().lock();
        if (const ed::ModifierDef* m = modifier(env, id)) name = m->name;
    }
    return str(env, name);
}

JNIEXPORT jint JNICALL Java_com_jalnelio_toneprint_ModifierTabFragment_getNumberOfCurvePoints(JNIEnv* env, jobject,
                                                                                             jstring id) {
    return curvePoints(env, id);
}

JNIEXPORT jint JNICALL Java_com_jalnelio_toneprint_ModifierTabFragment_00024ModifierData_getNumberOfCurvePoints(
    JNIEnv* env, jobject, jstring id) {
    return curvePoints(env, id);
}

JNIEXPORT jfloatArray JNICALL Java_com_jalnelio_toneprint_ModifierTabFragment_00024ModifierData_getNormalizedModifierValues(
    JNIEnv* env, jobject, jstring id) {
    return floats(env, normalizedValues(env, id));
}

JNIEXPORT jstring JNICALL Java_com_jalnelio_toneprint_ModifierTabFragment_getModifierMinimumValue(JNIEnv* env, jobject,
                                                                                                jstring id, jint slot) {
    return rangeEnd(env, id, slot, false);
}

JNIEXPORT jstring JNICALL Java_com_jalnelio_toneprint_ModifierTabFragment_getModifierMaximumValue(JNIEnv* env, jobject,
                                                                                                jstring id, jint slot) {
    return rangeEnd(env, id, slot, true);
}

JNIEXPORT jobjectArray JNICALL Java_com_jalnelio_toneprint_ModifierTabFragment_getModifierCurvePointValueAndUnitTexts(
    JNIEnv* env, jobject, jstring id, jint slot) {
    return curvePointTexts(env, id, slot);
}

JNIEXPORT jobjectArray JNICALL Java_com_jalnelio_toneprint_ModifierView_getModifierCurvePointValueAndUnitTexts(
    JNIEnv* env, jobject, jstring id, jint slot) {
    return curvePointTexts(env, id, slot);
}

// The spinner rows of the modifier tabs: "Effect - Parameter" of every parameter a modifier can control.
JNIEXPORT jobjectArray JNICALL Java_com_jalnelio_toneprint_ModifierTabFragment_getVisibleAlgorithmAndParameterNames(
    JNIEnv* env, jobject) {
    std::vector<std::string> names;
    {
        auto l = core().lock();
        const ed::State& s = ed::state(core());
        for (auto [fx, par] : ed::modifiableParams(core()))
            names.push_back(s.def.effect(fx)->name + " - " + s.def.param(fx, par)->name);
    }
    return jni::toJStringArray(env, names);
}

// Spinner row of a slot: 0 = "No selection", k = the k-th name of getVisibleAlgorithmAndParameterNames.
JNIEXPORT jint JNICALL Java_com_jalnelio_toneprint_ModifierTabFragment_getIndexOfModifierControlledParameter(
    JNIEnv* env, jobject, jstring id, jint slot) {
    auto l = core().lock();
    auto* sl = ed::slots(core(), jni::toStd(env, id));
    if (!sl || slot < 0 || slot >= ed::kSlots || !(*sl)[slot].assigned()) return 0;
    const auto params = ed::modifiableParams(core());
    for (size_t k = 0; k < params.size(); ++k)
        if (params[k] == std::make_pair((*sl)[slot].fx, (*sl)[slot].par)) return static_cast<jint>(k + 1);
    return 0;
}

JNIEXPORT jfloat JNICALL Java_com_jalnelio_toneprint_ModifierTabFragment_getNormalizedModifierValue(JNIEnv* env,
                                                                                                  jobject, jstring id,
                                                                                                  jint slot,
                                                                                                  jint point) {
    auto l = core().lock();
    auto* sl = ed::slots(core(), jni::toStd(env, id));
    if (!sl || slot < 0 || slot >= ed::kSlots || point < 0 ||
        static_cast<size_t>(point) >= (*sl)[slot].curve.size())
        return -1.0f;
    return (*sl)[slot].curve[point];
}

JNIEXPORT void JNICALL
Java_com_jalnelio_toneprint_ModifierTabFragment_setModifierCurvePointFromNormalizedValue_00024toneprint(
    JNIEnv* env, jobject, jstring id, jint slot, jint point, jfloat v) {
    curvePoint(env, id, slot, point, v);
}

JNIEXPORT void JNICALL Java_com_jalnelio_toneprint_ModifierView_setModifierCurvePointFromNormalizedValue(
    JNIEnv* env, jobject, jstring id, jint slot, jint point, jfloat v) {
    curvePoint(env, id, slot, point, v);
}

JNIEXPORT void JNICALL
Java_com_jalnelio_toneprint_ModifierTabFragment_setModifierCurvePointValueFromLogicalValue_00024toneprint(
    JNIEnv* env, jobject, jstring id, jint slot, jint point, jstring text) {
    const std::string modId = jni::toStd(env, id), t = jni::toStd(env, text);
    auto l = core().lock();
    ed::setCurvePointFromText(core(), modId, slot, point, t);
}

JNIEXPORT void JNICALL Java_com_jalnelio_toneprint_ModifierTabFragment_setModifierControlledParameter(
    JNIEnv* env, jobject, jstring id, jint slot, jint row) {
    const std::string modId = jni::toStd(env, id);
    auto l = core().lock();
    ed::assign(core(), modId, slot, row);
}

// The new assignments reach the pedal with the modifiers; the effect tabs then ask for their link icons.
JNIEXPORT void JNICALL Java_com_jalnelio_toneprint_ModifierTabFragment_modifierControlledParameterHasChanged(JNIEnv*,
                                                                                                          jobject) {
    auto l = core().lock();
    ed::pedal::sendModifiers(core());
}

JNIEXPORT jboolean JNICALL Java_com_jalnelio_toneprint_ModifierTabFragment_supportsMashModifier(JNIEnv*, jobject) {
    auto l = core().lock();
    return ed::state(core()).def.mashSwitch ? JNI_TRUE : JNI_FALSE;
}

// ---------------------------------------------------------------------------------------------------------
// WaveformView (tremolo), GainResponseView (compressor)

JNIEXPORT jfloat JNICALL Java_com_jalnelio_toneprint_WaveformView_getTremoloMix(JNIEnv*, jobject) {
    auto l = core().lock();
    return static_cast<jfloat>(ed::tremoloRole(core(), "mix", 0));
}

JNIEXPORT jfloat JNICALL Java_com_jalnelio_toneprint_WaveformView_getTremoloHiCut(JNIEnv*, jobject) {
    auto l = core().lock();
    return static_cast<jfloat>(ed::tremoloRole(core(), "hiCut", 100));
}

JNIEXPORT jfloatArray JNICALL Java_com_jalnelio_toneprint_WaveformView_getTremoloData(JNIEnv* env, jobject) {
    std::vector<float> d;
    {
        auto l = core().lock();
        d = ed::tremoloData(core());
    }
    return floats(env, d);
}

// Wave 1 or 2: the shape of wave A or B, 0..5 (sine, sine², sine⁴, triangle, random, square).
JNIEXPORT jint JNICALL Java_com_jalnelio_toneprint_WaveformView_getTremoloWaveformType(JNIEnv*, jobject, jint number) {
    auto l = core().lock();
    const int shape = static_cast<int>(ed::tremoloRole(core(), number == 2 ? "shapeB" : "shapeA", 0));
    return shape < 0 || shape > 5 ? 0 : shape;
}

JNIEXPORT jint JNICALL Java_com_jalnelio_toneprint_GainResponseView_getNumberOfGainResponseCurves(JNIEnv*, jobject) {
    auto l = core().lock();
    return ed::hasGainComputer(core()) ? 3 : 0;
}

// In bytes (the view divides by 4): 9 borders and 9 (a, b, c) triples of floats.
JNIEXPORT jint JNICALL Java_com_jalnelio_toneprint_GainResponseView_getGainResponseCurveDataSize(JNIEnv*, jobject) {
    return static_cast<jint>((ed::kGainBorders + 3 * ed::kGainRegions) * sizeof(float));
}

JNIEXPORT jfloatArray JNICALL Java_com_jalnelio_toneprint_GainResponseView_getGainResponseCurve(JNIEnv* env, jobject,
                                                                                              jint number,
                                                                                              jint size) {
    std::vector<float> d;
    {
        auto l = core().lock();
        d = ed::gainCurve(core(), number);
    }
    d.resize(std::max(0, static_cast<int>(size)), 0.0f);
    return floats(env, d);
}

}  // extern "C"
