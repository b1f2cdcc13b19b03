// Placeholder for the pedal stand-in (a TonePrint pedal: a device, not rebuilt here). The pedal job (issue 4)
// replaces this file with the stand-in behind the core's Device interface (src/main/cpp/core.h). Until then no
// pedal is ever connected (core().device stays null). The file keeps the build's stubs/device/*.cpp glob non-empty.
