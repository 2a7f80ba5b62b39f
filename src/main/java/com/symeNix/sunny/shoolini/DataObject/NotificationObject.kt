/*
 * Holds a list of notification records, each a flat set of mutable String fields, timestamps
 * included.
 */
package com.symeNix.sunny.shoolini.DataObject

data class NotificationObject(val data: List<Data>) {
    data class Data(
        var id: String,
        var title: String,
        var body: String,
        var status: String,
        var msg_type: String,
        var created_at: String,
        var updated_at: String
    )
}
