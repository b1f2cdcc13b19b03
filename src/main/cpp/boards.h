// Boards of a board-type pedal: the pedal's board memory, which the Boards page shows while the pedal
// is in board mode. boards.cpp holds the logic and the Boards tab, natives_boards.cpp the JNI functions.
//
// A board-type product is one whose content has "boards" {count, slotsPerBoard, nameMaxChars, signalChain,
// effectColours} (stubs/cloud/README.md). Its pedal holds `count` board positions; a position holds a board or
// nothing (an empty slot of the list); a board has an id (the pedal's, kept when it moves), a name and
// `slotsPerBoard` slots, each empty or holding a TonePrint. The boards live on the pedal: the core keeps only
// the copy the pedal sent in the current board mode (nothing is persisted).
//
// Over the device (core.h Device):
//   enterBoardMode (the Boards page opens, a board-type pedal connected) -> the pedal answers "boardMode"
//     {signalChain, total}: onEnterBoardModeAckReceived (the UI enables the list); then "board" {seq, total,
//     position, board: {"id", "name", "slots": [{"id", "name", "productId", "effectId"} or null]} or null} one
//     after the other: onSetBoardCommandReceived(seq, total) ("n out of m boards loaded.", the last one refreshes
//     the lists). Boards that arrive outside a load (an older sequence, after leaving) are dropped.
//     With no board-type pedal there is nothing to wait for: the ack is posted at once and the list stays empty
//     (the page shows its guide).
//   leaveBoardMode (the page closes) -> the pedal leaves board mode; the copy is dropped.
//   rename / move / swap -> the copy changes at once (the UI reads it back right after the call) and the pedal
//     gets the same command.
//   The pedal reports "signalChain" {direction} ("left-to-right" | "right-to-left") when its signal chain is
//     turned round: onBoardSignalChainDirectionChanged. A board's slots are listed in signal-chain order.
//
// List JSON ("Boards list items", one row per position; "Board item" for the detail view): "Board id" ("" for
// an empty position), "Board name", "Primary text" / "Secondary text" (the name), "Product id", "Product name",
// "Board items": per slot "Board toneprint id" ("" when empty), "Board toneprint name", "Board toneprint artist
// name", "Board toneprint effect display name 1" (the TonePrint's product), "... 2" (its effect), "Board toneprint
// effect colour1" / "colour2" (ARGB of the effect's colour in the board product's effectColours, matched by
// effect type; -1 when empty).
#pragma once

#include <string>
#include <vector>

#include "core.h"

namespace tp {
namespace boards {

// What the core holds of the connected pedal's boards (core locked).
struct State {
    enum Phase { Off, WaitingAck, Loading, Loaded } phase = Off;
    std::string signalChain = "left-to-right";
    int total = 0;
    std::vector<json> positions;  // as the pedal sent them: a board or null
    std::string selectedId;       // the board of the detail view
    std::string stagedName;       // setRenameOrSaveBoardName, applied by renameBoard
};
State& state(Core& c);

// The connected product when it is a board-type one, else null.
const Product* boardProduct(Core& c);

// Name rules: unique among the pedal's boards; at most nameMaxChars characters (0 without a board pedal).
int nameMaxChars(Core& c);
bool nameFits(Core& c, const std::string& name);
bool nameIsUnique(Core& c, const std::string& name);

// Changes of the copy, passed on to the pedal; false (nothing changes) when the board is not at `from` / `index1`,
// a position is out of range, or the name breaks a rule.
bool rename(Core& c, const std::string& id, const std::string& name);
bool move(Core& c, const std::string& id, int from, int to);   // takes it out and puts it in at `to`
bool swap(Core& c, const std::string& id, int index1, int index2);

std::string selectedName(Core& c);

}  // namespace boards
}  // namespace tp
