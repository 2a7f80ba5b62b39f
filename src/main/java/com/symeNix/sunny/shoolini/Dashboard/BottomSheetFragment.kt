/*
 * Shows an enquiry form in a bottom sheet and posts it to a fixed enquiry endpoint. onCreateView
 * inflates the form (name, email, phone, a course spinner and a message), fills the spinner from a
 * fixed course list and wires the button. The click handler checks the inputs and calls applyNow
 * only when they pass. applyNow builds a form-encoded POST, shows a blocking progress dialog and
 * adds the request to the shared Volley queue. The progressDialog field is the state shared
 * between applyNow and the two response callbacks, which each dismiss it and report the outcome
 * with a toast.
 */
package com.symeNix.sunny.shoolini.Dashboard

import android.app.ProgressDialog
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import android.widget.Toast

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.symeNix.sunny.shoolini.R
import com.symeNix.sunny.shoolini.Singelton.VolleySingleton

import mehdi.sakout.fancybuttons.FancyButton

import org.jetbrains.anko.toast

class BottomSheetFragment : BottomSheetDialogFragment() {

    /**
     * Set anew by each applyNow call before its request is queued, so it is already set when
     * either Volley callback dismisses it.
     */
    lateinit var progressDialog: ProgressDialog
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.dashboard_bottom_sheet, container,false)
        val fullName = view.findViewById<EditText>(R.id.fullName_apply)
        val email = view.findViewById<EditText>(R.id.email_apply)
        val phone = view.findViewById<EditText>(R.id.phone_apply)
        val course = view.findViewById<Spinner>(R.id.course_apply)
        val message = view.findViewById<EditText>(R.id.msg_apply)
        val button = view.findViewById<FancyButton>(R.id.apply_now)

        //Creating the ArrayAdapter instance having the course list
        val coursesList = listOf(
                "Select Course",
                "B Tech CSE",
                 "M Tech CSE",
                 "Ph D CSE",
                 "B Tech ECE",
                 "B Tech EE",
                 "M Tech ECE",
                 "M Tech EE",
                 "Ph D ECE",
                 "B Tech Mechanical +LE",
                 "B Tech Civil",
                 "B Tech Automotive Technology",
                 "M Tech ME",
                 "M Tech Civil",
                 "M Tech Env.Sc.",
                 "Ph D ME",
                 "Ph D Civil",
                 "Ph D Environment Sc",
                 "B Tech Biotechnology",
                 "B Tech Biotechnology with Summit Research Program",
                 "B Tech Food Technology",
                 "BSc (Hons) Food Technology",
                 "M Tech Food Tech",
                 "MSc FT",
                 "Ph D FT",
                 "Bsc (Hons) Agriculture",
                 "M Tech Biotechnology",
                 "B Pharmacy",
                 "M Pharmacy Pharmaceutics",
                 "M Pharmacy Pharmacology",
                 "M Pharmacy Pharma Chemistry",
                 "M Pharmacy DRA",
                 "MSc Pharmaceutical Chemistry",
                 "Ph D Pharmacy",
                 "BSc (H) Biotechnology",
                 "BSc (H) Microbiology",
                 "MSc Biotechnology",
                 "MSc Microbiology",
                 "M Phil Biotechnology",
                 "M Phil Microbiology",
                 "Ph D Microbiology",
                 "Ph D Biotechnology",
                 "BSc (Hons) Nanotechnology",
                 "BSc (H) Chemistry",
                 "MSc Chemistry",
                 "M Phil Chemistry",
                 "Ph D Chemistry",
                 "Ph D Physics",
                 "Ph D Botany",
                 "BSc (H) Physics",
                 "MSc Physics",
                 "M Phil Physics",
                 "MSc Environmental Sciences",
                 "BSc (H) Botany",
                 "BSc (H) Zoology",
                 "MSc Botany",
                 "MSc Zoology",
                 "M Phil Botany",
                 "M Phil Zoology",
                 "Management (UG) B Com (H)",
                 "Management (UG) BBA",
                 "Management (UG) BA (H) Economics",
                 "BA (Hons) English",
                 "BA Journalism and Mass Communication",
                 "MA English Literature",
                 "B.Des. Fashion Design",
                 "MBA General",
                 "Ph D Management",
                 "Ph D Economics",
                 "B.I.D  Bachelor of Interior Design",
                 "MBA Executive",
                 "PGBDM",
                 "BSc Hospitality and Hotel Administration",
                 "MSc Maths",
                 "MSc Statistics",
                 "BSc (Hons) Mathematics",
                 "BSc (Hons) Statistics"
        )
        // context!! throws if the fragment is not attached to an activity, which cannot happen
        // while onCreateView runs; index 0 of the list is a placeholder, not a course.
        val arrayAdapter = ArrayAdapter(context!!, android.R.layout.simple_spinner_item,coursesList)
        // Specifying the layout to use when the list of choices appears
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        //Setting the ArrayAdapter data on the Spinner
        course.adapter = arrayAdapter

        button.setOnClickListener( object : View.OnClickListener{
            override fun onClick(v: View?) {
                // Only name and email are required. Phone and message may be left blank and are
                // then sent as empty strings.
                if (!fullName!!.text.isNullOrEmpty() && !email!!.text.isNullOrEmpty() ) {
                    // Rejects the placeholder at index 0 by comparing its text, so the placeholder
                    // string here must match the first entry of coursesList exactly.
                    if (course.selectedItem != null && course.selectedItem != "Select Course") {
                        applyNow(
                                fullName.text.toString(),
                                email.text.toString(),
                                phone.text.toString(),
                                course.selectedItem.toString(),
                                message.text.toString()
                        )
                    } else {
                        Toast.makeText(activity?.applicationContext, "Please select course", Toast.LENGTH_LONG).show()
                    }
                }else{
                    Toast.makeText(activity?.applicationContext, "Name and Email is required!",Toast.LENGTH_LONG).show()
                }
            }

        })
        return view
    }


    /**
     * Each call builds a new request for the app's one queue, so repeated taps send repeated enquiries.
     */
    private fun applyNow(name: String, email: String, phone: String, course: String,msg:String) {

        Log.e("Inside uploading", "yes")
        // Subclassing StringRequest lets getParams supply the body. Volley form-encodes that map
        // for a POST, and on a main-thread queue either listener runs on the UI thread.
        val stringRequest = object : StringRequest(Method.POST, "https://university.example/api/enquiry_api.php",

                Response.Listener { response ->
                    progressDialog.dismiss()
                    Log.e("Inside uploading", "yes")
                    Toast.makeText(context, "Your Query is submitted successfully!", Toast.LENGTH_LONG ).show()
                },
                Response.ErrorListener { it ->
                    it.printStackTrace()
                    // A timeout or a missing connection reaches this listener too, since the retry
                    // policy allows no second attempt.
                    progressDialog.dismiss()
                    context?.toast("We are experiencing some problem right now! Please try again")
                    // networkResponse is non-null only when the server actually answered, such as
                    // with a 500. In that case its status code is logged.
                    if (it.networkResponse != null) {
                        Toast.makeText(context, "We are experiencing some problem right now! Please try again.!", Toast.LENGTH_LONG ).show()
                        Log.e("the error code is =>", it.networkResponse.statusCode.toString())
                    } else {
                        Toast.makeText(context, "We are experiencing some problem right now! Please try again.!", Toast.LENGTH_LONG ).show()
                    }

                }) {
            // The map keys are the field names the endpoint receives. The phone input is sent as
            // mobile, and the message is sent as any_query.
            override fun getParams(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params["name"] = name
                params["email"] = email
                params["mobile"] = phone
                params["course"] = course
                params["any_query"] = msg
                return params
            }
        }

        // The last two arguments make the dialog determinate and not cancelable, so the user
        // cannot dismiss it. It closes only when one of the listeners dismisses it.
        progressDialog = ProgressDialog.show(context, resources.getString(R.string.title_string), resources.getString(R.string.loading_string), false, false)
        // 45000 ms timeout with 0 retries, so each tap gives exactly one attempt. The 1.0f backoff
        // multiplier never comes into play, because no retry is made.
        stringRequest.retryPolicy = DefaultRetryPolicy(45000, 0, 1.0f)
        // The queue is looked up with the application context, so the singleton holds no reference
        // to this fragment's activity.
        val requestQueue = VolleySingleton.getInstance(requireContext().applicationContext).requestQueue
        requestQueue.add(stringRequest)
    }
}
