/*
 * Mutable pair of strings, both optional in the constructor.
 */
package com.jalnelio.toneprint

class PopupInfo (var identifier: String = "", var argument: String = "")
