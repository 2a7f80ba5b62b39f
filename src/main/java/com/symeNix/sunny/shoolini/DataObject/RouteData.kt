/*
 * Groups routes that share one source position, and lists each route's vehicles with their
 * positions as text fields.
 */
package com.symeNix.sunny.shoolini.DataObject

data class RouteData(
    var source_position: String,
    var data: List<Data>
){
    data class Data(
        var route_id: String,
        var destination:String,
        var destination_position: String,
        var main_route_id:String,
        var vehicles: List<Vehicle>
    )
    /**
     * Latitude and longitude stay Strings, and vehicle_mobile alone may be null.
     */
    data class Vehicle(
        var vehicle_id: String,
        var vehicle_name: String,
        var latitude: String,
        var longitude: String,
        var vehicle_mobile: String?
    )
}
