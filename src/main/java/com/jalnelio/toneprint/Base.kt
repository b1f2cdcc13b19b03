/*
 * Holds one content entry as a mutable set of fields, filled from a JSON object by parseJSONObject
 * or rebuilt from a Parcel, and passed between Android components as a Parcelable. writeToParcel
 * and the Parcel constructor walk the same fields in the same order, so they must change together:
 * adding, removing or reordering a field in one but not the other shifts every later read. Board
 * entries keep their slots as BoardItem objects, parsed from a nested JSON array and carried
 * through the parcel as a list.
 */
package com.jalnelio.toneprint

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONException
import org.json.JSONObject

/**
 * _contentType is fixed at construction and is written first to the parcel, where the Parcel
 * constructor reads it back to call this constructor; contentType starts with the same value but
 * can be reassigned on its own.
 */
class Base(private val _contentType: String) : Parcelable {
    var contentType: String? = _contentType
    var toneprintId: String? = null
    var artistId: String? = null
    var effectId = 0
    var productId = 0
    var productName: String? = null
    var productType: String? = null
    var productFormType: String? = null
    var primaryText: String? = null
    var secondaryText: String? = null
    var artistImg: String? = null
    var effectIcon: String? = null
    var effectPancake: String? = null
    var productImg: String? = null
    var productPancake: String? = null
    var canBeEdited = false
    var isForConnectedProduct = false
    var toneprintDescription: String? = null
    var youtubeId: String? = null
    var artistBiography: String? = null
    var toneprintVideoDescription: String? = null
    var isFavorite = false
    var beamingWizardImage: String? = null
    var beamingWizardText: String? = null
    var browseConfiguration: String? = null
    var isDisabled = false
    var needsConnection = false
    /**
     * Defaults to true, unlike the other flags, so an entry whose JSON lacks this key keeps its
     * settings button enabled.
     */
    var settingsButtonIsEnabled = true
    var isMultiple = false
    var isMultiEffect = false
    var isMultiEffectVersion = false
    var boardId: String? = null
    var boardName: String? = null
    /**
     * parseJSONObject appends to this list, while the Parcel constructor replaces it with a new
     * one.
     */
    var boardItems = ArrayList<BoardItem>()
    /**
     * Not read from JSON; it is set only through the parcel or by direct assignment.
     */
    var rowNumber = 0

    /**
     * Reads _contentType first to run the primary constructor, then every field in the order
     * writeToParcel wrote them; the !! throws if that first string is null, which writeToParcel
     * never writes because _contentType is non-null.
     */
    constructor(parcel: Parcel) : this(parcel.readString()!!) {
        contentType = parcel.readString()
        toneprintId = parcel.readString()
        artistId = parcel.readString()
        effectId = parcel.readInt()
        productId = parcel.readInt()
        productName = parcel.readString()
        productType = parcel.readString()
        productFormType = parcel.readString()
        primaryText = parcel.readString()
        secondaryText = parcel.readString()
        artistImg = parcel.readString()
        effectIcon = parcel.readString()
        effectPancake = parcel.readString()
        productImg = parcel.readString()
        productPancake = parcel.readString()
        // Booleans travel as single bytes: writeToParcel stores 1 or 0, and any non-zero byte
        // reads back as true.
        canBeEdited = parcel.readByte() != 0.toByte()
        isForConnectedProduct = parcel.readByte() != 0.toByte()
        toneprintDescription = parcel.readString()
        youtubeId = parcel.readString()
        artistBiography = parcel.readString()
        toneprintVideoDescription = parcel.readString()
        isFavorite = parcel.readByte() != 0.toByte()
        beamingWizardImage = parcel.readString()
        beamingWizardText = parcel.readString()
        browseConfiguration = parcel.readString()
        isDisabled = parcel.readByte() != 0.toByte()
        needsConnection = parcel.readByte() != 0.toByte()
        settingsButtonIsEnabled = parcel.readByte() != 0.toByte()
        isMultiple = parcel.readByte() != 0.toByte()
        isMultiEffect = parcel.readByte() != 0.toByte()
        isMultiEffectVersion = parcel.readByte() != 0.toByte()
        boardId = parcel.readString()
        boardName = parcel.readString()
        boardItems = ArrayList()
        // BoardItem's class loader lets readList rebuild the list entries, which it appends into
        // the empty list created on the line above.
        parcel.readList(boardItems, BoardItem::class.java.classLoader)
        rowNumber = parcel.readInt()
    }

    /**
     * Throws JSONException when a present value cannot be converted, for example a non-numeric
     * string under an int key.
     */
    @Throws(JSONException::class)
    fun parseJSONObject(jsonObject: JSONObject) {
        // isNull is true both for a missing key and for an explicit JSON null, so each field
        // changes only when its key carries a value; otherwise the field keeps its current value
        // or default, which lets the method be applied on top of earlier data.
        if (!jsonObject.isNull("Toneprint id")) toneprintId = jsonObject.getString("Toneprint id")
        if (!jsonObject.isNull("Artist id")) artistId = jsonObject.getString("Artist id")
        // getInt also accepts numeric strings, so a value of "12" sets productId to 12.
        if (!jsonObject.isNull("Product id")) productId = jsonObject.getInt("Product id")
        if (!jsonObject.isNull("Effect id")) effectId = jsonObject.getInt("Effect id")
        if (!jsonObject.isNull("Product name")) productName = jsonObject.getString("Product name")
        if (!jsonObject.isNull("Product type")) productType = jsonObject.getString("Product type")
        if (!jsonObject.isNull("Product form type")) productFormType =
            jsonObject.getString("Product form type")
        if (!jsonObject.isNull("Artist img")) artistImg = jsonObject.getString("Artist img")
        if (!jsonObject.isNull("Effect icon")) effectIcon = jsonObject.getString("Effect icon")
        if (!jsonObject.isNull("Effect pancake")) effectPancake =
            jsonObject.getString("Effect pancake")
        if (!jsonObject.isNull("Product img")) productImg = jsonObject.getString("Product img")
        if (!jsonObject.isNull("Product pancake")) productPancake =
            jsonObject.getString("Product pancake")
        // getBoolean accepts JSON booleans and the strings "true" or "false" in any case; any
        // other value throws.
        if (!jsonObject.isNull("Can be edited")) canBeEdited =
            jsonObject.getBoolean("Can be edited")
        if (!jsonObject.isNull("Is for connected product")) isForConnectedProduct =
            jsonObject.getBoolean("Is for connected product")
        if (!jsonObject.isNull("Toneprint description")) toneprintDescription =
            jsonObject.getString("Toneprint description")
        if (!jsonObject.isNull("YouTube id")) youtubeId = jsonObject.getString("YouTube id")
        if (!jsonObject.isNull("Artist biography")) artistBiography =
            jsonObject.getString("Artist biography")
        if (!jsonObject.isNull("Toneprint video description")) toneprintVideoDescription =
            jsonObject.getString("Toneprint video description")
        if (!jsonObject.isNull("Is favorite")) isFavorite = jsonObject.getBoolean("Is favorite")
        if (!jsonObject.isNull("Primary text")) primaryText = jsonObject.getString("Primary text")
        if (!jsonObject.isNull("Secondary text")) secondaryText =
            jsonObject.getString("Secondary text")
        // The "Select type" keys fill the beamingWizard fields, so the JSON names and the Kotlin
        // names differ here.
        if (!jsonObject.isNull("Select type image")) beamingWizardImage =
            jsonObject.getString("Select type image")
        if (!jsonObject.isNull("Select type text")) beamingWizardText =
            jsonObject.getString("Select type text")
        if (!jsonObject.isNull("Browse configuration")) browseConfiguration =
            jsonObject.getString("Browse configuration")
        if (!jsonObject.isNull("TonePrint effect disabled")) isDisabled =
            jsonObject.getBoolean("TonePrint effect disabled")
        if (!jsonObject.isNull("TonePrint needs connection")) needsConnection =
            jsonObject.getBoolean("TonePrint needs connection")
        if (!jsonObject.isNull("SettingsButtonIsEnabled")) settingsButtonIsEnabled =
            jsonObject.getBoolean("SettingsButtonIsEnabled")
        if (!jsonObject.isNull("Is multiple")) isMultiple = jsonObject.getBoolean("Is multiple")
        if (!jsonObject.isNull("Is multieffect")) isMultiEffect =
            jsonObject.getBoolean("Is multieffect")
        if (!jsonObject.isNull("Is multieffect version")) isMultiEffectVersion =
            jsonObject.getBoolean("Is multieffect version")
        if (!jsonObject.isNull("Board id")) boardId = jsonObject.getString("Board id")
        if (!jsonObject.isNull("Board name")) boardName = jsonObject.getString("Board name")
        // Each array element must be a JSON object; its BoardItem is appended after any items
        // already in the list, so a second call adds to the list rather than replacing it.
        if (!jsonObject.isNull("Board items")) {
            val boardItems = jsonObject.getJSONArray("Board items")
            for (i in 0 until boardItems.length()) {
                val boardItem = BoardItem()
                val item = boardItems.getJSONObject(i)
                boardItem.parseJSONObject(item)
                this.boardItems.add(boardItem)
            }
        }
    }

    /**
     * Writes _contentType first because the Parcel constructor needs it before anything else; the
     * remaining fields follow the exact order that constructor reads.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(_contentType)
        parcel.writeString(contentType)
        parcel.writeString(toneprintId)
        parcel.writeString(artistId)
        parcel.writeInt(effectId)
        parcel.writeInt(productId)
        parcel.writeString(productName)
        parcel.writeString(productType)
        parcel.writeString(productFormType)
        parcel.writeString(primaryText)
        parcel.writeString(secondaryText)
        parcel.writeString(artistImg)
        parcel.writeString(effectIcon)
        parcel.writeString(effectPancake)
        parcel.writeString(productImg)
        parcel.writeString(productPancake)
        parcel.writeByte((if (canBeEdited) 1 else 0).toByte())
        parcel.writeByte((if (isForConnectedProduct) 1 else 0).toByte())
        parcel.writeString(toneprintDescription)
        parcel.writeString(youtubeId)
        parcel.writeString(artistBiography)
        parcel.writeString(toneprintVideoDescription)
        parcel.writeByte((if (isFavorite) 1 else 0).toByte())
        parcel.writeString(beamingWizardImage)
        parcel.writeString(beamingWizardText)
        parcel.writeString(browseConfiguration)
        parcel.writeByte((if (isDisabled) 1 else 0).toByte())
        parcel.writeByte((if (needsConnection) 1 else 0).toByte())
        parcel.writeByte((if (settingsButtonIsEnabled) 1 else 0).toByte())
        parcel.writeByte((if (isMultiple) 1 else 0).toByte())
        parcel.writeByte((if (isMultiEffect) 1 else 0).toByte())
        parcel.writeByte((if (isMultiEffectVersion) 1 else 0).toByte())
        parcel.writeString(boardId)
        parcel.writeString(boardName)
        // Written by writeList and read back by readList in the Parcel constructor, at the same
        // position in the field order.
        parcel.writeList(boardItems)
        parcel.writeInt(rowNumber)
    }

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR so that the static field holding the companion has the name Android looks up
     * when it unparcels a Base; createFromParcel delegates to the Parcel constructor.
     */
    companion object CREATOR : Parcelable.Creator<Base> {
        override fun createFromParcel(parcel: Parcel): Base {
            return Base(parcel)
        }

        /**
         * Returns an array of the requested size filled with nulls, as the Parcelable.Creator
         * contract expects.
         */
        override fun newArray(size: Int): Array<Base?> {
            return arrayOfNulls(size)
        }
    }
}
