// Parsing of the public content (see content.h) and reading of the cloud stand-in folder.
#include "content.h"

#include <fstream>
#include <set>
#include <sstream>
#include <stdexcept>

#include "core.h"

namespace tp {

using json = nlohmann::json;

namespace {

std::string str(const json& j, const char* key, const std::string& def = "") {
    auto it = j.find(key);
    if (it == j.end() || it->is_null()) return def;
    if (it->is_string()) return it->get<std::string>();
    return it->dump();
}

int integer(const json& j, const char* key, int def) {
    auto it = j.find(key);
    if (it == j.end() || !it->is_number()) return def;
    return it->get<int>();
}

bool boolean(const json& j, const char* key, bool def) {
    auto it = j.find(key);
    if (it == j.end() || !it->is_boolean()) return def;
    return it->get<bool>();
}

// Appends arrays, merges objects, overwrites scalars: how the parts of the cloud become one document.
void mergeInto(json& doc, const json& part) {
    for (auto it = part.begin(); it != part.end(); ++it) {
        if (it.key() == "comment") continue;
        if (it->is_array()) {
            json& target = doc[it.key()];
            if (!target.is_array()) target = json::array();
            for (const auto& v : *it) target.push_back(v);
        } else if (it->is_object()) {
            json& target = doc[it.key()];
            if (!target.is_object()) target = json::object();
            target.merge_patch(*it);
        } else {
            doc[it.key()] = *it;
        }
    }
}

void collectImages(const json& j, std::set<std::string>& out) {
    if (j.is_string()) {
        const auto& s = j.get_ref<const std::string&>();
        if (s.rfind("images/", 0) == 0 && s.find("..") == std::string::npos) out.insert(s);
    } else if (j.is_structured()) {
        for (const auto& v : j) collectImages(v, out);
    }
}

}  // namespace

const Effect* Product::effect(int id) const {
    for (const auto& e : effects)
        if (e.id == id) return &e;
    return nullptr;
}

bool Toneprint::servesProduct(int productId) const {
    for (int p : products)
        if (p == productId) return true;
    return false;
}

const Product* Content::product(int id) const {
    for (const auto& p : products)
        if (p.id == id) return &p;
    return nullptr;
}

const Product* Content::productByModel(int modelId) const {
    for (const auto& p : products)
        if (p.modelId == modelId) return &p;
    return nullptr;
}

const Artist* Content::artist(const std::string& id) const {
    for (const auto& a : artists)
        if (a.id == id) return &a;
    return nullptr;
}

const Toneprint* Content::toneprint(const std::string& id) const {
    for (const auto& t : toneprints)
        if (t.id == id) return &t;
    return nullptr;
}

Content Content::parse(const json& doc, const std::string& baseDir) {
    if (!doc.is_object()) throw std::runtime_error("content is not a JSON object");
    Content c;
    c.doc = doc;
    c.baseDir = baseDir;
    c.version = str(doc, "contentVersion");
    if (auto it = doc.find("whatsNew"); it != doc.end() && it->is_object())
        for (auto w = it->begin(); w != it->end(); ++w)
            if (w->is_string()) c.whatsNew[w.key()] = w->get<std::string>();
    if (auto it = doc.find("urls"); it != doc.end() && it->is_object())
        for (auto u = it->begin(); u != it->end(); ++u)
            if (u->is_string()) c.urls[u.key()] = u->get<std::string>();

    std::set<int> productIds;
    for (const auto& pj : doc.value("products", json::array())) {
        Product p;
        p.raw = pj;
        p.id = integer(pj, "id", -1);
        if (p.id < 0 || !productIds.insert(p.id).second)
            throw std::runtime_error("product without a unique id: " + str(pj, "name"));
        p.modelId = integer(pj, "modelId", 0);
        p.name = str(pj, "name");
        p.type = str(pj, "type", "pedal");
        p.formType = str(pj, "formType", "TonePrint pedal");
        p.instrument = str(pj, "instrument", "guitar");
        p.image = str(pj, "image");
        p.pancake = str(pj, "pancake", p.image);
        p.requiredFirmware = str(pj, "requiredFirmware");
        p.updateUrl = str(pj, "updateUrl");
        if (auto bw = pj.find("beamingWizard"); bw != pj.end() && bw->is_object()) {
            p.beamingWizardImage = str(*bw, "image");
            p.beamingWizardText = str(*bw, "text");
        }
        p.userSlots = integer(pj, "userSlots", 1);
        p.multiEffect = boolean(pj, "multiEffect", false);
        p.beamable = boolean(pj, "beamable", true);
        p.editable = boolean(pj, "editable", true);
        p.board = pj.contains("boards") && pj["boards"].is_object();
        for (const auto& ej : pj.value("effects", json::array())) {
            Effect e;
            e.raw = ej;
            e.id = integer(ej, "id", 0);
            e.name = str(ej, "name");
            e.type = str(ej, "type");
            e.icon = str(ej, "icon", p.image);
            e.pancake = str(ej, "pancake", e.icon);
            p.effects.push_back(std::move(e));
        }
        c.products.push_back(std::move(p));
    }

    std::set<std::string> artistIds;
    for (const auto& aj : doc.value("artists", json::array())) {
        Artist a;
        a.raw = aj;
        a.id = str(aj, "id");
        if (a.id.empty() || !artistIds.insert(a.id).second)
            throw std::runtime_error("artist without a unique id: " + str(aj, "name"));
        a.name = str(aj, "name");
        a.biography = str(aj, "biography");
        a.image = str(aj, "image");
        a.instrument = str(aj, "instrument");
        c.artists.push_back(std::move(a));
    }

    std::set<std::string> tpIds;
    for (const auto& tj : doc.value("toneprints", json::array())) {
        Toneprint t;
        t.raw = tj;
        t.id = str(tj, "id");
        if (t.id.empty() || !tpIds.insert(t.id).second)
            throw std::runtime_error("TonePrint without a unique id: " + str(tj, "name"));
        if (t.id.size() == 32) throw std::runtime_error("public TonePrint id of 32 characters: " + t.id);
        t.name = str(tj, "name");
        t.artistId = str(tj, "artist");
        t.description = str(tj, "description");
        t.youtubeId = str(tj, "youtube");
        t.videoDescription = str(tj, "videoDescription");
        if (auto it = tj.find("products"); it != tj.end() && it->is_array()) {
            for (const auto& v : *it)
                if (v.is_number_integer()) t.products.push_back(v.get<int>());
        } else if (tj.contains("product") && tj["product"].is_number_integer()) {
            t.products.push_back(tj["product"].get<int>());
        }
        for (int pid : t.products)
            if (!productIds.count(pid))
                throw std::runtime_error("TonePrint " + t.id + " names an unknown product " + std::to_string(pid));
        if (t.products.empty()) throw std::runtime_error("TonePrint " + t.id + " names no product");
        t.effectId = integer(tj, "effect", -1);
        t.isTemplate = boolean(tj, "template", false);
        t.multiEffectVersion = boolean(tj, "multiEffectVersion", false);
        c.toneprints.push_back(std::move(t));
    }
    return c;
}

json readCloudDocument(const std::string& cloudDir, const std::function<void(float, const std::string&)>& progress) {
    if (cloudDir.empty()) throw std::runtime_error("no cloud configured (offline)");
    bool ok = false;
    std::string indexText = readFile(cloudDir + "/index.json", &ok);
    if (!ok) throw std::runtime_error("the TonePrint cloud cannot be reached (offline)");
    json index = json::parse(indexText, nullptr, false);
    if (index.is_discarded() || !index.is_object()) throw std::runtime_error("the cloud's index is not valid JSON");
    json doc = json::object();
    mergeInto(doc, index);
    doc.erase("parts");
    std::vector<json> parts;
    for (const auto& p : index.value("parts", json::array())) parts.push_back(p);
    int n = static_cast<int>(parts.size());
    for (int i = 0; i < n; ++i) {
        std::string file = parts[i].is_object() ? str(parts[i], "file") : parts[i].get<std::string>();
        std::string title = parts[i].is_object() ? str(parts[i], "title", file) : file;
        if (file.empty() || file.find("..") != std::string::npos)
            throw std::runtime_error("the cloud's index names an invalid part");
        std::string text = readFile(cloudDir + "/" + file, &ok);
        if (!ok) throw std::runtime_error("could not download " + file);
        json part = json::parse(text, nullptr, false);
        if (part.is_discarded() || !part.is_object()) throw std::runtime_error(file + " is not valid JSON");
        mergeInto(doc, part);
        if (progress) progress(static_cast<float>(i + 1) / static_cast<float>(n), "Downloaded " + title);
    }
    Content::parse(doc, cloudDir);  // validate before anyone uses it
    return doc;
}

std::vector<std::string> referencedImages(const json& doc) {
    std::set<std::string> out;
    collectImages(doc, out);
    return {out.begin(), out.end()};
}

}  // namespace tp
