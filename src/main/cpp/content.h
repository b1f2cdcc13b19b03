// The public content (what the TonePrint cloud serves): products with their effects, artists, TonePrints and
// templates, the what's-new texts, URLs. Read from the cloud stand-in (stubs/cloud, see its README.md) or from
// the local cache in the app's files dir. Every record keeps its raw JSON ("raw") so that the modules (editor
// parameters, boards, dip switches, ...) read their own fields without changing this parser.
#pragma once

#include <functional>
#include <map>
#include <string>
#include <vector>

#include <nlohmann/json.hpp>

namespace tp {

struct Effect {
    int id = 0;
    std::string name, type, icon, pancake;  // icon / pancake: paths relative to the content folder
    nlohmann::json raw;
};

struct Product {
    int id = 0;           // CMS id ("Product id" in the UI's JSON)
    int modelId = 0;      // the id the pedal reports
    std::string name;
    std::string type;     // "pedal" | "amp"  ("Product type")
    std::string formType; // e.g. "TonePrint mini pedal", "TonePrint X4 type pedal" ("Product form type")
    std::string instrument;  // "guitar" | "bass"
    std::string image, pancake;
    std::string requiredFirmware, updateUrl;
    std::string beamingWizardImage, beamingWizardText;
    int userSlots = 1;
    bool multiEffect = false;
    bool beamable = true;  // false: its TonePrints need a connection ("TonePrint needs connection")
    bool editable = true;  // "Can be edited"
    bool board = false;    // a board-type product (X5 / X3 type pedal board)
    std::vector<Effect> effects;
    nlohmann::json raw;
    const Effect* effect(int id) const;
};

struct Artist {
    std::string id, name, biography, image, instrument;
    nlohmann::json raw;
};

struct Toneprint {
    std::string id;                // public ids are never 32 characters long (those are user TonePrints)
    std::string name, artistId, description, youtubeId, videoDescription;
    std::vector<int> products;     // product ids it serves (usually one)
    int effectId = -1;             // effect of a multi-effect product; -1: the product's only effect
    bool isTemplate = false;
    bool multiEffectVersion = false;  // covers the whole multi-effect product, not one of its effects
    nlohmann::json raw;
    bool servesProduct(int productId) const;
};

struct Content {
    std::string version;                          // "contentVersion"
    std::string baseDir;                          // folder the relative image paths are relative to
    std::map<std::string, std::string> whatsNew;  // app version -> text
    std::map<std::string, std::string> urls;      // "privacyPolicy", "onlineHelp", ...
    std::vector<Product> products;
    std::vector<Artist> artists;
    std::vector<Toneprint> toneprints;
    nlohmann::json doc;                           // the whole merged document

    bool empty() const { return products.empty() && toneprints.empty(); }
    const Product* product(int id) const;
    const Product* productByModel(int modelId) const;
    const Artist* artist(const std::string& id) const;
    const Toneprint* toneprint(const std::string& id) const;

    // Parses a merged content document; throws std::exception with a readable message when malformed.
    static Content parse(const nlohmann::json& doc, const std::string& baseDir);
};

// Reads the cloud stand-in folder: index.json names the parts, whose top-level arrays are concatenated and
// objects merged into one document. progress(fraction 0..1, message) is called per part. Throws on failure.
nlohmann::json readCloudDocument(const std::string& cloudDir,
                                 const std::function<void(float, const std::string&)>& progress);

// Every relative image path ("images/...") that the document references.
std::vector<std::string> referencedImages(const nlohmann::json& doc);

}  // namespace tp
