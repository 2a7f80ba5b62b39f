/*
 * Lets the user pick contacts from a contact list as guardians and then starts a trip with them.
 * Device contacts load into the embedded ContactFragment once READ_CONTACTS is granted. Each click
 * goes through `callback` into a horizontal RecyclerView of chosen contacts. The search menu item
 * switches the fragment into searching mode and filters it as the query changes. `addContacts`
 * builds a positional argument list from the route values in default preferences plus the chosen
 * numbers and sends it through TaskManager. On a good response it stores the trip identifiers,
 * updates the recent-contacts list and opens the Guardian screen.
 */
package com.symeNix.sunny.shoolini.MyGuardian.Contacts

import android.Manifest
import android.app.ProgressDialog
import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.MenuItemCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.symeNix.sunny.shoolini.MyGuardian.Utils.Analyser
import com.symeNix.sunny.shoolini.MyGuardian.Utils.AsyncCallback
import com.symeNix.sunny.shoolini.MyGuardian.Utils.General
import com.symeNix.sunny.shoolini.MyGuardian.Utils.Guardian
import com.symeNix.sunny.shoolini.MyGuardian.Utils.TaskManager
import com.symeNix.sunny.shoolini.R

import java.util.ArrayDeque
import java.util.Deque

import org.json.JSONObject

class ContactActivity : AppCompatActivity() {

    /**
     * Looked up once in onCreate; all later uses go through safe calls, except the `!!` in
     * addContacts.
     */
    private var contactFragment: ContactFragment? = null
    private var flag: Boolean = false

    private lateinit var analytics: Analyser
    private lateinit var recycleGuardianList : RecyclerView
    private lateinit var adapter : RecycleGuardianAdapter
    private var recycleGuardianAdapter : RecycleGuardianAdapter? = null
    private lateinit var sharedPref : SharedPreferences

    /**
     * The two file names select private SharedPreferences files used by addContacts, and the
     * permission code is matched again in onRequestPermissionsResult.
     */
    companion object {
        private var CONTACTS_FILE:String = "guardian_contact_ids"
        private var CONTACTS_HASH:String = "guardian_contact_hash"
        val CONTACTS_PERMISSION_IDENTIFIER = 0
        val MAX_RECENT_CONTACTS:Int = 5
    }
    /**
     * An id of 1 adds the contact to the chosen list and -1 removes it; any other id changes
     * nothing but still scrolls. The scroll goes to the last item so the newest chip stays
     * visible.
     */
    val callback: OnItemClickCallback = object : OnItemClickCallback {
        override fun onItemClick(contact: Contact, id: Int) {
            if(id ==1){
                adapter.addContact(contact)
            }else if(id==-1){
                adapter.removeContact(contact)
            }
            recycleGuardianList.scrollToPosition(recycleGuardianList.adapter!!.itemCount - 1)
        }
    }
    private lateinit var analyser: Analyser
    /**
     * Set at the start of a submission and cleared only when TaskManager reports back, so taps on
     * the submit view while a request is in flight are ignored.
     */
    private var submitting: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        submitting = false
        super.onCreate(savedInstanceState)
        setContentView(R.layout.contact_activity)

        val toolbar: Toolbar = findViewById(R.id.ma_tool)
        setSupportActionBar(toolbar)
        if(supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setDisplayShowHomeEnabled(true)
        }
        title = "My Guradian"
        setTitleColor(resources.getColor(R.color.android_back))

        // The cast throws if the layout has no fragment with this id or it is another type.
        contactFragment = supportFragmentManager.findFragmentById(R.id.contactFragment) as ContactFragment

        // Without permission the retrieve is deferred to onRequestPermissionsResult after the user
        // answers.
        if (hasContactsPermissions()) {
            contactFragment?.retrieve()
        } else {
            requestContactsPermissionsBeforeRetrieve()
        }
        analyser = Analyser(this.application as Guardian)

        sharedPref = PreferenceManager.getDefaultSharedPreferences(this)

        recycleGuardianList = findViewById<RecyclerView>(R.id.show_contact_user)
        recycleGuardianList.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        adapter = RecycleGuardianAdapter(this)
        recycleGuardianList.adapter = adapter


        // Registered after `adapter` and `recycleGuardianList` are initialised, because the
        // callback uses both lateinit fields.
        contactFragment?.contactAdapter?.setOnItemClickCallBack(callback)
    }

    /**
     * Registers this activity with the application object; onDestroy clears it again.
     */
    override fun onResume() {
        super.onResume()
        (application as Guardian).setCurrentActivity(this)

        Log.e("TAG","Where are you...")
    }

    override fun onDestroy() {
        super.onDestroy()
        (application as Guardian).clearCurrentActivity(this)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        Log.e("OPTION MENU CALLEDD","==========================>")
        menuInflater.inflate(R.menu.contact_menu, menu)


        val searchManager : SearchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        val item: MenuItem = menu!!.findItem(R.id.search_contacts)
        val searchView : SearchView = item.actionView as SearchView
        // Binds the search view to this activity's searchable configuration.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(componentName))

        // Expanding or collapsing switches the fragment's searching mode, and the callback is set
        // again on whatever contactAdapter the fragment holds after the switch.
        MenuItemCompat.setOnActionExpandListener(item, object: MenuItemCompat.OnActionExpandListener {

            override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                Log.e("Setting searching true","Yes")
                contactFragment?.setSearching(true)
                contactFragment?.contactAdapter?.setOnItemClickCallBack(callback)
                return true
            }

            override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                contactFragment?.setSearching(false)
                contactFragment?.contactAdapter?.setOnItemClickCallBack(callback)
                return true
            }
        })

        searchView.setOnQueryTextListener(OnQueryChange())
        // Losing focus collapses the action view, which fires onMenuItemActionCollapse and so
        // leaves searching mode.
        searchView.setOnQueryTextFocusChangeListener(object : View.OnFocusChangeListener {
            override fun onFocusChange(p0: View, p1: Boolean) {
                if (!p1) {
                    item.collapseActionView()

                }
            }
        })

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow simply closes this screen.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Recent contacts are stored as indexed key pairs, `recent_contact[i][name]` and `[number]`.
     * Reading stops at the first missing name or number, and stored entries that are also in
     * contactList are skipped, so equal contacts are not duplicated. Each new contact is then
     * pushed to the front, and the oldest is dropped once five are held. Example: stored
     * [A,B,C,D,E] with contactList [F,G] gives [F,A,B,C,D] and then [G,F,A,B,C].
     */
    fun saveRecentContacts(contactList: ArrayList<Contact>) {
        val arr: Deque<Contact> = ArrayDeque<Contact>()
        for (i in 0 until MAX_RECENT_CONTACTS) {
            val name = sharedPref.getString("recent_contact[$i][name]", "")
            val number = sharedPref.getString("recent_contact[$i][number]", "")
            if (name != null && !name.isNullOrEmpty()) {
                if (number != null && !number.isNullOrEmpty()) {
                    val contact = Contact(name, number)
                    if (!contactList.contains(contact)) {
                        arr.addLast(contact)
                    }
                } else {
                    break
                }
            } else {
                break
            }
        }
        for (i in 0..(contactList.size - 1)) {
            if (arr.size == MAX_RECENT_CONTACTS) {
                arr.removeLast()
            }
            arr.addFirst(contactList.get(i))
        }
        var editor = sharedPref.edit()
        var count = 0
        // Writes the deque front to back, so index 0 is the last contact of contactList.
        while (!arr.isEmpty()) {
            val most_recent = arr.removeFirst()
            Log.d("I m putting =>","recent_contact[$count][name] and ${most_recent.name} and ${most_recent.number}")
            editor.putString("recent_contact[$count][name]", most_recent.name)
            editor.putString("recent_contact[$count][number]", most_recent.number)
            count += 1
        }
        // Read before apply(), so this logs the value stored before this call.
        val check = sharedPref.getString("recent_contact[0][name]", "no value")
        Log.d("I m grtting =>",check ?: "")
        editor.apply()
    }






    /**
     * Starts the trip with the selected contacts as guardians.
     */
    fun addContacts(view: View) {
        // Guard against double submission; `submitting` is reset in the response callback.
        if (!submitting) {
            submitting = true

            // Throws if the fragment was not found.
            var contactList = contactFragment?.getContacts()!!;
            lateinit var contacts: HashMap<String, Contact>;
            lateinit var objList: ArrayList<String>;
            lateinit var contactObjList: ArrayList<String>;

            lateinit var prefs: SharedPreferences;
            val prefsHash: SharedPreferences;
            var proDialog: ProgressDialog;

            proDialog = ProgressDialog.show(this, "Please Wait...", "Adding Guardian's..");
            contacts = HashMap()
            objList = ArrayList()
            contactObjList = ArrayList()
            prefs = getSharedPreferences(CONTACTS_FILE, Context.MODE_PRIVATE);
            prefsHash = getSharedPreferences(CONTACTS_HASH, Context.MODE_PRIVATE);

            // Clears the hash file so it holds only the current selection. Each entry is keyed by
            // its normalised number, so a duplicate number overwrites the earlier entry.
            prefsHash.edit().clear().apply()
            for (contact in contactList) {
                contacts.put(contact.number, contact)
                try {
                    val o = JSONObject()
                    // Keeps digits only, and numbers of ten digits or fewer get "91" prepended.
                    // Example: "12345 67890" becomes "1234567890" (ten digits) and then
                    // "911234567890"; "+91 12345 67890" already has twelve digits and stays
                    // "911234567890".
                    var phone = contact.number.replace("[^0-9]".toRegex(), "")
                    if (phone.length <= 10) {
                        phone = "91$phone"
                    }
                    o.put("phone_number", phone)
                    o.put("name", contact.name)
                    o.put("id", phone)

                    Log.d("Hash Contact=>",o.toString());
                    prefsHash.edit().putString(phone, o.toString()).apply()

                } catch (ignored: Exception) {
                    Log.e("Error Occured Hasing","While Hashing");
                }
                var no_space_phone = contact.number.replace("[^0-9]".toRegex(), "")
                // Numbers without a country code get the "91" prefix
                if (no_space_phone.length <= 10) {
                    no_space_phone = "91$no_space_phone"
                }
                // Each entry is "digits&name", with "N/A" when the name is empty.
                contactObjList.add(no_space_phone + "&" + if (contact.name.isEmpty()) "N/A" else contact.name)
                Log.d("Else executed","As there is no hash");

            }
            Log.e("THE SIZE OF EVERYTHING", contactObjList.size.toString() + " <=> " + objList.size);
            // In wander mode the target coordinates and the arrival and distance entries are left
            // out, so positions in the list depend on the mode. Normal mode sends org_lat,
            // org_lon, target_lat, target_lon, duration, "… arrival", "duration / distance",
            // transport, user_id, username and then the contacts, ten entries plus one per
            // contact. Wander mode sends org_lat, org_lon, duration, transport, user_id, username
            // and then the contacts, six entries plus one per contact.
            var isWanderMode = sharedPref.getInt("route_mode", Guardian.NORMAL_ROUTE) == Guardian.WANDER
            Log.d("Is Wnader mode =>",isWanderMode.toString())

            val routesInfo = ArrayList<String>()
            routesInfo.add(sharedPref.getString("org_lat","")?:"")
            routesInfo.add(sharedPref.getString("org_lon","")?:"")
            Log.e("The org values=> ", "${sharedPref.getString("org_lat","")} and ${sharedPref.getString("org_lon","")}")
            if(!isWanderMode) {
                routesInfo.add(sharedPref.getString("target_lat","")?:"")
                routesInfo.add(sharedPref.getString("target_lon","")?:"")
                Log.e("The org values=> ", "${sharedPref.getString("target_lat","")} and ${sharedPref.getString("target_lon","")}")
            }

            routesInfo.add(sharedPref.getString("duration","")?:"")
            if(!isWanderMode) {
                routesInfo.add("${sharedPref.getString("arrival_time", "N/A")} arrival")
                routesInfo.add("${sharedPref.getString("duration","N/A")} / ${sharedPref.getString("distance","N/A")}")
                Log.e("Arrival time =>", "${sharedPref.getString("arrival_time", "N/A")} arrival")
                Log.e("Duration time =>", "${sharedPref.getString("duration", "N/A")} / ${sharedPref.getString("distance", "N/A")}")
            }
            // Transport mode defaults to walking when unset; only DRIVING and BUSSING map to other
            // labels.
            if(sharedPref.getInt("transport_mode", Guardian.WALKING) == Guardian.DRIVING)
                routesInfo.add("driving")
            else if(sharedPref.getInt("transport_mode", Guardian.WALKING) == Guardian.BUSSING)
                routesInfo.add("transit");
            else
                routesInfo.add("walking")

            // Missing user id falls back to "0", and the CSRF token below does the same.
            routesInfo.add(sharedPref.getString("user_id","0")?:"0")
            routesInfo.add(sharedPref.getString("username","")?:"")
            for (i in 0..(contactObjList.size - 1)) {
                routesInfo.add(contactObjList.get(i))
            }
            Log.e("The RouteInfo Obj =>",routesInfo.toString())
            var csrf = sharedPref.getString("csrf_token","0")
            // Clears `submitting` on every outcome, so the user can retry after an error toast.
            val callback = object : AsyncCallback {
                override fun onTaskCompleted(response: String?) {
                    submitting = false

                    // A null response skips parsing and only closes the dialog with an error.
                    if (response != null) {
                        var responseData : JSONObject
                        try{
                            responseData = JSONObject(response)
                            Log.e("The Trip response=>",responseData.getString("trip_id"))
                            (application as Guardian).sendTrackerData("Trip data", "Start Trip", "severe", "data")
                            // getString throws if trip_id, slug or route_created_at is missing.
                            // That happens before apply(), so nothing is stored, and the catch
                            // closes the dialog and tells the user.
                            sharedPref.edit()
                                .putString("trip_id",responseData.getString("trip_id"))
                                .putString("slug",responseData.getString("slug"))
                                .putString("route_created_at",responseData.getString("route_created_at"))
                                .apply()
                            saveRecentContacts(contactList)
                            proDialog.cancel()

                            // Targets the Guardian activity class, not the application class of
                            // the same name, in NAV mode. CLEAR_TOP returns to an existing
                            // instance of it in the back stack.
                            val goToMain = Intent(this@ContactActivity, com.symeNix.sunny.shoolini.MyGuardian.Activity.Guardian::class.java)
                            goToMain.putExtra("mode", Guardian.NAV)
                            goToMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(goToMain)
                        }catch (e : Exception){
                            e.printStackTrace()
                            proDialog.cancel()
                            Toast.makeText(this@ContactActivity, "Error in response", Toast.LENGTH_SHORT).show()
                        }

                    } else {
                        proDialog.cancel()
                        Toast.makeText(this@ContactActivity, "Error in response", Toast.LENGTH_SHORT).show()
                    }


                }
            }
            // The route list is spread into the vararg parameters in the order built above.
            TaskManager(csrf?:"0","start",callback).execute(*routesInfo.toTypedArray())


        }
    }







    // Permissions
    private fun hasContactsPermissions(): Boolean {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
    }

    private fun requestContactsPermissionsBeforeRetrieve() {
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_CONTACTS), CONTACTS_PERMISSION_IDENTIFIER)
    }

    override fun onRequestPermissionsResult(resultCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (resultCode == CONTACTS_PERMISSION_IDENTIFIER) {
            // An empty grantResults, as when the request dialog is cancelled, counts as a denial.
            if (grantResults.size == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                General(this).showContactsPermissions()
            } else {
                contactFragment?.retrieve()
                // Set again after retrieval so the callback is on the fragment's adapter as it is
                // after the reload.
                contactFragment?.contactAdapter?.setOnItemClickCallBack(callback)
            }
        }
    }

    /**
     * Does the same as the anonymous expand listener set in onCreateOptionsMenu: toggles searching
     * mode and sets the item callback again.
     */
    inner class ActionExpendLisetner : MenuItem.OnActionExpandListener {

        override fun onMenuItemActionExpand(item: MenuItem): Boolean {
            Log.e("Setting searching true","Yes")
            contactFragment?.setSearching(true)
            contactFragment?.contactAdapter?.setOnItemClickCallBack(callback)
            return true
        }

        override fun onMenuItemActionCollapse(p0: MenuItem): Boolean {
            contactFragment?.setSearching(false)
            contactFragment?.contactAdapter?.setOnItemClickCallBack(callback)
            return true
        }
    }
    inner class OnQueryChange : SearchView.OnQueryTextListener {
        override fun onQueryTextSubmit(query: String?): Boolean {
            // Returning true marks the submit as handled; filtering happens only on text changes.
            return true
        }

        override fun onQueryTextChange(newText: String?): Boolean {
            // Each non-null change filters the fragment, and the callback is set again on its
            // adapter; a null text changes nothing.
            if(newText!=null) {
                contactFragment?.filter(newText);
                Log.e("Called", "immetatdiau")
                contactFragment?.contactAdapter?.setOnItemClickCallBack(callback)
            }
            return true
        }

    }
}
