// User TonePrints: the TonePrints the user made (saved as new in the editor, or copied from another user
// TonePrint). Each has a 32-character id (ToneprintView.isUserToneprint; public ids never have 32 characters),
// a name that is unique among the user TonePrints of its pedal model, the product (and effect) it is for, a
// description, an image (the "artist image" of its detail view) and the editor's parameters.
//
// Kept by the core in the app's files dir as user_toneprints.json:
//   {"userToneprints": [ {"id": "<32 hex digits>", "name": "...", "productId": 101, "modelId": 11,
//                         "effectId": -1, "multiEffectVersion": false, "description": "...",
//                         "image": "<absolute path or empty>", "source": "<TonePrint it was made from>",
//                         "parameters": {...}} ]}
// "modelId" may be left out (taken from the product in the content). Records without a 32-character id, a name
// or a product are dropped when the file is read. Images set with updateUserProfileImage are copied into
// <files dir>/user-images/.
//
// The User tab lists them ("User Toneprint list items", in the order they were made); a row selects one and
// returns its "Toneprint item" (hooks.resolveToneprintItem). The JNI functions are in natives_user.cpp.
//
// For the editor (saveNewToneprint, getUniqueId, toneprintNameForModelIdIsUnique, renameToneprint):
//     auto t = user::newFrom(core, core.selected.toneprintId, core.selected.productId);  // product, effect, text
//     t->name = name; t->parameters = <the edit buffer>;
//     std::string id = user::add(core, *t);             // saved; "" when the name is blank or taken
//     user::idFor(core, modelId, name);                  // getUniqueId
//     user::rename(core, id, name); then user::notifyRenamed(core, id, name) outside the core lock.
// All of them expect the core to be locked.
#pragma once

#include <optional>
#include <string>
#include <vector>

#include "core.h"

namespace tp {
namespace user {

struct UserToneprint {
    std::string id;           // 32 characters
    std::string name;
    int productId = -1;       // CMS id of the product it is for
    int modelId = -1;         // the pedal model of that product (-1: look it up in the content)
    int effectId = -1;        // effect of a multi-effect product; -1: the product's only effect / all
    bool multiEffectVersion = false;
    std::string description;
    std::string image;        // absolute path of its picture; empty = the camera placeholder
    std::string source;       // id of the TonePrint it was made from
    json parameters = json::object();  // what the editor saved (opaque to the store)

    json toJson() const;
    static std::optional<UserToneprint> fromJson(const json& j);
};

constexpr size_t kIdLength = 32;
constexpr const char* kFileName = "user_toneprints.json";

std::vector<UserToneprint>& all(Core& c);
UserToneprint* find(Core& c, const std::string& id);
int modelOf(Core& c, const UserToneprint& t);

// Model of any TonePrint, user or public (-1: unknown id).
int modelIdOfToneprint(Core& c, const std::string& toneprintId);

// True when no user TonePrint of the model has exactly this name.
bool nameIsUnique(Core& c, const std::string& name, int modelId, const std::string& exceptId = std::string());

// Id of the user TonePrint of the model with this name ("" if none).
std::string idFor(Core& c, int modelId, const std::string& name);

// A new user TonePrint (no id yet) made from a TonePrint, public or user: its product (productId, or the
// TonePrint's own / the connected one when it serves several), effect, description, image and parameters.
std::optional<UserToneprint> newFrom(Core& c, const std::string& toneprintId, int productId = -1);

// Adds t under a new 32-character id and saves the store. Returns the id; "" (nothing added) when the name is
// blank or already used for the model, or the product is unknown.
std::string add(Core& c, UserToneprint t);

// Renames and saves; false when unknown, blank or taken for its model.
bool rename(Core& c, const std::string& id, const std::string& name);

// Removes (with its picture when no other user TonePrint shows it) and saves; false when unknown or not saved.
bool remove(Core& c, const std::string& id);

// Keeps a copy of the picture at `from` in <files dir>/user-images as the TonePrint's picture (its path when it
// cannot be copied) and saves; the picture it replaces is deleted when no other user TonePrint shows it.
bool setPicture(Core& c, const std::string& id, const std::string& from);

bool setDescription(Core& c, const std::string& id, const std::string& text);  // saves

bool save(Core& c);

// Tells the UI (toneprintRenamed) when the renamed TonePrint is the selected one, the one a detail view or the
// editor shows. Call it without holding the core lock.
void notifyRenamed(Core& c, const std::string& id, const std::string& name);

// The "Toneprint item" / list row of a user TonePrint (nullopt when its product is not in the content).
std::optional<json> row(Core& c, const UserToneprint& t);

}  // namespace user
}  // namespace tp
