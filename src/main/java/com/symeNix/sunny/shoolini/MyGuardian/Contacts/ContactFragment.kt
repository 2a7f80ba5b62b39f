/*
 * Loads the device's phone contacts into a list screen and switches it between a full view and a
 * name-filtered view. retrieve() queries the contacts provider sorted by display name and builds a
 * ContactAdapter from rows with a phone number, plus up to five recent contacts from default
 * shared preferences. filter() and setSearching() swap in new adapters built from the same list,
 * so retrieve() must have produced an adapter first. Each contact gets a random color from an
 * array resource, or gray.
 */
package com.symeNix.sunny.shoolini.MyGuardian.Contacts

import android.database.Cursor
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.provider.ContactsContract
import android.util.Log

import androidx.fragment.app.ListFragment

import com.symeNix.sunny.shoolini.R

class ContactFragment : ListFragment() {

    /**
     * Filled by retrieve(). filter() searches it, and setSearching(false) shows all of it again.
     */
    private var contacts: ArrayList<Contact>? = null
    var contactAdapter: ContactAdapter? = null

    /**
     * Changed only through setSearching(). While it is true, filter() acts and onResume leaves
     * fast scroll off.
     */
    private var isSearching: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {

        isSearching = false
        contacts = ArrayList()

        super.onCreate(savedInstanceState)

    }

    override fun onResume() {
        super.onResume()

        // enable fast scrolling
        if (!isSearching) {
            listView.isFastScrollEnabled = true
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                listView.setFastScrollStyle(33554432)
            }
        }

    }

    /**
     * Throws NullPointerException when no cursor is obtained, for example with no attached
     * activity. With zero rows the adapter stays null, so the list is emptied while contacts keeps
     * its earlier items.
     */
    fun retrieve() {

        val cr = activity?.contentResolver

        var cur: Cursor? = null

        if (activity != null && cr != null) {
            cur = cr.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                null,
                null,
                null,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC"
            )
        }
        contactAdapter = null

        if (cur == null) {
            throw NullPointerException()
        }

        if (cur.count > 0) {

            contacts?.clear()

            var prevObj: Contact? = null
            while (cur.moveToNext()) {

                // HAS_PHONE_NUMBER is read as a string and parsed. Only rows where it is 1 are
                // kept.
                val hasPhoneNumber = Integer.parseInt(
                    cur.getString(
                        cur.getColumnIndex(
                            ContactsContract.Contacts.HAS_PHONE_NUMBER
                        )
                    )
                )
                if (hasPhoneNumber == 1) {

                    val name =
                        cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME))
                    val number =
                        cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
                    val photoId =
                        cur.getInt(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_ID))

                    val contact = Contact(name, number, getRandomMaterialColor("400"))
                    contact.photoId = photoId

                    // Each row is compared only with the row before it, by Contact's equality. So
                    // rows A, A, B, A give A, B, A.
                    if (contact != prevObj) {
                        contacts?.add(contact)
                    }
                    prevObj = contact
                }

            }

            Log.e("THE VALUE OF RECENT=>", "${contacts!!.size}")
            // The adapter gets the full list, an empty list as its fourth argument, and the recent
            // contacts.
            contactAdapter = ContactAdapter(
                activity!!,
                R.layout.contact_row,
                contacts!!,
                ArrayList(),
                recentContacts()
            )
        }

        listAdapter = contactAdapter

        // hide the divider lines between list items
        listView.divider = null
        cur.close()

    }

    /**
     * Reads slots 0 to 4 and stops at the first slot missing a name or number. With slots 0, 1 and
     * 3 stored, only 0 and 1 are returned.
     */
    private fun recentContacts(): ArrayList<Contact> {
        val recent = ArrayList<Contact>()
        // SharedPreferences allows us to save and retrieve data in the form of key, value pair.
        val preferenceManager =
            PreferenceManager.getDefaultSharedPreferences(activity?.applicationContext)

        for (i in 0..4) {
            // read the stored recent contact
            val name = preferenceManager.getString("recent_contact[$i][name]", "")

            val number = preferenceManager.getString("recent_contact[$i][number]", "")

            Log.d("WE GOT +++++=> ", "$name and $number")
            if ("" == name || "" == number) {
                Log.d("WE GOT +++++=> ", "i braked")
                break
            } else {
                Log.d("WE GOT +++++=> ", "$name and $number")
                recent.add(Contact(name!!, number!!, getRandomMaterialColor("400")))
            }
        }
        return recent
    }

    /**
     * Does a case-insensitive substring match on names, and only while searching. The shown
     * adapter is replaced only when something matches and the current adapter has results, which
     * it carries over. With no match, or a null search whose error is printed, the list stays as
     * it was.
     */
    fun filter(search: String?) {
        Log.e("THE SIZE AND SEARCH", "${isSearching} ${contacts!!.size}")
        if (isSearching) {
            try {
                val result = ArrayList<Contact>()
                // check if the name contains the search query
                for (contact in contacts!!) {
                    if (contact.name.toLowerCase().contains(search!!.toLowerCase())) {
                        Log.e("EVER GREEN ", "${contact.name} nad ${contact.color}")
                        result.add(contact)
                    }
                }
                if (result.size > 0 && contactAdapter != null && contactAdapter!!.results != null) {
                    Log.e("THE SIZE AND SEARCH", "${isSearching} ${result.size}")
                    contactAdapter = ContactAdapter(
                        activity!!,
                        R.layout.contact_row,
                        result,
                        contactAdapter!!.results!!,
                        null
                    )
                    listAdapter = contactAdapter
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    /**
     * Returns the adapter's results, not the contacts list. It needs an adapter from retrieve().
     */
    fun getContacts(): ArrayList<Contact>? {
        return contactAdapter!!.results
    }

    /**
     * Leaving search mode rebuilds the full-list adapter, keeping the current results and
     * rereading recent contacts. It needs an existing adapter.
     */
    fun setSearching(status: Boolean) {
        isSearching = status
        if (isSearching) {
            // disabling fast scroll while searching
            listView.isFastScrollEnabled = false
        } else {
            listView.isFastScrollEnabled = true
            contactAdapter = ContactAdapter(
                activity!!, R.layout.contact_row,
                contacts!!, contactAdapter!!.results!!, recentContacts()
            )
            listAdapter = contactAdapter
        }
    }

    /**
     * Picks a uniform random entry from the array named mdcolor_ plus typeColor. With 10 colors
     * and Math.random() at 0.37, the index is 3. It gives gray without a context or the array.
     */
    private fun getRandomMaterialColor(typeColor: String): Int {
        var returnColor = Color.GRAY
        if (context != null) {
            val arrayId = context!!.resources.getIdentifier(
                "mdcolor_$typeColor", "array", context!!.packageName
            )
            if (arrayId != 0) {
                val colors = context!!.resources.obtainTypedArray(arrayId)
                val index = (Math.random() * colors.length()).toInt()

                returnColor = colors.getColor(index, Color.GRAY)
                colors.recycle()
            }
        }
        return returnColor
    }
}
