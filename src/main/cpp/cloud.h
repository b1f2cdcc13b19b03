// Talking to the TonePrint cloud (its stand-in: the folder that the system property toneprint.cloud names).
// All of these run on a background job and report through MainActivity callbacks on the main thread.
#pragma once

#include "core.h"

namespace tp {
namespace cloud {

// Start-up sync (from setAppContext): read the public content, cache it, set updateDataOnlineDone; offline or a
// failure sets it too but calls syncError(). Then the what's-new popup when due.
void startSync(Core& core);

// Settings > Download TonePrints (public builds): progress callbacks, then the done callback with a summary;
// offline: onDeviceAppearOffline().
void downloadPublicContent(Core& core);

// Settings > Clean database (internal builds): drop the cached content, download it all again, then
// onCleanDBandDownloadPublicContentIsDone().
void cleanAndDownload(Core& core);

// Settings > beta download: the content of the products with activated beta keys (the stand-in activates none).
void downloadActivatedBetaContent(Core& core);

bool reachable(const std::string& cloudDir);

}  // namespace cloud
}  // namespace tp
