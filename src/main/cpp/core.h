// TonePrint native core: the one shared object behind every JNI function of the app.
//
// Layout of src/main/cpp (besides these, each module has its own .cpp files, see "Extending the core" below):
//   core.h / core.cpp        the Core object: state, reset, settings, favourites, selection, persistence,
//                            module registry, background jobs
//   jni_bridge.h / .cpp      JNI plumbing: JavaVM, strings, system properties, calls into MainActivity on the
//                            main thread (directly or posted through com.roli.juce.Java.postMessage)
//   content.h / content.cpp  the public content (products, effects, artists, TonePrints) read from the cloud
//                            stand-in or from the local cache
//   navigation.cpp           the five tabs' navigation stacks and the list / item JSON the UI parses
//   cloud.cpp                sync at start, manual download, clean-and-redownload, what's new
//   natives_*.cpp            the JNI functions (thin wrappers)
//
// Extending the core (pedal, editor, user TonePrints, boards):
//   * Put the code in a new .cpp file and register it with TONEPRINT_MODULE(name) { ... }. The body runs at
//     every reset (MainActivity.setAppContext) on a fresh core, after the settings and content cache are loaded:
//     install tab providers (core.tabs[...]), hooks (core.hooks...), subscribe to events (core.events...).
//   * Keep module state inside the core with core.ext<T>("key") so that a reset wipes it.
//   * Persist with core.loadJson("name.json") / core.saveJson("name.json", json) (the app's files dir).
//   * The pedal is core.device (null = not connected). A device transport (the stand-in: stubs/device) connects,
//     disconnects and reports through device.h, which sets core.device and calls onMidiDeviceConnected etc.;
//     send commands with core.device->... (core.h Device) and handle the answers in events.deviceReported.
//   * Call Kotlin with ui::call(...) from any thread; it runs on the main thread (at once when the caller is the
//     main thread, so Kotlin may call back into the core: the core's mutex is recursive).
//   * Threads: use core.runInBackground(name, job) (attached to the JVM, joined and cancelled at a reset; check
//     core.cancelled(gen) before touching the core, sleep with core.sleepMs). Any other native thread that calls
//     ui::call must hold a jni::ScopedAttach.
//   * The JNI functions are extern "C" Java_com_jalnelio_toneprint_<Class>_<method>(JNIEnv*, jobject, ...): take
//     core().lock() while reading or changing state, convert with jni::toStd / jni::toJ.
#pragma once

#include <array>
#include <atomic>
#include <condition_variable>
#include <functional>
#include <map>
#include <memory>
#include <mutex>
#include <optional>
#include <string>
#include <thread>
#include <vector>

#include <nlohmann/json.hpp>

#include "content.h"

namespace tp {

using json = nlohmann::json;

// App identity (what the settings page and the loading screen show).
constexpr const char* kAppVersion = "2.7.0";
constexpr const char* kAppBuild = "0412";
constexpr const char* kDefaultPrivacyPolicyUrl = "https://vendor.example/legal/privacy-policy";

// Page order of the carousel (ListType / ViewPagerAdapter).
enum class Tab { User = 0, Library = 1, Templates = 2, Favorites = 3, Boards = 4 };
constexpr int kTabCount = 5;

// Content types of the lists the UI parses (ViewController.parseJSONToArray, ListAdapter).
namespace ctype {
constexpr const char* Products = "Product list items";
constexpr const char* Artists = "Artist list items";
constexpr const char* Effects = "Effect list items";
constexpr const char* Toneprints = "Toneprint list items";
constexpr const char* UserToneprints = "User Toneprint list items";
constexpr const char* Boards = "Boards list items";
constexpr const char* ToneprintItem = "Toneprint item";
constexpr const char* BoardItem = "Board item";
}  // namespace ctype

// One level below a tab's root: what the row that opened it stood for.
struct NavLevel {
    std::string kind;    // "product", "effect", "artist", or a module's own kind
    std::string id;      // artist id / board id / ... (string keys)
    int productId = -1;  // product context
    int effectId = -1;   // effect context
    int yPos = 0;        // scroll position the UI reported with rowSelected
};

// A list (or a single item) as the UI parses it: {"Content type": T, "Items": [...]}.
struct ListResult {
    std::string contentType;
    json items = json::array();
    std::string dump() const { return json{{"Content type", contentType}, {"Items", items}}.dump(); }
};

// What selecting a row does.
struct RowAction {
    enum Kind { Descend, Item, Nothing } kind = Nothing;
    NavLevel level;    // Descend: the level to push
    ListResult item;   // Item: the single item to return (e.g. a "Toneprint item")
};

class Core;

// A tab's content. path = the levels below the root (empty = root).
struct TabProvider {
    virtual ~TabProvider() = default;
    virtual ListResult list(Core& core, const std::vector<NavLevel>& path) = 0;
    virtual RowAction select(Core& core, const std::vector<NavLevel>& path, int row) = 0;
};

// The connected pedal (its stand-in: stubs/device). core.device == nullptr: nothing connected.
// Serial number and firmware are what the pedal has reported so far (empty until then). Commands return at once
// and send a message to the pedal; it answers later, from its own thread, through device.h (device::report), never
// inside the command call. A pedal that is not ready (play mode, preset selector off a user slot, unplugged)
// answers "ok": false or not at all. The commands have a default body that does nothing.
struct Device {
    virtual ~Device() = default;
    virtual int modelId() const = 0;                    // the product's "modelId" in the content
    virtual std::string serialNumber() const = 0;
    virtual std::string firmwareBuild() const = 0;      // shown as the build row of the settings page
    virtual std::string firmwareVersion() const { return {}; }  // dotted, compared with "requiredFirmware"
    virtual int userSlotCount() const = 0;              // user TonePrint slots (preset selector positions)
    virtual bool presetIsOnUserSlot(int preset) const = 0;
    virtual bool effectAvailable(int /*productId*/, int /*effectId*/) const { return true; }
    // TonePrint data (device::toneprintData): {"id", "name", "productId", "modelId", "effectId",
    // "multiEffectVersion", "values", "modifiers"}.
    virtual void sendToneprint(const json& /*toneprint*/) {}   // into the edit buffer; answer "toneprintSet"
    virtual void storeToneprint(const json& /*toneprint*/) {}  // into the current user slot; answer "stored"
    // The editor (editor.h): the edit buffer changed live, no answer. {"values", "modifiers"} as in toneprintData.
    virtual void setEditBuffer(const json& /*valuesAndModifiers*/) {}
    virtual void setParameter(int /*effect*/, int /*parameter*/, int /*value*/) {}
    virtual void setModifiers(const json& /*modifiers*/) {}
    // Product settings: answer "panel" with the fields that changed ({status} / {adc}; editor_pedal.cpp).
    virtual void toggleStatusParameter(int /*index*/) {}
    virtual void calibrateExpressionPedal(bool /*max*/) {}  // the pedal's position now is the heel (false) / toe end
    // Boards of a board-type pedal (boards.h): enterBoardMode answers "boardMode" {signalChain, total}, then one
    // "board" {seq, total, position, board} per board memory position; the others change the pedal, no answer.
    virtual void enterBoardMode() {}
    virtual void leaveBoardMode() {}
    virtual void renameBoard(const std::string& /*boardId*/, const std::string& /*name*/) {}
    virtual void moveBoard(const std::string& /*boardId*/, int /*from*/, int /*to*/) {}
    virtual void swapBoards(const std::string& /*boardId*/, int /*index1*/, int /*index2*/) {}
};

// A message from the connected pedal (device::report): "identity" {serial, firmware, build, preset, edit} right
// after it connects, "preset" {value}, "mode" {edit}, "toneprintSet" {ok, id}, "stored" {ok, slot, id}; the modules
// add their own kinds and handle them in events.deviceReported.
struct DeviceReport {
    std::string what;
    json data = json::object();
};

// The selected TonePrint (the one the detail view shows; favourites act on it).
struct Selection {
    std::string toneprintId;  // empty: none
    int productId = -1;       // product it was selected for (a TonePrint may serve several products)
};

// Hooks that the modules fill; all optional.
struct Hooks {
    // Toneprint item for an id the public content does not know (user TonePrints: 32-character ids).
    std::function<std::optional<json>(Core&, const Selection&)> resolveToneprintItem;
    std::function<void(Core&)> openBLEPairing;           // SettingsFragment.openBLEPairingDialog
    std::function<void(Core&)> enterBoardMode;           // ViewController.enterBoardMode
    std::function<void(Core&)> leaveBoardMode;           // ViewController.leaveBoardMode
    std::function<std::string(Core&)> emptyContentViewMessage;  // overrides the core's text when it returns non-empty
    // "values" / "modifiers" of a TonePrint as the pedal gets them (the editor's edit buffer); unset or null: what
    // the TonePrint's own JSON holds (device::toneprintData).
    std::function<json(Core&, const Selection&)> toneprintValues;
    // The phone's speaker: plays a beamed frame (device::encodeBeamFrame) once beaming has taken its time; the pedal
    // stand-in listens to it.
    std::function<void(Core&, const std::string& frame)> audioOut;
};

// Observers; all run with the core locked, on the thread that caused the event. Do not block in them.
struct Events {
    std::vector<std::function<void(Core&, const Selection&)>> toneprintSelected;  // row tap / setSelectedToneprint
    std::vector<std::function<void(Core&, bool sendToPedal)>> detailRefreshed;    // refreshDetailView(send)
    std::vector<std::function<void(Core&)>> contentChanged;  // public content replaced (sync, download, clean)
    std::vector<std::function<void(Core&)>> contentCleaned;  // clean database: before the fresh download
    std::vector<std::function<void(Core&)>> settingsCommitted;
    std::vector<std::function<void(Core&)>> deviceConnected;     // core.device set (before onMidiDeviceConnected)
    std::vector<std::function<void(Core&)>> deviceDisconnected;  // core.device cleared (before onMidiDeviceDisconnected)
    std::vector<std::function<void(Core&, Device&, const DeviceReport&)>> deviceReported;  // after the core's own handling
};

struct UserSettings {
    std::string allGuitarOrBass = "All";        // All | Guitar | Bass
    std::string byArtistOrProduct = "ByProduct";  // ByArtist | ByProduct
    bool beamingWizardWanted = true;
    std::string whatsNewDismissedVersion;        // "don't show again" ticked for this app version
    json toJson() const;
    static UserSettings fromJson(const json& j);
    bool listSettingsEqual(const UserSettings& o) const {
        return allGuitarOrBass == o.allGuitarOrBass && byArtistOrProduct == o.byArtistOrProduct;
    }
};

class Core {
public:
    // ---- locking: every native wrapper holds this while it reads or changes state ----
    std::recursive_mutex mutex;
    std::unique_lock<std::recursive_mutex> lock() { return std::unique_lock<std::recursive_mutex>(mutex); }

    // ---- configuration (setAppContext) ----
    std::string filesDir;        // the app's files dir
    std::string cloudDir;        // system property toneprint.cloud (empty = offline)
    bool publicBuild = true;     // system property toneprint.publicBuild ("false" = internal build)
    int cloudDelayMs = 0;        // system property toneprint.cloudDelayMs: simulated server latency
    std::string pedalAtStart;    // system property toneprint.pedal: product (modelId or name) plugged in at start
    std::string pedalFirmware;   // system property toneprint.pedalFirmware: its firmware version (empty: current)

    // ---- loading state (polled by the loading screen's timer thread) ----
    std::atomic<bool> cacheReady{false};
    std::atomic<bool> onlineDone{false};
    std::atomic<bool> error{false};
    void setError(const std::string& text);
    void clearError();
    std::string errorString();

    // ---- data ----
    Content content;                    // public content in use (cache or last sync)
    UserSettings settings;              // committed (persisted)
    UserSettings pending;               // what the settings page has set, applied by commitUserSettings
    std::vector<std::string> favorites; // TonePrint ids, in the order they were added
    std::vector<std::string> activatedBetaProducts;  // the cloud stand-in never activates beta keys
    Selection selected;
    std::shared_ptr<Device> device;     // nullptr: no pedal connected
    bool inBoardMode = false;

    // ---- navigation ----
    std::array<std::unique_ptr<TabProvider>, kTabCount> tabs;
    std::array<std::vector<NavLevel>, kTabCount> paths;
    Tab currentTab = Tab::Library;
    ListResult navigateTab(Tab tab);           // makes tab current, returns its current level
    ListResult rowSelected(int row, int yPos); // descends, or returns a single item
    ListResult navigateBack();                 // up one level (stays at the root)
    void resetAllToRoot();
    ListResult currentList();

    Hooks hooks;
    Events events;

    // ---- reset (setAppContext) ----
    void reset();                 // joins background jobs, clears everything (modules' state too)
    void runModules();            // runs every TONEPRINT_MODULE body (after loadLocalState)
    uint64_t generation() const { return generation_.load(); }

    // ---- settings / favourites ----
    void loadLocalState();        // settings, favourites, content cache
    void saveSettings();
    void saveFavorites();
    bool isFavorite(const std::string& id) const;
    bool addFavorite(const std::string& id);      // true if the list changed
    bool removeFavorite(const std::string& id);
    bool whatsNewShouldShow() const { return settings.whatsNewDismissedVersion != kAppVersion; }

    // ---- content queries ----
    bool productVisible(const Product& p) const;   // All / Guitar / Bass
    int connectedModelId() const { return device ? device->modelId() : -1; }
    bool productConnected(const Product& p) const { return device && p.modelId == device->modelId(); }
    const Product* connectedProduct() const;
    std::string imagePath(const std::string& rel) const;  // absolute path for Glide / setImageURI
    bool browseByArtist() const { return settings.byArtistOrProduct == "ByArtist"; }

    // ---- selection and items ----
    void selectToneprint(const std::string& id, int productId = -1);
    std::optional<json> toneprintItem(const Selection& s);   // "Toneprint item" JSON, nullopt if unknown
    json toneprintRow(const Toneprint& t, int productId, int effectId, const std::string& browse, bool multiple);

    // ---- persistence helpers for every module ----
    json loadJson(const std::string& name, const json& fallback = json()) const;  // files dir
    bool saveJson(const std::string& name, const json& value) const;

    // ---- module state that a reset wipes ----
    template <class T> T& ext(const std::string& key) {
        auto& slot = extensions_[key];
        if (!slot) slot = std::make_shared<T>();
        return *std::static_pointer_cast<T>(slot);
    }

    // ---- background jobs (attached to the JVM; joined at reset) ----
    void runInBackground(const std::string& name, std::function<void(uint64_t generation)> job);
    bool cancelled(uint64_t gen) const { return gen != generation_.load(); }
    bool sleepMs(uint64_t gen, int ms);   // false when the core was reset meanwhile
    std::mutex cloudMutex;                // one cloud job at a time

private:
    std::atomic<uint64_t> generation_{1};
    std::mutex errorMutex_;
    std::string errorString_;
    std::map<std::string, std::shared_ptr<void>> extensions_;
    std::mutex jobsMutex_;
    std::vector<std::thread> jobs_;
    std::mutex sleepMutex_;
    std::condition_variable sleepCv_;
    void installDefaultTabs();
};

Core& core();

// ---- module registry ----
using ModuleInit = void (*)(Core&);
struct ModuleRegistrar {
    ModuleRegistrar(const char* name, ModuleInit init);
};
std::vector<std::pair<std::string, ModuleInit>>& modules();

#define TONEPRINT_MODULE(name)                                                   \
    static void toneprint_module_##name(::tp::Core& core);                       \
    static ::tp::ModuleRegistrar toneprint_registrar_##name(#name, &toneprint_module_##name); \
    static void toneprint_module_##name([[maybe_unused]] ::tp::Core& core)

// ---- small helpers ----
std::string readFile(const std::string& path, bool* ok = nullptr);
bool writeFileAtomic(const std::string& path, const std::string& data);
std::string lower(std::string s);           // ASCII lower case
std::string trim(const std::string& s);     // without leading and trailing white space
size_t utf8Length(const std::string& s);    // characters, not bytes
void logInfo(const std::string& text);

}  // namespace tp
