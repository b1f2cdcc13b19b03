// The core's side of the pedal (see device.h): connection, reports, TonePrint data, firmware check, store, beam.
#include "device.h"

#include <algorithm>
#include <cstdint>
#include <cstdlib>
#include <vector>

#include "jni_bridge.h"

namespace tp {
namespace device {
namespace {

// MainActivity calls collected while a report is handled.
using UiCalls = std::vector<ui::Call>;

struct Beam {
    bool playing = false;
    uint64_t seq = 0;
};

struct Store {
    uint64_t seq = 0;
};

constexpr int kStoreTimeoutMs = 5000;  // a pedal that does not answer a store gives the UI back after this

// Once per connection, as soon as both the pedal's firmware and its product (the content) are known.
void checkFirmware(Core& c, UiCalls& out) {
    Reported& r = reported(c);
    if (!c.device || !r.identified || r.updateChecked) return;
    const Product* p = c.connectedProduct();
    if (!p) return;  // the content is not there yet: contentChanged checks again
    r.updateChecked = true;
    const std::string fw = c.device->firmwareVersion();
    r.needsUpdate = !fw.empty() && !p->requiredFirmware.empty() && compareVersions(fw, p->requiredFirmware) < 0;
    if (r.needsUpdate) out.push_back({"productNeedsUpdatePopup"});
}

void sendSelected(Core& c, const Selection& s) {
    if (!c.device) return;
    bool forConnected = false;
    auto data = toneprintData(c, s, &forConnected);
    if (data && forConnected) c.device->sendToneprint(*data);
}

uint16_t crc16(const std::string& bytes) {
    uint16_t crc = 0xFFFF;
    for (unsigned char b : bytes) {
        crc ^= static_cast<uint16_t>(b) << 8;
        for (int k = 0; k < 8; ++k) crc = (crc & 0x8000) ? static_cast<uint16_t>((crc << 1) ^ 0x1021) : static_cast<uint16_t>(crc << 1);
    }
    return crc;
}

constexpr int kBeamPreambleMs = 800;  // the sync tone before the data
constexpr int kBeamBitsPerSecond = 1200;

}  // namespace

Reported& reported(Core& c) { return c.ext<Reported>("device.reported"); }

// The UI calls are made (posted, from a transport's thread) under the core lock, so that whoever sees the new state
// through a native call finds its callbacks already on their way.
void connected(Core& c, const std::shared_ptr<Device>& d, const DeviceReport& identity) {
    auto l = c.lock();
    if (!d || c.device == d) return;
    if (c.device) {  // another pedal without its disconnect first
        c.device.reset();
        for (auto& f : c.events.deviceDisconnected) f(c);
        ui::call("onMidiDeviceDisconnected");
    }
    c.device = d;
    reported(c) = Reported();
    for (auto& f : c.events.deviceConnected) f(c);
    ui::call("onMidiDeviceConnected");
    if (!identity.what.empty()) report(c, d, identity);
}

void disconnected(Core& c, const std::shared_ptr<Device>& d) {
    auto l = c.lock();
    if (!d || c.device != d) return;
    const bool wasStoring = reported(c).storing;
    c.device.reset();
    reported(c) = Reported();
    for (auto& f : c.events.deviceDisconnected) f(c);
    ui::call("onMidiDeviceDisconnected");
    if (wasStoring) ui::call("enableUserInterface", "(Z)V", {true});
}

void report(Core& c, const std::shared_ptr<Device>& d, const DeviceReport& r) {
    UiCalls out;
    auto l = c.lock();
    if (!d || c.device != d) return;  // from a pedal that is gone
    Reported& st = reported(c);
    const json& j = r.data;
    if (r.what == "identity") {
        st.identified = true;
        st.preset = j.value("preset", -1);
        st.editMode = j.value("edit", true);
        out.push_back({"onSerialNumberReceivedMessage"});
        out.push_back({"onPlayEditModeChanged", "(Z)V", {st.editMode}});
        checkFirmware(c, out);
    } else if (r.what == "preset") {
        st.preset = j.value("value", -1);
        out.push_back({"onPresetChanged", "(I)V", {st.preset}});
    } else if (r.what == "mode") {
        st.editMode = j.value("edit", true);
        out.push_back({"onPlayEditModeChanged", "(Z)V", {st.editMode}});
    } else if (r.what == "toneprintSet") {
        out.push_back({"onSetToneprintCommandReceived", "(Z)V", {j.value("ok", false)}});
    } else if (r.what == "stored") {
        if (!j.value("ok", false)) logInfo("the pedal did not store " + j.value("id", std::string()));
        if (st.storing) {
            st.storing = false;
            out.push_back({"enableUserInterface", "(Z)V", {true}});
        }
    }
    ui::callAll(out);
    for (auto& f : c.events.deviceReported) f(c, *d, r);
}

bool presetOnUserSlot(Core& c, int preset) {
    if (!c.device) return false;
    if (preset < 0) preset = reported(c).preset;
    return preset >= 0 && c.device->presetIsOnUserSlot(preset);
}

int compareVersions(const std::string& a, const std::string& b) {
    auto parts = [](const std::string& s) {
        std::vector<long> v;
        size_t i = 0;
        while (i <= s.size()) {
            size_t j = s.find('.', i);
            if (j == std::string::npos) j = s.size();
            v.push_back(std::strtol(s.substr(i, j - i).c_str(), nullptr, 10));
            i = j + 1;
        }
        return v;
    };
    std::vector<long> x = parts(a), y = parts(b);
    for (size_t i = 0; i < std::max(x.size(), y.size()); ++i) {
        long p = i < x.size() ? x[i] : 0, q = i < y.size() ? y[i] : 0;
        if (p != q) return p < q ? -1 : 1;
    }
    return 0;
}

std::optional<json> toneprintData(Core& c, const Selection& s, bool* forConnected) {
    if (forConnected) *forConnected = false;
    auto item = c.toneprintItem(s);
    if (!item) return std::nullopt;
    const json& it = *item;
    const int productId = it.value("Product id", -1);
    const Product* p = c.content.product(productId);
    json data{{"id", s.toneprintId},
              {"name", it.value("Primary text", std::string())},
              {"productId", productId},
              {"modelId", p ? p->modelId : -1},
              {"effectId", it.value("Effect id", -1)},
              {"multiEffectVersion", it.value("Is multieffect version", false)}};
    json values;
    if (c.hooks.toneprintValues) values = c.hooks.toneprintValues(c, s);
    if (!values.is_object())
        if (const Toneprint* t = c.content.toneprint(s.toneprintId)) values = t->raw;
    data["values"] = values.is_object() && values.contains("values") ? values["values"] : json::object();
    data["modifiers"] = values.is_object() && values.contains("modifiers") ? values["modifiers"] : json::object();
    if (forConnected)
        *forConnected = it.value("Is for connected product", false) && !it.value("TonePrint effect disabled", false);
    return data;
}

std::string encodeBeamFrame(int modelId, const json& toneprint) {
    const std::string body = toneprint.dump();
    std::string f = "TPB1";
    f.push_back(static_cast<char>((modelId >> 8) & 0xFF));
    f.push_back(static_cast<char>(modelId & 0xFF));
    const uint32_t n = static_cast<uint32_t>(body.size());
    for (int k = 3; k >= 0; --k) f.push_back(static_cast<char>((n >> (8 * k)) & 0xFF));
    f += body;
    const uint16_t crc = crc16(f);
    f.push_back(static_cast<char>(crc >> 8));
    f.push_back(static_cast<char>(crc & 0xFF));
    return f;
}

std::optional<std::pair<int, json>> decodeBeamFrame(const std::string& f) {
    if (f.size() < 12 || f.compare(0, 4, "TPB1") != 0) return std::nullopt;
    auto byte = [&](size_t i) { return static_cast<uint32_t>(static_cast<unsigned char>(f[i])); };
    const int modelId = static_cast<int>((byte(4) << 8) | byte(5));
    const uint32_t n = (byte(6) << 24) | (byte(7) << 16) | (byte(8) << 8) | byte(9);
    if (f.size() != 10 + static_cast<size_t>(n) + 2) return std::nullopt;
    const uint16_t crc = static_cast<uint16_t>((byte(f.size() - 2) << 8) | byte(f.size() - 1));
    if (crc16(f.substr(0, f.size() - 2)) != crc) return std::nullopt;
    json body = json::parse(f.substr(10, n), nullptr, false);
    if (body.is_discarded() || !body.is_object()) return std::nullopt;
    return std::make_pair(modelId, std::move(body));
}

int beamDurationMs(const std::string& frame) {
    return kBeamPreambleMs + static_cast<int>(frame.size() * 8 * 1000 / kBeamBitsPerSecond);
}

void beamSelected(Core& c) {
    std::string frame;
    uint64_t seq;
    {
        auto l = c.lock();
        auto data = toneprintData(c, c.selected);
        if (!data) {
            logInfo("beamToneprint: no TonePrint selected");
            return;
        }
        frame = encodeBeamFrame((*data)["modelId"].get<int>(), *data);
        Beam& b = c.ext<Beam>("device.beam");
        b.playing = true;
        seq = ++b.seq;
    }
    const int ms = beamDurationMs(frame);
    c.runInBackground("beam", [&c, frame, ms, seq](uint64_t gen) {
        if (!c.sleepMs(gen, ms)) return;
        auto l = c.lock();
        if (c.cancelled(gen)) return;
        Beam& b = c.ext<Beam>("device.beam");
        if (b.seq != seq) return;  // a newer beam replaced this one
        if (c.hooks.audioOut) c.hooks.audioOut(c, frame);
        b.playing = false;
    });
}

bool beaming(Core& c) {
    auto l = c.lock();
    return c.ext<Beam>("device.beam").playing;
}

void storeSelected(Core& c) {
    uint64_t seq;
    {
        auto l = c.lock();
        if (!c.device) return;
        bool forConnected = false;
        auto data = toneprintData(c, c.selected, &forConnected);
        if (!data || !forConnected) return;
        reported(c).storing = true;
        seq = ++c.ext<Store>("device.store").seq;
        c.device->storeToneprint(*data);
    }
    ui::call("enableUserInterface", "(Z)V", {false});
    c.runInBackground("store-timeout", [&c, seq](uint64_t gen) {
        if (!c.sleepMs(gen, kStoreTimeoutMs)) return;
        {
            auto l = c.lock();
            if (c.cancelled(gen) || c.ext<Store>("device.store").seq != seq || !reported(c).storing) return;
            reported(c).storing = false;
            logInfo("the pedal did not answer the store");
        }
        ui::call("enableUserInterface", "(Z)V", {true});
    });
}

}  // namespace device

TONEPRINT_MODULE(device) {
    core.events.toneprintSelected.push_back([](Core& c, const Selection& s) { device::sendSelected(c, s); });
    core.events.detailRefreshed.push_back([](Core& c, bool send) {
        if (send) device::sendSelected(c, c.selected);
    });
    // The pedal connected before the content was there (a fresh start with a pedal plugged in).
    core.events.contentChanged.push_back([](Core& c) {
        device::UiCalls out;
        device::checkFirmware(c, out);
        for (const auto& u : out) ui::post(u.method, u.signature, u.args);
    });
    auto previous = core.hooks.emptyContentViewMessage;
    core.hooks.emptyContentViewMessage = [previous](Core& c) -> std::string {
        if (c.device) {
            const device::Reported& r = device::reported(c);
            const Product* p = c.connectedProduct();
            const std::string name = p ? p->name : std::string("the connected pedal");
            if (r.needsUpdate)
                return name + " needs a firmware update: get it from its support page. Until then TonePrints are "
                              "still sent to it and stored in it.";
            if (r.identified && !r.editMode) return "Switch " + name + " to edit mode to use it with the app.";
            if (r.identified && !device::presetOnUserSlot(c, -1))
                return "Turn the preset selector of " + name + " to a TonePrint slot.";
        }
        return previous ? previous(c) : std::string();
    };
}

}  // namespace tp
