/*
 * Shows a growable list of guardian contacts as RecyclerView rows. Each row has the name in the
 * contact's color and a tinted circle holding the first letter. addContact and removeContact
 * change the list and then redraw every row.
 */
package com.symeNix.sunny.shoolini.MyGuardian.Contacts

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.symeNix.sunny.shoolini.R

class RecycleGuardianAdapter(ctx: Context) :
    RecyclerView.Adapter<RecycleGuardianAdapter.GuardianHolder>() {
    private var contacts: ArrayList<Contact> = ArrayList()
    private var context = ctx

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GuardianHolder {
        val mLayout = LayoutInflater.from(context).inflate(R.layout.view_contact_item, parent, false)
        return GuardianHolder(mLayout)
    }

    override fun getItemCount(): Int {

        return if (contacts.isEmpty())
            0
        else
            contacts.size

    }

    /**
     * The text color and the circle tint use the same Contact color. The initial is the name's
     * first character, so an empty name throws.
     */
    override fun onBindViewHolder(holder: GuardianHolder, position: Int) {
        holder.textName?.text = contacts[position].name
        holder.textName?.setTextColor(
            contacts[position].color
        )
        Log.d("ADdDING COLOR", contacts[position].color.toString())
        holder.textIni?.text = contacts[position].name.substring(0, 1)
        holder.textImg?.setImageResource(R.drawable.bg_circle)
        holder.textImg?.setColorFilter(
            contacts[position].color
        )
    }

    /**
     * Looks up the three row views once per inflated layout, so binding does not repeat
     * findViewById.
     */
    class GuardianHolder(view: View) : RecyclerView.ViewHolder(view) {
        var textName: TextView
        var textImg: ImageView
        var textIni: TextView

        init {
            textName = view.findViewById(R.id.item_name) as TextView
            textImg = view.findViewById(R.id.item_img) as ImageView
            textIni = view.findViewById(R.id.text_initials) as TextView
        }
    }

    fun addContact(contact: Contact) {
        contacts.add(contact)
        notifyDataSetChanged()
    }

    /**
     * The contact must already be in the list by Contact's equality. Otherwise indexOf gives -1
     * and removeAt throws.
     */
    fun removeContact(contact: Contact) {
        contacts.removeAt(contacts.indexOf(contact))
        notifyDataSetChanged()
    }



}
