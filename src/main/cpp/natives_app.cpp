// JNI functions of the app's start and settings: MainActivity, SettingsFragment, WhatsNewInThisVersionDialog,
// DownloadAndUpdatePublicContentDialog, ListFragment. Thin wrappers over the core (core.h).
//
// System properties read by setAppContext():
//   toneprint.cloud         folder of the cloud stand-in (stubs/cloud); unset, missing or unreadable = offline
//   toneprint.publicBuild   "false" = an internal (non-public) build: clean database and beta download instead of
//                           the manual download; anything else = public build
//   toneprint.cloudDelayMs  simulated server latency before the start-up sync and a download (default 0)
//   toneprint.pedal         the product (modelId or name) whose pedal stand-in is plugged in at start; unset = none
//   toneprint.pedalFirmware firmware version of that pedal (default: the stand-in model's current firmware)
#include <jni.h>

#include <cstdlib>
#include <filesystem>

#include "cloud.h"
#include "core.h"
#include "jni_bridge.h"

using namespace tp;
namespace fs = std::filesystem;

namespace {

jstring str(JNIEnv* env, const std::string& s) { return jni::toJ(env, s); }

std::string deviceText(const std::function<std::string(const Device&)>& get) {
    auto l = core().lock();
    return core().device ? get(*core().device) : std::string("Not connected");
}

}  // namespace

extern "C" {

// ---------------------------------------------------------------------------------------------------------
// MainActivity

JNIEXPORT void JNICALL Java_com_jalnelio_toneprint_MainActivity_setAppContext(JNIEnv* env, jobject thiz) {
    Core& c = core();
    c.reset();                       // native globals outlive an activity (and a Robolectric test)
    jni::attachActivity(env, thiz);  // after the reset: no job of the previous core is left to post
    const std::string filesDir = jni::activityFilesDir(env);
    bool cloudSet = false;
    std::string cloudDir = jni::systemProperty(env, "toneprint.cloud", &cloudSet);
    const std::string publicBuild = jni::systemProperty(env, "toneprint.publicBuild");
    const std::string delay = jni::systemProperty(env, "toneprint.cloudDelayMs");
    const std::string pedal = jni::systemProperty(env, "toneprint.pedal");
    const std::string pedalFirmware = jni::systemProperty(env, "toneprint.pedalFirmware");
    if (!cloudDir.empty()) {
        std::error_code ec;
        fs::path abs = fs::absolute(fs::path(cloudDir), ec);
        if (!ec) cloudDir = abs.lexically_normal().string();
        while (cloudDir.size() > 1 && cloudDir.back() == '/') cloudDir.pop_back();
    }
    {
        auto l = c.lock();
        c.filesDir = filesDir;
        c.cloudDir = cloudDir;
        c.publicBuild = publicBuild != "false";
        c.cloudDelayMs = std::max(0, std::atoi(delay.c_str()));
        c.pedalAtStart = pedal;
        c.pedalFirmware = pedalFirmware;
    }
    if (filesDir.empty()) c.setError("The app's files folder is not available: nothing is saved");
    c.loadLocalState();
    c.runModules();
    cloud::startSync(c);
}

JNIEXPORT jboolean JNICALL Java_com_jalnelio_toneprint_MainActivity_getCacheReady(JNIEnv*, jobject) {
    return core().cacheReady ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_jalnelio_toneprint_MainActivity_updateDataOnlineDone(JNIEnv*, jobject) {
    return core().onlineDone ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_jalnelio_toneprint_MainActivity_getError(JNIEnv*, jobject) {
    return core().error ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jstring JNICALL Java_com_jalnelio_toneprint_MainActivity_getErrorString(JNIEnv* env, jobject) {
    return str(env, core().errorString());
}

JNIEXPORT jstring JNICALL Java_com_jalnelio_toneprint_MainActivity_getSoftwareVersion(JNIEnv* env, jobject) {
    return str(env, kAppVersion);
}

// ---------------------------------------------------------------------------------------------------------
// SettingsFragment

JNIEXPORT jstring JNICALL Java_com_jalnelio_toneprint_SettingsFragment_getUserSettingForSettingsPage(JNIEnv* env,
                                                                                                      jobject) {
    auto l = core().lock();
    json j{{"AllGuitarOrBass", core().pending.allGuitarOrBass},
           {"ByArtistOrProduct", core().pending.byArtistOrProduct}};
    return str(env, j.dump());
}

JNIEXPORT void JNICALL Java_com_jalnelio_toneprint_SettingsFragment_setUserSettingAllSorting(JNIEnv*, jobject) {
    auto l = core().lock();
    core().pending.allGuitarOrBass = "All";
}

JNIEXPORT void JNICALL Java_com_jalnelio_toneprint_SettingsFragment_setUserSettingGuitarSorting(JNIEnv*, jobject) {
    auto l = core().lock();
    core().pending.allGuitarOrBass = "Guitar";
}

JNIEXPORT void JNICALL Java_com_jalnelio_toneprint_SettingsFragment_setUserSettingBassSorting(JNIEnv*, jobject) {
    auto l = core().lock();
    core().pending.allGuitarOrBass = "Bass";
}

JNIEXPORT void JNICALL Java_com_jalnelio_toneprint_SettingsFragment_setUserSettingByArtistSorting(JNIEnv*, jobject) {
    auto l = core().lock();
    core().pending.byArtistOrProduct = "ByArtist";
}

JNIEXPORT void JNICALL Java_com_jalnelio_toneprint_SettingsFragment_setUserSettingByProductSorting(JNIEnv*, jobject) {
    auto l = core().lock();
    core().pending.byArtistOrProduct = "ByProduct";
}

// Applies what the settings page set and saves it. A change of what the library lists puts every tab back at
// its root (the levels below may no longer exist) and tells the UI to reload its lists.
JNIEXPORT void JNICALL Java_com_jalnelio_toneprint_SettingsFragment_commitUserSettings(JNIEnv*, jobject) {
    bool listsChanged;
    {
        auto l = core().lock();
        Core& c = core();
        listsChanged = !c.settings.listSettingsEqual(c.pending);
        c.settings.allGuitarOrBass = c.pending.allGuitarOrBass;
        c.settings.byArtistOrProduct = c.pending.byArtistOrProduct;
        c.saveSettings();
        if (listsChanged) c.resetAllToRoot();
        for (auto& f : c.events.settingsCommitted) f(c);
    }
    if (listsChanged) ui::call("refreshSearch");
}

JNIEXPORT jboolean JNICALL Java_com_jalnelio_toneprint_SettingsFragment_getBeamingWizardWanted(JNIEnv*, jobject) {
    auto l = core().lock();
    return core().settings.beamingWizardWanted ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_jalnelio_toneprint_SettingsFragment_setBeamingWizardWanted(JNIEnv*, jobject,
                                                                                           jboolean wanted) {
    auto l = core().lock();
    core().settings.beamingWizardWanted = core().pending.beamingWizardWanted = wanted == JNI_TRUE;
    core().saveSettings();
}

JNIEXPORT jstring JNICALL Java_com_jalnelio_toneprint_SettingsFragment_getSerialNumber(JNIEnv* env, jobject) {
    return str(env, deviceText([](const Device& d) { return d.serialNumber(); }));
}

JNIEXPORT jstring JNICALL Java_com_jalnelio_toneprint_SettingsFragment_getAvrSvnNumber(JNIEnv* env, jobject) {
    return str(env, deviceText([](const Device& d) { return d.firmwareBuild(); }));
}

JNIEXPORT jstring JNICALL Java_com_jalnelio_toneprint_SettingsFragment_getSoftwareVersion(JNIEnv* env, jobject) {
    return str(env, kAppVersion);
}

// The version of the public content in use, so the version row tells which TonePrints the app has.
JNIEXPORT jstring JNICALL Java_com_jalnelio_toneprint_SettingsFragment_getSoftwareVersionInfo(JNIEnv* env, jobject) {
    auto l = core().lock();
    const std::string& v = core().content.version;
    return str(env, v.empty() ? std::string() : "TonePrints " + v);
}

JNIEXPORT jstring JNICALL Java_com_jalnelio_toneprint_SettingsFragment_getAppBuild(JNIEnv* env, jobject) {
    return str(env, kAppBuild);
}

JNIEXPORT jstring JNICALL Java_com_jalnelio_toneprint_SettingsFragment_getAppBuildInfo(JNIEnv* env, jobject) {
    auto l = core().lock();
    return str(env, core().publicBuild ? std::string() : std::string("internal build"));
}

JNIEXPORT jstring JNICALL Java_com_jalnelio_toneprint_SettingsFragment_getPrivacyPolicyURL(JNIEnv* env, jobject) {
    auto l = core().lock();
    auto it = core().content.urls.find("privacyPolicy");
    return str(env, it != core().content.urls.end() && !it->second.empty() ? it->second : kDefaultPrivacyPolicyUrl);
}

// Android's Bluetooth MIDI pairing dialog; the pedal stand-in (stubs/device) installs hooks.openBLEPairing, which
// pairs (connects) the pedal on the desk, else one of the toneprint.pedal product, else a default one.
JNIEXPORT void JNICALL Java_com_jalnelio_toneprint_SettingsFragment_openBLEPairingDialog(JNIEnv*, jobject) {
    std::function<void(Core&)> hook;
    {
        auto l = core().lock();
        hook = core().hooks.openBLEPairing;
    }
    if (hook) {
        auto l = core().lock();
        hook(core());
    } else {
        logInfo("openBLEPairingDialog: no Bluetooth MIDI device to pair with");
    }
}

JNIEXPORT jboolean JNICALL Java_com_jalnelio_toneprint_SettingsFragment_isThisBuiltOnMasterBranchAndAPublicVersion(
    JNIEnv*, jobject) {
    auto l = core().lock();
    return core().publicBuild ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_jalnelio_toneprint_SettingsFragment_downloadAndUpdateActivatedBetaContent(JNIEnv*,
                                                                                                          jobject) {
    cloud::downloadActivatedBetaContent(core());
}

JNIEXPORT jobjectArray JNICALL
Java_com_jalnelio_toneprint_SettingsFragment_getAllProductNamesWithActivatedBetaKeys(JNIEnv* env, jobject) {
    std::vector<std::string> names;
    {
        auto l = core().lock();
        names = core().activatedBetaProducts;
    }
    return jni::toJStringArray(env, names);
}

// Clean database (internal builds only; public builds have no such button).
JNIEXPORT void JNICALL Java_com_jalnelio_toneprint_SettingsFragment_refreshPublicContent(JNIEnv*, jobject) {
    {
        auto l = core().lock();
        if (core().publicBuild) {
            logInfo("refreshPublicContent: not available in a public build");
            return;
        }
    }
    cloud::cleanAndDownload(core());
}

// ---------------------------------------------------------------------------------------------------------
// WhatsNewInThisVersionDialog, DownloadAndUpdatePublicContentDialog, ListFragment

JNIEXPORT void JNICALL
Java_com_jalnelio_toneprint_WhatsNewInThisVersionDialog_setShouldShowWhatsNewInThisVersionPopupKey(JNIEnv*, jobject,
                                                                                                    jboolean show) {
    auto l = core().lock();
    Core& c = core();
    c.settings.whatsNewDismissedVersion = show == JNI_TRUE ? std::string() : std::string(kAppVersion);
    c.pending.whatsNewDismissedVersion = c.settings.whatsNewDismissedVersion;
    c.saveSettings();
}

JNIEXPORT void JNICALL
Java_com_jalnelio_toneprint_DownloadAndUpdatePublicContentDialog_downloadAndUpdatePublicContent(JNIEnv*, jobject) {
    cloud::downloadPublicContent(core());
}

// Names of the board-type products of the content (the Boards page's guide names them).
JNIEXPORT jobjectArray JNICALL Java_com_jalnelio_toneprint_ListFragment_getBoardProductNames(JNIEnv* env, jobject) {
    std::vector<std::string> names;
    {
        auto l = core().lock();
        for (const Product& p : core().content.products)
            if (p.board) names.push_back(p.name);
    }
    return jni::toJStringArray(env, names);
}

}  // extern "C"
