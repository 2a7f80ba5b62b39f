/*
 * Reacts to a route chosen in a spinner by redrawing the TrackMap for that route and restarting
 * the location update service. A real route zooms the map to its source, rebuilds stoppage and bus
 * markers, fills the vehicle spinner and installs a nested listener that focuses on one vehicle or
 * all. The two placeholder entries clear the vehicle spinner, show every route and start the
 * service for all vehicles. State is shared through TrackMap's companion fields and the activity's
 * preIntent, which lets each selection stop the service the previous one started.
 */
package com.symeNix.sunny.shoolini

import android.content.Intent
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.symeNix.sunny.shoolini.DataObject.RouteData
import com.symeNix.sunny.shoolini.DataObject.Stoppage
import com.symeNix.sunny.shoolini.Services.UpdateService
import com.symeNix.sunny.shoolini.Utils.Helper
import com.symeNix.sunny.shoolini.Utils.RouteAdapter

 class RouteItemSelectedListener(private val trackMap: TrackMap) :
    AdapterView.OnItemSelectedListener {

    /**
     * Builds a Stoppage from every route entry whose main_route_id list includes routeId, keeping
     * entry order and using each entry's destination and its position.
     */
    private fun stoppagePoints(routeData: RouteData, routeId: String): ArrayList<Stoppage> {

        return routeData.data
            .filter { isStoppagePoint(it.main_route_id, routeId) }
            .mapTo(arrayListOf<Stoppage>()) { Stoppage(it.destination, it.destination_position) }
    }

    /**
     * Matches whole comma-separated ids only: with routeId "5", the list "2,5,7" matches while
     * "15,25" does not.
     */
    private fun isStoppagePoint(mainRouteIds: String, routeId: String) =
        mainRouteIds.split(",").any { it == routeId }
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {

        // Stops the update service started by the previous selection before a new one is started
        // further down.
        if (trackMap.preIntent != null) {
            trackMap.stopService(trackMap.preIntent)
        }
        // Requires the spinner's adapter to be a RouteAdapter holding data; otherwise the cast or
        // the non-null assertion throws.
        val routeData = (parent?.adapter as RouteAdapter).getData!!
        // Positions are "lat&lng" strings, split on the ampersand wherever they are used below.
        val source_position = routeData.source_position
        TrackMap.sourcePosition = source_position
        TrackMap.selectedVehicle = ""
        // The two placeholder entries fall to the branch below, whose test is the exact complement
        // of this one.
        if (parent.selectedItem.toString() != "Select route" && parent.selectedItem.toString() != "All route vehicles") {
            if (trackMap.previousPolyUser != null) {
                trackMap.previousPolyUser?.remove()
            }
            // If no data comes back for the chosen name, the rest of this branch is skipped and no
            // service is restarted.
            val data = with(trackMap) { routeData.filterData(parent.selectedItem.toString()) }
            if (data != null) {

                val destination_position = data.destination_position

                val stoppagePointsAndBuses = stoppagePoints(routeData, data.route_id)

                // Directions URL from the route's source to its destination; here it is only
                // logged.
                val directionPath = Helper.getUrl(
                    source_position.split("&")[0],
                    source_position.split("&")[1],
                    destination_position.split("&")[0],
                    destination_position.split("&")[1]
                )
                Log.e("TrackMap", directionPath)
                trackMap.zoomToPath(
                    TrackMap.mMap!!,
                    source_position.split("&")[0],
                    source_position.split("&")[1]
                )
                // This cast throws if the route's vehicles are not held in an ArrayList.
                TrackMap.vehiclesList = data.vehicles as ArrayList<RouteData.Vehicle>

                // Receives the previous route's marker lists, so it must run before newVehicleList
                // is cleared and refilled below.
                trackMap.refreshMap(TrackMap.newVehicleList, TrackMap.newStoppagesList)
                trackMap.addStoppagesToThePath(stoppagePointsAndBuses)

                if (TrackMap.vehiclesList.isNotEmpty()) {

                    val filterVehicleName = with(trackMap) { TrackMap.vehiclesList.filterVehicleName() }
                    (trackMap.findViewById(R.id.locationBuses)
                            as Spinner).adapter = RouteAdapter(filterVehicleName)
                } else {

                    (trackMap.findViewById(R.id.locationBuses) as Spinner).adapter = null

                }

                (trackMap.findViewById(R.id.locationBuses) as Spinner).onItemSelectedListener =
                    object : AdapterView.OnItemSelectedListener {
                        // A named vehicle gets the camera, a path from the user and exclusive
                        // markers; "All vehicles" zooms out; any other entry only reloads markers.
                        override fun onItemSelected(
                            parent: AdapterView<*>?,
                            view: View?,
                            position: Int,
                            id: Long
                        ) {

                            val values = arrayOfNulls<String>(2)

                            if (parent?.selectedItem.toString() != "Select vehicle" && parent?.selectedItem.toString() != "All vehicles") {
                                (trackMap.findViewById(R.id.distanceText) as TextView).text = ""
                                (trackMap.findViewById(R.id.durationText) as TextView).text = ""
                                TrackMap.selectedVehicle = parent?.selectedItem.toString()


                                trackMap.hideOtherMarkers(TrackMap.selectedVehicle)

                                TrackMap.trackList.clear()

                                // Takes the chosen vehicle's coordinates from the current route's
                                // vehicle list as a latitude-then-longitude pair.
                                val findLatLongByName =
                                    with(trackMap) { TrackMap.vehiclesList.filterCord(parent?.selectedItem.toString()) }

                                values[0] = findLatLongByName.first
                                values[1] = findLatLongByName.second


                                // Zoom 16 on the vehicle, closer than the 12 used when all
                                // vehicles are shown.
                                val cameraPosition = CameraPosition.Builder()
                                    .target(
                                        LatLng(
                                            values[0]!!.toDouble(),
                                            values[1]!!.toDouble()
                                        )
                                    )
                                    .zoom(16f)
                                    .build()

                                TrackMap.mMap!!.animateCamera(
                                    CameraUpdateFactory.newCameraPosition(
                                        cameraPosition
                                    )
                                )


                                // A path from the user to the vehicle is requested and the
                                // distance panel shown only once the device location is known.
                                if (trackMap.mCurrentLocation != null) {

                                    val url = Helper.getUrl(
                                        trackMap.mCurrentLocation?.latitude.toString(),
                                        trackMap.mCurrentLocation?.longitude.toString(),
                                        values[0]!!,
                                        values[1]!!
                                    )
                                    Log.e("TrackUserPath", directionPath)
                                    trackMap.getDirectionPathFromApi(url, true)
                                    (trackMap.findViewById(R.id.distance_holder) as LinearLayout).visibility =
                                        View.VISIBLE
                                }

                                // Passes false, where the other two branches pass true.
                                trackMap.reloadMarkers(parent?.selectedItem.toString(), false)
                            } else if (parent?.selectedItem.toString() == "All vehicles") {
                                (trackMap.findViewById(R.id.distance_holder) as LinearLayout).visibility =
                                    View.GONE
                                TrackMap.mMap!!.animateCamera(CameraUpdateFactory.zoomTo(12f))
                                trackMap.reloadMarkers(parent?.selectedItem.toString(), true)
                            } else {
                                (trackMap.findViewById(R.id.distance_holder) as LinearLayout).visibility =
                                    View.GONE
                                // Covers "Select vehicle" and any other entry: markers reload
                                // while the camera stays where it is.
                                trackMap.reloadMarkers(parent?.selectedItem.toString(), true)
                            }
                        }

                        override fun onNothingSelected(parent: AdapterView<*>?) {
                        }

                    }

                // Starts UpdateService for this route; keeping the intent in preIntent lets the
                // next selection stop it first.
                val intent = Intent(trackMap, UpdateService::class.java)
                intent.putExtra("ID", data.route_id)

                trackMap.preIntent = intent

                trackMap.startService(intent)

                // Rebuilds the bus markers from the new route's vehicles after refreshMap has
                // already received the old list.
                TrackMap.newVehicleList.clear()
                for (vehicle in TrackMap.vehiclesList) {
                    // Destructures the vehicle by position, skipping its first component and
                    // taking name, latitude, longitude and driver.
                    val (_, name, lat, lng, driver) = vehicle
                    val marker = TrackMap.mMap!!.addMarker(MarkerOptions().position(
                        LatLng(lat.toDouble(), lng.toDouble())
                    )
                        .title(name).icon(BitmapDescriptorFactory.fromResource(R.drawable.bus)))
                    // Packs name and driver with an ampersand, so name "B1" and driver "D1" give
                    // "B1&D1".
                    marker.snippet = "$name&$driver"
                    TrackMap.newVehicleList.add(marker)

                }
                for (marker in TrackMap.newVehicleList) {
                    Log.e("Track Map", "Size Track ${marker.position}")
                }

                Log.e("Track Map", "Size Track " + TrackMap.newVehicleList.size)
            }
        } else if (parent.selectedItem.toString() == "Select route" || parent.selectedItem.toString() == "All route vehicles") {
            // Placeholder route entries: the vehicle spinner gets an empty RouteAdapter, the
            // distance panel is hidden and every route is shown.
            val locationBuses = trackMap.findViewById(R.id.locationBuses) as Spinner
            locationBuses.adapter = RouteAdapter(ArrayList())
            (trackMap.findViewById(R.id.distance_holder) as LinearLayout).visibility = View.GONE
            trackMap.showEverything(routeData)
            // Starts the update service with ID "all", recorded in preIntent so the next selection
            // stops it.
            val intent = Intent(trackMap, UpdateService::class.java)
            intent.putExtra("ID", "all")

            trackMap.preIntent = intent

            trackMap.startService(intent)

            // Centres the map on a fixed point at zoom 12.
            TrackMap.mMap!!.animateCamera(
                CameraUpdateFactory.newLatLngZoom(
                    LatLng(
                        30.863877,
                        77.119626
                    ), 12f
                )
            )

        }


    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
    }

}
