// JNI plumbing (see jni_bridge.h) and the JUCE stand-in's message delivery (Java.deliverMessage).
#include "jni_bridge.h"

#include <atomic>
#include <map>
#include <mutex>
#include <thread>

#include "core.h"

namespace tp {
namespace {

JavaVM* g_vm = nullptr;

struct Bridge {
    std::mutex mutex;
    jobject activity = nullptr;      // global ref: MainActivity
    jclass juceJava = nullptr;       // global ref: com.roli.juce.Java
    jmethodID postMessage = nullptr; // static void postMessage(long)
    std::thread::id mainThread;
    bool haveMainThread = false;
    long long nextId = 1;
    std::map<long long, std::function<void(JNIEnv*)>> pending;
};

Bridge& bridge() {
    static auto* b = new Bridge();  // never destroyed (see core())
    return *b;
}

// UTF-8 -> UTF-16 (invalid bytes become U+FFFD).
std::u16string utf8to16(const std::string& s) {
    std::u16string out;
    out.reserve(s.size());
    size_t i = 0;
    while (i < s.size()) {
        unsigned char c = static_cast<unsigned char>(s[i]);
        char32_t cp;
        int extra;
        if (c < 0x80) { cp = c; extra = 0; }
        else if ((c >> 5) == 0x6) { cp = c & 0x1F; extra = 1; }
        else if ((c >> 4) == 0xE) { cp = c & 0x0F; extra = 2; }
        else if ((c >> 3) == 0x1E) { cp = c & 0x07; extra = 3; }
        else { out.push_back(0xFFFD); ++i; continue; }
        bool bad = false;
        for (int k = 1; k <= extra; ++k) {
            if (i + k >= s.size() || (static_cast<unsigned char>(s[i + k]) >> 6) != 0x2) { bad = true; break; }
            cp = (cp << 6) | (static_cast<unsigned char>(s[i + k]) & 0x3F);
        }
        if (bad) { out.push_back(0xFFFD); ++i; continue; }
        i += extra + 1;
        if (cp >= 0x10000) {
            cp -= 0x10000;
            out.push_back(static_cast<char16_t>(0xD800 + (cp >> 10)));
            out.push_back(static_cast<char16_t>(0xDC00 + (cp & 0x3FF)));
        } else {
            out.push_back(static_cast<char16_t>(cp));
        }
    }
    return out;
}

std::string utf16to8(const jchar* s, jsize n) {
    std::string out;
    out.reserve(static_cast<size_t>(n));
    for (jsize i = 0; i < n; ++i) {
        char32_t cp = s[i];
        if (cp >= 0xD800 && cp <= 0xDBFF && i + 1 < n && s[i + 1] >= 0xDC00 && s[i + 1] <= 0xDFFF) {
            cp = 0x10000 + ((cp - 0xD800) << 10) + (s[i + 1] - 0xDC00);
            ++i;
        } else if (cp >= 0xD800 && cp <= 0xDFFF) {
            cp = 0xFFFD;
        }
        if (cp < 0x80) out.push_back(static_cast<char>(cp));
        else if (cp < 0x800) {
            out.push_back(static_cast<char>(0xC0 | (cp >> 6)));
            out.push_back(static_cast<char>(0x80 | (cp & 0x3F)));
        } else if (cp < 0x10000) {
            out.push_back(static_cast<char>(0xE0 | (cp >> 12)));
            out.push_back(static_cast<char>(0x80 | ((cp >> 6) & 0x3F)));
            out.push_back(static_cast<char>(0x80 | (cp & 0x3F)));
        } else {
            out.push_back(static_cast<char>(0xF0 | (cp >> 18)));
            out.push_back(static_cast<char>(0x80 | ((cp >> 12) & 0x3F)));
            out.push_back(static_cast<char>(0x80 | ((cp >> 6) & 0x3F)));
            out.push_back(static_cast<char>(0x80 | (cp & 0x3F)));
        }
    }
    return out;
}

// Calls activity.method(args) now; the caller is on the main thread.
void invokeActivity(JNIEnv* env, const std::string& method, const std::string& signature,
                    const std::vector<ui::Arg>& args) {
    if (env->ExceptionCheck()) return;  // an earlier call threw: let it reach Kotlin first
    jobject activity;
    {
        std::lock_guard<std::mutex> l(bridge().mutex);
        activity = bridge().activity ? env->NewLocalRef(bridge().activity) : nullptr;
    }
    if (!activity) return;
    jclass cls = env->GetObjectClass(activity);
    jmethodID mid = env->GetMethodID(cls, method.c_str(), signature.c_str());
    if (!mid) {
        env->ExceptionClear();
        logInfo("MainActivity has no method " + method + signature);
        env->DeleteLocalRef(cls);
        env->DeleteLocalRef(activity);
        return;
    }
    std::vector<jvalue> values(args.size());
    std::vector<jobject> locals;
    for (size_t i = 0; i < args.size(); ++i) {
        const auto& a = args[i];
        switch (a.type) {
            case ui::Arg::Bool: values[i].z = a.b ? JNI_TRUE : JNI_FALSE; break;
            case ui::Arg::Int: values[i].i = a.i; break;
            case ui::Arg::Long: values[i].j = a.l; break;
            case ui::Arg::Float: values[i].f = a.f; break;
            case ui::Arg::String: {
                jstring s = jni::toJ(env, a.s);
                values[i].l = s;
                locals.push_back(s);
                break;
            }
        }
    }
    env->CallVoidMethodA(activity, mid, values.data());
    for (jobject o : locals) env->DeleteLocalRef(o);
    env->DeleteLocalRef(cls);
    env->DeleteLocalRef(activity);
}

void postToMain(std::function<void(JNIEnv*)> fn) {
    long long id;
    jclass cls = nullptr;
    jmethodID mid = nullptr;
    {
        std::lock_guard<std::mutex> l(bridge().mutex);
        if (!bridge().juceJava) return;  // no activity yet: nobody to tell
        id = bridge().nextId++;
        bridge().pending[id] = std::move(fn);
        cls = bridge().juceJava;
        mid = bridge().postMessage;
    }
    JNIEnv* env = jni::env();
    if (!env) return;
    env->CallStaticVoidMethod(cls, mid, static_cast<jlong>(id));
    if (env->ExceptionCheck()) {
        env->ExceptionDescribe();
        env->ExceptionClear();
        std::lock_guard<std::mutex> l(bridge().mutex);
        bridge().pending.erase(id);
    }
}

}  // namespace

namespace jni {

JavaVM* vm() { return g_vm; }

JNIEnv* env() {
    if (!g_vm) return nullptr;
    JNIEnv* e = nullptr;
    if (g_vm->GetEnv(reinterpret_cast<void**>(&e), JNI_VERSION_1_6) == JNI_OK) return e;
    if (g_vm->AttachCurrentThreadAsDaemon(reinterpret_cast<void**>(&e), nullptr) != JNI_OK) return nullptr;
    return e;
}

ScopedAttach::ScopedAttach() {
    if (!g_vm) return;
    if (g_vm->GetEnv(reinterpret_cast<void**>(&env_), JNI_VERSION_1_6) == JNI_OK) return;
    if (g_vm->AttachCurrentThreadAsDaemon(reinterpret_cast<void**>(&env_), nullptr) == JNI_OK) attachedHere_ = true;
    else env_ = nullptr;
}

ScopedAttach::~ScopedAttach() {
    if (attachedHere_ && g_vm) g_vm->DetachCurrentThread();
}

std::string toStd(JNIEnv* env, jstring s) {
    if (!s) return {};
    const jsize n = env->GetStringLength(s);
    const jchar* chars = env->GetStringChars(s, nullptr);
    if (!chars) return {};
    std::string out = utf16to8(chars, n);
    env->ReleaseStringChars(s, chars);
    return out;
}

jstring toJ(JNIEnv* env, const std::string& s) {
    if (env->ExceptionCheck()) return nullptr;
    std::u16string u = utf8to16(s);
    return env->NewString(reinterpret_cast<const jchar*>(u.data()), static_cast<jsize>(u.size()));
}

jobjectArray toJStringArray(JNIEnv* env, const std::vector<std::string>& v) {
    if (env->ExceptionCheck()) return nullptr;
    jclass stringClass = env->FindClass("java/lang/String");
    jobjectArray arr = env->NewObjectArray(static_cast<jsize>(v.size()), stringClass, nullptr);
    for (size_t i = 0; arr && i < v.size(); ++i) {
        jstring s = toJ(env, v[i]);
        env->SetObjectArrayElement(arr, static_cast<jsize>(i), s);
        env->DeleteLocalRef(s);
    }
    env->DeleteLocalRef(stringClass);
    return arr;
}

std::string systemProperty(JNIEnv* env, const char* name, bool* present) {
    if (present) *present = false;
    jclass system = env->FindClass("java/lang/System");
    if (!system) { env->ExceptionClear(); return {}; }
    jmethodID get = env->GetStaticMethodID(system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring key = env->NewStringUTF(name);
    auto value = static_cast<jstring>(env->CallStaticObjectMethod(system, get, key));
    std::string out;
    if (env->ExceptionCheck()) {
        env->ExceptionClear();
    } else if (value) {
        out = toStd(env, value);
        if (present) *present = true;
        env->DeleteLocalRef(value);
    }
    env->DeleteLocalRef(key);
    env->DeleteLocalRef(system);
    return out;
}

void attachActivity(JNIEnv* env, jobject activity) {
    jclass juce = env->FindClass("com/roli/juce/Java");
    jmethodID post = nullptr;
    if (juce) {
        post = env->GetStaticMethodID(juce, "postMessage", "(J)V");
        if (!post) env->ExceptionClear();
    } else {
        env->ExceptionClear();
        logInfo("com.roli.juce.Java not found: calls from background threads are dropped");
    }
    std::lock_guard<std::mutex> l(bridge().mutex);
    Bridge& b = bridge();
    if (b.activity) env->DeleteGlobalRef(b.activity);
    if (b.juceJava) env->DeleteGlobalRef(b.juceJava);
    b.activity = activity ? env->NewGlobalRef(activity) : nullptr;
    b.juceJava = (juce && post) ? static_cast<jclass>(env->NewGlobalRef(juce)) : nullptr;
    b.postMessage = post;
    b.mainThread = std::this_thread::get_id();
    b.haveMainThread = true;
    b.pending.clear();  // calls posted for the previous activity are not delivered
    if (juce) env->DeleteLocalRef(juce);
}

std::string activityFilesDir(JNIEnv* env) {
    jobject activity;
    {
        std::lock_guard<std::mutex> l(bridge().mutex);
        activity = bridge().activity ? env->NewLocalRef(bridge().activity) : nullptr;
    }
    if (!activity) return {};
    std::string out;
    jclass cls = env->GetObjectClass(activity);
    jmethodID getFilesDir = env->GetMethodID(cls, "getFilesDir", "()Ljava/io/File;");
    jobject file = getFilesDir ? env->CallObjectMethod(activity, getFilesDir) : nullptr;
    if (env->ExceptionCheck()) { env->ExceptionDescribe(); env->ExceptionClear(); file = nullptr; }
    if (file) {
        jclass fileClass = env->GetObjectClass(file);
        jmethodID abs = env->GetMethodID(fileClass, "getAbsolutePath", "()Ljava/lang/String;");
        auto path = static_cast<jstring>(env->CallObjectMethod(file, abs));
        if (env->ExceptionCheck()) { env->ExceptionClear(); path = nullptr; }
        out = toStd(env, path);
        if (path) env->DeleteLocalRef(path);
        env->DeleteLocalRef(fileClass);
        env->DeleteLocalRef(file);
    }
    env->DeleteLocalRef(cls);
    env->DeleteLocalRef(activity);
    return out;
}

}  // namespace jni

namespace ui {

bool onMainThread() {
    std::lock_guard<std::mutex> l(bridge().mutex);
    return bridge().haveMainThread && bridge().mainThread == std::this_thread::get_id();
}

void runOnMain(std::function<void(JNIEnv*)> fn) {
    if (onMainThread()) {
        JNIEnv* env = jni::env();
        if (env) fn(env);
    } else {
        postToMain(std::move(fn));
    }
}

void call(const std::string& method, const std::string& signature, std::vector<Arg> args) {
    runOnMain([method, signature, args = std::move(args)](JNIEnv* env) { invokeActivity(env, method, signature, args); });
}

void callAll(const std::vector<Call>& calls) {
    for (const auto& k : calls) call(k.method, k.signature, k.args);
}

void post(const std::string& method, const std::string& signature, std::vector<Arg> args) {
    postToMain([method, signature, args = std::move(args)](JNIEnv* env) { invokeActivity(env, method, signature, args); });
}

}  // namespace ui
}  // namespace tp

extern "C" {

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM* vm, void*) {
    tp::g_vm = vm;
    return JNI_VERSION_1_6;
}

// com.roli.juce.Java.deliverMessage(id): runs on the main looper what postToMain queued under id.
JNIEXPORT void JNICALL Java_com_roli_juce_Java_deliverMessage(JNIEnv* env, jclass, jlong id) {
    std::function<void(JNIEnv*)> fn;
    {
        std::lock_guard<std::mutex> l(tp::bridge().mutex);
        auto it = tp::bridge().pending.find(static_cast<long long>(id));
        if (it == tp::bridge().pending.end()) return;  // dropped by a reset
        fn = std::move(it->second);
        tp::bridge().pending.erase(it);
    }
    if (!tp::g_vm) env->GetJavaVM(&tp::g_vm);
    fn(env);
}

}  // extern "C"
