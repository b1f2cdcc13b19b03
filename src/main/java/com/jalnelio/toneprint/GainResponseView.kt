package com.jalnelio.toneprint

const val nmbOfBorders = 9
const val nmbOfKnees = 4
/**
 * The knees split the curve, so 4 knees give 5 regions.
 */
const val nmbOfRegions = nmbOfKnees + 1

var gainCurves = arrayListOf<GainComputerCurveShape>()
