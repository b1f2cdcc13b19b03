/*
 * Holds one gain curve's region borders and its per-region polynomial coefficient triples.
 */
package com.jalnelio.toneprint

import java.util.ArrayList

data class GainComputerCurveShape(
    var borders: ArrayList<Float> = ArrayList(),
    var polyCoeff: ArrayList<PolyStruct> = ArrayList(),
)
