/*
 * A place search screen with debounced suggestions. Each text change cancels pending work, and
 * after 400 ms without typing, a Suggestion task queries PlaceProviders in the background. Its
 * rows are copied into PlaceObjects and shown by SearchAdapter. Tapping a result, or choosing
 * wander, starts Guardian with either the chosen place or a wander flag. The activity registers
 * itself with the application object on resume and clears that registration on destroy.
 */
package com.symeNix.sunny.shoolini.MyGuardian.Activity

import android.content.Intent
import android.database.Cursor
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.symeNix.sunny.shoolini.MyGuardian.Handlers.PlaceProviders
import com.symeNix.sunny.shoolini.MyGuardian.Utils.PlaceObject
import com.symeNix.sunny.shoolini.MyGuardian.Utils.SearchAdapter
import com.symeNix.sunny.shoolini.R
import java.util.ArrayList

class SearchActivity : AppCompatActivity(), TextWatcher {
    private var wnaderLayout: LinearLayout? = null
    private lateinit var searchField: EditText
    private lateinit var recyclerResult: RecyclerView
    private lateinit var searchAdapter: SearchAdapter
    /**
     * Used only for the debounce; every search posted to it is dropped on the next keystroke and
     * again on destroy.
     */
    private lateinit var handlerForText: Handler


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.search_activity)

        setSupportActionBar(findViewById(R.id.search_bar_tool))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)



        searchField = findViewById(R.id.search_field)
        recyclerResult = findViewById(R.id.results_view)
        recyclerResult.layoutManager = LinearLayoutManager(this)
        searchAdapter = SearchAdapter()
        recyclerResult.adapter = searchAdapter
        searchField.addTextChangedListener(this)

        handlerForText = Handler()
    }

    override fun onResume() {
        super.onResume()
        (application as com.symeNix.sunny.shoolini.MyGuardian.Utils.Guardian).setCurrentActivity(this)
        overridePendingTransition(android.R.anim.fade_in, 0)


    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops a search still waiting out its 400 ms so it cannot start after the activity is
        // gone; a Suggestion that is already executing is not cancelled.
        handlerForText.removeCallbacksAndMessages(null)
        (application as com.symeNix.sunny.shoolini.MyGuardian.Utils.Guardian).clearCurrentActivity(this)
        overridePendingTransition(0, android.R.anim.fade_out)

    }


    override fun afterTextChanged(s: Editable?) {

    }

    override fun onTextChanged(newString: CharSequence?, start: Int, before: Int, count: Int) {
        // Clears earlier delayed searches first, so typing "cafe" quickly sends only one query for
        // "cafe" rather than four.
        handlerForText.removeCallbacksAndMessages(null)
        val queryString = searchField.text.toString()
        // An empty field clears the results at once and schedules nothing.
        if (queryString.isEmpty()) {
            searchAdapter.clear()
            return
        }

        handlerForText.postDelayed(object : Runnable {
            override fun run() {
                // queryString was captured when the task was posted, so the search uses the text
                // as of the last keystroke.
                Suggestion().execute(queryString)
            }
        }, 400)
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    inner class Suggestion : AsyncTask<String, Void, Cursor>() {
        override fun doInBackground(vararg argsText: String): Cursor? {
            // Passed as selectionArgs with no selection string, so its meaning is left to
            // PlaceProviders.
            val args = arrayOf("textChange:true")
            val uri = PlaceProviders.CONTENT_URI.buildUpon()
            // The query becomes the last path segment, followed by a limit of 50, for example
            // .../cafe?limit=50.
            uri.appendPath(argsText[0])
            uri.appendQueryParameter("limit", "50")
            return contentResolver.query(uri.build(),null, null, args, null)
        }

        override fun onPostExecute(result: Cursor?) {
            // A search that ends after the field was erased is dropped.
            if (result != null && searchField.text.isEmpty()) result.close()
            else if (result != null) {
                val objects = ArrayList<PlaceObject>()

                // Columns are read by index: 2 is the name, 1 the description and 0 the place ID.
                while (result.moveToNext()) {
                    val name = result.getString(2)
                    val description = result.getString(1)
                    val placeId = result.getString(0)

                    objects.add(PlaceObject(name, description, placeId))
                }

                // Here the cursor is closed after every row has been copied.
                result.close()

                searchAdapter.setPlaces(objects)
            }
        }
    }

    fun selectSearchResult(view: View) {
        // getChildAdapterPosition maps the tapped row back to its adapter index, so the view must
        // be a direct child of recyclerResult.
        val place = searchAdapter.getPlace(recyclerResult.getChildAdapterPosition(view))
        Log.e("The pos=>", place.toString())
        val intent = Intent(this, Guardian::class.java)
        // Guardian receives the place's ID and name as extras; selectWanderLayout sends a wander
        // flag instead.
        intent.putExtra("placeSelectedId", place.placeId)
        intent.putExtra("placeSelectedName", place.name)
        startActivity(intent)

    }


    /**
     * Lets a view trigger selectWanderLayout when it is clicked.
     */
    inner class ClickWander : View.OnClickListener {
        override fun onClick(view: View?) {
            selectWanderLayout()
        }
    }

    /**
     * Starts Guardian with wander set to true and no place extras.
     */
    public fun selectWanderLayout() {
        val intent = Intent(this, Guardian::class.java)
        intent.putExtra("wander", true)
        startActivity(intent)
    }
}
