// Stand-in for the board memory of a board-type TonePrint pedal (a device, not rebuilt here; see pedal.h): its
// boards, board mode and the sequence in which it sends its boards to the app, renaming and reordering them, and
// the switch that turns its signal chain round. The front panel's JNI functions for them
// (PedalFrontPanel.boards, flipSignalChain) are here too.
//
// The boards come from the factory as the content describes the product ("boards": count, slotsPerBoard,
// signalChain, and the product's effect types): made once per pedal, the first time they are needed, and kept
// by the pedal (also while it is unplugged).
#include <jni.h>

#include <set>

#include "jni_bridge.h"
#include "pedal.h"

namespace tp {
namespace pedal {
namespace {

const char* const kNames[] = {"Rehearsal", "Clean Set", "Lead", "Ambient", "Crunch", "Spare", "Solo", "Encore"};

// The factory boards: every third position holds no board, the last board has no TonePrints, the others hold
// TonePrints of the content whose effect is of a type the board has (every third slot left empty).
void makeBoards(Core& c, Pedal& p) {
    if (!p.signalChain.empty()) return;
    const Product* prod = c.content.productByModel(p.model->modelId);
    if (!prod || !prod->board) return;  // no board memory (or the content is not there yet)
    const json& spec = prod->raw["boards"];
    const int count = spec.value("count", 0), perBoard = spec.value("slotsPerBoard", 0);
    std::set<std::string> types;
    for (const Effect& e : prod->effects) types.insert(e.type);
    std::vector<json> pool;
    for (const Toneprint& t : c.content.toneprints) {
        const Product* tp = c.content.product(t.products.front());
        if (t.isTemplate || t.multiEffectVersion || !tp) continue;
        const Effect* e = tp->effect(t.effectId);
        if (!e && t.effectId < 0 && !tp->effects.empty()) e = &tp->effects.front();
        if (e && types.count(e->type))
            pool.push_back({{"id", t.id}, {"name", t.name}, {"productId", tp->id}, {"effectId", t.effectId}});
    }
    p.signalChain = spec.value("signalChain", std::string("left-to-right"));
    p.boards = json::array();
    int made = 0;
    for (int i = 0; i < count; ++i) {
        if (i % 3 == 2) {
            p.boards.push_back(nullptr);
            continue;
        }
        json slots = json::array();
        for (int j = 0; j < perBoard; ++j) {
            const bool filled = j < static_cast<int>(pool.size()) && (made + j) % 3 != 2;
            slots.push_back(filled ? pool[static_cast<size_t>(made * perBoard + j) % pool.size()] : json());
        }
        const std::string name = made < 8 ? kNames[made] : "Board " + std::to_string(made + 1);
        p.boards.push_back({{"id", "board-" + std::to_string(i + 1)}, {"name", name}, {"slots", slots}});
        ++made;
    }
    for (auto it = p.boards.rbegin(); it != p.boards.rend(); ++it)
        if (it->is_object()) {
            for (auto& s : (*it)["slots"]) s = nullptr;
            break;
        }
}

int positionOf(const Pedal& p, const std::string& id) {
    for (size_t i = 0; i < p.boards.size(); ++i)
        if (p.boards[i].is_object() && p.boards[i].value("id", std::string()) == id) return static_cast<int>(i);
    return -1;
}

bool inRange(const Pedal& p, int i) { return i >= 0 && i < static_cast<int>(p.boards.size()); }

// Board `index` of load sequence `sequence`; the next one follows once this one is on its way, as long as the
// pedal stays in that board mode (a message already on the link when it leaves carries no board).
void sendBoard(Pedal& p, int sequence, int index) {
    if (!p.connection) return;
    p.connection->send(kBoardMs, [sequence, index](Pedal& q) {
        const int total = static_cast<int>(q.boards.size());
        const bool current = q.boardMode && q.boardSequence == sequence && index < total;
        if (current && index + 1 < total) sendBoard(q, sequence, index + 1);
        return DeviceReport{"board", {{"seq", index + 1}, {"total", total}, {"position", current ? index : -1},
                                      {"board", current ? q.boards[static_cast<size_t>(index)] : json()}}};
    });
}

}  // namespace

void Connection::enterBoardMode() {
    if (!plugged()) return;
    send(kCommandMs, [](Pedal& p) {
        makeBoards(core(), p);
        p.boardMode = true;
        const int sequence = ++p.boardSequence;
        const int total = static_cast<int>(p.boards.size());
        if (total > 0) sendBoard(p, sequence, 0);
        return DeviceReport{"boardMode", {{"signalChain", p.signalChain}, {"total", total}}};
    });
}

void Connection::leaveBoardMode() {
    if (plugged()) pedal_->boardMode = false;
}

void Connection::renameBoard(const std::string& id, const std::string& name) {
    if (!plugged() || !pedal_->boardMode) return;
    const int i = positionOf(*pedal_, id);
    if (i >= 0) pedal_->boards[static_cast<size_t>(i)]["name"] = name;
}

void Connection::moveBoard(const std::string& id, int from, int to) {
    Pedal& p = *pedal_;
    if (!plugged() || !p.boardMode || positionOf(p, id) != from || !inRange(p, to)) return;
    json board = p.boards[static_cast<size_t>(from)];
    p.boards.erase(p.boards.begin() + from);
    p.boards.insert(p.boards.begin() + to, board);
}

void Connection::swapBoards(const std::string& id, int index1, int index2) {
    Pedal& p = *pedal_;
    if (!plugged() || !p.boardMode || positionOf(p, id) != index1 || !inRange(p, index2)) return;
    std::swap(p.boards[static_cast<size_t>(index1)], p.boards[static_cast<size_t>(index2)]);
}

}  // namespace pedal
}  // namespace tp

// ---------------------------------------------------------------------------------------------------------
// front panel (PedalFrontPanel)

using namespace tp;

using pedal::onDesk;

extern "C" {

JNIEXPORT jstring JNICALL Java_com_jalnelio_toneprint_pedal_PedalFrontPanel_boards(JNIEnv* env, jobject) {
    std::string out;
    {
        auto l = core().lock();
        if (pedal::Pedal* p = onDesk()) {
            pedal::makeBoards(core(), *p);
            out = json{{"boardMode", p->boardMode}, {"signalChain", p->signalChain}, {"boards", p->boards}}.dump();
        }
    }
    return jni::toJ(env, out);
}

JNIEXPORT void JNICALL Java_com_jalnelio_toneprint_pedal_PedalFrontPanel_flipSignalChain(JNIEnv*, jobject) {
    auto l = core().lock();
    pedal::Pedal* p = onDesk();
    if (!p) return;
    pedal::makeBoards(core(), *p);
    if (p->signalChain.empty()) return;  // no board memory
    p->signalChain = p->signalChain == "left-to-right" ? "right-to-left" : "left-to-right";
    if (p->connection)
        p->connection->send(pedal::kPanelMs, [](pedal::Pedal& q) {
            return DeviceReport{"signalChain", {{"direction", q.signalChain}}};
        });
}

}  // extern "C"
