/*
 * Shows a bottom sheet describing a library record passed in the arguments under "LIBRARY" as a
 * serialized WebViewActivity.Library. Each text field of the record, with its label, is shown only
 * when it is non-null and non-empty; all other views keep the visibility set in the layout. The
 * user photo arrives as Base64 text and is decoded into a bitmap. The header's color follows the
 * error flag: green when it is false, red otherwise.
 */
package com.symeNix.sunny.shoolini.Activity

import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.symeNix.sunny.shoolini.R
import com.symeNix.sunny.shoolini.WebViewActivity
import org.jetbrains.anko.textColor

class ScannerFragment : BottomSheetDialogFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Views are looked up with safe calls, so a missing id leaves that field untouched instead
        // of throwing.
        val view =  inflater.inflate(R.layout.scanner_fragment, container, false)
        val labelDueBook =  view?.findViewById<TextView>(R.id.book_due_label)
        val issuedHeaderText = view?.findViewById<TextView>(R.id.book_issued_header)
        val issuedBookText = view?.findViewById<TextView>(R.id.book_issued_name)
        val issuedDateText = view?.findViewById<TextView>(R.id.book_issued_date)
        val dueDateText = view?.findViewById<TextView>(R.id.book_due_date)
        val issuedImage = view?.findViewById<ImageView>(R.id.book_issued_image)
        val issued_to = view?.findViewById<TextView>(R.id.book_issued_to)
        val label_issued_to = view?.findViewById<TextView>(R.id.book_issued_label)
        val label_name = view?.findViewById<TextView>(R.id.book_label)
        val label_checkout = view?.findViewById<TextView>(R.id.issue_label)


        val bundleObject = arguments
        if(bundleObject!=null) {
            // With no arguments or no LIBRARY entry, the sheet shows the layout unchanged.
            if(bundleObject.getSerializable("LIBRARY")!=null) {
                val libraryObject =
                    bundleObject.getSerializable("LIBRARY") as WebViewActivity.Library

                // The reason becomes the header text itself; no separate label is shown for it.
                if (libraryObject.reason != null) {
                    if (libraryObject.reason!!.length > 0) {
                        issuedHeaderText?.text = libraryObject.reason
                        issuedHeaderText?.visibility = View.VISIBLE
                    }
                }

                if (libraryObject.name != null) {
                    if (libraryObject.name!!.length > 0) {
                        issuedBookText?.text = libraryObject.name
                        issuedBookText?.visibility = View.VISIBLE
                        label_name?.visibility = View.VISIBLE
                    }
                }

                if (libraryObject.issueDate != null) {
                    if (libraryObject.issueDate!!.length > 0) {
                        issuedDateText?.text = libraryObject.issueDate
                        issuedDateText?.visibility = View.VISIBLE
                        label_checkout?.visibility = View.VISIBLE
                    }
                }

                if (libraryObject.dueDate != null) {
                    if (libraryObject.dueDate!!.length > 0) {
                        dueDateText?.text = libraryObject.dueDate
                        dueDateText?.visibility = View.VISIBLE
                        labelDueBook?.visibility = View.VISIBLE
                    }
                }


                if (libraryObject.userPhoto != null) {
                    if (libraryObject.userPhoto!!.length > 0) {

                        // Malformed Base64 makes decode throw IllegalArgumentException out of
                        // onCreateView.
                        val decoded = Base64.decode(libraryObject.userPhoto, Base64.DEFAULT)

                        // decodeByteArray returns null when the bytes are not a known image
                        // format; the view is then shown with no bitmap.
                        val decodedImage = BitmapFactory.decodeByteArray(decoded, 0, decoded.size)

                        issuedImage?.visibility = View.VISIBLE
                        issuedImage?.setImageBitmap(decodedImage)

                    }
                }

                // Unlike the fields above, issuedTo is hidden explicitly when it is absent, so
                // both views become GONE whatever the layout default is.
                if(libraryObject.issuedTo!=null && libraryObject.issuedTo!!.length!=0) {
                    issued_to?.visibility = View.VISIBLE
                    label_issued_to?.visibility = View.VISIBLE
                    issued_to?.text = libraryObject.issuedTo
                }
                else {
                    label_issued_to?.visibility = View.GONE
                    issued_to?.visibility = View.GONE
                }

                // Only an error equal to false gives green; every other value gives red.
                if(libraryObject.error == false) {
                    issuedHeaderText?.textColor = resources.getColor(R.color.Green)
                }
                else {
                    issuedHeaderText?.textColor = resources.getColor(R.color.red)
                }

            }
        }


        return view
    }
}
