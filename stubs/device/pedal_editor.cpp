// Stand-in for the parts of a TonePrint pedal that the app's editor shows (a device, not rebuilt here; see pedal.h):
// its edit buffer as the editor changes it, its knobs, the expression pedal jack (sense, position, calibration, the
// mapping curves of the active footswitch), the dip switches on its back and its status parameters (MASH, ...).
// The front panel's JNI functions for them (PedalFrontPanel.editBuffer, turnPot, ...) are here too.
//
// Whatever changes on the panel is reported to the core as "panel" with the fields that changed (editor_pedal.cpp
// in the core); the whole panel is reported once right after the pedal has said who it is.
#include <jni.h>

#include <algorithm>

#include "jni_bridge.h"
#include "pedal.h"

namespace tp {
namespace pedal {
namespace {

// What pedal.h's Pedal leaves to this file: the expression pedal's raw position and calibration, the footswitch.
struct Extra {
    bool ready = false;
    bool expressionPlugged = false;
    int raw = 0, heel = 0, toe = 1023;
    int footswitch = -1;
    json mappings = json::array();  // per footswitch, 16 values
    bool dips = false;
};

std::map<const Pedal*, Extra>& extras(Core& c) { return c.ext<std::map<const Pedal*, Extra>>("pedal.editor"); }

const json& productOf(Core& c, const Pedal& p) {
    static const json none = json::object();
    const Product* prod = c.content.productByModel(p.model->modelId);
    return prod ? prod->raw : none;
}

// The panel of a pedal as it comes from the factory: status parameters, dip switches and footswitch maps are the
// model's (the content describes them).
Extra& extra(Core& c, Pedal& p) {
    Extra& x = extras(c)[&p];
    if (x.ready) return x;
    x.ready = true;
    const json& prod = productOf(c, p);
    json values = json::array();
    for (const auto& sp : prod.value("statusParameters", json::array())) values.push_back(sp.value("default", 0) != 0);
    p.statusParameters = json{{"values", values}};
    x.dips = prod.contains("dipSwitches");
    if (x.dips) p.dipSwitches = {{"bypass", 0}, {"killDry", 0}};
    if (p.model->expressionInput && prod.contains("expressionPedal")) {
        x.mappings = prod["expressionPedal"].value("mappingCurves", json::array());
        x.footswitch = x.mappings.empty() ? -1 : 0;
    }
    return x;
}

int adcOf(const Extra& x) {
    if (!x.expressionPlugged) return 0;
    const int span = std::max(1, x.toe - x.heel);
    return std::max(0, std::min(1023, (x.raw - x.heel) * 1023 / span));
}

// The panel as reported; keys: pots, adc, sense, footswitch, mapping, bypass, killDry, status, mash.
json panelOf(Core& c, Pedal& p) {
    Extra& x = extra(c, p);
    p.expression.adc = adcOf(x);
    p.expression.sense = x.expressionPlugged ? 1 : 0;
    if (x.footswitch >= 0 && static_cast<size_t>(x.footswitch) < x.mappings.size())
        for (size_t i = 0; i < 16 && i < x.mappings[x.footswitch].size(); ++i)
            p.expression.mapping[i] = x.mappings[x.footswitch][i].get<int>();
    json j{{"pots", p.pots}, {"adc", p.expression.adc}, {"sense", p.expression.sense}, {"footswitch", x.footswitch},
           {"mapping", p.expression.mapping}, {"status", p.statusParameters.value("values", json::array())},
           {"mash", p.mashSwitch}};
    j["bypass"] = x.dips ? p.dipSwitches["bypass"] : -1;
    j["killDry"] = x.dips ? p.dipSwitches["killDry"] : -1;
    return j;
}

// Reports the panel's fields `keys` (all when empty) once the link has carried them.
void report(Pedal& p, std::vector<std::string> keys = {}) {
    if (!p.connection) return;
    p.connection->send(kPanelMs, [keys](Pedal& q) {
        json all = panelOf(core(), q), part = json::object();
        for (const auto& k : keys) part[k] = all[k];
        return DeviceReport{"panel", keys.empty() ? all : part};
    });
}

json& values(Pedal& p) {
    if (!p.editBuffer.is_object()) p.editBuffer = json::object();
    if (!p.editBuffer.contains("values") || !p.editBuffer["values"].is_object()) p.editBuffer["values"] = json::object();
    return p.editBuffer["values"];
}

}  // namespace

// The editor's commands: the edit buffer changes at once (the sound), no answer; the others answer with the panel.
void Connection::setEditBuffer(const json& j) {
    if (!plugged()) return;
    Pedal& p = *pedal_;
    values(p) = j.value("values", json::object());
    p.editBuffer["modifiers"] = j.value("modifiers", json::object());
}

void Connection::setParameter(int effect, int parameter, int value) {
    if (plugged()) values(*pedal_)[std::to_string(effect)][std::to_string(parameter)] = value;
}

void Connection::setModifiers(const json& modifiers) {
    if (!plugged()) return;
    values(*pedal_);
    pedal_->editBuffer["modifiers"] = modifiers;
}

void Connection::toggleStatusParameter(int index) {
    if (!plugged()) return;
    Pedal& p = *pedal_;
    extra(core(), p);
    json& v = p.statusParameters["values"];
    if (index < 0 || static_cast<size_t>(index) >= v.size()) return;
    v[index] = !v[index].get<bool>();
    report(p, {"status"});
}

void Connection::calibrateExpressionPedal(bool max) {
    if (!plugged()) return;
    Extra& x = extra(core(), *pedal_);
    if (!x.expressionPlugged) return;
    (max ? x.toe : x.heel) = x.raw;
    report(*pedal_, {"adc"});
}

}  // namespace pedal

// Right after a pedal has said who it is, it reports its whole panel.
TONEPRINT_MODULE(pedal_editor_standin) {
    core.events.deviceReported.push_back([](Core& c, Device& d, const DeviceReport& r) {
        if (r.what != "identity") return;
        if (auto* conn = dynamic_cast<pedal::Connection*>(&d)) pedal::report(conn->pedal());
    });
}

}  // namespace tp

// ---------------------------------------------------------------------------------------------------------
// front panel (PedalFrontPanel)

using namespace tp;

using pedal::onDesk;

extern "C" {

JNIEXPORT jstring JNICALL Java_com_jalnelio_toneprint_pedal_PedalFrontPanel_editBuffer(JNIEnv* env, jobject) {
    std::string out;
    {
        auto l = core().lock();
        if (pedal::Pedal* p = onDesk(); p && p->editBuffer.is_object()) out = p->editBuffer.dump();
    }
    return jni::toJ(env, out);
}

JNIEXPORT void JNICALL Java_com_jalnelio_toneprint_pedal_PedalFrontPanel_turnPot(JNIEnv*, jobject, jint index,
                                                                                jint value) {
    auto l = core().lock();
    pedal::Pedal* p = onDesk();
    if (!p || index < 0 || static_cast<size_t>(index) >= p->pots.size()) return;
    p->pots[index] = std::max(0, std::min(1023, static_cast<int>(value)));
    pedal::report(*p, {"pots"});
}

JNIEXPORT void JNICALL Java_com_jalnelio_toneprint_pedal_PedalFrontPanel_plugExpressionPedal(JNIEnv*, jobject,
                                                                                            jboolean plugged) {
    auto l = core().lock();
    pedal::Pedal* p = onDesk();
    if (!p || !p->model->expressionInput) return;
    pedal::extra(core(), *p).expressionPlugged = plugged == JNI_TRUE;
    pedal::report(*p, {"sense", "adc"});
}

JNIEXPORT void JNICALL Java_com_jalnelio_toneprint_pedal_PedalFrontPanel_moveExpressionPedal(JNIEnv*, jobject,
                                                                                            jint position) {
    auto l = core().lock();
    pedal::Pedal* p = onDesk();
    if (!p) return;
    pedal::extra(core(), *p).raw = std::max(0, std::min(1023, static_cast<int>(position)));
    pedal::report(*p, {"adc"});
}

JNIEXPORT void JNICALL Java_com_jalnelio_toneprint_pedal_PedalFrontPanel_pressFootswitch(JNIEnv*, jobject,
                                                                                        jint index) {
    auto l = core().lock();
    pedal::Pedal* p = onDesk();
    if (!p) return;
    pedal::Extra& x = pedal::extra(core(), *p);
    if (index < 0 || static_cast<size_t>(index) >= x.mappings.size()) return;
    x.footswitch = index;
    pedal::report(*p, {"footswitch", "mapping"});
}

JNIEXPORT void JNICALL Java_com_jalnelio_toneprint_pedal_PedalFrontPanel_flipDipSwitch(JNIEnv* env, jobject,
                                                                                      jstring name, jboolean on) {
    const std::string n = jni::toStd(env, name);
    auto l = core().lock();
    pedal::Pedal* p = onDesk();
    if (!p || !pedal::extra(core(), *p).dips || (n != "bypass" && n != "killDry")) return;
    p->dipSwitches[n] = on == JNI_TRUE ? 1 : 0;
    pedal::report(*p, {"bypass", "killDry"});
}

JNIEXPORT void JNICALL Java_com_jalnelio_toneprint_pedal_PedalFrontPanel_setStatusParameter(JNIEnv*, jobject,
                                                                                           jint index, jboolean on) {
    auto l = core().lock();
    pedal::Pedal* p = onDesk();
    if (!p) return;
    pedal::extra(core(), *p);
    json& v = p->statusParameters["values"];
    if (index < 0 || static_cast<size_t>(index) >= v.size()) return;
    v[index] = on == JNI_TRUE;
    pedal::report(*p, {"status"});
}

JNIEXPORT jboolean JNICALL Java_com_jalnelio_toneprint_pedal_PedalFrontPanel_statusParameter(JNIEnv*, jobject,
                                                                                           jint index) {
    auto l = core().lock();
    pedal::Pedal* p = onDesk();
    if (!p) return JNI_FALSE;
    pedal::extra(core(), *p);
    const json& v = p->statusParameters["values"];
    return index >= 0 && static_cast<size_t>(index) < v.size() && v[index].get<bool>() ? JNI_TRUE : JNI_FALSE;
}

}  // extern "C"
