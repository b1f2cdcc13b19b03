// JNI functions of the boards (boards.h): the Boards list's drawer and drag handle (ListAdapter: rename
// and its name checks, move, swap) and the board detail view's title (BoardDetailView). Board mode itself is
// entered and left through ViewController.enterBoardMode / leaveBoardMode (natives_library.cpp -> core hooks).
#include <jni.h>

#include "boards.h"
#include "core.h"
#include "jni_bridge.h"

using namespace tp;

extern "C" {

// renameBoardDone stages the new name, then renames the board with it, then clears it again.
JNIEXPORT void JNICALL Java_com_jalnelio_toneprint_ListAdapter_setRenameOrSaveBoardName(JNIEnv* env, jobject,
                                                                                        jstring name) {
    const std::string n = jni::toStd(env, name);
    auto l = core().lock();
    boards::state(core()).stagedName = n;
}

JNIEXPORT jint JNICALL Java_com_jalnelio_toneprint_ListAdapter_getBoardNameMaxChars(JNIEnv*, jobject) {
    auto l = core().lock();
    return boards::nameMaxChars(core());
}

JNIEXPORT jboolean JNICALL Java_com_jalnelio_toneprint_ListAdapter_boardNameIsBelowMaxLength(JNIEnv* env, jobject,
                                                                                             jstring name) {
    const std::string n = jni::toStd(env, name);
    auto l = core().lock();
    return boards::nameFits(core(), n) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_jalnelio_toneprint_ListAdapter_boardNameIsUnique(JNIEnv* env, jobject,
                                                                                     jstring name) {
    const std::string n = jni::toStd(env, name);
    auto l = core().lock();
    return boards::nameIsUnique(core(), n) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_jalnelio_toneprint_ListAdapter_renameBoard(JNIEnv* env, jobject, jstring id) {
    const std::string boardId = jni::toStd(env, id);
    auto l = core().lock();
    if (!boards::rename(core(), boardId, boards::state(core()).stagedName))
        logInfo("board " + boardId + " not renamed to \"" + boards::state(core()).stagedName + "\"");
}

JNIEXPORT jstring JNICALL Java_com_jalnelio_toneprint_ListAdapter_getSelectedBoardId(JNIEnv* env, jobject) {
    std::string id;
    {
        auto l = core().lock();
        id = boards::state(core()).selectedId;
    }
    return jni::toJ(env, id);
}

// A board dropped on an empty position: the two positions are swapped.
JNIEXPORT void JNICALL Java_com_jalnelio_toneprint_ListAdapter_swapBoards(JNIEnv* env, jobject, jstring id,
                                                                          jint index1, jint index2) {
    const std::string boardId = jni::toStd(env, id);
    auto l = core().lock();
    if (!boards::swap(core(), boardId, index1, index2)) logInfo("board " + boardId + " not swapped");
}

// A board dropped on another board: it moves there, the boards in between move up or down by one.
JNIEXPORT void JNICALL Java_com_jalnelio_toneprint_ListAdapter_moveBoard(JNIEnv* env, jobject, jstring id,
                                                                         jint from, jint to) {
    const std::string boardId = jni::toStd(env, id);
    auto l = core().lock();
    if (!boards::move(core(), boardId, from, to)) logInfo("board " + boardId + " not moved");
}

JNIEXPORT jstring JNICALL Java_com_jalnelio_toneprint_BoardDetailView_getSelectedBoardName(JNIEnv* env, jobject) {
    std::string name;
    {
        auto l = core().lock();
        name = boards::selectedName(core());
    }
    return jni::toJ(env, name);
}

}  // extern "C"
