// JNI functions of the user TonePrints (user_toneprints.h): the User list's drawer (ListAdapter: rename, copy,
// delete and their name checks) and a user TonePrint's detail view (ToneprintView: description and picture).
// Thin wrappers over the store.
#include <jni.h>

#include "core.h"
#include "jni_bridge.h"
#include "user_toneprints.h"

using namespace tp;

extern "C" {

// ---------------------------------------------------------------------------------------------------------
// ListAdapter: the drawer of a user TonePrint row

JNIEXPORT jint JNICALL Java_com_jalnelio_toneprint_ListAdapter_getModelIdFromToneprintId(JNIEnv* env, jobject,
                                                                                         jstring id) {
    const std::string toneprintId = jni::toStd(env, id);
    auto l = core().lock();
    return user::modelIdOfToneprint(core(), toneprintId);
}

JNIEXPORT jboolean JNICALL Java_com_jalnelio_toneprint_ListAdapter_tonePrintNameForModelIdIsUnique(JNIEnv* env,
                                                                                                  jobject,
                                                                                                  jstring name,
                                                                                                  jint modelId) {
    const std::string n = jni::toStd(env, name);
    auto l = core().lock();
    return user::nameIsUnique(core(), n, modelId) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_jalnelio_toneprint_ListAdapter_renameToneprint(JNIEnv* env, jobject, jstring id,
                                                                               jstring name) {
    const std::string toneprintId = jni::toStd(env, id);
    const std::string n = jni::toStd(env, name);
    bool renamed;
    {
        auto l = core().lock();
        renamed = user::rename(core(), toneprintId, n);
    }
    if (renamed) user::notifyRenamed(core(), toneprintId, n);
}

JNIEXPORT void JNICALL Java_com_jalnelio_toneprint_ListAdapter_copyToneprint(JNIEnv* env, jobject, jstring id,
                                                                             jstring name) {
    const std::string toneprintId = jni::toStd(env, id);
    const std::string n = jni::toStd(env, name);
    auto l = core().lock();
    auto t = user::newFrom(core(), toneprintId);
    if (!t) return;
    t->name = n;
    if (user::add(core(), *t).empty()) logInfo("copy of " + toneprintId + " as \"" + n + "\" not made");
}

// The UI refreshes the list when userToneprintDeleted reports success; a detail view of the deleted TonePrint
// is closed.
JNIEXPORT void JNICALL Java_com_jalnelio_toneprint_ListAdapter_deleteToneprint(JNIEnv* env, jobject, jstring id) {
    const std::string toneprintId = jni::toStd(env, id);
    bool deleted, wasSelected = false;
    {
        auto l = core().lock();
        deleted = user::remove(core(), toneprintId);
        if (deleted && core().selected.toneprintId == toneprintId) {
            wasSelected = true;
            core().selected = Selection();
        }
    }
    ui::call("userToneprintDeleted", "(Ljava/lang/String;Z)V", {toneprintId, deleted});
    if (wasSelected) ui::call("removeDetailView");
}

// ---------------------------------------------------------------------------------------------------------
// ToneprintView: the selected user TonePrint's description and picture

// Stores the description of the selected user TonePrint and returns what is stored (the text without leading
// and trailing white space). A public TonePrint's description is not changed: it is returned as it is.
JNIEXPORT jstring JNICALL Java_com_jalnelio_toneprint_ToneprintView_updateToneprintDescription(JNIEnv* env, jobject,
                                                                                              jstring text) {
    const std::string d = trim(jni::toStd(env, text));
    std::string stored;
    {
        auto l = core().lock();
        Core& c = core();
        if (user::UserToneprint* t = user::find(c, c.selected.toneprintId)) {
            user::setDescription(c, t->id, d);
            stored = t->description;
        } else if (const Toneprint* p = c.content.toneprint(c.selected.toneprintId)) {
            stored = p->description;
        }
    }
    return jni::toJ(env, stored);
}

// The picture of the selected user TonePrint, already turned upright by the UI.
JNIEXPORT void JNICALL Java_com_jalnelio_toneprint_ToneprintView_updateUserProfileImage(JNIEnv* env, jobject,
                                                                                       jstring path) {
    const std::string from = jni::toStd(env, path);
    auto l = core().lock();
    if (!from.empty()) user::setPicture(core(), core().selected.toneprintId, from);
}

}  // extern "C"
