/*
 * Backs a contact picker list with alphabetical sections. The constructor sorts the contacts, puts
 * any recent ones first, and works out the list position of each section's header row. getView
 * then mixes header rows with contact rows by converting between list positions and contact
 * indexes. Tapping a row's name or checkbox toggles the contact's checked flag, updates the shared
 * selection list and the on-screen summary of chosen names, and reports +1 or -1 to the registered
 * callback. The context must be an Activity whose application context is a Guardian, because both
 * are cast without checks.
 */
package com.symeNix.sunny.shoolini.MyGuardian.Contacts

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.text.Html
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.SectionIndexer
import android.widget.TextView

import com.symeNix.sunny.shoolini.MyGuardian.Utils.Analyser
import com.symeNix.sunny.shoolini.MyGuardian.Utils.Guardian
import com.symeNix.sunny.shoolini.R

import java.util.Collections
import java.util.HashMap

class ContactAdapter(
    ctx: Context,
    resourceId: Int,
    contactraw: ArrayList<Contact>,
    result: ArrayList<Contact>,
    recent: ArrayList<Contact>?
) : ArrayAdapter<Contact>(ctx, resourceId, contactraw), SectionIndexer {
    var layoutResourceId: Int = resourceId
    /**
     * Holds the list passed in as result by reference, so clicks add and remove contacts in the
     * caller's own list; only this class can reassign it.
     */
    var results: ArrayList<Contact>? = null
        private set
    var ctx: Context
    private var analytics: Analyser
    private var onItemClickCallback: OnItemClickCallback? = null
    /**
     * Contact rows in display order: recent contacts first, which may repeat entries from the full
     * list, then every contact in sorted order; header rows are not stored here.
     */
    var contacts: ArrayList<Contact>? = null;
    private lateinit var sections: Array<String>;

    companion object {

        /**
         * Keeps a row's views in the view tag so a recycled row can skip findViewById.
         */
        class ContactHolder {
            var textView: TextView? = null
            var checkbox: CheckBox? = null
        }

        private const val ROW_VIEW_REGULAR: Int = 0
        private const val ROW_VIEW_SEPARATOR: Int = 1
        private const val ROW_VIEW_TYPE_COUNT: Int = 2
    }

    /**
     * Maps each section title to the list position of its header row, counting the header rows
     * before it; getItemViewType treats any position found among the values as a header.
     */
    private var alphaIndexer: HashMap<String, Int>? = null

    init {
        Log.e("I AM CALLED", contactraw.size.toString())
        results = result
        this.ctx = ctx
        val guardian: Guardian = ctx.applicationContext as Guardian
        analytics = Analyser(guardian)
        contacts = ArrayList()
        var recent_size = 0
        // The full list must be sorted here, both for the binary search of recent contacts and so
        // that each section's contacts sit next to each other.
        Collections.sort(contactraw)
        if (recent != null) {
            recent_size = recent.size
            Log.d("the recnet size", recent_size.toString())
            // Each recent contact is looked up in the sorted list; -1 means no match, and those
            // are dropped, so only contacts present in the full list appear under Recent.
            var recent_list: List<Int> = recent.map { getContactIndex(it, contactraw) }
            recent_list = recent_list.filter { it != -1 }
            recent_list.forEach {
                contacts!!.add(contactraw[it])
            }
        }
        if (contactraw.isNotEmpty()) {
            contacts!!.add(contactraw[0])
        }
        // Neighbouring contacts with the same name are flagged so their numbers get shown
        for (i in 1 until contactraw.size) {
            if (contactraw[i].name.trim().toLowerCase() == contactraw[i - 1].name.trim().toLowerCase()) {
                contactraw[i - 1].isMultiple = true
                contactraw[i].isMultiple = true
            }
            contacts!!.add(contactraw[i])
        }
        alphaIndexer = HashMap()
        // Counts the header rows placed so far, starting at one when a Recent header takes
        // position 0. Example: two recent contacts and a sorted list A1, A2, B1 give five
        // contacts; A's header lands at 2+1=3 and B's at 4+2=6, in a list of 8 rows.
        var elements = if (recent_size > 0) 1 else 0
        var prevSection = ""
        // Starts after the recent entries because they belong to the Recent section.
        for (i in recent_size until contacts!!.size) {
            val section = contacts!![i].section
            if (prevSection != section) {
                alphaIndexer?.put(section, i + elements)
                prevSection = section
                elements++
            }
        }
        // The titles are sorted alphabetically, and Recent is put at index 0, so section indexes
        // match the order of header positions only while section strings sort the same way as the
        // contacts.
        val sectionList = ArrayList(alphaIndexer!!.keys)
        Collections.sort(sectionList)
        if (recent_size > 0) {
            sectionList.add(0, "Recent")
        }
        sections = Array(sectionList.size) { "" }
        sectionList.toArray(sections)
        Log.e("the list is ", alphaIndexer.toString())
        if (recent_size > 0) {
            // Recent is added to the indexer only after sectionList was built, so it stays first
            // instead of being sorted among the letters.
            alphaIndexer?.put("Recent", 0)
        }

        Log.e("SECTION AM CALLED", contacts!!.size.toString())
        Log.e("I AM CALLED", sections.size.toString())
    }

    fun setOnItemClickCallBack(onItemClickCallback: OnItemClickCallback) {
        this.onItemClickCallback = onItemClickCallback
    }


    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        Log.e("MY position => ", position.toString())
        // Header rows are inflated fresh each time and are never built from convertView.
        if (getItemViewType(position) == ROW_VIEW_SEPARATOR) {
            val v = LayoutInflater.from(ctx)
                .inflate(R.layout.row_seprator, parent, false)
            v.findViewById<TextView>(R.id.separator_text).text = sections[getSectionForPosition(position)]
            return v
        }
        val holder: ContactHolder
        val row: View
        if (convertView == null) {
            row = LayoutInflater.from(ctx)
                .inflate(layoutResourceId, parent, false)
            holder = ContactHolder()
            holder.textView = row.findViewById(R.id.txtName)
            holder.checkbox = row.findViewById(R.id.checkBox)
            convertView = row
            row.tag = holder
        } else {
            holder = convertView.tag as ContactHolder
        }
        // Subtracting the section index plus one removes the header rows above this position; in
        // the earlier example, position 5 falls in section 1, so it shows contacts[5-2], which is
        // A2.
        val contact: Contact = contacts!![position - (getSectionForPosition(position) + 1)]
        val name = contact.name
        if (contact.isMultiple) {
            holder.textView!!.text = Html.fromHtml(name + "<br/><small>" + contact.number + "</small>")
        } else {
            holder.textView!!.text = name
        }
        // New listeners are set on every bind because a recycled holder still carries the previous
        // contact's listeners.
        holder.textView!!.setOnClickListener(ContactClickListener(contact))
        holder.checkbox!!.setOnClickListener(ContactClickListener(contact))
        holder.checkbox!!.isChecked = contact.checked
        return convertView!!
    }

    private fun getContactIndex(contact: Contact, contactrs: ArrayList<Contact>): Int {
        return applyBinarySearch(contact, contactrs, 0, contactrs.size)
    }

    /**
     * Searches the half-open range [fromIndex, toIndex) recursively using Contact.compareTo,
     * returning the index of an equal element, or -1 once the range is empty.
     */
    private fun applyBinarySearch(key: Contact, a: ArrayList<Contact>, fromIndex: Int, toIndex: Int): Int {
        val low: Int = fromIndex
        val high = toIndex
        if (low >= high) return -1
        val mid: Int = (high + low) / 2
        val cmp = key.compareTo(a[mid])
        if (cmp < 0) {
            Log.d("IS IT RIGHT SUNNY=> ", cmp.toString())
            return applyBinarySearch(key, a, low, mid)
        }
        if (cmp > 0) {
            Log.d("IS IT RIGHT SUNNY 2=> ", cmp.toString())
            return applyBinarySearch(key, a, mid + 1, a.size)
        }
        // key found
        Log.d("RETUURN=> ", mid.toString())
        return mid
    }

    override fun getItemViewType(position: Int): Int {
        // containsValue scans every header position on each call.
        if (alphaIndexer!!.containsValue(position)) return ROW_VIEW_SEPARATOR
        return ROW_VIEW_REGULAR
    }

    override fun getCount(): Int {
        // One row per contact plus one header row per section.
        return contacts!!.size + sections.size
    }


    override fun getSections(): Array<out Any> {
        return sections
    }

    /**
     * Returns the first section whose next section's header starts after position, or the last
     * section otherwise; this works only because the sections array follows the order of header
     * positions.
     */
    override fun getSectionForPosition(position: Int): Int {
        for (i in 0..(sections.size - 2)) {
            if (position < alphaIndexer!![sections[i + 1]]!!) {
                return i
            }
        }
        return sections.size - 1
    }

    override fun getPositionForSection(section: Int): Int {
        return alphaIndexer!![sections[section]]!!
    }


    override fun isEnabled(position: Int): Boolean {
        return getItemViewType(position) != ROW_VIEW_SEPARATOR
    }

    override fun getViewTypeCount(): Int {
        return ROW_VIEW_TYPE_COUNT
    }

    inner class ContactClickListener(contact: Contact) : View.OnClickListener {

        var contact: Contact
        var willCheck = false
        var checkedAfterClick = true

        init {
            this.contact = contact
        }

        /**
         * Branches on the checked state before the click and flips it at the end.
         */
        override fun onClick(view: View) {
            val label = (ctx as Activity).findViewById<TextView>(R.id.friend_list)
            this.willCheck = !this.contact.checked
            if (this.contact.checked) {
                // Deselecting a contact removes it from the selection, then rebuilds the whole
                // comma-separated label from what remains.
                if (results != null) {
                    val ind: Int = results!!.indexOf(contact)
                    results!!.removeAt(ind)
                }
                if (onItemClickCallback != null) {
                    onItemClickCallback?.onItemClick(contact, -1)
                }
                val summary = StringBuilder()
                for (i in 0..(results!!.size - 1)) {
                    summary.append(results!![i].name)
                    if (i != (results!!.size - 1)) {
                        summary.append(", ")
                    }
                }
                label.text = summary.toString()
                // Once nothing is selected, the summary bar is hidden.
                if (results!!.size == 0) {
                    (ctx as Activity).findViewById<LinearLayout>(R.id.friend_list_bar).visibility = View.GONE
                }
            } else {
                // The bar is shown just before the first contact is added, while the selection is
                // still empty.
                if (results!!.size == 0) {
                    (ctx as Activity).findViewById<LinearLayout>(R.id.friend_list_bar).visibility = View.VISIBLE
                }
                results!!.add(this.contact)
                if (onItemClickCallback != null) {
                    onItemClickCallback?.onItemClick(contact, 1)
                }
                Log.e("THe size of results => ", results!!.size.toString())
                // Selecting a contact appends to the current label text instead of rebuilding it,
                // adding a comma only when text is already there.
                if (label.text.isEmpty()) {
                    label.append(this.contact.name)
                } else {
                    label.append(", " + this.contact.name)
                }

                val scrollView = (ctx as Activity).findViewById<HorizontalScrollView>(R.id.friend_list_wrapper)
                // The scroll to the right edge is posted with an 80 ms delay, so it runs after
                // this click handler has returned.
                Handler().postDelayed(Runnable { scrollView.fullScroll(View.FOCUS_RIGHT) }, 80)
            }
            // checked ends up as the opposite of its value before the click; notifyDataSetChanged
            // then redraws the rows so every checkbox matches.
            if (contact.checked) {
                checkedAfterClick = false
            }
            contact.checked = checkedAfterClick
            notifyDataSetChanged()
        }


    }

}
