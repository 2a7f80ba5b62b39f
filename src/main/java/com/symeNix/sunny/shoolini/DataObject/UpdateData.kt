/*
 * Holds a list of vehicle records; coordinates are strings, and only vehicle_mobile may be null.
 */
package com.symeNix.sunny.shoolini.DataObject

data class UpdateData (val data:List<Data>)
{
data class Data(var vehicle_id:String,var vehicle_name:String,var latitude:String,var longitude:String,
                var vehicle_mobile:String?,var main_route_id:String)
}
