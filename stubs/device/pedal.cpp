// Stand-in for a TonePrint pedal (a device, not rebuilt here): models, the pedal's rules, its MIDI link to the
// core, the beams it hears, Bluetooth pairing, and the pedal plugged in at start. See pedal.h.
#include "pedal.h"

#include <algorithm>
#include <cctype>

#include "device.h"

namespace tp {
namespace pedal {
namespace {

const Model kModels[] = {
    // id  name                     factory user firmware build pots expression mash
    {11, "Glimmer Mini Chorus", 2, 1, "1.3.2", 1187, 3, false, false},
    {12, "Quadra FX Station", 4, 4, "2.1.0", 2240, 3, true, true},
    {13, "Tidewater Tremolo", 2, 1, "1.2.4", 1093, 2, false, false},
    {14, "Ironclad Compressor", 2, 1, "1.1.3", 1021, 2, false, false},
    {15, "Undertow Bass Drive", 2, 2, "1.0.6", 977, 3, false, false},
    {16, "Deepwell 500 Bass Amp", 3, 1, "3.0.2", 3310, 0, false, false},
    {17, "Pathway X5 Board", 0, 5, "1.5.0", 1502, 0, true, false},
    {18, "Trio X3 Board", 0, 3, "1.2.0", 1204, 0, true, false},
};
constexpr int kBluetoothModel = 12;  // paired when nothing else says which pedal

std::shared_ptr<Pedal> makePedal(Desk& d, const Model* m, const std::string& firmware) {
    auto p = std::make_shared<Pedal>();
    p->model = m;
    const int n = ++d.made;
    p->serial = "TP" + std::to_string(m->modelId) + "-" + std::to_string(100000 + (m->modelId * 7919 + n * 104729) % 900000);
    p->firmware = firmware.empty() ? m->firmware : firmware;
    p->build = m->build;
    p->preset = m->factoryPresets;  // on the first user slot
    p->slots.assign(static_cast<size_t>(m->userSlots), json());
    p->pots.assign(static_cast<size_t>(m->pots), 512);
    for (int i = 0; i < 4; ++i) {
        p->expression.mapping[static_cast<size_t>(4 * i + 1)] = 1023;
        p->expression.mapping[static_cast<size_t>(4 * i + 3)] = 1023;
    }
    p->mashSwitch = m->mashSwitch;
    return p;
}

// A report of a front-panel change, when the cable is in.
void panelReport(Pedal& p, DeviceReport r) {
    if (p.connection) p.connection->send(kPanelMs, [r](Pedal&) { return r; });
}

}  // namespace

const Model* findModel(const std::string& product) {
    const bool number = !product.empty() && std::all_of(product.begin(), product.end(), [](char ch) {
        return std::isdigit(static_cast<unsigned char>(ch)) != 0;
    });
    for (const Model& m : kModels)
        if (number ? std::to_string(m.modelId) == product : lower(m.name) == lower(product)) return &m;
    return nullptr;
}

// ---------------------------------------------------------------------------------------------------------
// the link

void Link::after(int ms, std::function<void()> fn) {
    std::lock_guard<std::mutex> l(m_);
    last_ = std::max(Clock::now() + std::chrono::milliseconds(ms), last_);
    queue_.emplace(last_, std::move(fn));
    cv_.notify_all();
}

void Link::run(Core& c, uint64_t gen) {
    std::unique_lock<std::mutex> l(m_);
    while (!c.cancelled(gen)) {
        if (!queue_.empty() && queue_.begin()->first <= Clock::now()) {
            auto fn = std::move(queue_.begin()->second);
            queue_.erase(queue_.begin());
            l.unlock();
            fn();
            l.lock();
            continue;
        }
        auto wake = Clock::now() + std::chrono::milliseconds(20);  // and check for a reset
        if (!queue_.empty()) wake = std::min(wake, queue_.begin()->first);
        cv_.wait_until(l, wake);
    }
}

// ---------------------------------------------------------------------------------------------------------
// the pedal

std::string Pedal::playing() const { return editBuffer.is_object() ? editBuffer.value("id", std::string()) : std::string(); }

// A pedal takes TonePrints from the app only in edit mode, on a user TonePrint slot, and only its own model's.
bool Pedal::load(const json& t) {
    if (!editMode || userSlot() < 0 || t.value("modelId", -1) != model->modelId) return false;
    editBuffer = t;
    return true;
}

bool Pedal::store(const json& t) {
    if (!load(t)) return false;
    slots[static_cast<size_t>(userSlot())] = t;
    return true;
}

// The pedal runs an effect whose DSP need (the effect's "dspUnits" in the content) is within what the product has
// (the product's "dspUnits"; without it, every effect fits).
bool Connection::effectAvailable(int productId, int effectId) const {
    const Product* p = core().content.product(productId);
    const Effect* e = p ? p->effect(effectId) : nullptr;
    return !e || !p->raw.contains("dspUnits") || e->raw.value("dspUnits", 0) <= p->raw.value("dspUnits", 0);
}

std::string Connection::firmwareBuild() const {
    return identified ? pedal_->firmware + " (" + std::to_string(pedal_->build) + ")" : std::string();
}

void Connection::send(int ms, std::function<DeviceReport(Pedal&)> make) {
    auto self = shared_from_this();
    link_->after(ms, [self, make] {
        auto l = core().lock();  // the pedal's change and its report reach the core in one step
        if (self->plugged()) device::report(core(), self, make(*self->pedal_));  // unless the cable was pulled
    });
}

// Commands from the core arrive on the pedal after the link's latency; the pedal answers then.
void Connection::sendToneprint(const json& t) {
    if (!plugged()) return;
    send(kCommandMs, [t](Pedal& p) {
        return DeviceReport{"toneprintSet", {{"ok", p.load(t)}, {"id", t.value("id", std::string())}}};
    });
}

void Connection::storeToneprint(const json& t) {
    if (!plugged()) return;
    send(kStoreMs, [t](Pedal& p) {
        const int slot = p.userSlot();
        const bool ok = p.store(t);
        return DeviceReport{"stored", {{"ok", ok}, {"slot", slot}, {"id", t.value("id", std::string())}}};
    });
}

Desk::~Desk() {
    if (pedal) pedal->connection.reset();
}

Desk& desk(Core& c) { return c.ext<Desk>("pedal.desk"); }

// ---------------------------------------------------------------------------------------------------------
// front panel and cable

bool plugIn(Core& c, const std::string& product, const std::string& firmware) {
    const Model* m = findModel(product);
    if (!m) {
        logInfo("pedal stand-in: no pedal of the product \"" + product + "\"");
        return false;
    }
    Desk& d = desk(c);
    if (d.pedal && d.pedal->connection) unplug(c);
    if (!d.pedal || d.pedal->model != m || (!firmware.empty() && firmware != d.pedal->firmware))
        d.pedal = makePedal(d, m, firmware);
    auto conn = std::make_shared<Connection>(d.pedal, d.link);
    d.pedal->connection = conn;
    d.link->after(kHandshakeMs, [conn] {
        DeviceReport identity{"identity"};
        {
            auto l = core().lock();
            if (!conn->plugged()) return;
            Pedal& p = conn->pedal();
            conn->identified = true;
            identity.data = {{"serial", p.serial}, {"firmware", p.firmware}, {"build", p.build},
                             {"preset", p.preset}, {"edit", p.editMode}};
        }
        device::connected(core(), conn, identity);
    });
    return true;
}

void unplug(Core& c) {
    Desk& d = desk(c);
    if (!d.pedal || !d.pedal->connection) return;
    std::shared_ptr<Connection> conn = std::move(d.pedal->connection);
    d.pedal->connection.reset();
    d.link->after(kPanelMs, [conn] { device::disconnected(core(), conn); });
}

void turnPresetSelector(Core& c, int position) {
    Desk& d = desk(c);
    if (!d.pedal) return;
    Pedal& p = *d.pedal;
    position = std::max(0, std::min(position, p.positions() - 1));
    if (position == p.preset) return;
    p.preset = position;
    p.beamReceive = false;
    const int slot = p.userSlot();
    p.editBuffer = slot >= 0 ? p.slots[static_cast<size_t>(slot)] : json();
    panelReport(p, DeviceReport{"preset", {{"value", position}}});
}

void setEditMode(Core& c, bool edit) {
    Desk& d = desk(c);
    if (!d.pedal || d.pedal->editMode == edit) return;
    d.pedal->editMode = edit;
    panelReport(*d.pedal, DeviceReport{"mode", {{"edit", edit}}});
}

bool holdForBeam(Core& c) {
    Desk& d = desk(c);
    if (!d.pedal || d.pedal->userSlot() < 0) return false;
    d.pedal->beamReceive = true;
    return true;
}

}  // namespace pedal

// The pedal stand-in of a new core generation: its link thread, the pedal plugged in at start, Bluetooth pairing,
// and the pedal's input listening to the phone's speaker.
TONEPRINT_MODULE(pedal_standin) {
    pedal::Desk& d = pedal::desk(core);
    auto link = d.link;
    core.runInBackground("pedal-link", [link](uint64_t gen) { link->run(tp::core(), gen); });

    core.hooks.openBLEPairing = [](Core& c) {
        pedal::Desk& d = pedal::desk(c);
        if (d.pedal && d.pedal->connection) return;  // already connected
        if (d.pedal) pedal::plugIn(c, std::to_string(d.pedal->model->modelId), std::string());
        else if (!c.pedalAtStart.empty()) pedal::plugIn(c, c.pedalAtStart, c.pedalFirmware);
        else pedal::plugIn(c, std::to_string(pedal::kBluetoothModel), std::string());
    };

    // A beam reaches the pedal on the desk; it keeps it when it listens and the beam is for its model.
    core.hooks.audioOut = [](Core& c, const std::string& frame) {
        pedal::Desk& d = pedal::desk(c);
        if (!d.pedal || !d.pedal->beamReceive) return;
        auto beam = device::decodeBeamFrame(frame);
        pedal::Pedal& p = *d.pedal;
        if (!beam || beam->first != p.model->modelId || p.userSlot() < 0) return;
        p.slots[static_cast<size_t>(p.userSlot())] = beam->second;
        p.editBuffer = beam->second;
        p.beamReceive = false;  // the LED flashes: received
    };

    if (!core.pedalAtStart.empty()) pedal::plugIn(core, core.pedalAtStart, core.pedalFirmware);
}

}  // namespace tp
