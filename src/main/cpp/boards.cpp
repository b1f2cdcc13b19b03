// Boards of a board-type pedal (see boards.h): board mode, the copy of the pedal's boards, the name rules,
// rename / move / swap, and the Boards tab.
#include "boards.h"

#include <algorithm>
#include <cstdint>

#include "jni_bridge.h"

namespace tp {
namespace boards {
namespace {

bool isBoard(const json& position) { return position.is_object() && !position.value("id", std::string()).empty(); }

int indexOf(Core& c, const std::string& id) {
    const auto& ps = state(c).positions;
    for (size_t i = 0; i < ps.size(); ++i)
        if (isBoard(ps[i]) && ps[i]["id"] == id) return static_cast<int>(i);
    return -1;
}

bool inRange(Core& c, int i) { return i >= 0 && i < static_cast<int>(state(c).positions.size()); }

// The effect a TonePrint on a slot is for: its product's effect, or the only effect of a single-effect product.
const Effect* effectOf(const Product* p, int effectId) {
    if (!p) return nullptr;
    if (const Effect* e = p->effect(effectId)) return e;
    return effectId < 0 && !p->effects.empty() ? &p->effects.front() : nullptr;
}

// The colour of an effect type on this board product (its effectColours by effect id), as opaque ARGB; -1: none.
int colourOf(const Product& board, const Effect* e) {
    if (!e) return -1;
    const json colours = board.raw["boards"].value("effectColours", json::object());
    for (const Effect& be : board.effects) {
        auto it = colours.find(std::to_string(be.id));
        if (be.type == e->type && it != colours.end() && it->is_number_integer())
            return static_cast<int32_t>(0xFF000000u | (it->get<uint32_t>() & 0xFFFFFFu));
    }
    return -1;
}

json slotItem(Core& c, const Product& board, const json& slot) {
    json item{{"Board toneprint id", ""}, {"Board toneprint name", ""}, {"Board toneprint artist name", ""},
              {"Board toneprint effect display name 1", ""}, {"Board toneprint effect display name 2", ""},
              {"Board toneprint effect colour1", -1}, {"Board toneprint effect colour2", -1}};
    if (!slot.is_object()) return item;
    const std::string id = slot.value("id", std::string());
    const Toneprint* t = c.content.toneprint(id);
    const Product* p = c.content.product(slot.value("productId", t ? t->products.front() : -1));
    const Effect* e = effectOf(p, slot.value("effectId", t ? t->effectId : -1));
    const Artist* a = t ? c.content.artist(t->artistId) : nullptr;
    const int colour = colourOf(board, e);
    item["Board toneprint id"] = id;
    item["Board toneprint name"] = slot.value("name", t ? t->name : std::string());
    item["Board toneprint artist name"] = a ? a->name : std::string();
    item["Board toneprint effect display name 1"] = p ? p->name : std::string();
    item["Board toneprint effect display name 2"] = e ? e->name : std::string();
    item["Board toneprint effect colour1"] = colour;
    item["Board toneprint effect colour2"] = colour;
    return item;
}

// A row of the list: a board with its slots in signal-chain order, or an empty position.
json row(Core& c, const Product& board, const json& position) {
    if (!isBoard(position))
        return json{{"Board id", ""}, {"Board name", ""}, {"Primary text", ""}, {"Secondary text", ""},
                    {"Product id", board.id}, {"Board items", json::array()}};
    const std::string name = position.value("name", std::string());
    json slots = json::array();
    for (const auto& s : position.value("slots", json::array())) slots.push_back(slotItem(c, board, s));
    if (state(c).signalChain == "right-to-left") std::reverse(slots.begin(), slots.end());
    return json{{"Board id", position["id"]}, {"Board name", name}, {"Primary text", name}, {"Secondary text", name},
                {"Product id", board.id}, {"Product name", board.name}, {"Product form type", board.formType},
                {"Board items", slots}};
}

class BoardsTab : public TabProvider {
public:
    ListResult list(Core& c, const std::vector<NavLevel>& path) override {
        ListResult r{ctype::Boards};
        const Product* board = boardProduct(c);
        if (!path.empty() || !board) return r;  // no levels below the boards
        for (const auto& p : state(c).positions) r.items.push_back(row(c, *board, p));
        return r;
    }

    RowAction select(Core& c, const std::vector<NavLevel>& path, int i) override {
        RowAction a;
        const Product* board = boardProduct(c);
        if (!path.empty() || !board || !inRange(c, i) || !isBoard(state(c).positions[static_cast<size_t>(i)]))
            return a;
        const json& position = state(c).positions[static_cast<size_t>(i)];
        state(c).selectedId = position["id"].get<std::string>();
        a.kind = RowAction::Item;
        a.item.contentType = ctype::BoardItem;
        a.item.items.push_back(row(c, *board, position));
        return a;
    }
};

void enter(Core& c) {
    State& s = state(c);
    s = State{State::Off, s.signalChain, 0, {}, s.selectedId, {}};  // a fresh copy; the detail view keeps its board
    if (!c.device || !boardProduct(c)) {
        // No board-type pedal: nothing will answer, so the list is enabled again (after the UI has disabled it).
        ui::post("onEnterBoardModeAckReceived");
        return;
    }
    s.phase = State::WaitingAck;
    c.device->enterBoardMode();
}

void leave(Core& c) {
    State& s = state(c);
    if (c.device && s.phase != State::Off) c.device->leaveBoardMode();
    s = State{State::Off, s.signalChain, 0, {}, s.selectedId, {}};
}

void reported(Core& c, const DeviceReport& r) {
    State& s = state(c);
    const json& j = r.data;
    if (r.what == "boardMode") {
        if (s.phase != State::WaitingAck) return;
        s.phase = j.value("total", 0) > 0 ? State::Loading : State::Loaded;
        s.signalChain = j.value("signalChain", s.signalChain);
        s.total = j.value("total", 0);
        ui::call("onEnterBoardModeAckReceived");
    } else if (r.what == "board") {
        const int position = j.value("position", -1), seq = j.value("seq", 0);
        if (s.phase != State::Loading || position < 0 || position >= s.total) return;
        if (static_cast<int>(s.positions.size()) <= position) s.positions.resize(static_cast<size_t>(position) + 1);
        s.positions[static_cast<size_t>(position)] = j.value("board", json());
        if (seq >= s.total) s.phase = State::Loaded;
        ui::call("onSetBoardCommandReceived", "(II)V", {seq, s.total});
    } else if (r.what == "signalChain") {
        s.signalChain = j.value("direction", s.signalChain);
        ui::call("onBoardSignalChainDirectionChanged");
    }
}

}  // namespace

State& state(Core& c) { return c.ext<State>("boards"); }

const Product* boardProduct(Core& c) {
    const Product* p = c.connectedProduct();
    return p && p->board ? p : nullptr;
}

int nameMaxChars(Core& c) {
    const Product* p = boardProduct(c);
    return p ? p->raw["boards"].value("nameMaxChars", 0) : 0;
}

bool nameFits(Core& c, const std::string& name) {
    return utf8Length(name) <= static_cast<size_t>(nameMaxChars(c));
}

bool nameIsUnique(Core& c, const std::string& name) {
    for (const auto& p : state(c).positions)
        if (isBoard(p) && p.value("name", std::string()) == name) return false;
    return true;
}

bool rename(Core& c, const std::string& id, const std::string& name) {
    const int i = indexOf(c, id);
    if (i < 0) return false;
    state(c).positions[static_cast<size_t>(i)]["name"] = name;
    if (c.device) c.device->renameBoard(id, name);
    return true;
}

bool move(Core& c, const std::string& id, int from, int to) {
    auto& ps = state(c).positions;
    if (!inRange(c, from) || !inRange(c, to)) return false;
    json board = std::move(ps[static_cast<size_t>(from)]);
    ps.erase(ps.begin() + from);
    ps.insert(ps.begin() + to, std::move(board));
    if (c.device) c.device->moveBoard(id, from, to);
    return true;
}

bool swap(Core& c, const std::string& id, int index1, int index2) {
    auto& ps = state(c).positions;
    if (!inRange(c, index1) || !inRange(c, index2)) return false;
    std::swap(ps[static_cast<size_t>(index1)], ps[static_cast<size_t>(index2)]);
    if (c.device) c.device->swapBoards(id, index1, index2);
    return true;
}

std::string selectedName(Core& c) {
    const int i = indexOf(c, state(c).selectedId);
    return i < 0 ? std::string() : state(c).positions[static_cast<size_t>(i)].value("name", std::string());
}

}  // namespace boards

TONEPRINT_MODULE(boards) {
    core.tabs[static_cast<int>(Tab::Boards)] = std::make_unique<boards::BoardsTab>();
    core.hooks.enterBoardMode = [](Core& c) { boards::enter(c); };
    core.hooks.leaveBoardMode = [](Core& c) { boards::leave(c); };
    core.events.deviceReported.push_back([](Core& c, Device&, const DeviceReport& r) { boards::reported(c, r); });
    core.events.deviceDisconnected.push_back([](Core& c) { boards::state(c) = boards::State(); });
}

}  // namespace tp
