/*
 * Turns a JSON response with a "predictions" array into a list of string maps, one per prediction,
 * keyed "_id", "name" and "description". Parsing is lenient: a missing array yields an empty list,
 * and a non-object element is skipped. A prediction with missing fields still yields a map holding
 * the keys read before the failure.
 */
package com.symeNix.sunny.shoolini.MyGuardian.Utils

import org.json.JSONArray
import org.json.JSONObject

class PlaceParsor {
    fun parse(jsonObject: JSONObject): List<HashMap<String, String>> {
        var jPlaces: JSONArray? = null
        try {
            /** Getting the predictions array  */
            jPlaces = jsonObject.getJSONArray("predictions")
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // jPlaces stays null if the key is absent or not an array, and getPlaces then returns an
        // empty list.
        return getPlaces(jPlaces)
    }


    private fun getPlaces(jsonArray: JSONArray?): List<HashMap<String, String>> {
        val placesList = ArrayList<HashMap<String, String>>()
        var place: HashMap<String, String>? = null

        if (jsonArray != null) {
            val placesCount = jsonArray.length()

            /** Taking each place, parses and adds to list object  */
            for (i in 0 until placesCount) {
                // A cast failure on a non-object element jumps to the catch before add, so that
                // element is dropped.
                try {
                    /** Call getPlace with place JSON object to parse the place  */
                    place = getPlace(jsonArray.get(i) as JSONObject)
                    placesList.add(place)

                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        }
        return placesList
    }

    private fun getPlace(jPlace: JSONObject): HashMap<String, String> {

        val place = HashMap<String, String>()


        try {

            // "_id" is stored first, so a prediction lacking structured_formatting still gives a
            // map with only its id.
            val placeId = jPlace.getString("place_id")
            place["_id"] = placeId
            //Getting place structured formatting
            val jstructuredFormat = jPlace.getJSONObject("structured_formatting")
            val placeName = jstructuredFormat.getString("main_text")
            val description = jPlace.getString("description")

            place["name"] = placeName

            place["description"] = description

        } catch (e: Exception) {
            e.printStackTrace()
        }

        return place
    }
}
