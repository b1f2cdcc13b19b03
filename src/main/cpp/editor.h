// The TonePrint editor: the edit buffer of the TonePrint the editor has open, and the rules the editor's
// tabs work by. Model in editor.cpp, JNI functions in editor_natives.cpp, the pedal side in editor_pedal.cpp.
//
// What the content (stubs/cloud/products.json, see its README) gives a product for the editor:
//   effects[].parameters   {id (0..n-1), name, min, max, default, controlType (1,4 switch; 2,5 spinner; others rotary),
//                          unit, display (text per step) | scale [lo, hi, decimals] (+ log: true), visible,
//                          linkMaster {enables: [ids], when: [values of the master that enable them; default: != 0]},
//                          section (index into the effect's sections: the effect's sub-section tabs)}
//   effects[]              sections, specialTab (waveform | compressor gainresponse), sliderPopupType (3 waveform,
//                          4 gain and dynamic response, else 0: text only), waveform {role: parameter id} (tremolo),
//                          gainComputer {bands: [{threshold, ratio, gain}], knee} (compressor)
//   router                 an effect (id 0) of a multi-effect product that only a complete preset edits (first tab)
//   pots, modifiers        {id, name, type pot|mash|expression|toggle, potIndex, curvePoints, controls [{effect,
//                          parameter}]} (a TonePrint without its own modifiers gets these with a linear ramp)
//   dipSwitches, statusParameters, mashSwitch, expressionPedal: the product settings tab (read from the pedal)
// A TonePrint may carry its own "values" {"<effect id>": {"<parameter id>": value}} and "modifiers"
// {"<modifier id>": [{effect, parameter, curve: [normalized, -1 = unused]} | null, x3]}; the rest are defaults.
// That is also how the edit buffer is stored in a user TonePrint ("data") and what the pedal gets.
#pragma once

#include <array>
#include <string>
#include <utility>
#include <vector>

#include "core.h"

namespace tp {
namespace editor {

constexpr int kSlots = 3;              // parameters one modifier controls (ModifierTabFragment)
constexpr int kToneprintNameMaxChars = 24;
constexpr int kGainBorders = 9;        // GainResponseView: 9 borders, then (a, b, c) per region
constexpr int kGainRegions = 9;

enum ModifierType { Potentiometer = 0, MashSwitch = 1, ExpressionPedal = 2, ToggleSwitch = 3 };

struct ParamDef {
    int id = 0;
    std::string name, unit;
    int min = 0, max = 127, def = 0;
    int controlType = 0;
    std::vector<std::string> display;  // text per step (min..max)
    bool scaled = false, log = false;
    double lo = 0, hi = 0;
    int decimals = 0;
    bool visible = true;
    std::vector<int> enables, when;    // link master
    int section = -1;
    bool isSwitch() const { return controlType == 1 || controlType == 4; }
    bool isSpinner() const { return controlType == 2 || controlType == 5; }
    int clamp(int v) const { return v < min ? min : (v > max ? max : v); }
    double physical(int v) const;                         // the number the display shows (scale), else v
    std::pair<std::string, std::string> text(int v) const;  // display text and unit of a value
    bool parse(const std::string& text, int& v) const;    // typed text -> nearest step; false: not a value
};

struct EffectDef {
    int id = 0;
    std::string name;
    std::vector<ParamDef> params;
    std::vector<std::string> sections;
    std::string specialTab;
    int popupType = 0;
    json waveform, gainComputer;
    const ParamDef* param(int id) const;
};

struct ModifierDef {
    std::string id, name;
    int type = Potentiometer;
    int potIndex = -1;
    int points = 3;
    std::vector<std::pair<int, int>> controls;  // default assignments (effect, parameter)
};

struct ProductDef {
    int productId = -1;
    bool multiEffect = false;
    std::vector<EffectDef> effects;  // the router (if any) first
    bool hasRouter = false;
    std::vector<ModifierDef> modifiers;
    json pots = json::array(), dipSwitches, statusParameters = json::array(), expressionPedal;
    bool mashSwitch = false;
    static ProductDef from(const Product& p);
    const EffectDef* effect(int id) const;
    const ParamDef* param(int fx, int par) const;
    const ModifierDef* modifier(const std::string& id) const;
};

struct Slot {
    int fx = -1, par = -1;
    std::vector<float> curve;  // normalized 0..1 per curve point, -1 = unused
    bool assigned() const { return fx >= 0; }
};

struct Buffer {
    std::map<int, std::map<int, int>> values;
    std::map<std::string, std::array<Slot, kSlots>> modifiers;
    json toJson() const;
    // defaults, then what data holds; a modifier's default controls only where they are in scope (the effects shown)
    static Buffer from(const ProductDef& def, const json& data, const std::vector<int>& scope);
};

// The editor's state: the TonePrint it has open and its edit buffer. The group state (which the pedal's
// current preset is in) says whether the editor is shown for it.
struct State {
    bool showEditor = false;
    bool open = false;
    std::string toneprintId, name;
    int productId = -1;
    int effectId = -1;             // the TonePrint's effect on a multi-effect product (-1: a complete preset)
    bool multiEffectVersion = false;
    ProductDef def;
    std::vector<int> scope;         // effect ids the editor shows
    Buffer buffer;
};

State& state(Core& c);

// Opens the selected TonePrint in the edit buffer (and sends it to the pedal). False when nothing is selected.
bool open(Core& c);
bool inScope(const std::vector<int>& scope, int fx);  // an effect the editor shows

// Parameters
int value(Core& c, int fx, int par);
void setValue(Core& c, int fx, int par, int v);  // clamps, edit buffer + pedal
bool setValueFromString(Core& c, int fx, int par, const std::string& text);
bool isDisabled(Core& c, int fx, int par);
std::vector<const ParamDef*> sectionParams(const EffectDef& e, int sub);  // sub -1: all, in id order

// Tabs and views (the JSON of EditorFragmentAdapter and EffectTabFragment)
json tabs(Core& c);
json parameterView(Core& c, int fx, int sub);

// Modifiers
std::vector<std::pair<int, int>> modifiableParams(Core& c);  // spinner rows of the modifier tabs
std::array<Slot, kSlots>* slots(Core& c, const std::string& modifierId);
void assign(Core& c, const std::string& modifierId, int slot, int row);
void setCurvePoint(Core& c, const std::string& modifierId, int slot, int point, float v);
bool setCurvePointFromText(Core& c, const std::string& modifierId, int slot, int point, const std::string& text);
std::string slotValueText(Core& c, const Slot& s, float normalized);
std::vector<std::string> controllingModifiers(Core& c, int fx, int par);

// Special tabs
std::vector<float> tremoloData(Core& c);
double tremoloRole(Core& c, const char* role, double fallback);
bool hasGainComputer(Core& c);
std::vector<float> gainCurve(Core& c, int band);

// Saving
json toneprintData(Core& c);  // the edit buffer as stored

// The pedal side (editor_pedal.cpp): what a value set sends to the pedal, what the pedal reports.
namespace pedal {
void sendBuffer(Core& c);
void sendParameter(Core& c, int fx, int par, int v);
void sendModifiers(Core& c);
}  // namespace pedal

}  // namespace editor
}  // namespace tp
