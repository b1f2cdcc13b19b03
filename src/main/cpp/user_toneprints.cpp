// The user TonePrint store (see user_toneprints.h): persistence, name rules, the User tab and the detail item
// of a user TonePrint.
#include "user_toneprints.h"

#include <algorithm>
#include <cctype>
#include <chrono>
#include <cstdio>
#include <filesystem>
#include <random>

#include "jni_bridge.h"

namespace tp {
namespace user {
namespace {

struct Store {
    std::vector<UserToneprint> items;
};

Store& store(Core& c) { return c.ext<Store>("userToneprints"); }

bool blank(const std::string& s) {
    return std::all_of(s.begin(), s.end(), [](unsigned char ch) { return std::isspace(ch); });
}

std::string newId(Core& c) {
    static std::mt19937_64 rng(std::random_device{}() ^
                               static_cast<uint64_t>(std::chrono::steady_clock::now().time_since_epoch().count()));
    for (;;) {
        char buf[kIdLength + 1];
        std::snprintf(buf, sizeof buf, "%016llx%016llx", static_cast<unsigned long long>(rng()),
                      static_cast<unsigned long long>(rng()));
        std::string id(buf, kIdLength);
        if (!find(c, id)) return id;
    }
}

void load(Core& c) {
    auto& items = store(c).items;
    items.clear();
    json doc = c.loadJson(kFileName, json::object());
    if (!doc.is_object()) return;
    for (const auto& j : doc.value("userToneprints", json::array())) {
        auto t = UserToneprint::fromJson(j);
        if (!t || find(c, t->id)) {
            logInfo("user TonePrint record ignored: " + j.dump());
            continue;
        }
        items.push_back(std::move(*t));
    }
}

// Deletes a picture the store copied once no user TonePrint shows it any more.
void dropPicture(Core& c, const std::string& path) {
    if (path.empty() || path.rfind(c.filesDir + "/user-images/", 0) != 0) return;
    for (const auto& t : all(c))
        if (t.image == path) return;
    std::remove(path.c_str());
}

class UserTab : public TabProvider {
public:
    ListResult list(Core& c, const std::vector<NavLevel>& path) override {
        ListResult r{ctype::UserToneprints};
        if (!path.empty()) return r;  // the User page has no levels below its list
        for (const UserToneprint& t : all(c))
            if (auto item = row(c, t)) r.items.push_back(*item);
        return r;
    }

    RowAction select(Core& c, const std::vector<NavLevel>& path, int row) override {
        RowAction a;
        ListResult shown = list(c, path);
        if (row < 0 || row >= static_cast<int>(shown.items.size())) return a;
        const json& item = shown.items[static_cast<size_t>(row)];
        c.selectToneprint(item.value("Toneprint id", std::string()), item.value("Product id", -1));
        a.kind = RowAction::Item;
        a.item.contentType = ctype::ToneprintItem;
        if (auto tp = c.toneprintItem(c.selected)) a.item.items.push_back(*tp);
        return a;
    }
};

}  // namespace

json UserToneprint::toJson() const {
    return json{{"id", id},
                {"name", name},
                {"productId", productId},
                {"modelId", modelId},
                {"effectId", effectId},
                {"multiEffectVersion", multiEffectVersion},
                {"description", description},
                {"image", image},
                {"source", source},
                {"parameters", parameters}};
}

std::optional<UserToneprint> UserToneprint::fromJson(const json& j) {
    if (!j.is_object()) return std::nullopt;
    UserToneprint t;
    try {
        t.id = j.value("id", std::string());
        t.name = j.value("name", std::string());
        t.productId = j.value("productId", -1);
        t.modelId = j.value("modelId", -1);
        t.effectId = j.value("effectId", -1);
        t.multiEffectVersion = j.value("multiEffectVersion", false);
        t.description = j.value("description", std::string());
        t.image = j.value("image", std::string());
        t.source = j.value("source", std::string());
        if (j.contains("parameters")) t.parameters = j["parameters"];
    } catch (const std::exception&) {
        return std::nullopt;  // a field of the wrong type
    }
    if (t.id.size() != kIdLength || blank(t.name) || t.productId < 0) return std::nullopt;
    return t;
}

std::vector<UserToneprint>& all(Core& c) { return store(c).items; }

UserToneprint* find(Core& c, const std::string& id) {
    if (id.size() != kIdLength) return nullptr;
    for (auto& t : all(c))
        if (t.id == id) return &t;
    return nullptr;
}

int modelOf(Core& c, const UserToneprint& t) {
    if (t.modelId >= 0) return t.modelId;
    const Product* p = c.content.product(t.productId);
    return p ? p->modelId : -1;
}

int modelIdOfToneprint(Core& c, const std::string& toneprintId) {
    if (const UserToneprint* u = find(c, toneprintId)) return modelOf(c, *u);
    if (const Toneprint* t = c.content.toneprint(toneprintId))
        if (const Product* p = c.content.product(t->products.front())) return p->modelId;
    return -1;
}

bool nameIsUnique(Core& c, const std::string& name, int modelId, const std::string& exceptId) {
    for (const auto& t : all(c))
        if (t.id != exceptId && t.name == name && modelOf(c, t) == modelId) return false;
    return true;
}

std::string idFor(Core& c, int modelId, const std::string& name) {
    for (const auto& t : all(c))
        if (t.name == name && modelOf(c, t) == modelId) return t.id;
    return {};
}

std::optional<UserToneprint> newFrom(Core& c, const std::string& toneprintId, int productId) {
    if (const UserToneprint* u = find(c, toneprintId)) {
        UserToneprint t = *u;
        t.id.clear();
        t.source = u->id;
        return t;
    }
    const Toneprint* src = c.content.toneprint(toneprintId);
    if (!src) return std::nullopt;
    if (productId < 0 || !src->servesProduct(productId)) {
        const Product* connected = c.connectedProduct();
        productId = connected && src->servesProduct(connected->id) ? connected->id : src->products.front();
    }
    UserToneprint t;
    t.name = src->name;
    t.productId = productId;
    t.effectId = src->effectId;
    t.multiEffectVersion = src->multiEffectVersion;
    t.description = src->description;
    t.source = src->id;
    return t;
}

std::string add(Core& c, UserToneprint t) {
    const Product* p = c.content.product(t.productId);
    if (p) t.modelId = p->modelId;
    if (t.modelId < 0 || blank(t.name) || !nameIsUnique(c, t.name, t.modelId)) return {};
    t.id = newId(c);
    all(c).push_back(t);
    if (!save(c)) {
        all(c).pop_back();
        return {};
    }
    return t.id;
}

bool rename(Core& c, const std::string& id, const std::string& name) {
    UserToneprint* t = find(c, id);
    if (!t || blank(name) || !nameIsUnique(c, name, modelOf(c, *t), id)) return false;
    const std::string old = t->name;
    t->name = name;
    if (save(c)) return true;
    t->name = old;
    return false;
}

bool remove(Core& c, const std::string& id) {
    auto& items = all(c);
    auto it = std::find_if(items.begin(), items.end(), [&](const UserToneprint& t) { return t.id == id; });
    if (it == items.end()) return false;
    const UserToneprint gone = *it;
    const size_t index = static_cast<size_t>(it - items.begin());
    items.erase(it);
    if (!save(c)) {
        items.insert(items.begin() + static_cast<long>(index), gone);
        return false;
    }
    dropPicture(c, gone.image);  // unless a copy of it still shows the same file
    return true;
}

bool setPicture(Core& c, const std::string& id, const std::string& from) {
    namespace fs = std::filesystem;
    UserToneprint* t = find(c, id);
    if (!t) return false;
    std::error_code ec;
    const fs::path dir = fs::path(c.filesDir) / "user-images";
    fs::create_directories(dir, ec);
    const auto ms = std::chrono::duration_cast<std::chrono::milliseconds>(
                        std::chrono::system_clock::now().time_since_epoch()).count();
    const std::string ext = fs::path(from).has_extension() ? fs::path(from).extension().string() : ".jpg";
    const fs::path to = dir / (id + "-" + std::to_string(ms) + ext);
    fs::copy_file(from, to, fs::copy_options::overwrite_existing, ec);
    if (ec) logInfo("picture " + from + " not copied (" + ec.message() + "): its path is kept");
    const std::string old = t->image;
    t->image = ec ? from : to.string();
    if (!save(c)) {
        if (!ec) fs::remove(to, ec);
        t->image = old;
        return false;
    }
    dropPicture(c, old);
    return true;
}

bool setDescription(Core& c, const std::string& id, const std::string& text) {
    UserToneprint* t = find(c, id);
    if (!t) return false;
    const std::string old = t->description;
    t->description = text;
    if (save(c)) return true;
    t->description = old;
    return false;
}

bool save(Core& c) {
    json list = json::array();
    for (const auto& t : all(c)) list.push_back(t.toJson());
    return c.saveJson(kFileName, json{{"userToneprints", list}});
}

void notifyRenamed(Core& c, const std::string& id, const std::string& name) {
    bool shown;
    {
        auto l = c.lock();
        shown = c.selected.toneprintId == id;
    }
    if (shown) ui::call("toneprintRenamed", "(Ljava/lang/String;Ljava/lang/String;)V", {id, name});
}

std::optional<json> row(Core& c, const UserToneprint& t) {
    if (!c.content.product(t.productId)) return std::nullopt;  // kept, in case the product comes back
    Toneprint shape;
    shape.id = t.id;
    shape.name = t.name;
    shape.description = t.description;
    shape.products = {t.productId};
    shape.effectId = t.effectId;
    shape.multiEffectVersion = t.multiEffectVersion;
    // No artist: the secondary text is the product (and effect) it is for.
    json item = c.toneprintRow(shape, t.productId, -1, "User", false);
    item["Artist img"] = t.image;
    return item;
}

}  // namespace user

TONEPRINT_MODULE(user_toneprints) {
    user::load(core);
    core.tabs[static_cast<int>(Tab::User)] = std::make_unique<user::UserTab>();
    auto previous = core.hooks.resolveToneprintItem;
    core.hooks.resolveToneprintItem = [previous](Core& c, const Selection& s) -> std::optional<json> {
        if (const user::UserToneprint* t = user::find(c, s.toneprintId)) return user::row(c, *t);
        return previous ? previous(c, s) : std::nullopt;
    };
    // The rows show product names and images from the content.
    core.events.contentChanged.push_back([](Core&) { ui::call("userToneprintListChanged"); });
}

}  // namespace tp
