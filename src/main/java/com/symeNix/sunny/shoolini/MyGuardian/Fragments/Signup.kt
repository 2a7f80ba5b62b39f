/*
 * Shows a signup slide inside an intro-screen flow that collects a username, optional email and
 * address, a gender code and an optional profile picture, then posts them through TaskManager's
 * "signUp" task. A picked image comes back through onActivityResult and is stored in bitmap. The
 * submit button runs validateAndUpload, which reads the stored phone number and push token from
 * default preferences and hands everything to shareInfo. On an accepted reply shareInfo saves the
 * user id, username and csrf token, calls sendTokenToServer, swaps the form for the done panel and
 * sets ver to "verified". canMoveFurther reads ver to decide whether the slider may advance.
 */
package com.symeNix.sunny.shoolini.MyGuardian.Fragments

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout

import com.symeNix.sunny.shoolini.MyGuardian.Utils.AsyncCallback
import com.symeNix.sunny.shoolini.MyGuardian.Utils.Guardian
import com.symeNix.sunny.shoolini.MyGuardian.Utils.TaskManager
import com.symeNix.sunny.shoolini.R

import io.github.dreierf.materialintroscreen.SlideFragment

import java.io.ByteArrayOutputStream
import java.io.File

import mehdi.sakout.fancybuttons.FancyButton

import org.json.JSONObject

import pl.aprilapps.easyphotopicker.DefaultCallback
import pl.aprilapps.easyphotopicker.EasyImage

class Signup : SlideFragment() {

    lateinit var img:ImageView
    lateinit var userName:EditText
    lateinit var email:EditText
    lateinit var address:EditText
    lateinit var up:ImageView
    lateinit var submit:FancyButton
    /**
     * Stays null until a server reply accepts the signup, so the slide cannot be left before then.
     */
    var ver:String?=null
    lateinit var radioGenGroup:RadioGroup
    /**
     * Null until a picture is picked; after that it holds a 200x180 scaled copy.
     */
    var bitmap:Bitmap?=null
    /**
     * Defaults to "M", so a group that was never touched still sends a gender code.
     */
    var selectedGender:String = "M"
    lateinit var signupForm:ConstraintLayout
    lateinit var signupDone:ConstraintLayout
    lateinit var radioGenButton:RadioButton
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
      val view=inflater.inflate(R.layout.activity_signup,container,false)
      img=view.findViewById(R.id.circleImageView)
      userName=view.findViewById(R.id.username)
      email=view.findViewById(R.id.email)
      address=view.findViewById(R.id.address)
      up=view.findViewById(R.id.upload)
      submit=view.findViewById(R.id.submit)
      signupForm=view.findViewById(R.id.signupForm)
      signupDone=view.findViewById(R.id.signupdone)
      radioGenGroup=view.findViewById(R.id.gender)
      // Maps the checked radio id to "M", "F" or "TG"; any other id keeps the previous value.
      radioGenGroup.setOnCheckedChangeListener { _, chkId ->
         if (chkId==R.id.male){
             selectedGender="M"
         }else if (chkId==R.id.female){
             selectedGender="F"
         }else if (chkId==R.id.trans){
             selectedGender="TG"
         }
      }
      // The image and the upload icon open the same chooser with request code 0, and the result is
      // handled in onActivityResult.
      img.setOnClickListener{ EasyImage.openChooserWithGallery(this, "Profile pic", 0)}
        up.setOnClickListener{EasyImage.openChooserWithGallery(this, "Profile pic", 0)}
        submit.setOnClickListener{
            validateAndUpload()
        }
        val sp=PreferenceManager.getDefaultSharedPreferences(context)
        // Logs the number stored under validated_number, or an empty string if none is saved.
        Log.e("The phn number", sp.getString("validated_number","")?:"")
        return view
    }

    private fun validateAndUpload() {
        // A name made only of spaces counts as missing: a toast is shown, the field gets focus and
        // nothing is sent.
        if (userName.text.toString().trim().isEmpty() || userName.text.toString().trim().isBlank()){
            Toast.makeText(context,"Username is required",Toast.LENGTH_LONG).show()
            userName.requestFocus()
        }else{
            // With no picked picture the image is sent as an empty string.
            val b64=if (bitmap!=null){
                getBase64String(bitmap!!)
            }else{
                ""
            }
           // Email and address are trimmed, and a blank field is sent as an empty string.
           val mail=if (email.text.toString().trim().isEmpty()) "" else email.text.toString().trim()
            val addr=if (address.text.toString().trim().isEmpty()) "" else address.text.toString().trim()
           val sp=PreferenceManager.getDefaultSharedPreferences(context)
           // A missing push_token or validated_number is sent as an empty string.
           val push=sp.getString("push_token","")
           val number=sp.getString("validated_number","")
            shareInfo(b64,userName.text.toString().trim(),number?:"",mail,addr,push?:"",selectedGender)
        }

    }

    private fun shareInfo(img: String, username: String, number: String, email: String, address: String, fcm: String,gen:String) {
    // The dialog cannot be cancelled by the user; it is closed first in the callback, whatever the
    // reply.
    val pro=ProgressDialog.show(context,"My Guardian","Uploading...",false,false)
        pro.show()
        // The eight values reach the task positionally in execute's order, ending with the fixed
        // "shoolini_guardian" value.
        TaskManager("","signUp",object : AsyncCallback {
            override fun onTaskCompleted(response: String?) {
                pro.cancel()
                try {
                    // A null or non-JSON response throws here and is handled by the catch below.
                    val jsonObject = JSONObject(response)
                 // On success user_id, is_signup and username are saved, then csrf_token is saved
                 // in a second edit after the token is sent.
                 if (!jsonObject.getBoolean("error")) {
                      val user=  jsonObject.getString("user_id")

                    PreferenceManager.getDefaultSharedPreferences(context).edit()
                        .putString("user_id",user).putBoolean("is_signup",true).putString("username",username).apply()
                 (context?.applicationContext as Guardian).sendTokenToServer()
                    PreferenceManager.getDefaultSharedPreferences(context).edit().
                                putString("csrf_token",jsonObject.getString("csrf_token")).apply()
                              ver="verified"
                           signupForm.visibility=View.GONE
                          signupDone.visibility=View.VISIBLE
                    }else if (jsonObject.getBoolean("error") && jsonObject.getString("reason")=="You are already in our family"){

                     ver="verified"
                     val user=  jsonObject.getString("user_id")

                     PreferenceManager.getDefaultSharedPreferences(context).edit()
                         .putString("user_id",user).putBoolean("is_signup",true).putString("username",username).
                          putString("csrf_token",jsonObject.getString("csrf_token")).apply()
                     (context?.applicationContext as Guardian).sendTokenToServer()
                     signupForm.visibility=View.GONE
                     signupDone.visibility=View.VISIBLE
                     Toast.makeText(context,"Great Lets Go",Toast.LENGTH_LONG).show()
                     Log.d("The Log","Already a member")
                 }else{
                     // Any other error reason keeps the form visible, leaves ver unchanged and
                     // asks the user to retry.
                     signupForm.visibility=View.VISIBLE
                     signupDone.visibility=View.GONE
                     Toast.makeText(context,"Uploading error try again",Toast.LENGTH_LONG).show()
                        Log.d("The error","Signup blog")
                    }
                }catch (e:Exception){
                    // A non-JSON reply or a missing key is logged and shown. The form stays as
                    // it was and ver is unchanged.
                    e.printStackTrace()
                    Log.e("The error in ","signup page true")
                    Toast.makeText(context,"Uploading error try again",Toast.LENGTH_LONG).show()
                }
            }

        }).execute(img,username,number,email,address,fcm,gen,"shoolini_guardian")
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The fragment's context is cast to Activity, so the picker result is handled with the
        // hosting activity.
        EasyImage.handleActivityResult(requestCode, resultCode, data, context as Activity, object : DefaultCallback() {
            override fun onImagePickerError(e: Exception?, source: EasyImage.ImageSource?, type: Int) {
                Toast.makeText(context,"Error while picking image Please select from other location",Toast.LENGTH_LONG).show()
                Log.e("Error","While picking image")
            }

            override fun onImagePicked(imageFile: File?, source: EasyImage.ImageSource?, type: Int) {
                // The picture is scaled to a fixed 200 by 180 pixels, so images of any other
                // aspect ratio are stretched.
                bitmap= Bitmap.createScaledBitmap(BitmapFactory.decodeFile(imageFile?.absolutePath),200,180,true)
               img.setImageBitmap(bitmap)
                Log.e("The images size","the size is ${imageFile?.length()} and $type")
            }
        })
    }
    /**
     * Encodes the bitmap as JPEG at quality 90; Base64.DEFAULT inserts line breaks into the
     * output.
     */
    private fun getBase64String(bitmap:Bitmap): String {
        return if (bitmap!=null){
            val stream = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream)
            val byte = stream.toByteArray()
            Base64.encodeToString(byte, Base64.DEFAULT)
        }else{
           Toast.makeText(context,"Error processing request",Toast.LENGTH_LONG).show()
            ""
        }
    }


    /**
     * Returns the slide's background color resource; buttonsColor below does the same for the
     * buttons.
     */
    override fun backgroundColor(): Int {
     return R.color.android_back_gray

    }

    override fun buttonsColor(): Int {
        return R.color.second
    }

    /**
     * This message goes with canMoveFurther returning false.
     */
    override fun cantMoveFurtherErrorMessage(): String {
       return "Please provide your information"
    }

    override fun canMoveFurther(): Boolean {
      // A null or empty ver blocks moving on, and any other value allows it only when it equals
      // "verified".
      return if (ver==null||ver?.isEmpty()!!){
          false
      }
        else ver=="verified"
    }

}
