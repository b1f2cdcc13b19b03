// The core's side of the pedal: connecting and disconnecting, the pedal's reports, the TonePrint data it
// gets, the firmware check, and beaming. device.cpp holds the logic, natives_pedal.cpp the JNI functions.
//
// A device transport (the pedal stand-in, stubs/device) calls connected / disconnected / report from its own
// thread (never inside a command call of core.h Device). The core sets core.device, keeps what the pedal reported,
// and tells the UI on the main thread (posted under the core lock, so they are on their way once the state shows):
//   connected     -> onMidiDeviceConnected (the UI then asks connected(), the slots and the preset itself)
//   "identity"    -> onSerialNumberReceivedMessage, onPlayEditModeChanged(edit), and productNeedsUpdatePopup when
//                    the firmware is older than the content's "requiredFirmware" of the product (checked again
//                    when the content arrives later)
//   "preset"      -> onPresetChanged(value)          "mode"   -> onPlayEditModeChanged(edit)
//   "toneprintSet"-> onSetToneprintCommandReceived(ok)
//   "stored"      -> enableUserInterface(true) (storeToneprintToTarget disabled it while the pedal stores)
//   disconnected  -> onMidiDeviceDisconnected (and enableUserInterface(true) if a store was still running)
// Sending: selecting a TonePrint for the connected product (row tap, setSelectedToneprint) and
// refreshDetailView(true) send it to the pedal (Device::sendToneprint).
#pragma once

#include <memory>
#include <optional>
#include <string>
#include <utility>

#include "core.h"

namespace tp {
namespace device {

// identity: what the pedal says as it connects ("identity", handled like a report), in the same step.
void connected(Core& c, const std::shared_ptr<Device>& d, const DeviceReport& identity = DeviceReport());
void disconnected(Core& c, const std::shared_ptr<Device>& d);   // ignored unless d is the connected one
void report(Core& c, const std::shared_ptr<Device>& d, const DeviceReport& r);  // likewise

// What the connected pedal has reported (core locked).
struct Reported {
    bool identified = false;
    int preset = -1;       // preset selector (-1: not reported)
    bool editMode = true;
    bool updateChecked = false;
    bool needsUpdate = false;
    bool storing = false;  // a store is running (the UI is disabled)
};
Reported& reported(Core& c);

// Whether the preset selector value is on a user TonePrint slot; preset < 0 (the UI has had no onPresetChanged
// yet): the value the pedal reported when it connected.
bool presetOnUserSlot(Core& c, int preset);

// Dotted versions compared part by part as numbers ("1.10" > "1.9", missing parts are 0): <0, 0, >0.
int compareVersions(const std::string& a, const std::string& b);

// The TonePrint as the pedal gets it (see Device), nullopt when unknown; forConnected: its "Toneprint item" is for
// the connected product and not disabled there.
std::optional<json> toneprintData(Core& c, const Selection& s, bool* forConnected = nullptr);

// Beaming: the frame the phone plays ("TPB1", model id, length, TonePrint data, checksum), how long playing it
// takes (a slow audio modem: a few seconds), and reading it back (nullopt: not a valid frame).
std::string encodeBeamFrame(int modelId, const json& toneprint);
std::optional<std::pair<int, json>> decodeBeamFrame(const std::string& frame);
int beamDurationMs(const std::string& frame);

// beamToneprint(): plays the selected TonePrint's frame (hooks.audioOut when done); isBeaming() while it plays.
void beamSelected(Core& c);
bool beaming(Core& c);

// storeToneprintToTarget(): the selected TonePrint into the pedal's current user slot.
void storeSelected(Core& c);

}  // namespace device
}  // namespace tp
