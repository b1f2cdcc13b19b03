// The TonePrint editor's model (see editor.h): parameter definitions from the content, display text and typed
// values, link rules, the edit buffer, modifiers and their curves, the tabs and parameter views the UI parses, the
// tremolo and compressor data of the special tabs.
#include "editor.h"

#include <algorithm>
#include <cmath>
#include <cstdio>
#include <cstdlib>

#include "user_toneprints.h"

namespace tp {
namespace editor {

namespace {

std::vector<int> ints(const json& j) {
    std::vector<int> v;
    if (j.is_array())
        for (const auto& x : j)
            if (x.is_number_integer()) v.push_back(x.get<int>());
    return v;
}

ParamDef paramFrom(const json& j) {
    ParamDef p;
    p.id = j.value("id", 0);
    p.name = j.value("name", std::string());
    p.unit = j.value("unit", std::string());
    p.min = j.value("min", 0);
    p.max = std::max(p.min, j.value("max", 127));
    p.def = p.clamp(j.value("default", p.min));
    p.controlType = j.value("controlType", 0);
    if (j.contains("display") && j["display"].is_array())
        for (const auto& t : j["display"]) p.display.push_back(t.is_string() ? t.get<std::string>() : t.dump());
    if (j.contains("scale") && j["scale"].is_array() && j["scale"].size() >= 2) {
        p.scaled = true;
        p.lo = j["scale"][0].get<double>();
        p.hi = j["scale"][1].get<double>();
        p.decimals = j["scale"].size() > 2 ? j["scale"][2].get<int>() : 0;
        p.log = j.value("log", false) && p.lo > 0 && p.hi > 0;
    }
    p.visible = j.value("visible", true);
    if (j.contains("linkMaster") && j["linkMaster"].is_object()) {
        p.enables = ints(j["linkMaster"].value("enables", json::array()));
        p.when = ints(j["linkMaster"].value("when", json::array()));
    }
    p.section = j.value("section", -1);
    return p;
}

EffectDef effectFrom(const json& j) {
    EffectDef e;
    e.id = j.value("id", 0);
    e.name = j.value("name", std::string());
    for (const auto& p : j.value("parameters", json::array())) e.params.push_back(paramFrom(p));
    std::sort(e.params.begin(), e.params.end(), [](const ParamDef& a, const ParamDef& b) { return a.id < b.id; });
    for (const auto& s : j.value("sections", json::array()))
        if (s.is_string()) e.sections.push_back(s.get<std::string>());
    e.specialTab = j.value("specialTab", std::string());
    e.popupType = j.value("sliderPopupType", 0);
    e.waveform = j.value("waveform", json());
    e.gainComputer = j.value("gainComputer", json());
    return e;
}

int modifierType(const std::string& t) {
    if (t == "mash") return MashSwitch;
    if (t == "expression") return ExpressionPedal;
    if (t == "toggle") return ToggleSwitch;
    return Potentiometer;
}

std::vector<float> ramp(int points) {
    std::vector<float> v(points);
    for (int k = 0; k < points; ++k) v[k] = points > 1 ? static_cast<float>(k) / (points - 1) : 1.0f;
    return v;
}

std::string formatNumber(double x, int decimals) {
    const double half = 0.5 * std::pow(10.0, -decimals);
    if (std::fabs(x) < half) x = 0;
    char buf[64];
    std::snprintf(buf, sizeof buf, "%.*f", decimals, x);
    return buf;
}

// The selected TonePrint as the editor opens it.
struct Source {
    std::string name;
    int productId = -1, effectId = -1;
    bool multiEffectVersion = false, isUser = false;
    json data;
};

std::optional<Source> source(Core& c) {
    if (c.selected.toneprintId.empty()) return std::nullopt;
    Source s;
    if (const Toneprint* t = c.content.toneprint(c.selected.toneprintId)) {
        s.name = t->name;
        s.productId = c.selected.productId >= 0 ? c.selected.productId : t->products.front();
        s.effectId = t->effectId;
        s.multiEffectVersion = t->multiEffectVersion;
        s.data = t->raw;
        return s;
    }
    const user::UserToneprint* u = user::find(c, c.selected.toneprintId);
    if (!u) return std::nullopt;
    s.isUser = true;
    s.name = u->name;
    s.productId = u->productId;
    s.effectId = u->effectId;
    s.multiEffectVersion = u->multiEffectVersion;
    s.data = u->parameters;  // what the editor saved in it (see toneprintData)
    return s;
}

}  // namespace

// ---------------------------------------------------------------------------------------------------------
// parameter definitions

double ParamDef::physical(int v) const {
    if (!scaled) return v;
    const double x = max > min ? static_cast<double>(clamp(v) - min) / (max - min) : 0.0;
    return log ? lo * std::pow(hi / lo, x) : lo + x * (hi - lo);
}

std::pair<std::string, std::string> ParamDef::text(int v) const {
    v = clamp(v);
    if (!display.empty()) {
        const size_t i = static_cast<size_t>(v - min);
        return {i < display.size() ? display[i] : std::to_string(v), unit};
    }
    if (scaled) return {formatNumber(physical(v), decimals), unit};
    return {std::to_string(v), unit};
}

bool ParamDef::parse(const std::string& typed, int& v) const {
    std::string t = trim(typed);
    if (t.empty()) return false;
    for (size_t i = 0; i < display.size(); ++i)
        if (lower(display[i]) == lower(t)) {
            v = min + static_cast<int>(i);
            return true;
        }
    if (!unit.empty() && t.size() > unit.size() && lower(t.substr(t.size() - unit.size())) == lower(unit))
        t = trim(t.substr(0, t.size() - unit.size()));
    char* end = nullptr;
    const double d = std::strtod(t.c_str(), &end);
    if (end == t.c_str() || *end != '\0' || !std::isfinite(d)) return false;
    if (!display.empty()) return false;  // a list of names takes one of its names
    double x;  // position in the range 0..1
    if (!scaled) {
        x = max > min ? (d - min) / (max - min) : 0.0;
    } else if (log) {
        x = d <= 0 ? 0.0 : std::log(d / lo) / std::log(hi / lo);
    } else {
        x = hi != lo ? (d - lo) / (hi - lo) : 0.0;
    }
    x = std::min(1.0, std::max(0.0, x));
    v = clamp(min + static_cast<int>(std::lround(x * (max - min))));
    return true;
}

const ParamDef* EffectDef::param(int pid) const {
    for (const auto& p : params)
        if (p.id == pid) return &p;
    return nullptr;
}

ProductDef ProductDef::from(const Product& p) {
    ProductDef d;
    d.productId = p.id;
    d.multiEffect = p.multiEffect;
    if (p.raw.contains("router") && p.raw["router"].is_object()) {
        d.effects.push_back(effectFrom(p.raw["router"]));
        d.hasRouter = true;
    }
    for (const auto& e : p.raw.value("effects", json::array())) d.effects.push_back(effectFrom(e));
    for (const auto& m : p.raw.value("modifiers", json::array())) {
        ModifierDef md;
        md.id = m.value("id", std::string());
        md.name = m.value("name", md.id);
        md.type = modifierType(m.value("type", std::string("pot")));
        md.potIndex = m.value("potIndex", -1);
        md.points = std::max(2, m.value("curvePoints", 3));
        for (const auto& ctl : m.value("controls", json::array()))
            if (md.controls.size() < static_cast<size_t>(kSlots))
                md.controls.emplace_back(ctl.value("effect", -1), ctl.value("parameter", -1));
        if (!md.id.empty()) d.modifiers.push_back(md);
    }
    d.pots = p.raw.value("pots", json::array());
    d.dipSwitches = p.raw.value("dipSwitches", json());
    d.statusParameters = p.raw.value("statusParameters", json::array());
    d.expressionPedal = p.raw.value("expressionPedal", json());
    d.mashSwitch = p.raw.value("mashSwitch", false);
    return d;
}

const EffectDef* ProductDef::effect(int id) const {
    for (const auto& e : effects)
        if (e.id == id) return &e;
    return nullptr;
}

const ParamDef* ProductDef::param(int fx, int par) const {
    const EffectDef* e = effect(fx);
    return e ? e->param(par) : nullptr;
}

const ModifierDef* ProductDef::modifier(const std::string& id) const {
    for (const auto& m : modifiers)
        if (m.id == id) return &m;
    return nullptr;
}

// ---------------------------------------------------------------------------------------------------------
// edit buffer

json Buffer::toJson() const {
    json values = json::object(), mods = json::object();
    for (const auto& [fx, pars] : this->values) {
        json e = json::object();
        for (const auto& [par, v] : pars) e[std::to_string(par)] = v;
        values[std::to_string(fx)] = e;
    }
    for (const auto& [id, slots] : modifiers) {
        json arr = json::array();
        for (const auto& s : slots)
            arr.push_back(s.assigned() ? json{{"effect", s.fx}, {"parameter", s.par}, {"curve", s.curve}} : json());
        mods[id] = arr;
    }
    return json{{"values", values}, {"modifiers", mods}};
}

Buffer Buffer::from(const ProductDef& def, const json& data, const std::vector<int>& scope) {
    Buffer b;
    for (const auto& e : def.effects)
        for (const auto& p : e.params) b.values[e.id][p.id] = p.def;
    if (data.is_object() && data.contains("values") && data["values"].is_object())
        for (auto& [fx, pars] : data["values"].items()) {
            if (!pars.is_object()) continue;
            for (auto& [par, v] : pars.items()) {
                const ParamDef* pd = def.param(std::atoi(fx.c_str()), std::atoi(par.c_str()));
                if (pd && v.is_number()) b.values[std::atoi(fx.c_str())][pd->id] = pd->clamp(v.get<int>());
            }
        }
    const json mods = data.is_object() ? data.value("modifiers", json()) : json();
    for (const auto& m : def.modifiers) {
        auto& slots = b.modifiers[m.id];
        for (auto& s : slots) s.curve.assign(m.points, -1.0f);
        if (mods.is_object() && mods.contains(m.id) && mods[m.id].is_array()) {
            for (size_t k = 0; k < mods[m.id].size() && k < static_cast<size_t>(kSlots); ++k) {
                const json& sj = mods[m.id][k];
                if (!sj.is_object() || !def.param(sj.value("effect", -1), sj.value("parameter", -1))) continue;
                slots[k].fx = sj.value("effect", -1);
                slots[k].par = sj.value("parameter", -1);
                std::vector<float> curve = ramp(m.points);
                const json cj = sj.value("curve", json::array());
                for (size_t i = 0; i < cj.size() && i < curve.size(); ++i)
                    if (cj[i].is_number()) curve[i] = std::min(1.0f, std::max(0.0f, cj[i].get<float>()));
                slots[k].curve = curve;
            }
        } else {
            for (size_t k = 0; k < m.controls.size(); ++k)
                if (def.param(m.controls[k].first, m.controls[k].second) && inScope(scope, m.controls[k].first)) {
                    slots[k].fx = m.controls[k].first;
                    slots[k].par = m.controls[k].second;
                    slots[k].curve = ramp(m.points);
                }
        }
    }
    return b;
}

State& state(Core& c) { return c.ext<State>("editor"); }

bool inScope(const std::vector<int>& scope, int fx) { return std::find(scope.begin(), scope.end(), fx) != scope.end(); }

bool open(Core& c) {
    State& s = state(c);
    auto src = source(c);
    const Product* p = src ? c.content.product(src->productId) : nullptr;
    if (!p) {
        s.open = false;
        return false;
    }
    s.open = true;
    s.toneprintId = c.selected.toneprintId;
    s.name = src->name;
    s.productId = p->id;
    s.effectId = src->effectId;
    s.multiEffectVersion = src->multiEffectVersion;
    s.def = ProductDef::from(*p);
    s.scope.clear();
    // A TonePrint of one effect of a multi-effect product edits that effect; a complete preset (and a single-effect
    // product) edits them all, the router first.
    for (const auto& e : s.def.effects) {
        const bool isRouter = s.def.hasRouter && &e == &s.def.effects.front();
        if (p->multiEffect && !s.multiEffectVersion && s.effectId >= 0 ? e.id == s.effectId : true)
            if (!isRouter || (p->multiEffect && (s.multiEffectVersion || s.effectId < 0))) s.scope.push_back(e.id);
    }
    s.buffer = Buffer::from(s.def, src->data, s.scope);
    pedal::sendBuffer(c);
    return true;
}

// ---------------------------------------------------------------------------------------------------------
// parameters

int value(Core& c, int fx, int par) {
    State& s = state(c);
    auto e = s.buffer.values.find(fx);
    if (e == s.buffer.values.end()) return 0;
    auto v = e->second.find(par);
    return v == e->second.end() ? 0 : v->second;
}

void setValue(Core& c, int fx, int par, int v) {
    State& s = state(c);
    const ParamDef* p = s.def.param(fx, par);
    if (!s.open || !p) return;
    v = p->clamp(v);
    s.buffer.values[fx][par] = v;
    pedal::sendParameter(c, fx, par, v);
}

bool setValueFromString(Core& c, int fx, int par, const std::string& text) {
    const ParamDef* p = state(c).def.param(fx, par);
    int v = 0;
    if (!p || !p->parse(text, v)) return false;
    setValue(c, fx, par, v);
    return true;
}

bool isDisabled(Core& c, int fx, int par) {
    State& s = state(c);
    const EffectDef* e = s.def.effect(fx);
    if (!e) return false;
    for (const auto& m : e->params) {
        if (std::find(m.enables.begin(), m.enables.end(), par) == m.enables.end()) continue;
        const int mv = value(c, fx, m.id);
        const bool enabled = m.when.empty() ? mv != 0 : std::find(m.when.begin(), m.when.end(), mv) != m.when.end();
        if (!enabled) return true;
    }
    return false;
}

std::vector<const ParamDef*> sectionParams(const EffectDef& e, int sub) {
    std::vector<const ParamDef*> v;
    for (const auto& p : e.params)
        if (sub < 0 || p.section == sub) v.push_back(&p);
    return v;
}

// ---------------------------------------------------------------------------------------------------------
// tabs and parameter views

namespace {
json modifierTab(const std::string& name, int index, const std::vector<std::string>& ids) {
    json mods = json::array();
    for (const auto& id : ids) mods.push_back(json{{"Modifier id", id}});
    return json{{"Tab name", name}, {"Tab type", "Modifier"}, {"Tab type index", index}, {"Modifiers", mods}};
}
bool anyVisible(const EffectDef& e, int sub) {
    for (const ParamDef* p : sectionParams(e, sub))
        if (p->visible) return true;
    return false;
}
}  // namespace

// Effect tabs first, then the special tabs, the modifier tabs and the product settings: the order the UI's pager
// adapter lays its pages out in. An effect without visible parameters is listed too: the adapter leaves it out.
json tabs(Core& c) {
    State& s = state(c);
    json out = json::array();
    int index = 0;
    for (int fx : s.scope) {
        const EffectDef* e = s.def.effect(fx);
        if (!e) continue;
        if (e->sections.empty()) {
            out.push_back(json{{"Tab name", e->name}, {"Tab type", "Effect Parameters"}, {"Tab type index", index},
                               {"Tab effect id", e->id}});
        } else {
            for (size_t k = 0; k < e->sections.size(); ++k)
                if (anyVisible(*e, static_cast<int>(k)))
                    out.push_back(json{{"Tab name", e->sections[k]}, {"Tab type", "Effect Parameters"},
                                       {"Tab type index", index}, {"Tab effect id", e->id},
                                       {"Tab subsection id", static_cast<int>(k)}});
        }
        ++index;
    }
    int special = 0;
    for (const char* kind : {"waveform", "compressor gainresponse"})
        for (int fx : s.scope)
            if (const EffectDef* e = s.def.effect(fx); e && e->specialTab == kind) {
                out.push_back(json{{"Tab name", std::string(kind) == "waveform" ? "Waveform" : "Gain response"},
                                   {"Tab type", std::string("Special tab ") + kind}, {"Tab type index", special++}});
                break;
            }
    if (s.def.expressionPedal.is_object())
        out.push_back(json{{"Tab name", "Expression pedal"}, {"Tab type", "Special tab expression pedal"},
                           {"Tab type index", special++}});
    // MAPPING: every pot; its modifiers in pot order. Then one tab per switch / pedal modifier.
    std::vector<const ModifierDef*> pots;
    for (const auto& m : s.def.modifiers)
        if (m.type == Potentiometer) pots.push_back(&m);
    std::sort(pots.begin(), pots.end(), [](auto a, auto b) { return a->potIndex < b->potIndex; });
    int modTab = 0;
    if (!pots.empty()) {
        std::vector<std::string> ids;
        for (auto m : pots) ids.push_back(m->id);
        out.push_back(modifierTab("MAPPING", modTab++, ids));
    }
    for (const auto& m : s.def.modifiers) {
        if (m.type == Potentiometer) continue;
        const char* name = m.type == ExpressionPedal ? "EXPRESSION PEDAL" : m.type == MashSwitch ? "MASH" : "TOGGLE SWITCH";
        out.push_back(modifierTab(name, modTab++, {m.id}));
    }
    if (s.def.dipSwitches.is_object() || !s.def.statusParameters.empty() || s.def.expressionPedal.is_object())
        out.push_back(json{{"Tab name", "Product settings"}, {"Tab type", "Product settings"}, {"Tab type index", 0}});
    return json{{"Tabs", out}};
}

std::vector<std::string> controllingModifiers(Core& c, int fx, int par) {
    std::vector<std::string> ids;
    for (const auto& [id, slots] : state(c).buffer.modifiers)
        for (const auto& sl : slots)
            if (sl.fx == fx && sl.par == par) {
                ids.push_back(id);
                break;
            }
    return ids;
}

// The visible parameters of a tab, in the order the tab builds its controls.
json parameterView(Core& c, int fx, int sub) {
    State& s = state(c);
    const EffectDef* e = s.def.effect(fx);
    if (!e) return json();
    json controls = json::array();
    for (const ParamDef* p : sectionParams(*e, sub)) {
        if (!p->visible) continue;
        controls.push_back(json{{"Control type", p->controlType}, {"Control effect id", fx},
                                {"Control parameter id", p->id}, {"Control name", p->name},
                                {"controlledByVisibleModifierIDs", controllingModifiers(c, fx, p->id)},
                                {"controlledByHiddenModifierIDs", json::array()}});  // each modifier has its tab
    }
    const std::string name = sub >= 0 && static_cast<size_t>(sub) < e->sections.size() ? e->sections[sub] : e->name;
    // Every effect tab has a slider popup (the editor hides them all when a page scrolls); types 3 and 4 add the
    // waveform or the response views, any other shows the value only.
    return json{{"Name", name}, {"ShouldShowSliderPopUp", true}, {"SliderPopupType", e->popupType},
                {"ParameterView controls", controls}};
}

// ---------------------------------------------------------------------------------------------------------
// modifiers

std::vector<std::pair<int, int>> modifiableParams(Core& c) {
    State& s = state(c);
    std::vector<std::pair<int, int>> v;
    for (int fx : s.scope)
        if (const EffectDef* e = s.def.effect(fx))
            for (const auto& p : e->params)
                if (p.visible && !p.isSwitch() && !p.isSpinner()) v.emplace_back(fx, p.id);
    return v;
}

std::array<Slot, kSlots>* slots(Core& c, const std::string& modifierId) {
    auto& mods = state(c).buffer.modifiers;
    auto it = mods.find(modifierId);
    return it == mods.end() ? nullptr : &it->second;
}

// Choosing a parameter gives the slot the default (linear) ramp; "No selection" (row 0) clears it.
void assign(Core& c, const std::string& modifierId, int slot, int row) {
    State& s = state(c);
    auto* sl = slots(c, modifierId);
    const ModifierDef* m = s.def.modifier(modifierId);
    if (!sl || !m || slot < 0 || slot >= kSlots) return;
    const auto params = modifiableParams(c);
    Slot& target = (*sl)[slot];
    if (row <= 0 || static_cast<size_t>(row) > params.size()) {
        target = Slot();
        target.curve.assign(m->points, -1.0f);
    } else {
        target.fx = params[row - 1].first;
        target.par = params[row - 1].second;
        target.curve = ramp(m->points);
    }
    pedal::sendModifiers(c);
}

void setCurvePoint(Core& c, const std::string& modifierId, int slot, int point, float v) {
    auto* sl = slots(c, modifierId);
    if (!sl || slot < 0 || slot >= kSlots) return;
    Slot& target = (*sl)[slot];
    if (point < 0 || static_cast<size_t>(point) >= target.curve.size()) return;
    // An unassigned slot has no curve; an assigned one keeps its points within 0..1.
    target.curve[point] = (v < 0 || !target.assigned()) ? -1.0f : std::min(1.0f, v);
    pedal::sendModifiers(c);
}

bool setCurvePointFromText(Core& c, const std::string& modifierId, int slot, int point, const std::string& text) {
    auto* sl = slots(c, modifierId);
    if (!sl || slot < 0 || slot >= kSlots || !(*sl)[slot].assigned()) return false;
    const ParamDef* p = state(c).def.param((*sl)[slot].fx, (*sl)[slot].par);
    int v = 0;
    if (!p || !p->parse(text, v)) return false;
    setCurvePoint(c, modifierId, slot, point, p->max > p->min ? static_cast<float>(v - p->min) / (p->max - p->min) : 0.f);
    return true;
}

std::string slotValueText(Core& c, const Slot& s, float normalized) {
    const ParamDef* p = s.assigned() ? state(c).def.param(s.fx, s.par) : nullptr;
    if (!p || normalized < 0) return "-";
    const int v = p->min + static_cast<int>(std::lround(normalized * (p->max - p->min)));
    auto t = p->text(v);
    return t.second.empty() ? t.first : t.first + " " + t.second;
}

// ---------------------------------------------------------------------------------------------------------
// tremolo (waveform tab and popup) and compressor (gain response tab and popup)

namespace {
// The first effect in the editor's scope with a tremolo ("waveform") or compressor ("gainComputer") description.
const EffectDef* withKey(Core& c, const std::string& key) {
    State& s = state(c);
    for (int fx : s.scope)
        if (const EffectDef* e = s.def.effect(fx))
            if ((key == "waveform" ? e->waveform : e->gainComputer).is_object()) return e;
    return nullptr;
}
double physicalOf(Core& c, const EffectDef& e, int par) {
    const ParamDef* p = e.param(par);
    return p ? p->physical(value(c, e.id, par)) : 0.0;
}
}  // namespace

double tremoloRole(Core& c, const char* role, double fallback) {
    const EffectDef* e = withKey(c, "waveform");
    if (!e || !e->waveform.contains(role)) return fallback;
    return physicalOf(c, *e, e->waveform[role].get<int>());
}

// Ten numbers for WaveformView: speed (Hz), pulse width (0..1), depth (0..1), phase (0..1), hi-cut (Hz) of wave A, then
// of wave B.
std::vector<float> tremoloData(Core& c) {
    const double hiCut = tremoloRole(c, "hiCut", 100);
    std::vector<float> d;
    for (const char* w : {"A", "B"}) {
        const std::string k(w);
        d.push_back(static_cast<float>(std::max(0.01, tremoloRole(c, ("speed" + k).c_str(), 1))));
        d.push_back(static_cast<float>(tremoloRole(c, ("width" + k).c_str(), 50) / 100.0));
        d.push_back(static_cast<float>(tremoloRole(c, ("depth" + k).c_str(), 100) / 100.0));
        d.push_back(static_cast<float>(tremoloRole(c, ("phase" + k).c_str(), 0) / 360.0));
        d.push_back(static_cast<float>(hiCut));
    }
    return d;
}

bool hasGainComputer(Core& c) { return withKey(c, "gainComputer") != nullptr; }

// The static gain curve of one band of the compressor (gain in dB over the input level in dB): flat make-up gain
// below the knee, a quadratic knee of the knee's width around the threshold, then the ratio's slope.
std::vector<float> gainCurve(Core& c, int band) {
    const EffectDef* e = withKey(c, "gainComputer");
    const json bands = e ? e->gainComputer.value("bands", json::array()) : json::array();
    if (!e || band < 0 || static_cast<size_t>(band) >= bands.size()) return {};
    const json& b = bands[band];
    const double T = physicalOf(c, *e, b.value("threshold", -1));
    const double R = std::max(1.0, physicalOf(c, *e, b.value("ratio", -1)));
    const double G = physicalOf(c, *e, b.value("gain", -1));
    const double W = e->gainComputer.contains("knee") ? physicalOf(c, *e, e->gainComputer["knee"].get<int>()) : 0.0;
    const double slope = 1.0 / R - 1.0;
    std::vector<float> out = {-200.f, static_cast<float>(T - W / 2), static_cast<float>(T + W / 2)};
    while (out.size() < static_cast<size_t>(kGainBorders)) out.push_back(0.f);
    auto coeff = [&](double a, double bb, double cc) {
        out.push_back(static_cast<float>(a));
        out.push_back(static_cast<float>(bb));
        out.push_back(static_cast<float>(cc));
    };
    coeff(G, 0, 0);
    if (W > 0) {
        const double k = slope / (2 * W), u = W / 2 - T;
        coeff(G + k * u * u, 2 * k * u, k);
    } else {
        coeff(G, 0, 0);
    }
    for (int r = 2; r < kGainRegions; ++r) coeff(G - slope * T, slope, 0);
    return out;
}

// ---------------------------------------------------------------------------------------------------------
// saving

json toneprintData(Core& c) { return state(c).buffer.toJson(); }

}  // namespace editor

// A fresh editor state at every reset; the group state starts with the editor closed.
TONEPRINT_MODULE(editor) { editor::state(core) = editor::State(); }

}  // namespace tp
