// Navigation of the five tabs (User, Artist TonePrints = Library, Templates, Favorites, Boards).
//
// Each tab keeps a stack of levels below its root (core.paths[tab]). navigate<Tab>ButtonPressed makes the tab
// the current one and returns the list of its current level: the root at start and after resetAllViewsToRoot,
// and after that where the user went. This is what the UI asks for: it calls navigate<Tab> both to show a page
// and to refresh the list it shows (refreshList, deviceConnectionChanged, onPageSelected), and it hands the
// result to the deepest list fragment of that page, the one showing the current level.
// rowSelected(row) acts on the current tab's current level: a row that opens a list pushes a level and returns
// that list; a TonePrint row selects the TonePrint and returns {"Content type":"Toneprint item",...} without
// pushing (the detail view closes without telling the core). navigateBackButtonPressed pops one level and
// returns the list there; at the root it stays at the root and returns the root list: whether a back press is
// "consumed" is decided by the UI's own fragment back stack (BackPressImpl), which only calls it when a nested
// list fragment was popped.
//
// Library: by product (products -> TonePrints, or for a multi-effect product products -> effects -> TonePrints)
// or by artist (artists -> TonePrints), as the settings say; All / Guitar / Bass filters the products (and so
// the artists and TonePrints). Templates: products -> templates. Favorites: the favourite TonePrints.
// User and Boards: empty lists until the user-TonePrint and board modules install their providers.
#include <algorithm>

#include "core.h"

namespace tp {
namespace {

std::string plural(size_t n, const char* one, const char* many) {
    return std::to_string(n) + " " + (n == 1 ? one : many);
}

std::string capitalised(std::string s) {
    if (!s.empty()) s[0] = static_cast<char>(std::toupper(static_cast<unsigned char>(s[0])));
    return s;
}

// A TonePrint the library or templates tab lists for product p (and effect, for multi-effect products).
bool inTab(const Toneprint& t, bool templates) { return t.isTemplate == templates; }

// effectId -1: the complete presets of a multi-effect product; -2: any effect (templates tab).
bool matchesEffect(const Product& p, const Toneprint& t, int effectId) {
    if (!p.multiEffect || effectId == -2) return true;
    if (effectId == -1) return t.multiEffectVersion;
    return !t.multiEffectVersion && t.effectId == effectId;
}

// Products of t that the filter shows.
std::vector<const Product*> visibleProducts(const Core& c, const Toneprint& t) {
    std::vector<const Product*> out;
    for (int pid : t.products)
        if (const Product* p = c.content.product(pid))
            if (c.productVisible(*p)) out.push_back(p);
    return out;
}

ListResult productRoot(Core& c, bool templates) {
    ListResult r{ctype::Products};
    for (const Product& p : c.content.products) {
        if (!c.productVisible(p)) continue;
        size_t n = 0;
        for (const Toneprint& t : c.content.toneprints)
            if (inTab(t, templates) && t.servesProduct(p.id)) ++n;
        if (n == 0) continue;
        r.items.push_back(json{
            {"Product id", p.id},
            {"Product name", p.name},
            {"Product type", p.type},
            {"Product form type", p.formType},
            {"Primary text", p.name},
            {"Secondary text", capitalised(p.instrument) + " " + p.type + " \u00b7 " +
                                   (templates ? plural(n, "template", "templates") : plural(n, "TonePrint", "TonePrints"))},
            {"Product img", c.imagePath(p.image)},
            {"Product pancake", c.imagePath(p.pancake)},
            {"Is multieffect", p.multiEffect},
            {"Is for connected product", c.productConnected(p)},
            {"Can be edited", p.editable},
            {"TonePrint needs connection", !p.beamable},
        });
    }
    return r;
}

ListResult effectList(Core& c, const Product& p, bool templates) {
    ListResult r{ctype::Effects};
    const bool connected = c.productConnected(p);
    auto add = [&](int effectId, const std::string& name, const std::string& icon, const std::string& pancake) {
        size_t n = 0;
        for (const Toneprint& t : c.content.toneprints)
            if (inTab(t, templates) && t.servesProduct(p.id) && matchesEffect(p, t, effectId)) ++n;
        if (n == 0) return;
        r.items.push_back(json{
            {"Product id", p.id},
            {"Effect id", effectId},
            {"Product name", p.name},
            {"Product type", p.type},
            {"Product form type", p.formType},
            {"Primary text", name},
            {"Secondary text", templates ? plural(n, "template", "templates") : plural(n, "TonePrint", "TonePrints")},
            {"Effect icon", c.imagePath(icon)},
            {"Effect pancake", c.imagePath(pancake)},
            {"Product img", c.imagePath(p.image)},
            {"Is multieffect", true},
            {"Is for connected product", connected},
            {"TonePrint effect disabled", connected && c.device && !c.device->effectAvailable(p.id, effectId)},
        });
    };
    for (const Effect& e : p.effects) add(e.id, e.name, e.icon, e.pancake);
    add(-1, "Complete presets", p.image, p.pancake);  // TonePrints that set every effect of the product
    return r;
}

ListResult productToneprints(Core& c, const Product& p, int effectId, bool templates) {
    ListResult r{ctype::Toneprints};
    for (const Toneprint& t : c.content.toneprints)
        if (inTab(t, templates) && t.servesProduct(p.id) && matchesEffect(p, t, effectId))
            r.items.push_back(c.toneprintRow(t, p.id, -1, "ByProduct", false));
    return r;
}

ListResult artistRoot(Core& c) {
    ListResult r{ctype::Artists};
    const Product* connected = c.connectedProduct();
    std::vector<const Artist*> artists;
    for (const Artist& a : c.content.artists) artists.push_back(&a);
    std::stable_sort(artists.begin(), artists.end(),
                     [](const Artist* x, const Artist* y) { return lower(x->name) < lower(y->name); });
    for (const Artist* a : artists) {
        size_t n = 0;
        bool forConnected = false;
        for (const Toneprint& t : c.content.toneprints) {
            if (t.isTemplate || t.artistId != a->id) continue;
            if (visibleProducts(c, t).empty()) continue;
            ++n;
            if (connected && t.servesProduct(connected->id)) forConnected = true;
        }
        if (n == 0) continue;
        r.items.push_back(json{
            {"Artist id", a->id},
            {"Primary text", a->name},
            {"Secondary text", (a->instrument.empty() ? std::string() : capitalised(a->instrument) + " \u00b7 ") +
                                   plural(n, "TonePrint", "TonePrints")},
            {"Artist img", c.imagePath(a->image)},
            {"Artist biography", a->biography},
            {"Is for connected product", forConnected},
        });
    }
    return r;
}

ListResult artistToneprints(Core& c, const std::string& artistId) {
    ListResult r{ctype::Toneprints};
    const Product* connected = c.connectedProduct();
    for (const Toneprint& t : c.content.toneprints) {
        if (t.isTemplate || t.artistId != artistId) continue;
        auto products = visibleProducts(c, t);
        if (products.empty()) continue;
        const Product* p = products.front();
        for (const Product* q : products)
            if (q == connected) p = q;
        r.items.push_back(c.toneprintRow(t, p->id, -1, "ByArtist", products.size() > 1));
    }
    return r;
}

// Shared row handling of the content tabs: the row's own JSON says what it stands for.
RowAction selectFromList(Core& c, const ListResult& list, int row) {
    RowAction a;
    if (row < 0 || row >= static_cast<int>(list.items.size())) return a;
    const json& item = list.items[static_cast<size_t>(row)];
    if (list.contentType == ctype::Products) {
        a.kind = RowAction::Descend;
        a.level.kind = "product";
        a.level.productId = item.value("Product id", -1);
    } else if (list.contentType == ctype::Effects) {
        a.kind = RowAction::Descend;
        a.level.kind = "effect";
        a.level.productId = item.value("Product id", -1);
        a.level.effectId = item.value("Effect id", -1);
    } else if (list.contentType == ctype::Artists) {
        a.kind = RowAction::Descend;
        a.level.kind = "artist";
        a.level.id = item.value("Artist id", std::string());
    } else if (list.contentType == ctype::Toneprints) {
        c.selectToneprint(item.value("Toneprint id", std::string()), item.value("Product id", -1));
        a.kind = RowAction::Item;
        a.item.contentType = ctype::ToneprintItem;
        if (auto tp = c.toneprintItem(c.selected)) a.item.items.push_back(*tp);
    }
    return a;
}

class ContentTab : public TabProvider {
public:
    explicit ContentTab(bool templates) : templates_(templates) {}

    ListResult list(Core& c, const std::vector<NavLevel>& path) override {
        if (path.empty()) return (!templates_ && c.browseByArtist()) ? artistRoot(c) : productRoot(c, templates_);
        const NavLevel& lv = path.back();
        if (lv.kind == "artist") {
            if (templates_) return ListResult{ctype::Toneprints};
            return artistToneprints(c, lv.id);
        }
        const Product* p = c.content.product(lv.productId);
        if (lv.kind == "product") {
            if (!p || !c.productVisible(*p)) return ListResult{ctype::Toneprints};
            if (p->multiEffect && !templates_) return effectList(c, *p, templates_);
            return productToneprints(c, *p, templates_ ? -2 : -1, templates_);
        }
        if (lv.kind == "effect") {
            if (!p || !c.productVisible(*p)) return ListResult{ctype::Toneprints};
            return productToneprints(c, *p, lv.effectId, templates_);
        }
        return ListResult{ctype::Toneprints};  // a level that no longer exists: empty, the UI goes back
    }

    RowAction select(Core& c, const std::vector<NavLevel>& path, int row) override {
        return selectFromList(c, list(c, path), row);
    }

private:
    bool templates_;
};

class FavoritesTab : public TabProvider {
public:
    ListResult list(Core& c, const std::vector<NavLevel>&) override {
        ListResult r{ctype::Toneprints};
        const Product* connected = c.connectedProduct();
        for (const std::string& id : c.favorites) {
            const Toneprint* t = c.content.toneprint(id);
            if (!t) continue;  // not in the content any more (kept, in case it comes back)
            int pid = t->products.front();
            if (connected && t->servesProduct(connected->id)) pid = connected->id;
            r.items.push_back(c.toneprintRow(*t, pid, -1, "Favorites", t->products.size() > 1));
        }
        return r;
    }
    RowAction select(Core& c, const std::vector<NavLevel>& path, int row) override {
        return selectFromList(c, list(c, path), row);
    }
};

// User and Boards until their modules replace them.
class EmptyTab : public TabProvider {
public:
    explicit EmptyTab(const char* type) : type_(type) {}
    ListResult list(Core&, const std::vector<NavLevel>&) override { return ListResult{type_}; }
    RowAction select(Core&, const std::vector<NavLevel>&, int) override { return {}; }
private:
    const char* type_;
};

}  // namespace

void Core::installDefaultTabs() {
    tabs[static_cast<int>(Tab::User)] = std::make_unique<EmptyTab>(ctype::UserToneprints);
    tabs[static_cast<int>(Tab::Library)] = std::make_unique<ContentTab>(false);
    tabs[static_cast<int>(Tab::Templates)] = std::make_unique<ContentTab>(true);
    tabs[static_cast<int>(Tab::Favorites)] = std::make_unique<FavoritesTab>();
    tabs[static_cast<int>(Tab::Boards)] = std::make_unique<EmptyTab>(ctype::Boards);
}

ListResult Core::currentList() {
    const int i = static_cast<int>(currentTab);
    if (!tabs[i]) return ListResult{ctype::Toneprints};
    return tabs[i]->list(*this, paths[i]);
}

ListResult Core::navigateTab(Tab tab) {
    currentTab = tab;
    return currentList();
}

ListResult Core::rowSelected(int row, int yPos) {
    const int i = static_cast<int>(currentTab);
    if (!tabs[i]) return ListResult{ctype::Toneprints};
    RowAction a = tabs[i]->select(*this, paths[i], row);
    if (a.kind == RowAction::Item) return a.item;
    // The UI opens a nested list for anything but a single item, so a level is pushed in every other case
    // (an unknown row gives an empty level, which the UI leaves again with back).
    if (a.kind == RowAction::Nothing) a.level.kind = "none";
    a.level.yPos = yPos;
    paths[i].push_back(a.level);
    return currentList();
}

ListResult Core::navigateBack() {
    auto& p = paths[static_cast<int>(currentTab)];
    if (!p.empty()) p.pop_back();
    return currentList();
}

void Core::resetAllToRoot() {
    for (auto& p : paths) p.clear();
}

}  // namespace tp
