/*
 * Mutable holder for three floats with value-based equality and copying.
 */
package com.jalnelio.toneprint

data class PolyStruct (var a: Float, var b: Float, var c: Float)
