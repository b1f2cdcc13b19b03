// JNI functions of the library screens: ViewController (navigation, detail view, favourites, connection state)
// and ToneprintView (the detail view's connection and beaming-wizard state). Thin wrappers over the core.
#include <jni.h>

#include "core.h"
#include "device.h"
#include "jni_bridge.h"

using namespace tp;

namespace {

jstring str(JNIEnv* env, const std::string& s) { return jni::toJ(env, s); }

void emptyTextCheck(Core& c);

// Runs f (which returns a list) under the core lock; a failure gives an empty list of the given type.
template <class F>
jstring listCall(JNIEnv* env, const char* fallbackType, F&& f) {
    std::string out;
    try {
        auto l = core().lock();
        out = f(core()).dump();
        emptyTextCheck(core());
    } catch (const std::exception& e) {
        logInfo(std::string("list failed: ") + e.what());
        out = ListResult{fallbackType}.dump();
    }
    return str(env, out);
}

// Favourites: public TonePrints only (user TonePrints, 32-character ids, have no heart).
void changeFavorite(bool add) {
    bool changed = false;
    {
        auto l = core().lock();
        const std::string id = core().selected.toneprintId;
        if (!id.empty() && id.size() != 32)
            changed = add ? core().addFavorite(id) : core().removeFavorite(id);
    }
    if (changed) ui::call("favoriteListChanged");
}

std::string emptyContentViewMessage(Core& c) {
    if (c.hooks.emptyContentViewMessage) {
        std::string text = c.hooks.emptyContentViewMessage(c);
        if (!text.empty()) return text;
    }
    if (c.content.empty())
        return c.publicBuild ? "No TonePrints yet. Go online and download them in Settings > Download TonePrints."
                             : "No TonePrints yet. Go online and clean the database in Settings to download them.";
    if (c.device) {
        const Product* p = c.connectedProduct();
        return "Connected to " + (p ? p->name : std::string("a TonePrint pedal")) +
               ". Pick one of its TonePrints to send it to the pedal.";
    }
    return "Pick a TonePrint to see it here. Connect your pedal to store TonePrints in it.";
}

// ViewController.updateNoToneprintText shows getEmptyContentViewMessage() under the lists; onGroupChange with an
// action other than 0, 1, 2 makes it read the text again. Posted whenever the text differs from the one it last
// read: at start (once the lists load), and as the content, the pedal or its reports change it.
constexpr int kUpdateEmptyContentText = 3;

std::string& emptyTextShown(Core& c) { return c.ext<std::string>("library.emptyTextShown"); }

void emptyTextCheck(Core& c) {
    if (emptyContentViewMessage(c) != emptyTextShown(c)) ui::post("onGroupChange", "(I)V", {kUpdateEmptyContentText});
}

}  // namespace

extern "C" {

// ---------------------------------------------------------------------------------------------------------
// ViewController: navigation

JNIEXPORT jstring JNICALL Java_com_jalnelio_toneprint_ViewController_navigateUserButtonPressed(JNIEnv* env, jobject) {
    return listCall(env, ctype::UserToneprints, [](Core& c) { return c.navigateTab(Tab::User); });
}

JNIEXPORT jstring JNICALL Java_com_jalnelio_toneprint_ViewController_navigateLibraryButtonPressed(JNIEnv* env,
                                                                                                  jobject) {
    return listCall(env, ctype::Products, [](Core& c) { return c.navigateTab(Tab::Library); });
}

JNIEXPORT jstring JNICALL Java_com_jalnelio_toneprint_ViewController_navigateTemplatesButtonPressed(JNIEnv* env,
                                                                                                    jobject) {
    return listCall(env, ctype::Products, [](Core& c) { return c.navigateTab(Tab::Templates); });
}

JNIEXPORT jstring JNICALL Java_com_jalnelio_toneprint_ViewController_navigateFavoritesButtonPressed(JNIEnv* env,
                                                                                                    jobject) {
    return listCall(env, ctype::Toneprints, [](Core& c) { return c.navigateTab(Tab::Favorites); });
}

JNIEXPORT jstring JNICALL Java_com_jalnelio_toneprint_ViewController_navigateBoardsButtonPressed(JNIEnv* env,
                                                                                                 jobject) {
    return listCall(env, ctype::Boards, [](Core& c) { return c.navigateTab(Tab::Boards); });
}

JNIEXPORT jstring JNICALL Java_com_jalnelio_toneprint_ViewController_rowSelected(JNIEnv* env, jobject, jint row,
                                                                                 jint yPos) {
    return listCall(env, ctype::Toneprints, [&](Core& c) { return c.rowSelected(row, yPos); });
}

JNIEXPORT jstring JNICALL Java_com_jalnelio_toneprint_ViewController_navigateBackButtonPressed(JNIEnv* env, jobject) {
    return listCall(env, ctype::Toneprints, [](Core& c) { return c.navigateBack(); });
}

JNIEXPORT void JNICALL Java_com_jalnelio_toneprint_ViewController_resetAllViewsToRoot(JNIEnv*, jobject) {
    auto l = core().lock();
    core().resetAllToRoot();
}

// ---------------------------------------------------------------------------------------------------------
// ViewController: detail view, selection, favourites

// The selected TonePrint as {"Content type":"Toneprint item","Items":[...]} (no items when none is selected or
// it is gone). sendToneprintToPedal is passed on to the pedal module (events.detailRefreshed).
JNIEXPORT jstring JNICALL Java_com_jalnelio_toneprint_ViewController_refreshDetailView(JNIEnv* env, jobject,
                                                                                       jboolean send) {
    return listCall(env, ctype::ToneprintItem, [&](Core& c) {
        for (auto& f : c.events.detailRefreshed) f(c, send == JNI_TRUE);
        ListResult r{ctype::ToneprintItem};
        if (auto item = c.toneprintItem(c.selected)) r.items.push_back(*item);
        return r;
    });
}

JNIEXPORT void JNICALL Java_com_jalnelio_toneprint_ViewController_setSelectedToneprint(JNIEnv* env, jobject,
                                                                                       jstring id) {
    const std::string toneprintId = jni::toStd(env, id);
    auto l = core().lock();
    core().selectToneprint(toneprintId);
}

JNIEXPORT void JNICALL Java_com_jalnelio_toneprint_ViewController_addToFavorites(JNIEnv*, jobject) {
    changeFavorite(true);
}

JNIEXPORT void JNICALL Java_com_jalnelio_toneprint_ViewController_removeFromFavorites(JNIEnv*, jobject) {
    changeFavorite(false);
}

JNIEXPORT jstring JNICALL Java_com_jalnelio_toneprint_ViewController_getEmptyContentViewMessage(JNIEnv* env, jobject) {
    std::string text;
    {
        auto l = core().lock();
        text = emptyTextShown(core()) = emptyContentViewMessage(core());
    }
    return str(env, text);
}

// ---------------------------------------------------------------------------------------------------------
// ViewController: connection state (device.cpp sets core().device)

JNIEXPORT jboolean JNICALL Java_com_jalnelio_toneprint_ViewController_connected(JNIEnv*, jobject) {
    auto l = core().lock();
    return core().device ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_com_jalnelio_toneprint_ViewController_getNoOfUserToneprintSlots(JNIEnv*, jobject) {
    auto l = core().lock();
    return core().device ? core().device->userSlotCount() : 0;
}

JNIEXPORT jboolean JNICALL
Java_com_jalnelio_toneprint_ViewController_getPresetSelectorValueIsOnUserTonePrintSlot(JNIEnv*, jobject, jint preset) {
    auto l = core().lock();
    return device::presetOnUserSlot(core(), preset) ? JNI_TRUE : JNI_FALSE;  // -1: as the pedal reported it
}

// The Boards page calls these as it opens and closes (leaveBoardMode also when nothing is connected); boards.cpp
// installs the hooks that talk to the pedal.
JNIEXPORT void JNICALL Java_com_jalnelio_toneprint_ViewController_enterBoardMode(JNIEnv*, jobject) {
    auto l = core().lock();
    core().inBoardMode = true;
    if (core().hooks.enterBoardMode) core().hooks.enterBoardMode(core());
}

JNIEXPORT void JNICALL Java_com_jalnelio_toneprint_ViewController_leaveBoardMode(JNIEnv*, jobject) {
    auto l = core().lock();
    core().inBoardMode = false;
    if (core().hooks.leaveBoardMode) core().hooks.leaveBoardMode(core());
}

// ---------------------------------------------------------------------------------------------------------
// ToneprintView

JNIEXPORT jboolean JNICALL Java_com_jalnelio_toneprint_ToneprintView_connected(JNIEnv*, jobject) {
    auto l = core().lock();
    return core().device ? JNI_TRUE : JNI_FALSE;
}

// The same setting as the settings page's switch (natives_app.cpp).
JNIEXPORT jboolean JNICALL Java_com_jalnelio_toneprint_SettingsFragment_getBeamingWizardWanted(JNIEnv*, jobject);
JNIEXPORT void JNICALL Java_com_jalnelio_toneprint_SettingsFragment_setBeamingWizardWanted(JNIEnv*, jobject, jboolean);

JNIEXPORT jboolean JNICALL Java_com_jalnelio_toneprint_ToneprintView_getBeamingWizardWanted(JNIEnv* env, jobject o) {
    return Java_com_jalnelio_toneprint_SettingsFragment_getBeamingWizardWanted(env, o);
}

JNIEXPORT void JNICALL Java_com_jalnelio_toneprint_ToneprintView_setBeamingWizardWanted(JNIEnv* env, jobject o,
                                                                                        jboolean wanted) {
    Java_com_jalnelio_toneprint_SettingsFragment_setBeamingWizardWanted(env, o, wanted);
}

JNIEXPORT jint JNICALL Java_com_jalnelio_toneprint_ToneprintView_getModelId(JNIEnv*, jobject) {
    auto l = core().lock();
    return core().connectedModelId();
}

JNIEXPORT jint JNICALL Java_com_jalnelio_toneprint_ToneprintView_getNoOfUserToneprintSlots(JNIEnv*, jobject) {
    auto l = core().lock();
    return core().device ? core().device->userSlotCount() : 0;
}

}  // extern "C"

TONEPRINT_MODULE(empty_content_text) {
    core.events.contentChanged.push_back(emptyTextCheck);
    core.events.deviceConnected.push_back(emptyTextCheck);
    core.events.deviceDisconnected.push_back(emptyTextCheck);
    core.events.deviceReported.push_back([](Core& c, Device&, const DeviceReport&) { emptyTextCheck(c); });
}
