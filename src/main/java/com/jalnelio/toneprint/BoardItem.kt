/*
 * Holds one board toneprint's id, name, artist, two effect display names and two effect colours.
 * parseJSONObject fills these values from JSON. writeToParcel and the Parcel constructor must
 * handle the same seven values in the same order, or a round trip between Android components
 * restores the wrong fields.
 */
package com.jalnelio.toneprint

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONException
import org.json.JSONObject

class BoardItem:Parcelable {

    var boardToneprintId: String? = null
    var boardToneprintName: String? = null
    var boardToneprintArtistName: String? = null

    /**
     * These are non-null with defaults, and parseJSONObject replaces them only when the JSON
     * supplies a value.
     */
    var boardToneprintEffectName1: String = ""
    var boardToneprintEffectName2: String = "Empty"
    var boardToneprintEffectColour1: Int = 0
    var boardToneprintEffectColour2: Int = 0


    /**
     * Copies each key that is present and not JSON null into its field and otherwise keeps the
     * field's current value. getInt throws JSONException when a value is not numeric.
     */
    @Throws(JSONException::class)
    fun parseJSONObject(jsonObject: JSONObject) {
        if (!jsonObject.isNull("Board toneprint id")) {
            boardToneprintId = jsonObject.getString("Board toneprint id");
        }

        if (!jsonObject.isNull("Board toneprint name")) {
            boardToneprintName = jsonObject.getString("Board toneprint name");
        }

        if (!jsonObject.isNull("Board toneprint artist name")) {
            boardToneprintArtistName = jsonObject.getString("Board toneprint artist name");
        }

        if (!jsonObject.isNull("Board toneprint effect display name 1")) {
            boardToneprintEffectName1 = jsonObject.getString("Board toneprint effect display name 1")
        }

        if (!jsonObject.isNull("Board toneprint effect display name 2")) {
            boardToneprintEffectName2 = jsonObject.getString("Board toneprint effect display name 2")
        }

        // An empty second name is shown as "Empty", matching the field's default.
        if(boardToneprintEffectName2.isEmpty()){
            boardToneprintEffectName2 = "Empty"
        }

        if (!jsonObject.isNull("Board toneprint effect colour1")) {
            boardToneprintEffectColour1 = jsonObject.getInt("Board toneprint effect colour1")
        }

        // A colour of -1 is stored as 0, so a colour1 value of -1 leaves
        // boardToneprintEffectColour1 at 0. Colour 2 below follows the same rule.
        if(boardToneprintEffectColour1==-1){
            boardToneprintEffectColour1 = 0
        }

        if (!jsonObject.isNull("Board toneprint effect colour2")) {
            boardToneprintEffectColour2 = jsonObject.getInt("Board toneprint effect colour2")
        }

        if(boardToneprintEffectColour2==-1){
            boardToneprintEffectColour2 = 0
        }
    }

    constructor(){

    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Both effect names are
     * asserted non-null because they are written from non-null fields.
     */
    constructor(parcel: Parcel){
        boardToneprintId = parcel.readString();
        boardToneprintName = parcel.readString();
        boardToneprintArtistName = parcel.readString();
        boardToneprintEffectName1 = parcel.readString()!!
        boardToneprintEffectName2 = parcel.readString()!!
        boardToneprintEffectColour1 = parcel.readInt()
        boardToneprintEffectColour2 = parcel.readInt()

    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(boardToneprintId)
        parcel.writeString(boardToneprintName)
        parcel.writeString(boardToneprintArtistName)
        parcel.writeString(boardToneprintEffectName1)
        parcel.writeString(boardToneprintEffectName2)
        parcel.writeInt(boardToneprintEffectColour1)
        parcel.writeInt(boardToneprintEffectColour2)
    }

    /**
     * 0 means the parcel carries no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android looks up a static member named CREATOR to rebuild BoardItem objects and arrays from
     * a Parcel.
     */
    companion object CREATOR:Parcelable.Creator<BoardItem>{
        override fun createFromParcel(parcel: Parcel): BoardItem {
            return BoardItem(parcel);
        }

        override fun newArray(size: Int): Array<BoardItem?> {
            return arrayOfNulls(size)
        }

    }
}
