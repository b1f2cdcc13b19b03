// Stand-in for a TonePrint pedal (a device, not rebuilt here): the pedal on the desk, its USB / Bluetooth MIDI
// cable to the app, the beam it hears from the phone's speaker, and the front panel that the start command and
// the tests turn (com.jalnelio.toneprint.pedal.PedalFrontPanel, front_panel.cpp).
//
// The app's core sees the pedal only through core.h's Device (a Connection while the cable is in) and hears from
// it only through device.h (connected / report / disconnected). Every message in either direction travels over
// the MIDI link: one thread per core generation that delivers them in order after their latency, so that answers
// and front-panel reports reach the core from the link thread, never inside the call that caused them.
//
// Which pedal is plugged in at start: the core's setting toneprint.pedal (modelId or product name; unset = none)
// and toneprint.pedalFirmware (its firmware version; unset = the model's current one). Bluetooth pairing
// (SettingsFragment.openBLEPairingDialog) connects the pedal on the desk, else one of that product, else a
// Quadra FX Station.
#pragma once

#include <array>
#include <chrono>
#include <condition_variable>
#include <functional>
#include <map>
#include <memory>
#include <mutex>
#include <string>
#include <vector>

#include "core.h"

namespace tp {
namespace pedal {

// Latencies of the link (ms).
constexpr int kHandshakeMs = 30;  // cable in -> the pedal is there and has said who it is
constexpr int kPanelMs = 10;      // a knob or switch -> its report
constexpr int kCommandMs = 40;    // a command (a TonePrint sent, board mode requested) -> the answer
constexpr int kStoreMs = 400;     // writing a user slot -> the answer
constexpr int kBoardMs = 25;      // one board over the link

// What a pedal model is as hardware. The names are the products' names in the content (stubs/cloud).
struct Model {
    int modelId;
    const char* name;
    int factoryPresets;   // preset selector positions before the user TonePrint slots
    int userSlots;        // the positions after them
    const char* firmware; // the current firmware version
    int build;
    int pots;             // knobs (10-bit values)
    bool expressionInput; // an expression pedal jack
    bool mashSwitch;
};

const Model* findModel(const std::string& modelIdOrName);

// Messages over the MIDI cable, run one after the other on the link thread, each no earlier than its latency
// after it was sent and never before the one sent before it.
class Link {
public:
    using Clock = std::chrono::steady_clock;
    void after(int ms, std::function<void()> fn);
    void run(Core& c, uint64_t gen);  // the link thread (until the core is reset)
private:
    std::mutex m_;
    std::condition_variable cv_;
    std::multimap<Clock::time_point, std::function<void()>> queue_;
    Clock::time_point last_{};
};

class Connection;

// The pedal. Guarded by the core lock.
struct Pedal {
    const Model* model = nullptr;
    std::string serial, firmware;
    int build = 0;
    int preset = 0;           // preset selector position
    bool editMode = true;     // play / edit switch
    bool beamReceive = false; // TonePrint switch held: listening for a beam into the current user slot
    std::vector<json> slots;  // TonePrint data per user slot (null: the slot's factory TonePrint)
    json editBuffer;          // what it plays: TonePrint data with its "values" / "modifiers" (null: factory)
    // What the editor and the boards read (pedal_editor.cpp, pedal_boards.cpp): pots, expression pedal, dip switches,
    // status, boards.
    std::vector<int> pots;    // 0..1023
    struct Expression {
        int adc = 0;                    // 0..1023
        int sense = 0;
        std::array<int, 16> mapping{};  // 4 maps of (inMin, inMax, outMin, outMax)
    } expression;
    std::map<std::string, int> dipSwitches;
    json statusParameters = json::object();
    bool mashSwitch = false;
    json boards = json::array();  // board positions: {"id", "name", "slots": [TonePrint or null]} or null
    bool boardMode = false;       // board-type pedals (pedal_boards.cpp): in board mode, which load sequence,
    int boardSequence = 0;        // the signal chain ("" until the boards are made from the product's data)
    std::string signalChain;
    std::shared_ptr<Connection> connection;  // the cable (null: unplugged)

    int positions() const { return model->factoryPresets + model->userSlots; }
    bool isUserPosition(int p) const { return p >= model->factoryPresets && p < positions(); }
    int userSlot() const { return isUserPosition(preset) ? preset - model->factoryPresets : -1; }
    std::string playing() const;
    bool load(const json& toneprint);   // into the edit buffer; false when not ready or not for this model
    bool store(const json& toneprint);  // into the current user slot (and the edit buffer); likewise
};

// The pedal as the core sees it while the cable is in.
class Connection : public Device, public std::enable_shared_from_this<Connection> {
public:
    Connection(std::shared_ptr<Pedal> pedal, std::shared_ptr<Link> link) : pedal_(std::move(pedal)), link_(std::move(link)) {}
    int modelId() const override { return pedal_->model->modelId; }
    std::string serialNumber() const override { return identified ? pedal_->serial : std::string(); }
    std::string firmwareBuild() const override;
    std::string firmwareVersion() const override { return identified ? pedal_->firmware : std::string(); }
    int userSlotCount() const override { return pedal_->model->userSlots; }
    bool presetIsOnUserSlot(int preset) const override { return pedal_->isUserPosition(preset); }
    bool effectAvailable(int productId, int effectId) const override;
    void sendToneprint(const json& toneprint) override;
    void storeToneprint(const json& toneprint) override;
    // The editor's commands (pedal_editor.cpp).
    void setEditBuffer(const json& valuesAndModifiers) override;
    void setParameter(int effect, int parameter, int value) override;
    void setModifiers(const json& modifiers) override;
    void toggleStatusParameter(int index) override;
    void calibrateExpressionPedal(bool max) override;
    // The board commands (pedal_boards.cpp).
    void enterBoardMode() override;
    void leaveBoardMode() override;
    void renameBoard(const std::string& boardId, const std::string& name) override;
    void moveBoard(const std::string& boardId, int from, int to) override;
    void swapBoards(const std::string& boardId, int index1, int index2) override;

    bool identified = false;  // has sent its identity
    bool plugged() const { return pedal_->connection.get() == this; }
    Pedal& pedal() const { return *pedal_; }
    // Sends a message from the pedal to the core (made under the core lock when it is delivered).
    void send(int ms, std::function<DeviceReport(Pedal&)> make);
private:
    std::shared_ptr<Pedal> pedal_;
    std::shared_ptr<Link> link_;
};

// The desk of this core generation: the link and the pedal on it (at most one).
struct Desk {
    std::shared_ptr<Link> link = std::make_shared<Link>();
    std::shared_ptr<Pedal> pedal;
    int made = 0;
    ~Desk();
};
Desk& desk(Core& c);
inline Pedal* onDesk() { return desk(core()).pedal.get(); }  // the front panel's pedal (core locked)

// Front panel and cable (core locked). plugIn unplugs another pedal first and keeps the one on the desk when it
// is of that product (and firmware); false: no such model.
bool plugIn(Core& c, const std::string& product, const std::string& firmware);
void unplug(Core& c);
void turnPresetSelector(Core& c, int position);
void setEditMode(Core& c, bool edit);
bool holdForBeam(Core& c);

}  // namespace pedal
}  // namespace tp
