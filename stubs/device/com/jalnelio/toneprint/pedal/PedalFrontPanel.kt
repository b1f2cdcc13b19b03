// Stand-in for the pedal's front panel (and its USB cable): what the start command and the tests use to operate the
// pedal stand-in (stubs/device/pedal.h) as a player would. Its natives are in stubs/device/front_panel.cpp.
package com.jalnelio.toneprint.pedal

object PedalFrontPanel {
    /** Plugs in the cable of a pedal of this product (modelId or name); [firmware] its version, "" = the current
     *  one. A pedal already connected is unplugged first. False: no pedal of that product. */
    external fun plugIn(product: String, firmware: String): Boolean

    /** Pulls the cable; the pedal stays on the desk (and can still receive beams). */
    external fun unplug()

    external fun turnPresetSelector(position: Int)

    /** Position of user TonePrint slot [slot] (0-based) on the preset selector; -1 when there is none. */
    external fun userSlotPosition(slot: Int): Int

    external fun setEditMode(edit: Boolean)

    /** Holds the TonePrint switch until the LED blinks: the pedal listens for a beam into its current user slot.
     *  False when the selector is not on a user slot (or no pedal is on the desk). */
    external fun holdForBeam(): Boolean

    /** Id of the TonePrint in user slot [slot]; "" = its factory TonePrint. */
    external fun toneprintInSlot(slot: Int): String

    /** Id of the TonePrint the pedal plays (its edit buffer); "" = a factory sound. */
    external fun playingToneprint(): String

    /** The serial number on the pedal's label ("" when no pedal is on the desk). */
    external fun serialNumber(): String

    // The parts the editor shows (stubs/device/pedal_editor.cpp)

    /** What the pedal plays: {"values": {effect: {parameter: value}}, "modifiers": {...}} as JSON ("" = nothing). */
    external fun editBuffer(): String

    /** Turns knob [index] to [value] (0..1023). */
    external fun turnPot(index: Int, value: Int)

    /** Plugs an expression pedal into the jack (or pulls it). */
    external fun plugExpressionPedal(plugged: Boolean)

    /** Moves the expression pedal to [position] (0 = heel down .. 1023 = toe down, before calibration). */
    external fun moveExpressionPedal(position: Int)

    /** Makes footswitch [index] (0 = A) the one the expression pedal's mapping curves are shown for. */
    external fun pressFootswitch(index: Int)

    /** Flips the dip switch "bypass" or "killDry" on the pedal's back. */
    external fun flipDipSwitch(name: String, on: Boolean)

    /** Sets status parameter [index] (e.g. with the pedal's own menu). */
    external fun setStatusParameter(index: Int, on: Boolean)

    /** The state of status parameter [index]. */
    external fun statusParameter(index: Int): Boolean

    // The board memory of a board-type pedal (stubs/device/pedal_boards.cpp)

    /** {"boardMode": Boolean, "signalChain": "left-to-right" | "right-to-left", "boards": [per position: {"id",
     *  "name", "slots": [{"id", "name", "productId", "effectId"} or null]} or null]} as JSON ("" = no pedal). */
    external fun boards(): String

    /** Turns the signal chain of the boards round (the board's chain-direction switch). */
    external fun flipSignalChain()
}
