// JNI plumbing of the core: the JavaVM, string conversion, system properties, and calls into MainActivity.
//
// Calls into Kotlin always run on the Android main thread: ui::call() runs them at once when the caller is the
// main thread (the thread that called MainActivity.setAppContext), else it posts them through the JUCE stand-in
// (com.roli.juce.Java.postMessage(id) -> main looper -> Java.deliverMessage(id) -> the queued function).
// Posted calls of an earlier core generation (before the last setAppContext) are dropped.
#pragma once

#include <jni.h>

#include <functional>
#include <string>
#include <vector>

namespace tp {
namespace jni {

JavaVM* vm();

// The JNIEnv of the current thread; attaches it (as a daemon) when it is not attached yet.
JNIEnv* env();

// Attaches a native thread for its lifetime (background jobs use this) and detaches it at the end.
class ScopedAttach {
public:
    ScopedAttach();
    ~ScopedAttach();
    JNIEnv* env() const { return env_; }
private:
    JNIEnv* env_ = nullptr;
    bool attachedHere_ = false;
};

std::string toStd(JNIEnv* env, jstring s);                   // UTF-16 -> UTF-8; null -> ""
jstring toJ(JNIEnv* env, const std::string& s);              // UTF-8 -> UTF-16; nullptr if an exception is pending
jobjectArray toJStringArray(JNIEnv* env, const std::vector<std::string>& v);

// System.getProperty(name); present=false when unset.
std::string systemProperty(JNIEnv* env, const char* name, bool* present = nullptr);

// On the main thread, from MainActivity.setAppContext: global ref to the activity, the JUCE stand-in's class,
// the main thread id; drops every posted call not yet delivered.
void attachActivity(JNIEnv* env, jobject activity);

// activity.getFilesDir().getAbsolutePath()
std::string activityFilesDir(JNIEnv* env);

}  // namespace jni

namespace ui {

// An argument of a call into Kotlin, converted on the main thread.
struct Arg {
    enum Type { Bool, Int, Long, Float, String } type;
    bool b = false;
    int i = 0;
    long long l = 0;
    float f = 0;
    std::string s;
    Arg(bool v) : type(Bool), b(v) {}
    Arg(int v) : type(Int), i(v) {}
    Arg(long long v) : type(Long), l(v) {}
    Arg(float v) : type(Float), f(v) {}
    Arg(const char* v) : type(String), s(v) {}
    Arg(std::string v) : type(String), s(std::move(v)) {}
};

bool onMainThread();

// Runs fn on the main thread: now when already there, else posted.
void runOnMain(std::function<void(JNIEnv*)> fn);

// Calls MainActivity.<method><signature> (a void method) on the main thread, e.g.
// ui::call("onDownloadAndUpdatePublicContentIsDone", "(ZLjava/lang/String;)V", {true, "text"}).
void call(const std::string& method, const std::string& signature = "()V", std::vector<Arg> args = {});

// Same, but always posted (also from the main thread): for callbacks that must not re-enter the caller.
void post(const std::string& method, const std::string& signature = "()V", std::vector<Arg> args = {});

// A call collected while a report is handled, made afterwards: callAll makes each in order, as call() does.
struct Call {
    std::string method, signature = "()V";
    std::vector<Arg> args;
};
void callAll(const std::vector<Call>& calls);

}  // namespace ui
}  // namespace tp
