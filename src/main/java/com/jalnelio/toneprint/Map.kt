/*
 * Holds an input range and an output range as mutable integer bounds.
 */
package com.jalnelio.toneprint

data class Map(
    var inMin: Int,
    var inMax: Int,
    var outMin: Int,
    var outMax: Int
)
