// The editor's side of the pedal: what the editor sends to the pedal (core.h Device: setEditBuffer,
// setParameter, setModifiers, toggleStatusParameter, calibrateExpressionPedal), what the pedal reports while it is
// connected, and the JNI functions of the tabs that show the pedal: ExpressionPedalTabFragment,
// ProductSettingsTabFragment, CalibrateExpressionPedalPopup and the pedal-reading ModifierTabFragment calls.
//
// Reports (device.h report, handled in events.deviceReported), each with the fields that changed:
//   "panel"   {pots: [0..1023], adc, sense, footswitch, mapping: [16], bypass, killDry, status: [bool], mash}
//             the pedal's state right after it connects, and any part of it that changes later:
//   pots      -> the pot's modifier moves the parameters it controls along their curves (a knob without a
//                modifier sets its own parameter) -> refreshOneParameter for each, onPotentiometerValuesChanged
//   adc       -> the expression pedal modifier likewise, onPotentiometerValuesChanged (its modifier tab's marker),
//                onExpressionPedalADCValueReceivedMessage
//   sense     -> onExpressionPedalSenseChanged      footswitch, mapping -> onExpressionPedalMappingCurvesReceived
//   bypass, killDry -> onDipSwitchValuesChanged     status, mash -> onStatusParametersReceived
//   "preset"  (the pedal's group changes) and "mode" (play / edit): the editor of a group is closed and reopened as
//             the group state says (onGroupChange, removeEditor, removeDetailView, setShowEditor +
//             createOrReloadEditorContent).
#include <jni.h>

#include <algorithm>
#include <cmath>

#include "device.h"
#include "editor.h"
#include "jni_bridge.h"
#include "user_toneprints.h"

namespace tp {
namespace editor {

namespace {

// What the pedal has reported of its panel (-1: not reported).
struct Panel {
    std::vector<int> pots;
    int adc = 0, sense = 0, footswitch = -1;
    std::vector<int> mapping = std::vector<int>(16, 0);
    int bypass = -1, killDry = -1;
    std::vector<bool> status;
    bool mash = false;
};

// Per group (the pedal's preset selector position): the TonePrint chosen there and whether its editor was open.
struct Groups {
    struct G {
        std::string toneprintId;
        int productId = -1;
        bool showEditor = false;
    };
    std::map<int, G> byPreset;
    int current = -1;
    bool reopenInEditMode = false;  // the editor was closed because the pedal went to play mode
};

Panel& panel(Core& c) { return c.ext<Panel>("editor.panel"); }
Groups& groups(Core& c) { return c.ext<Groups>("editor.groups"); }

// A modifier's input (0..1) moves each parameter it controls to its curve's value there.
void applyModifier(Core& c, const ModifierDef& m, double x, std::vector<std::pair<int, int>>& changed) {
    auto* sl = slots(c, m.id);
    if (!sl) return;
    for (const Slot& s : *sl) {
        const ParamDef* p = s.assigned() ? state(c).def.param(s.fx, s.par) : nullptr;
        if (!p || s.curve.size() < 2 || s.curve.front() < 0) continue;
        const double pos = std::min(1.0, std::max(0.0, x)) * (s.curve.size() - 1);
        const size_t k = std::min(static_cast<size_t>(pos), s.curve.size() - 2);
        const double norm = s.curve[k] + (s.curve[k + 1] - s.curve[k]) * (pos - k);
        const int v = p->min + static_cast<int>(std::lround(norm * (p->max - p->min)));
        if (v != value(c, s.fx, s.par)) {
            setValue(c, s.fx, s.par, v);
            changed.emplace_back(s.fx, s.par);
        }
    }
}

void refreshChanged(const std::vector<std::pair<int, int>>& changed, std::vector<ui::Call>& out) {
    for (const auto& [fx, par] : changed) out.push_back({"refreshOneParameter", "(II)V", {fx, par}});
}

void potMoved(Core& c, int index, int v, std::vector<ui::Call>& out) {
    State& s = state(c);
    std::vector<std::pair<int, int>> changed;
    if (s.open) {
        for (const auto& m : s.def.modifiers)
            if (m.type == Potentiometer && m.potIndex == index) applyModifier(c, m, v / 1023.0, changed);
        for (const auto& pot : s.def.pots)  // a knob that is no modifier turns its own parameter
            if (pot.value("index", -1) == index && !pot.value("modifier", false) && pot.contains("parameter")) {
                const int fx = pot["parameter"][0].get<int>(), par = pot["parameter"][1].get<int>();
                if (const ParamDef* p = s.def.param(fx, par); p && inScope(s.scope, fx)) {
                    const int pv = p->min + static_cast<int>(std::lround(v / 1023.0 * (p->max - p->min)));
                    if (pv != value(c, fx, par)) {
                        setValue(c, fx, par, pv);
                        changed.emplace_back(fx, par);
                    }
                }
            }
    }
    refreshChanged(changed, out);
    out.push_back({"onPotentiometerValuesChanged"});
}

template <class T>
bool update(T& field, const json& j, const char* key) {
    if (!j.contains(key)) return false;
    T v = j[key].get<T>();
    if (v == field) return false;
    field = v;
    return true;
}

void panelReported(Core& c, const json& j, std::vector<ui::Call>& out) {
    Panel& p = panel(c);
    State& s = state(c);
    if (j.contains("pots") && j["pots"].is_array()) {
        std::vector<int> pots = j["pots"].get<std::vector<int>>();
        for (size_t i = 0; i < pots.size(); ++i)
            if (i >= p.pots.size() || p.pots[i] != pots[i]) {
                if (p.pots.size() <= i) p.pots.resize(i + 1, -1);
                p.pots[i] = pots[i];
                potMoved(c, static_cast<int>(i), pots[i], out);
            }
    }
    if (update(p.adc, j, "adc")) {
        std::vector<std::pair<int, int>> changed;
        if (s.open)
            for (const auto& m : s.def.modifiers)
                if (m.type == ExpressionPedal) applyModifier(c, m, p.adc / 1023.0, changed);
        refreshChanged(changed, out);
        out.push_back({"onPotentiometerValuesChanged"});
        out.push_back({"onExpressionPedalADCValueReceivedMessage"});
    }
    if (update(p.sense, j, "sense")) out.push_back({"onExpressionPedalSenseChanged"});
    const bool fsw = update(p.footswitch, j, "footswitch");
    if (update(p.mapping, j, "mapping") || fsw) out.push_back({"onExpressionPedalMappingCurvesReceived"});
    const bool bypass = update(p.bypass, j, "bypass");
    if (update(p.killDry, j, "killDry") || bypass) out.push_back({"onDipSwitchValuesChanged"});
    const bool mash = update(p.mash, j, "mash");
    if (update(p.status, j, "status") || mash) out.push_back({"onStatusParametersReceived"});
}

// The pedal's preset selector moved to another group: the editor (or the detail view) of the group left is
// remembered; the new group's is reopened, else the views showing the group left are closed.
void groupChanged(Core& c, int preset, std::vector<ui::Call>& out) {
    Groups& g = groups(c);
    State& s = state(c);
    if (g.current >= 0 && g.current != preset)
        g.byPreset[g.current] = {c.selected.toneprintId, c.selected.productId, s.open};
    if (g.current == preset) return;
    g.current = preset;
    auto it = g.byPreset.find(preset);
    if (it != g.byPreset.end() && !it->second.toneprintId.empty()) {
        // Its editor opens with its TonePrint's edit buffer (sent to the pedal as the buffer); its detail view
        // sends the TonePrint itself (refreshDetailView(true)).
        c.selected = Selection{it->second.toneprintId, it->second.productId};
        out.push_back({"onGroupChange", "(I)V", {it->second.showEditor ? 1 : 2}});
    } else if (s.open) {
        out.push_back({"removeEditor"});
        out.push_back({"removeDetailView"});
    } else if (!c.selected.toneprintId.empty()) {
        out.push_back({"onGroupChange", "(I)V", {0}});
    }
}

void modeChanged(Core& c, bool edit, std::vector<ui::Call>& out) {
    Groups& g = groups(c);
    State& s = state(c);
    if (!edit && s.open) {
        g.reopenInEditMode = true;  // the editor of this group is shown again once the pedal is back in edit mode
        out.push_back({"removeEditor"});
    } else if (edit && g.reopenInEditMode) {
        g.reopenInEditMode = false;
        out.push_back({"setShowEditor", "(Z)V", {true}});
        out.push_back({"createOrReloadEditorContent"});
    }
}

}  // namespace

namespace pedal {

void sendBuffer(Core& c) {
    if (c.device && state(c).open) c.device->setEditBuffer(state(c).buffer.toJson());
}

void sendParameter(Core& c, int fx, int par, int v) {
    if (c.device) c.device->setParameter(fx, par, v);
}

void sendModifiers(Core& c) {
    if (c.device && state(c).open) c.device->setModifiers(state(c).buffer.toJson()["modifiers"]);
}

}  // namespace pedal
}  // namespace editor

// The TonePrint data the pedal gets (device::toneprintData): the edit buffer for the TonePrint the editor has open,
// what the editor saved for a user TonePrint. And the pedal's reports while it is connected.
TONEPRINT_MODULE(editor_pedal) {
    auto previous = core.hooks.toneprintValues;
    core.hooks.toneprintValues = [previous](Core& c, const Selection& s) -> json {
        const editor::State& st = editor::state(c);
        if (st.open && s.toneprintId == st.toneprintId) return st.buffer.toJson();
        if (const user::UserToneprint* u = user::find(c, s.toneprintId))
            if (u->parameters.is_object() && u->parameters.contains("values")) return u->parameters;
        return previous ? previous(c, s) : json();
    };
    core.events.deviceConnected.push_back([](Core& c) {
        editor::panel(c) = editor::Panel();
        editor::groups(c).current = -1;
    });
    core.events.deviceReported.push_back([](Core& c, Device&, const DeviceReport& r) {
        std::vector<ui::Call> out;
        if (r.what == "panel") editor::panelReported(c, r.data, out);
        else if (r.what == "identity") editor::groups(c).current = r.data.value("preset", -1);
        else if (r.what == "preset") editor::groupChanged(c, r.data.value("value", -1), out);
        else if (r.what == "mode") editor::modeChanged(c, r.data.value("edit", true), out);
        if (out.empty()) return;
        ui::runOnMain([out](JNIEnv*) { ui::callAll(out); });
    });
}

}  // namespace tp

// ---------------------------------------------------------------------------------------------------------
// JNI

using namespace tp;
namespace ed = tp::editor;

namespace {

const json* statusParam(int i) {
    const json& sp = ed::state(core()).def.statusParameters;
    return i >= 0 && static_cast<size_t>(i) < sp.size() ? &sp[i] : nullptr;
}

std::string statusText(int i, const char* key) {
    auto l = core().lock();
    const json* p = statusParam(i);
    return p ? p->value(key, std::string()) : std::string();
}

bool statusOn(Core& c, int i) {
    const auto& st = ed::panel(c).status;
    return i >= 0 && static_cast<size_t>(i) < st.size() && st[i];
}

}  // namespace

extern "C" {

// ModifierTabFragment: the position of a modifier's control on the pedal (10 bits).
JNIEXPORT jint JNICALL Java_com_jalnelio_toneprint_ModifierTabFragment_getPotentiometerTenBitValue(JNIEnv* env, jobject,
                                                                                                 jstring id) {
    const std::string modId = jni::toStd(env, id);
    auto l = core().lock();
    const ed::ModifierDef* m = ed::state(core()).def.modifier(modId);
    const ed::Panel& p = ed::panel(core());
    if (!m) return 0;
    if (m->type == ed::ExpressionPedal) return p.adc;
    if (m->potIndex >= 0 && static_cast<size_t>(m->potIndex) < p.pots.size()) return std::max(0, p.pots[m->potIndex]);
    return 0;
}

// The MASH switch is on when the status parameter marked "mash" is (or, without one, as the pedal reports it).
JNIEXPORT jboolean JNICALL Java_com_jalnelio_toneprint_ModifierTabFragment_getMashSwitchEnabled(JNIEnv*, jobject) {
    auto l = core().lock();
    const json& sp = ed::state(core()).def.statusParameters;
    for (size_t i = 0; i < sp.size(); ++i)
        if (sp[i].value("mash", false)) return statusOn(core(), static_cast<int>(i)) ? JNI_TRUE : JNI_FALSE;
    return ed::panel(core()).mash ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_com_jalnelio_toneprint_ModifierTabFragment_getExpressionPedalSenseValue(JNIEnv*, jobject) {
    auto l = core().lock();
    return ed::panel(core()).sense;
}

// ExpressionPedalTabFragment

JNIEXPORT jint JNICALL Java_com_jalnelio_toneprint_ExpressionPedalTabFragment_getExpressionPedalAdcValue(JNIEnv*,
                                                                                                      jobject) {
    auto l = core().lock();
    return ed::panel(core()).adc;
}

// In the pedal's 16-bit words: two bytes per value.
JNIEXPORT jint JNICALL
Java_com_jalnelio_toneprint_ExpressionPedalTabFragment_getExpressionPedalMappingCurveDataSize(JNIEnv*, jobject) {
    auto l = core().lock();
    return static_cast<jint>(ed::panel(core()).mapping.size() * 2);
}

JNIEXPORT jintArray JNICALL Java_com_jalnelio_toneprint_ExpressionPedalTabFragment_getExpressionPedalMappingCurves(
    JNIEnv* env, jobject, jint footswitch, jint n) {
    std::vector<jint> v;
    {
        auto l = core().lock();
        const ed::Panel& p = ed::panel(core());
        if (footswitch == p.footswitch) v.assign(p.mapping.begin(), p.mapping.end());
    }
    v.resize(std::max(0, static_cast<int>(n)), 0);
    jintArray a = env->NewIntArray(static_cast<jsize>(v.size()));
    if (a && !v.empty()) env->SetIntArrayRegion(a, 0, static_cast<jsize>(v.size()), v.data());
    return a;
}

JNIEXPORT jint JNICALL Java_com_jalnelio_toneprint_ExpressionPedalTabFragment_getExpressionPedalActiveFootswitch(
    JNIEnv*, jobject) {
    auto l = core().lock();
    return ed::panel(core()).footswitch;
}

// ProductSettingsTabFragment

JNIEXPORT jboolean JNICALL Java_com_jalnelio_toneprint_ProductSettingsTabFragment_supportsDipSwitches(JNIEnv*, jobject) {
    auto l = core().lock();
    return ed::state(core()).def.dipSwitches.is_object() ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_com_jalnelio_toneprint_ProductSettingsTabFragment_getBypassDipSwitchValue(JNIEnv*, jobject) {
    auto l = core().lock();
    return ed::panel(core()).bypass;
}

JNIEXPORT jint JNICALL Java_com_jalnelio_toneprint_ProductSettingsTabFragment_getKillDryDipSwitchValue(JNIEnv*,
                                                                                                     jobject) {
    auto l = core().lock();
    return ed::panel(core()).killDry;
}

JNIEXPORT jboolean JNICALL Java_com_jalnelio_toneprint_ProductSettingsTabFragment_shouldReceiveStatusParameters(JNIEnv*,
                                                                                                              jobject) {
    auto l = core().lock();
    return ed::state(core()).def.statusParameters.empty() ? JNI_FALSE : JNI_TRUE;
}

JNIEXPORT jint JNICALL
Java_com_jalnelio_toneprint_ProductSettingsTabFragment_getNumberOfStatusParametersToControl(JNIEnv*, jobject) {
    auto l = core().lock();
    return static_cast<jint>(ed::state(core()).def.statusParameters.size());
}

JNIEXPORT jboolean JNICALL
Java_com_jalnelio_toneprint_ProductSettingsTabFragment_statusParameterTypeIsAOnOffSwitch(JNIEnv*, jobject, jint i) {
    return statusText(i, "kind") == "switch" ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL
Java_com_jalnelio_toneprint_ProductSettingsTabFragment_statusParameterTypeIsAVirtualDipSwitch(JNIEnv*, jobject, jint i) {
    return statusText(i, "kind") == "virtualDipSwitch" ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_jalnelio_toneprint_ProductSettingsTabFragment_getStatusParameterIsOn(JNIEnv*,
                                                                                                      jobject, jint i) {
    auto l = core().lock();
    return statusOn(core(), i) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jstring JNICALL Java_com_jalnelio_toneprint_ProductSettingsTabFragment_getStatusParameterName(JNIEnv* env,
                                                                                                     jobject, jint i) {
    return jni::toJ(env, statusText(i, "name"));
}

JNIEXPORT jstring JNICALL
Java_com_jalnelio_toneprint_ProductSettingsTabFragment_getStatusParameterStateTitleOn(JNIEnv* env, jobject, jint i) {
    return jni::toJ(env, statusText(i, "on"));
}

JNIEXPORT jstring JNICALL
Java_com_jalnelio_toneprint_ProductSettingsTabFragment_getStatusParameterStateTitleOff(JNIEnv* env, jobject, jint i) {
    return jni::toJ(env, statusText(i, "off"));
}

// The pedal toggles the parameter and reports its status parameters. A switch the UI sets from that report
// calls this again: that echo is not sent.
JNIEXPORT void JNICALL Java_com_jalnelio_toneprint_ProductSettingsTabFragment_toggleStatusParameter(JNIEnv* env, jobject,
                                                                                                  jint i, jstring name) {
    const std::string n = jni::toStd(env, name);
    auto l = core().lock();
    Core& c = core();
    const json* p = statusParam(i);
    if (!p || p->value("name", std::string()) != n || !c.device) return;
    c.device->toggleStatusParameter(i);
}

JNIEXPORT jboolean JNICALL Java_com_jalnelio_toneprint_ProductSettingsTabFragment_supportsExpressionPedal(JNIEnv*,
                                                                                                       jobject) {
    auto l = core().lock();
    return ed::state(core()).def.expressionPedal.is_object() ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_com_jalnelio_toneprint_ProductSettingsTabFragment_getExpressionPedalSenseValue(JNIEnv*,
                                                                                                        jobject) {
    auto l = core().lock();
    return ed::panel(core()).sense;
}

// CalibrateExpressionPedalPopup: the pedal takes its expression pedal's position now as the heel / toe end.

JNIEXPORT void JNICALL Java_com_jalnelio_toneprint_CalibrateExpressionPedalPopup_calibrateExpressionPedalMin(JNIEnv*,
                                                                                                           jobject) {
    auto l = core().lock();
    if (core().device) core().device->calibrateExpressionPedal(false);
}

JNIEXPORT void JNICALL Java_com_jalnelio_toneprint_CalibrateExpressionPedalPopup_calibrateExpressionPedalMax(JNIEnv*,
                                                                                                           jobject) {
    auto l = core().lock();
    if (core().device) core().device->calibrateExpressionPedal(true);
}

}  // extern "C"
