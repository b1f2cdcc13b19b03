package com.jalnelio.toneprint

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.PopupWindow
import android.widget.Toast

import androidx.annotation.DrawableRes
import androidx.annotation.LayoutRes
import androidx.core.content.ContextCompat
import androidx.exifinterface.media.ExifInterface

/**
 * With the default false, the layout gets this group's layout params but is not added to it.
 */
fun ViewGroup.inflate(@LayoutRes layoutRes: Int, attachToRoot: Boolean = false): View {
    return LayoutInflater.from(context).inflate(layoutRes, this, attachToRoot)
}

/**
 * Shows a long toast unless isShort is true.
 */
fun String.toastIt(context: Context, isShort: Boolean = false) =
    Toast.makeText(context, this, if (isShort) Toast.LENGTH_SHORT else Toast.LENGTH_LONG).show()

/**
 * Shows (forced, so that it stays up for the popup's edit field) or hides the soft keyboard.
 */
fun toggleSoftKeyboard(context: Context, show: Boolean) {
    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    if (show) {
        @Suppress("DEPRECATION")
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
    } else {
        val window = (context as? Activity)?.window
        imm.hideSoftInputFromWindow((window?.currentFocus ?: window?.decorView)?.windowToken, 0)
    }
}

@Suppress("DEPRECATION")
fun dimBehind(popupWindow: PopupWindow) {
    val container: View = if (popupWindow.background == null) {
        // From API 23 the window's top view sits one level above the content view, or two
        // levels when a background wraps it. Below 23 it sits one level less.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) (popupWindow.contentView.parent) as View
        else popupWindow.contentView
    } else {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            popupWindow.contentView.parent.parent as View
        } else {
            (popupWindow.contentView.parent) as View
        }
    }
    val context = popupWindow.contentView.context
    val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    // Only the window's top view carries WindowManager.LayoutParams, which is why container
    // must be that view.
    val p: WindowManager.LayoutParams = container.layoutParams as WindowManager.LayoutParams
    p.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND
    // This darkens everything behind the popup by 70%.
    p.dimAmount = 0.7f
    wm.updateViewLayout(container, p)
}

/**
 * Draws a (vector) drawable into a bitmap of its intrinsic size.
 */
fun bitmapFromVector(context: Context, @DrawableRes resId: Int): Bitmap {
    val drawable = ContextCompat.getDrawable(context, resId)!!
    val bitmap = Bitmap.createBitmap(drawable.intrinsicWidth.coerceAtLeast(1), drawable.intrinsicHeight.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    drawable.setBounds(0, 0, canvas.width, canvas.height)
    drawable.draw(canvas)
    return bitmap
}

/**
 * Sets the paint's text size to size, or smaller if text would not fit in width at that size.
 */
fun setTextSizeForWidth(paint: Paint, size: Float, width: Int, text: String) {
    paint.textSize = size
    val textWidth = paint.measureText(text)
    if (textWidth > width && textWidth > 0) {
        paint.textSize = size * width.coerceAtLeast(0) / textWidth
    }
}

/**
 * Returns the bitmap turned upright as the EXIF orientation of the image file at path says.
 */
fun rotateFromExif(bitmap: Bitmap, path: String): Bitmap {
    val degrees = try {
        ExifInterface(path).rotationDegrees
    } catch (e: Exception) {
        0
    }
    if (degrees == 0) return bitmap
    val matrix = Matrix()
    matrix.postRotate(degrees.toFloat())
    return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
}

/**
 * Explains why a permission is needed and asks for it when the user agrees.
 */
fun showPermissionDialog(title: String, context: Context, activity: Activity, permission: String) {
    AlertDialog.Builder(context)
        .setTitle("Permission necessary")
        .setMessage("$title permission is necessary")
        .setPositiveButton(android.R.string.ok) { _, _ ->
            activity.requestPermissions(arrayOf(permission), 123)
        }
        .create()
        .show()
}
