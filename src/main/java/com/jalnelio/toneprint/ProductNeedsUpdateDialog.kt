/*
 * Shows a popup saying the product needs an update, puts the product name into the body text, and
 * offers a button that opens a download address. Both the name and the address come from native
 * methods, so their library must be loaded before the view is created.
 */
package com.jalnelio.toneprint

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment

class ProductNeedsUpdateDialog : DialogFragment() {

    @SuppressLint("InflateParams")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.popup_product_needs_update, null)

        val textView = view.findViewById<TextView>(R.id.tvBody)
        // Replaces each case-sensitive occurrence of the literal "Product" in the layout's text.
        textView.text = textView.text.toString().replace("Product", getProductName(), false)

        view.findViewById<TextView>(R.id.btnOk).setOnClickListener {
            dismiss()
        }

        view.findViewById<TextView>(R.id.btnDownload).setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(getProductNeedsUpdateURL()))
            startActivity(intent)
        }

        return view
    }

    external fun getProductName(): String
    external fun getProductNeedsUpdateURL(): String
}
