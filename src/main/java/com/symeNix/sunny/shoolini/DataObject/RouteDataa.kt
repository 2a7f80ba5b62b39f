package com.symeNix.sunny.shoolini.DataObject

/**
 * One source_position String applies to every route in data.
 */
data class RouteDataa(
    var source_position: String,
    var data: List<Data>
){
    data class Data(
        var route_id: String,
        var destination:String,
        var destination_position: String,
        var main_route_id:String,
        var vehicles: List<Vechiles>
    )
    /**
     * Coordinates are Strings that callers must parse. vehicle_mobile is the only nullable field.
     */
    data class Vechiles(
        var vehicle_id: String,
        var vehicle_name: String,
        var latitude: String,
        var longitude: String,
        var vehicle_mobile: String?
    )
}
