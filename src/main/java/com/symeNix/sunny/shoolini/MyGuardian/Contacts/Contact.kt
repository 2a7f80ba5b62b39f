/*
 * Holds one contact's name, phone number and display flags, and orders contacts by name without
 * regard to case, using the digits of the number to break ties. Setting the name also updates its
 * section letter, and equals and hashCode follow the same ordering.
 */
package com.symeNix.sunny.shoolini.MyGuardian.Contacts

import com.symeNix.sunny.shoolini.R

import java.io.Serializable
import java.util.Locale

class Contact : Comparable<Contact>, Serializable {
    var color = R.color.android_fore
    var checked = false
    var photoId: Int = 0
    var validated: Boolean = false
    var isMultiple: Boolean = false
    var number: String = ""

    // Upper-cased first letter of the name
    var section: String = ""
        private set

    var name: String = ""
        set(name) {
            field = name
            // An empty name gives an empty section, since take(1) returns whatever characters
            // exist.
            this.section = name.take(1).uppercase(Locale.US)
        }

    constructor()

    constructor(name: String, number: String, color: Int = R.color.android_fore) {
        // Assigning through the name setter here also fills in section.
        this.name = name
        checked = false
        this.number = number
        photoId = 0
        validated = false
        isMultiple = false
        this.color = color
    }

    override fun compareTo(another: Contact): Int {
        var n1 = name.lowercase(Locale.getDefault())
        var n2 = another.name.lowercase(Locale.getDefault())
        val nameComparison = n1.compareTo(n2)
        if (nameComparison == 0) {
            // Equal names: compare the digits of the numbers only
            val unwantedCharacters = Regex("[^0-9]")
            n1 = number.replace(unwantedCharacters, "")
            n2 = another.number.replace(unwantedCharacters, "")
            // The digits are compared as text, not as numbers, so "12" sorts before "9", while "+1
            // 555" and "1555" count as equal.
            return n1.compareTo(n2)
        }
        return nameComparison
    }

    /**
     * Equality and the hash follow compareTo, so color, checked and photoId are ignored.
     */
    override fun equals(other: Any?): Boolean = other is Contact && compareTo(other) == 0

    /**
     * Hashes the same lowercased name and digit-only number that compareTo uses, so contacts that
     * compare equal get equal hashes.
     */
    override fun hashCode(): Int = 31 * name.lowercase(Locale.getDefault()).hashCode() + number.replace(Regex("[^0-9]"), "").hashCode()
}
