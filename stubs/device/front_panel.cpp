// Stand-in for the pedal's front panel (and its USB cable): the JNI functions of
// com.jalnelio.toneprint.pedal.PedalFrontPanel, which the start command and the tests use to operate the pedal
// stand-in (pedal.h). Each call acts on the pedal at once; what the pedal reports to the app follows over its link.
#include <jni.h>

#include "jni_bridge.h"
#include "pedal.h"

using namespace tp;

using pedal::onDesk;

extern "C" {

JNIEXPORT jboolean JNICALL Java_com_jalnelio_toneprint_pedal_PedalFrontPanel_plugIn(JNIEnv* env, jobject,
                                                                                   jstring product, jstring firmware) {
    const std::string name = jni::toStd(env, product), version = jni::toStd(env, firmware);
    auto l = core().lock();
    return pedal::plugIn(core(), name, version) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_jalnelio_toneprint_pedal_PedalFrontPanel_unplug(JNIEnv*, jobject) {
    auto l = core().lock();
    pedal::unplug(core());
}

JNIEXPORT void JNICALL Java_com_jalnelio_toneprint_pedal_PedalFrontPanel_turnPresetSelector(JNIEnv*, jobject,
                                                                                           jint position) {
    auto l = core().lock();
    pedal::turnPresetSelector(core(), position);
}

JNIEXPORT jint JNICALL Java_com_jalnelio_toneprint_pedal_PedalFrontPanel_userSlotPosition(JNIEnv*, jobject,
                                                                                         jint slot) {
    auto l = core().lock();
    pedal::Pedal* p = onDesk();
    return p && slot >= 0 && slot < p->model->userSlots ? p->model->factoryPresets + slot : -1;
}

JNIEXPORT void JNICALL Java_com_jalnelio_toneprint_pedal_PedalFrontPanel_setEditMode(JNIEnv*, jobject, jboolean edit) {
    auto l = core().lock();
    pedal::setEditMode(core(), edit == JNI_TRUE);
}

JNIEXPORT jboolean JNICALL Java_com_jalnelio_toneprint_pedal_PedalFrontPanel_holdForBeam(JNIEnv*, jobject) {
    auto l = core().lock();
    return pedal::holdForBeam(core()) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jstring JNICALL Java_com_jalnelio_toneprint_pedal_PedalFrontPanel_toneprintInSlot(JNIEnv* env, jobject,
                                                                                           jint slot) {
    std::string id;
    {
        auto l = core().lock();
        pedal::Pedal* p = onDesk();
        if (p && slot >= 0 && slot < static_cast<int>(p->slots.size()) && p->slots[static_cast<size_t>(slot)].is_object())
            id = p->slots[static_cast<size_t>(slot)].value("id", std::string());
    }
    return jni::toJ(env, id);
}

JNIEXPORT jstring JNICALL Java_com_jalnelio_toneprint_pedal_PedalFrontPanel_playingToneprint(JNIEnv* env, jobject) {
    std::string id;
    {
        auto l = core().lock();
        if (pedal::Pedal* p = onDesk()) id = p->playing();
    }
    return jni::toJ(env, id);
}

JNIEXPORT jstring JNICALL Java_com_jalnelio_toneprint_pedal_PedalFrontPanel_serialNumber(JNIEnv* env, jobject) {
    std::string serial;
    {
        auto l = core().lock();
        if (pedal::Pedal* p = onDesk()) serial = p->serial;
    }
    return jni::toJ(env, serial);
}

}  // extern "C"
