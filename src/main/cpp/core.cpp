// The Core object (see core.h): reset, local state (settings, favourites, content cache), selection and the
// TonePrint JSON shared by every list, module registry, background jobs, file helpers.
#include "core.h"

#include <cctype>
#include <chrono>
#include <cstdio>
#include <filesystem>
#include <fstream>
#include <list>
#include <sstream>

#include "jni_bridge.h"

namespace fs = std::filesystem;

namespace tp {

// The core, the job list and the bridge are never destroyed: background threads may still run while the
// process exits (a JVM exit runs the library's static destructors).
Core& core() {
    static Core* instance = new Core();
    return *instance;
}

std::vector<std::pair<std::string, ModuleInit>>& modules() {
    static auto* list = new std::vector<std::pair<std::string, ModuleInit>>();
    return *list;
}

ModuleRegistrar::ModuleRegistrar(const char* name, ModuleInit init) { modules().emplace_back(name, init); }

void logInfo(const std::string& text) { std::fprintf(stderr, "[toneprint-core] %s\n", text.c_str()); }

std::string readFile(const std::string& path, bool* ok) {
    std::ifstream in(path, std::ios::binary);
    if (!in) {
        if (ok) *ok = false;
        return {};
    }
    std::ostringstream ss;
    ss << in.rdbuf();
    if (ok) *ok = !in.bad();
    return ss.str();
}

std::string lower(std::string s) {
    for (auto& ch : s) ch = static_cast<char>(std::tolower(static_cast<unsigned char>(ch)));
    return s;
}

std::string trim(const std::string& s) {
    size_t a = s.find_first_not_of(" \t\r\n"), b = s.find_last_not_of(" \t\r\n");
    return a == std::string::npos ? std::string() : s.substr(a, b - a + 1);
}

size_t utf8Length(const std::string& s) {
    size_t n = 0;
    for (unsigned char ch : s)
        if ((ch & 0xC0) != 0x80) ++n;  // not a continuation byte
    return n;
}

bool writeFileAtomic(const std::string& path, const std::string& data) {
    std::error_code ec;
    fs::create_directories(fs::path(path).parent_path(), ec);
    const std::string tmp = path + ".tmp";
    {
        std::ofstream out(tmp, std::ios::binary | std::ios::trunc);
        if (!out) return false;
        out << data;
        if (!out.good()) return false;
    }
    fs::rename(tmp, path, ec);
    return !ec;
}

// ---------------------------------------------------------------------------------------------------------
// settings

json UserSettings::toJson() const {
    return json{{"AllGuitarOrBass", allGuitarOrBass},
                {"ByArtistOrProduct", byArtistOrProduct},
                {"BeamingWizardWanted", beamingWizardWanted},
                {"WhatsNewDismissedVersion", whatsNewDismissedVersion}};
}

UserSettings UserSettings::fromJson(const json& j) {
    UserSettings s;
    if (!j.is_object()) return s;
    std::string a = j.value("AllGuitarOrBass", s.allGuitarOrBass);
    if (a == "All" || a == "Guitar" || a == "Bass") s.allGuitarOrBass = a;
    std::string b = j.value("ByArtistOrProduct", s.byArtistOrProduct);
    if (b == "ByArtist" || b == "ByProduct") s.byArtistOrProduct = b;
    if (j.contains("BeamingWizardWanted") && j["BeamingWizardWanted"].is_boolean())
        s.beamingWizardWanted = j["BeamingWizardWanted"].get<bool>();
    s.whatsNewDismissedVersion = j.value("WhatsNewDismissedVersion", std::string());
    return s;
}

// ---------------------------------------------------------------------------------------------------------
// error state (read by the loading screen's timer thread)

void Core::setError(const std::string& text) {
    std::lock_guard<std::mutex> l(errorMutex_);
    errorString_ = text;
    error = true;
}

void Core::clearError() {
    std::lock_guard<std::mutex> l(errorMutex_);
    errorString_.clear();
    error = false;
}

std::string Core::errorString() {
    std::lock_guard<std::mutex> l(errorMutex_);
    return errorString_;
}

// ---------------------------------------------------------------------------------------------------------
// reset

namespace {
struct Job {
    std::thread thread;
    std::shared_ptr<std::atomic<bool>> done;
};
std::list<Job>& jobList() {
    static auto* list = new std::list<Job>();
    return *list;
}
}  // namespace

void Core::reset() {
    // Cancel and join the jobs of the previous generation without holding the core lock (they may wait on it).
    generation_.fetch_add(1);
    {
        std::lock_guard<std::mutex> l(sleepMutex_);
    }
    sleepCv_.notify_all();
    std::list<Job> old;
    {
        std::lock_guard<std::mutex> l(jobsMutex_);
        old.swap(jobList());
    }
    for (auto& j : old)
        if (j.thread.joinable()) j.thread.join();

    auto l = lock();
    filesDir.clear();
    cloudDir.clear();
    publicBuild = true;
    cloudDelayMs = 0;
    pedalAtStart.clear();
    pedalFirmware.clear();
    cacheReady = false;
    onlineDone = false;
    clearError();
    content = Content();
    settings = UserSettings();
    pending = UserSettings();
    favorites.clear();
    activatedBetaProducts.clear();
    selected = Selection();
    device.reset();
    inBoardMode = false;
    for (auto& p : paths) p.clear();
    currentTab = Tab::Library;
    hooks = Hooks();
    events = Events();
    extensions_.clear();
    installDefaultTabs();
}

void Core::runModules() {
    auto l = lock();
    for (auto& m : modules()) m.second(*this);
}

void Core::runInBackground(const std::string& name, std::function<void(uint64_t)> job) {
    const uint64_t gen = generation_.load();
    auto done = std::make_shared<std::atomic<bool>>(false);
    std::lock_guard<std::mutex> l(jobsMutex_);
    // Reap the jobs that have finished.
    for (auto it = jobList().begin(); it != jobList().end();) {
        if (it->done->load()) {
            if (it->thread.joinable()) it->thread.join();
            it = jobList().erase(it);
        } else {
            ++it;
        }
    }
    jobList().push_back(Job{std::thread([name, job = std::move(job), gen, done] {
                                jni::ScopedAttach attach;
                                try {
                                    job(gen);
                                } catch (const std::exception& e) {
                                    logInfo(name + " failed: " + e.what());
                                }
                                done->store(true);
                            }),
                            done});
}

bool Core::sleepMs(uint64_t gen, int ms) {
    if (ms <= 0) return !cancelled(gen);
    std::unique_lock<std::mutex> l(sleepMutex_);
    sleepCv_.wait_for(l, std::chrono::milliseconds(ms), [&] { return cancelled(gen); });
    return !cancelled(gen);
}

// ---------------------------------------------------------------------------------------------------------
// local state

json Core::loadJson(const std::string& name, const json& fallback) const {
    if (filesDir.empty()) return fallback;
    bool ok = false;
    std::string text = readFile(filesDir + "/" + name, &ok);
    if (!ok) return fallback;
    json j = json::parse(text, nullptr, false);
    if (j.is_discarded()) {
        logInfo(name + " is not valid JSON; ignored");
        return fallback;
    }
    return j;
}

bool Core::saveJson(const std::string& name, const json& value) const {
    if (filesDir.empty()) return false;
    bool ok = writeFileAtomic(filesDir + "/" + name, value.dump(2));
    if (!ok) logInfo("could not write " + filesDir + "/" + name);
    return ok;
}

void Core::loadLocalState() {
    auto l = lock();
    settings = UserSettings::fromJson(loadJson("settings.json", json::object()));
    pending = settings;
    favorites.clear();
    json fav = loadJson("favorites.json", json::object());
    for (const auto& id : fav.value("favorites", json::array()))
        if (id.is_string() && !isFavorite(id.get<std::string>())) favorites.push_back(id.get<std::string>());
    const std::string cacheDir = filesDir + "/cloud-cache";
    bool ok = false;
    std::string text = filesDir.empty() ? std::string() : readFile(cacheDir + "/content.json", &ok);
    if (ok) {
        try {
            content = Content::parse(json::parse(text), cacheDir);
        } catch (const std::exception& e) {
            content = Content();
            setError(std::string("The saved TonePrints could not be read (") + e.what() + ")");
        }
    }
    cacheReady = true;
}

void Core::saveSettings() { saveJson("settings.json", settings.toJson()); }

void Core::saveFavorites() { saveJson("favorites.json", json{{"favorites", favorites}}); }

bool Core::isFavorite(const std::string& id) const {
    for (const auto& f : favorites)
        if (f == id) return true;
    return false;
}

bool Core::addFavorite(const std::string& id) {
    if (id.empty() || isFavorite(id)) return false;
    favorites.push_back(id);
    saveFavorites();
    return true;
}

bool Core::removeFavorite(const std::string& id) {
    for (auto it = favorites.begin(); it != favorites.end(); ++it) {
        if (*it == id) {
            favorites.erase(it);
            saveFavorites();
            return true;
        }
    }
    return false;
}

// ---------------------------------------------------------------------------------------------------------
// content queries

bool Core::productVisible(const Product& p) const {
    if (settings.allGuitarOrBass == "Guitar") return p.instrument == "guitar";
    if (settings.allGuitarOrBass == "Bass") return p.instrument == "bass";
    return true;
}

const Product* Core::connectedProduct() const { return device ? content.productByModel(device->modelId()) : nullptr; }

std::string Core::imagePath(const std::string& rel) const {
    if (rel.empty() || rel[0] == '/') return rel;
    if (content.baseDir.empty()) return rel;
    return content.baseDir + "/" + rel;
}

// ---------------------------------------------------------------------------------------------------------
// selection and the TonePrint JSON

void Core::selectToneprint(const std::string& id, int productId) {
    selected.toneprintId = id;
    selected.productId = productId;
    if (const Toneprint* t = content.toneprint(id)) {
        if (productId < 0 || !t->servesProduct(productId)) {
            // A TonePrint for several products: the connected one if it serves it, else its first product.
            const Product* c = connectedProduct();
            selected.productId = (c && t->servesProduct(c->id)) ? c->id : t->products.front();
        }
    }
    for (auto& f : events.toneprintSelected) f(*this, selected);
}

namespace {
std::string productLabel(const Product& p, int effectId) {
    if (p.multiEffect)
        if (const Effect* e = p.effect(effectId)) return p.name + " \u00b7 " + e->name;
    return p.name;
}
}  // namespace

json Core::toneprintRow(const Toneprint& t, int productId, int effectId, const std::string& browse, bool multiple) {
    const Product* p = content.product(productId);
    if (!p) p = content.product(t.products.front());
    // A single-effect product: its only effect. A multi-effect one: the TonePrint's effect (-1 for a complete
    // preset of all its effects, shown with the product's images).
    if (!p->multiEffect) effectId = p->effects.empty() ? -1 : p->effects.front().id;
    else if (effectId < 0) effectId = t.effectId;
    const Effect* e = p->effect(effectId);
    const Artist* a = content.artist(t.artistId);
    bool connected = false;
    for (int pid : (multiple ? t.products : std::vector<int>{p->id}))
        if (const Product* q = content.product(pid)) connected = connected || productConnected(*q);
    const bool disabled = connected && device && !device->effectAvailable(p->id, effectId);
    std::string productText;
    if (multiple) {
        for (int pid : t.products)
            if (const Product* q = content.product(pid))
                productText += (productText.empty() ? "" : " / ") + q->name;
    } else {
        productText = productLabel(*p, effectId);
    }
    const std::string artistName = a ? a->name : std::string();
    std::string secondary;
    if (browse == "ByProduct")
        secondary = t.isTemplate ? (e && p->multiEffect ? e->name + " template" : std::string("Template"))
                                 : artistName;
    else if (browse == "ByArtist")
        secondary = productText;
    else
        secondary = artistName.empty() ? productText : artistName + " \u00b7 " + productText;
    return json{
        {"Toneprint id", t.id},
        {"Artist id", t.artistId},
        {"Product id", p->id},
        {"Effect id", effectId},
        {"Product name", p->name},
        {"Product type", p->type},
        {"Product form type", p->formType},
        {"Primary text", t.name},
        {"Secondary text", secondary},
        {"Artist img", a ? imagePath(a->image) : std::string()},
        {"Effect icon", imagePath(e ? e->icon : p->image)},
        {"Effect pancake", imagePath(e ? e->pancake : p->pancake)},
        {"Product img", imagePath(p->image)},
        {"Product pancake", imagePath(p->pancake)},
        {"Can be edited", p->editable},
        {"Is for connected product", connected},
        {"Toneprint description", t.description},
        {"YouTube id", t.youtubeId},
        {"Artist biography", a ? a->biography : std::string()},
        {"Toneprint video description", t.videoDescription},
        {"Is favorite", isFavorite(t.id)},
        {"Select type image", imagePath(p->beamingWizardImage)},
        {"Select type text", p->beamingWizardText},
        {"Browse configuration", browse == "ByProduct" ? "ByProduct" : "ByArtist"},
        {"TonePrint effect disabled", disabled},
        {"TonePrint needs connection", !p->beamable},
        {"Is multiple", multiple},
        {"Is multieffect", p->multiEffect},
        {"Is multieffect version", t.multiEffectVersion},
    };
}

std::optional<json> Core::toneprintItem(const Selection& s) {
    if (s.toneprintId.empty()) return std::nullopt;
    if (const Toneprint* t = content.toneprint(s.toneprintId)) {
        // The detail view's subheader names artist and product; browse mode as the library is browsed.
        json item = toneprintRow(*t, s.productId, -1, "Detail", false);
        item["Browse configuration"] = settings.byArtistOrProduct;
        return item;
    }
    if (hooks.resolveToneprintItem) return hooks.resolveToneprintItem(*this, s);
    return std::nullopt;
}

}  // namespace tp
