// Sync, download and clean of the public content (see cloud.h). The cloud stand-in is a folder of JSON files and
// placeholder images (stubs/cloud); what was read is cached in <files dir>/cloud-cache (content.json and the
// images it references), so the app starts with its last content when offline.
#include "cloud.h"

#include <filesystem>
#include <set>

#include "jni_bridge.h"

namespace fs = std::filesystem;

namespace tp {
namespace cloud {
namespace {

struct Summary {
    bool changed = false;
    size_t toneprints = 0, templates = 0, added = 0, updated = 0, removed = 0, products = 0, artists = 0;
    std::string version;
    std::string text() const {
        return "TonePrints: " + std::to_string(toneprints) + " (" + std::to_string(added) + " new, " +
               std::to_string(updated) + " updated, " + std::to_string(removed) + " removed)\n" +
               "Templates: " + std::to_string(templates) + "\n" + "Products: " + std::to_string(products) + "\n" +
               "Artists: " + std::to_string(artists) + "\n" + "Content version: " + (version.empty() ? "-" : version);
    }
};

Summary compare(const Content& before, const Content& after) {
    Summary s;
    s.changed = before.doc != after.doc;
    s.version = after.version;
    s.products = after.products.size();
    s.artists = after.artists.size();
    std::set<std::string> seen;
    for (const Toneprint& t : after.toneprints) {
        (t.isTemplate ? s.templates : s.toneprints)++;
        seen.insert(t.id);
        const Toneprint* old = before.toneprint(t.id);
        if (!old) s.added++;
        else if (old->raw != t.raw) s.updated++;
    }
    for (const Toneprint& t : before.toneprints)
        if (!seen.count(t.id)) s.removed++;
    return s;
}

// Copies the content and its images into <files dir>/cloud-cache (through a staging folder, swapped in at the
// end). Returns the folder the images are to be read from.
std::string writeCache(const std::string& filesDir, const std::string& cloudDir, const json& doc) {
    if (filesDir.empty()) return cloudDir;
    const fs::path cache = fs::path(filesDir) / "cloud-cache";
    const fs::path staging = fs::path(filesDir) / "cloud-cache.new";
    const fs::path old = fs::path(filesDir) / "cloud-cache.old";
    std::error_code ec;
    fs::remove_all(staging, ec);
    fs::create_directories(staging, ec);
    for (const std::string& rel : referencedImages(doc)) {
        const fs::path from = fs::path(cloudDir) / rel;
        const fs::path to = staging / rel;
        fs::create_directories(to.parent_path(), ec);
        fs::copy_file(from, to, fs::copy_options::overwrite_existing, ec);
        if (ec) logInfo("image not in the cloud: " + rel);
    }
    if (!writeFileAtomic((staging / "content.json").string(), doc.dump())) {
        fs::remove_all(staging, ec);
        return cloudDir;
    }
    fs::remove_all(old, ec);
    if (fs::exists(cache)) fs::rename(cache, old, ec);
    fs::rename(staging, cache, ec);
    if (ec) {
        logInfo("could not update the content cache: " + ec.message());
        return cloudDir;
    }
    fs::remove_all(old, ec);
    return cache.string();
}

// Reads the cloud, caches it and puts it in use. progress gets 0..1. Throws on failure; returns nullopt when
// the core was reset meanwhile.
std::optional<Summary> fetchAndInstall(Core& core, uint64_t gen,
                                       const std::function<void(float, const std::string&)>& progress) {
    std::string cloudDir, filesDir;
    {
        auto l = core.lock();
        if (core.cancelled(gen)) return std::nullopt;
        cloudDir = core.cloudDir;
        filesDir = core.filesDir;
    }
    json doc = readCloudDocument(cloudDir, [&](float f, const std::string& m) {
        if (progress) progress(0.1f + 0.7f * f, m);
    });
    if (core.cancelled(gen)) return std::nullopt;
    if (progress) progress(0.85f, "Saving TonePrints and images...");
    const std::string base = writeCache(filesDir, cloudDir, doc);
    Content fresh = Content::parse(doc, base);
    auto l = core.lock();
    if (core.cancelled(gen)) return std::nullopt;
    Summary s = compare(core.content, fresh);
    core.content = std::move(fresh);
    for (auto& f : core.events.contentChanged) f(core);
    return s;
}

std::optional<std::string> whatsNewText(Core& core) {
    auto l = core.lock();
    auto it = core.content.whatsNew.find(kAppVersion);
    if (it == core.content.whatsNew.end() || it->second.empty() || !core.whatsNewShouldShow()) return std::nullopt;
    return it->second;
}

}  // namespace

bool reachable(const std::string& cloudDir) {
    if (cloudDir.empty()) return false;
    bool ok = false;
    readFile(cloudDir + "/index.json", &ok);
    return ok;
}

void startSync(Core& core) {
    core.runInBackground("sync", [&core](uint64_t gen) {
        int delay;
        {
            auto l = core.lock();
            delay = core.cloudDelayMs;
        }
        if (!core.sleepMs(gen, delay)) return;
        std::lock_guard<std::mutex> cloudLock(core.cloudMutex);
        bool ok = false;
        bool changed = false;
        try {
            auto s = fetchAndInstall(core, gen, nullptr);
            if (!s) return;
            ok = true;
            changed = s->changed;
            core.clearError();
        } catch (const std::exception& e) {
            if (core.cancelled(gen)) return;
            core.setError(std::string("Sync with the TonePrint cloud failed: ") + e.what());
        }
        if (!ok) ui::call("syncError");
        if (changed) ui::call("refreshSearch");
        if (auto text = whatsNewText(core)) ui::call("showWhatsNewInThisVersionDialog", "(Ljava/lang/String;)V", {*text});
        if (!core.cancelled(gen)) core.onlineDone = true;
    });
}

void downloadPublicContent(Core& core) {
    core.runInBackground("download", [&core](uint64_t gen) {
        std::lock_guard<std::mutex> cloudLock(core.cloudMutex);
        std::string cloudDir;
        int delay;
        {
            auto l = core.lock();
            cloudDir = core.cloudDir;
            delay = core.cloudDelayMs;
        }
        auto progress = [](float f, const std::string& m) {
            ui::call("onDownloadAndUpdateAllOnlineContentProgressUpdate", "(FLjava/lang/String;)V", {f, m});
        };
        if (!reachable(cloudDir)) {
            ui::call("onDeviceAppearOffline");
            return;
        }
        progress(0.0f, "Connecting to the TonePrint cloud...");
        if (!core.sleepMs(gen, delay)) return;
        try {
            auto s = fetchAndInstall(core, gen, progress);
            if (!s) return;
            progress(1.0f, "Done");
            ui::call("onDownloadAndUpdatePublicContentIsDone", "(ZLjava/lang/String;)V", {true, s->text()});
            if (s->changed) ui::call("refreshSearch");
        } catch (const std::exception& e) {
            if (core.cancelled(gen)) return;
            ui::call("onDownloadAndUpdatePublicContentIsDone", "(ZLjava/lang/String;)V", {false, std::string(e.what())});
        }
    });
}

void cleanAndDownload(Core& core) {
    core.runInBackground("clean", [&core](uint64_t gen) {
        std::lock_guard<std::mutex> cloudLock(core.cloudMutex);
        std::string cloudDir, filesDir;
        {
            auto l = core.lock();
            cloudDir = core.cloudDir;
            filesDir = core.filesDir;
        }
        if (!reachable(cloudDir)) {
            ui::call("onDeviceAppearOffline");
            return;
        }
        {
            auto l = core.lock();
            if (core.cancelled(gen)) return;
            std::error_code ec;
            if (!filesDir.empty()) fs::remove_all(fs::path(filesDir) / "cloud-cache", ec);
            core.content = Content();
            for (auto& f : core.events.contentCleaned) f(core);
            for (auto& f : core.events.contentChanged) f(core);
        }
        try {
            if (!fetchAndInstall(core, gen, nullptr)) return;
            ui::call("refreshSearch");
            ui::call("onCleanDBandDownloadPublicContentIsDone");
        } catch (const std::exception& e) {
            if (core.cancelled(gen)) return;
            core.setError(std::string("Sync with the TonePrint cloud failed: ") + e.what());
            ui::call("refreshSearch");
            ui::call("syncError");
        }
    });
}

void downloadActivatedBetaContent(Core& core) {
    core.runInBackground("beta", [&core](uint64_t gen) {
        std::vector<std::string> products;
        {
            auto l = core.lock();
            if (core.cancelled(gen)) return;
            products = core.activatedBetaProducts;
        }
        // Beta content is only served for activated products; the stand-in never activates a beta key, so
        // there is nothing to fetch.
        logInfo("beta download: " + std::to_string(products.size()) + " activated products");
        ui::call("onDownloadAndUpdateActiveBetaContentDone");
    });
}

}  // namespace cloud
}  // namespace tp
