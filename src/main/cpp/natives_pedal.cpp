// JNI functions of the pedal: the detail view's store and beam (ToneprintView) and the
// product-needs-update popup (ProductNeedsUpdateDialog). Thin wrappers over device.h; the connection state
// (connected, slots, preset selector) is in natives_library.cpp, the serial number and build rows and the
// Bluetooth pairing in natives_app.cpp.
#include <jni.h>

#include "core.h"
#include "device.h"
#include "jni_bridge.h"

using namespace tp;

extern "C" {

// StoreToneprintTask, first step: the selected TonePrint into the pedal's current user slot (the UI is disabled
// until the pedal answers).
JNIEXPORT void JNICALL Java_com_jalnelio_toneprint_ToneprintView_storeToneprintToTarget(JNIEnv*, jobject) {
    device::storeSelected(core());
}

// CountdownTimerTask (a timer thread): plays the selected TonePrint to the pedal over the audio link.
JNIEXPORT void JNICALL Java_com_jalnelio_toneprint_ToneprintView_beamToneprint(JNIEnv*, jobject) {
    device::beamSelected(core());
}

// BeamingTimerTask (a timer thread) polls this until the beam has been played.
JNIEXPORT jboolean JNICALL Java_com_jalnelio_toneprint_ToneprintView_isBeaming(JNIEnv*, jobject) {
    return device::beaming(core()) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jstring JNICALL Java_com_jalnelio_toneprint_ProductNeedsUpdateDialog_getProductName(JNIEnv* env, jobject) {
    std::string name;
    {
        auto l = core().lock();
        const Product* p = core().connectedProduct();
        name = p ? p->name : std::string("Your pedal");
    }
    return jni::toJ(env, name);
}

// The product's firmware page (the content's "updateUrl"), else the online help.
JNIEXPORT jstring JNICALL Java_com_jalnelio_toneprint_ProductNeedsUpdateDialog_getProductNeedsUpdateURL(JNIEnv* env,
                                                                                                       jobject) {
    std::string url;
    {
        auto l = core().lock();
        const Product* p = core().connectedProduct();
        if (p) url = p->updateUrl;
        auto it = core().content.urls.find("onlineHelp");
        if (url.empty() && it != core().content.urls.end()) url = it->second;
    }
    return jni::toJ(env, url);
}

}  // extern "C"
