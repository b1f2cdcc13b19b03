/*
 * Names the kinds of list the app can show, in declaration order.
 */
package com.jalnelio.toneprint

enum class ListType {
    User,
    Library,
    Templates,
    Favorites,
    Boards
}
