/*
 * Tests the User page end to end. Each test seeds user_toneprints.json in the app's files dir,
 * starts the app through AppDriver and moves to tab 0. It then works the list rows and their swipe
 * drawers, the rename, copy and delete popups, and the detail view's description editor and
 * picture picker, and finally reads the store back to check what the app wrote. The row helpers
 * scroll the RecyclerView until the wanted holder is bound, because rows out of sight have no
 * view. Popups are found through Robolectric's latest popup window and dialogs through
 * ShadowDialog, so each check reads whichever one was shown last.
 */
package com.jalnelio.toneprint

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.exifinterface.media.ExifInterface
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The User page: user TonePrints kept by the core in user_toneprints.json, seeded here before the app starts. */
@RunWith(RobolectricTestRunner::class)
class UserToneprintTest {
    /**
     * These are getters, so every use asks the current application, which Robolectric creates
     * afresh for each test.
     */
    private val files get() = RuntimeEnvironment.getApplication().filesDir
    private val store get() = File(files, "user_toneprints.json")

    /** Writes the store: name to product id (102 is a multi-effect product: its Delay effect). */
    private fun seed(vararg t: Pair<String, Int>) = store.writeText(JSONObject().put("userToneprints", JSONArray(
        t.mapIndexed { i, (name, product) ->
            JSONObject().put("id", "%032x".format(i + 1)).put("name", name).put("productId", product)
                .put("effectId", if (product == 102) 1 else -1).put("description", "About $name")
        })).toString())

    /**
     * Parses the store as it is on disk now and returns its records in file order. It throws if
     * the file or the array is missing.
     */
    private fun stored() = JSONObject(store.readText()).getJSONArray("userToneprints").let { a -> List(a.length()) { a.getJSONObject(it) } }

    /**
     * Writes the store before the driver starts the app, so the page comes up with exactly these
     * records.
     */
    private fun userPage(vararg t: Pair<String, Int>): AppDriver {
        seed(*t)
        return AppDriver().apply { selectTab(0) }
    }

    private fun AppDriver.row(name: String): View {
        // Finds the row by its primary text. When names repeat, the first match wins, which the
        // rename test relies on.
        val index = rows().indexOf(name)
        check(index >= 0) { "no row $name in ${rows()}" }
        val list = currentList().rView!!
        // Scrolls to the row and then idles until a holder is bound at that position, because
        // RecyclerView only binds rows it lays out.
        list.scrollToPosition(index)
        idleUntil { list.findViewHolderForAdapterPosition(index) != null }
        return list.findViewHolderForAdapterPosition(index)!!.itemView
    }

    private fun AppDriver.tap(view: View, id: Int = View.NO_ID) {
        (if (id == View.NO_ID) view else view.findViewById(id)).performClick()
        // Idles after the click so work it posted has settled before the next check.
        idle()
    }

    /**
     * Clicks the row's DrawerLayout surface, the layer the swipe moves, to open the detail view.
     */
    private fun AppDriver.open(name: String) = tap(row(name), R.id.DrawerLayout)

    /**
     * Returns null when no detail fragment is attached, which is the case after delete or back.
     */
    private fun AppDriver.detail(): View? =
        viewController()!!.childFragmentManager.findFragmentByTag("TONEPRINT_FRAGMENT")?.view

    private fun AppDriver.detailText(id: Int) = detail()!!.findViewById<TextView>(id).text.toString()

    private fun popup() = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow

    /** Drags the row's surface to the left, as a finger would, to reveal its buttons. */
    private fun AppDriver.swipeOpen(row: View) {
        // All events share one down time. The finger starts 10 px inside the right edge and, in
        // ten 40 px moves at 0 to 90 ms, ends 400 px further left; UP lands at 200 ms.
        val t = SystemClock.uptimeMillis()
        val y = row.height / 2f
        var x = row.width - 10f
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        repeat(10) { x -= 40f; row.dispatchTouchEvent(MotionEvent.obtain(t, t + 10L * it, MotionEvent.ACTION_MOVE, x, y, 0)) }
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, y, 0))
        idle()
    }

    /**
     * Counts a drawer as open when its surface is moved away from 0 on the x axis.
     */
    private fun isOpen(row: View) = row.findViewById<View>(R.id.DrawerLayout).translationX != 0f

    @Test
    fun theUserPageListsTheUserTonePrintsARowOpensItsDetailAndOneDrawerIsOpenAtATime() {
        val app = userPage("Warm Room" to 101, "Glass Step" to 102)
        assertEquals(listOf("Warm Room", "Glass Step"), app.rows())
        // Product 102 is seeded with effect 1, so its second line joins the product name and the
        // effect name with a middle dot.
        assertEquals("Quadra FX Station \u00b7 Delay", app.row("Glass Step").findViewById<TextView>(R.id.tvUserSecondary).text)
        assertTrue(app.row("Glass Step").findViewById<ImageView>(R.id.ivUserProductImage).drawable != null)

        app.open("Glass Step")
        assertEquals("Glass Step", app.detailText(R.id.tvHeader))
        assertEquals("Quadra FX Station \u00b7 Delay", app.detailText(R.id.tvSubheader))
        assertEquals("About Glass Step", app.detailText(R.id.tvBody))
        app.back()

        app.swipeOpen(app.row("Warm Room"))
        assertTrue(isOpen(app.row("Warm Room")))
        // Opening the second row's drawer closes the first, so at most one drawer stays open.
        app.swipeOpen(app.row("Glass Step"))
        assertTrue(isOpen(app.row("Glass Step")))
        assertFalse(isOpen(app.row("Warm Room")))
    }

    @Test
    fun renameClosesWhenUnchangedRefusesBlankAndTakenNamesAndRenamesInTheListAndTheOpenDetailView() {
        val app = userPage("Warm Room" to 101, "Night Swim" to 101, "Glass Step" to 102)
        app.open("Warm Room")
        // enterName returns true while the popup stays open after an error and false once it
        // closes.
        app.tap(app.row("Night Swim"), R.id.btnRename)
        assertFalse("unchanged closes", app.enterName("Night Swim"))
        app.tap(app.row("Night Swim"), R.id.btnRename)
        // Renaming a row other than the open one leaves the detail header unchanged.
        assertFalse(app.enterName("Low Tide"))
        assertEquals("Warm Room", app.detailText(R.id.tvHeader))  // the detail view shows another TonePrint

        app.tap(app.row("Warm Room"), R.id.btnRename)
        assertEquals("Warm Room", popup().contentView.findViewById<EditText>(R.id.etName).text.toString())
        // A blank name of two spaces is refused with Err2, and the popup stays open.
        assertTrue(app.enterName("  "))
        assertEquals(app.activity.getString(R.string.Err2), ShadowToast.getTextOfLatestToast())
        // Low Tide already belongs to product 101, so the name is refused with Err1.
        assertTrue("taken for its model", app.enterName("Low Tide"))
        assertEquals(app.activity.getString(R.string.Err1), ShadowToast.getTextOfLatestToast())
        // Glass Step is only used by product 102, so product 101 may take it. The list and the
        // open detail view then show the new name, and the store keeps both records named Glass
        // Step.
        assertFalse("a name of another model's TonePrint is free", app.enterName("Glass Step"))
        assertEquals(listOf("Glass Step", "Low Tide", "Glass Step"), app.rows())
        assertEquals("Glass Step", app.detailText(R.id.tvHeader))
        assertEquals(listOf("Glass Step", "Low Tide", "Glass Step"), stored().map { it.getString("name") })
    }

    @Test
    fun copyOffersNameCopyRefusesBlankAndTakenNamesAndListsTheCopy() {
        val app = userPage("Warm Room" to 101, "Night Swim" to 101)
        app.tap(app.row("Warm Room"), R.id.btnCopy)
        // The copy popup starts with the source name plus " copy".
        assertEquals("Warm Room copy", popup().contentView.findViewById<EditText>(R.id.etName).text.toString())
        assertTrue(app.enterName(""))
        assertEquals(app.activity.getString(R.string.Err2), ShadowToast.getTextOfLatestToast())
        assertTrue(app.enterName("Night Swim"))
        assertEquals(app.activity.getString(R.string.Err1), ShadowToast.getTextOfLatestToast())
        // The accepted copy is added at the end of the list. In the store it gets a new
        // 32-character id and keeps the source's product and description.
        assertFalse(app.enterName("Warm Room copy"))
        assertEquals(listOf("Warm Room", "Night Swim", "Warm Room copy"), app.rows())
        val copy = stored()[2]
        assertEquals(32, copy.getString("id").length)
        assertNotEquals(stored()[0].getString("id"), copy.getString("id"))
        assertEquals(101, copy.getInt("productId"))
        assertEquals("About Warm Room", copy.getString("description"))
    }

    @Test
    fun deleteAsksFirstCancelKeepsItDeleteRemovesItAndClosesItsDetailView() {
        val app = userPage("Warm Room" to 101)
        app.open("Warm Room")
        app.tap(app.row("Warm Room"), R.id.btnDelete)
        // Cancel closes the confirmation popup and keeps the row.
        app.tap(popup().contentView, R.id.btnCancel)
        assertFalse(popup().isShowing)
        assertEquals(listOf("Warm Room"), app.rows())

        app.tap(app.row("Warm Room"), R.id.btnDelete)
        // The popup's own delete button confirms. The list empties, the guide shows, the open
        // detail view closes and the store is left with no records.
        app.tap(popup().contentView, R.id.btnDelete)
        assertEquals(emptyList<String>(), app.rows())
        assertEquals(View.VISIBLE, app.currentList().requireView().findViewById<View>(R.id.clUserGuide).visibility)
        assertNull(app.detail())
        assertEquals(0, stored().size)
    }

    @Test
    fun theDescriptionIsEditedFromTheDetailViewAndKept() {
        val app = userPage("Warm Room" to 101)
        app.open("Warm Room")
        app.tap(app.detail()!!, R.id.btnEditDescription)
        val edit = popup().contentView.findViewById<EditText>(R.id.etDescription)
        // The popup must be focusable so its text field can take the keyboard.
        assertTrue("the text field takes the keyboard", popup().isFocusable)
        assertEquals("About Warm Room", edit.text.toString())
        edit.setText("Wide and bright")
        // Saving updates the detail text and the stored description, and reopening the detail view
        // shows the kept text.
        app.tap(popup().contentView, R.id.btnSave)
        assertEquals("Wide and bright", app.detailText(R.id.tvBody))
        assertEquals("Wide and bright", stored()[0].getString("description"))
        app.back()
        app.open("Warm Room")
        assertEquals("Wide and bright", app.detailText(R.id.tvBody))
    }

    @Test
    fun aGalleryPictureIsTurnedUprightKeptByTheCoreAndShown() {
        // A photo whose EXIF says it is turned 90 degrees, served as a gallery document.
        val photo = File(files, "photo.jpg")
        // Writes a 40 by 20 JPEG, then tags it as turned 90 degrees so the picture has a turn to
        // undo.
        photo.outputStream().use { Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        ExifInterface(photo.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString()); saveAttributes() }
        // Keeps the bytes so the test can later show that the source file was left unchanged.
        val original = photo.readBytes()
        val uri = Uri.parse("content://com.android.providers.media.documents/document/image%3A7")
        // Registered under the media authority. A query whose selection arguments are exactly the
        // document's id 7 gets one row with the photo's path in DATA; any other query gets an
        // empty cursor.
        ShadowContentResolver.registerProviderInternal("media", object : ContentProvider() {
            override fun onCreate() = true
            override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
                MatrixCursor(arrayOf(MediaStore.Images.Media.DATA)).apply { if (a?.toList() == listOf("7")) addRow(arrayOf(photo.path)) }
            override fun getType(u: Uri): String? = null
            override fun insert(u: Uri, v: ContentValues?): Uri? = null
            override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
            override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        })
        // Read permission is granted before the app starts, so the path returned by the query can
        // be opened.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)

        val app = userPage("Warm Room" to 101)
        // Opening the document URI through the resolver yields the photo's bytes.
        shadowOf(app.activity.contentResolver).registerInputStreamSupplier(uri) { photo.inputStream() }
        app.open("Warm Room")
        val artist = app.detail()!!.findViewById<ImageView>(R.id.ivArtist)
        val placeholder = artist.drawable
        app.tap(artist)
        val choose = ShadowDialog.getLatestDialog() as AlertDialog
        // The chooser offers two items: gallery and camera.
        assertEquals(2, choose.listView.count)
        choose.listView.performItemClick(null, 0, 0)  // Gallery
        val pick = shadowOf(app.activity).nextStartedActivityForResult
        // Answers the started picker with RESULT_OK and the document URI as its data.
        shadowOf(app.activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        // Waits until the image view holds a drawable other than its placeholder, which shows the
        // picture has been taken up.
        app.idleUntil { artist.drawable != null && artist.drawable !== placeholder }
        app.back()  // reopened with its picture, the image still offers gallery or camera
        app.open("Warm Room")
        app.tap(app.detail()!!.findViewById<ImageView>(R.id.ivArtist))
        // After the detail view is reopened, tapping the picture builds a new chooser dialog
        // instead of showing the old one.
        assertNotSame(choose, ShadowDialog.getLatestDialog())

        // Kept by the core: a copy in its files dir of the JPEG the view wrote, whose pixels carry the turn (no EXIF
        // rotation left). Robolectric's MediaStore hands the view a blank 100 x 100 picture whatever the file holds.
        val kept = File(stored()[0].getString("image"))
        // The path in the store points into user-images under the app's files dir, not at the
        // gallery file.
        assertEquals(File(files, "user-images"), kept.parentFile)
        assertEquals(0, kept.inputStream().use { ExifInterface(it).rotationDegrees })
        assertEquals(100, kept.readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }.width)
        assertTrue("the gallery's own file is left as it was", original.contentEquals(photo.readBytes()))

        // A picker that answers with no picture changes nothing; with a plain content URI (no document) there is no
        // path to read a turn from, and the picture is kept.
        fun galleryAnswers(result: Intent?) {
            app.tap(app.detail()!!.findViewById<ImageView>(R.id.ivArtist))
            (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
            // Feeds RESULT_OK with the given intent, which may be null, to the picker intent that
            // was just started.
            shadowOf(app.activity).receiveResult(shadowOf(app.activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, result)
            app.idle()
        }
        galleryAnswers(null)
        // A null answer leaves the stored image path unchanged.
        assertEquals(kept.path, stored()[0].getString("image"))
        val plain = Uri.parse("content://media/external/images/media/7")
        shadowOf(app.activity.contentResolver).registerInputStreamSupplier(plain) { photo.inputStream() }
        galleryAnswers(Intent().setData(plain))
        // A plain media URI is still taken, so the store gets a new image path.
        assertNotEquals(kept.path, stored()[0].getString("image"))
    }

    @Test
    fun aRowTapAfterTheCarouselIsRebuiltOnTheUserPageOpensThatUserTonePrint() {
        val app = userPage("Warm Room" to 101, "Night Swim" to 101)
        app.activity.startSettings()
        app.idle()
        app.tap(app.activity.findViewById<CheckBox>(R.id.cbBeamingWizard))  // a change: closing rebuilds the pages
        app.back()
        // Waits for the rebuilt User page to list both rows, so the following tap reaches a row of
        // the new list.
        app.idleUntil { app.rows() == listOf("Warm Room", "Night Swim") }
        app.open("Night Swim")
        // The tap opens the record of the row that was tapped.
        assertEquals("Night Swim", app.detailText(R.id.tvHeader))
    }

    @Test
    fun theStoreKeepsChangesAcrossARestartDropsBadRecordsAndKeepsThoseOfUnknownProducts() {
        // Ids must be 32 characters long. The record with a short id is dropped from both the page
        // and the store. The record for unknown product 999 is hidden on the page but stays in the
        // store after the rename.
        store.writeText("""{"userToneprints":[{"id":"short","name":"Bad","productId":101},
            {"id":"${"a".repeat(32)}","name":"Warm Room","productId":101},
            {"id":"${"b".repeat(32)}","name":"Elsewhere","productId":999}]}""")
        var app = AppDriver().apply { selectTab(0) }
        assertEquals(listOf("Warm Room"), app.rows())
        app.tap(app.row("Warm Room"), R.id.btnRename)
        // The popup's result is not checked here; the rename is checked after the restart.
        app.enterName("Warm Hall")

        // A new driver restarts the app, which reads the renamed record back from the store.
        app = AppDriver().apply { selectTab(0) }
        assertEquals(listOf("Warm Hall"), app.rows())
        assertEquals(listOf("Warm Hall", "Elsewhere"), stored().map { it.getString("name") })
    }
}
