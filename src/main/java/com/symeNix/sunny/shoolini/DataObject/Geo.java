/*
 * Gson model for a response that lists tree regions, trees and guests side by side rather than
 * nested. Each tree points into the other two lists by region_id and geo_guest_id, and also
 * repeats the region name, so a tree can be labelled without a lookup. The status arrives as an
 * int, while the error field is a string sent alongside an error message.
 */
package com.symeNix.sunny.shoolini.DataObject;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Geo {
    @Expose
    @SerializedName("error_message")
    public String mErrorMessage;
    @Expose
    @SerializedName("error")
    public String mError;
    @Expose
    @SerializedName("status")
    public int mStatus;
    @Expose
    @SerializedName("tree_regions")
    public List<TreeRegions> mTreeRegions;
    @Expose
    @SerializedName("trees")
    public List<Trees> mTrees;
    @Expose
    @SerializedName("guests")
    public List<Guests> mGuests;


    public static class TreeRegions {
        @Expose
        @SerializedName("id")
        public String mId;
        @Expose
        @SerializedName("name")
        public String mName;

    }

    /**
     * Latitude and longitude are strings here and need parsing before any numeric use.
     */
    public static class Trees {
        @Expose
        @SerializedName("event_id")
        public String mEventId;
        @Expose
        @SerializedName("longitude")
        public String mLongitude;
        @Expose
        @SerializedName("geo_guest_id")
        public String mGeoGuestId;
        @Expose
        @SerializedName("id")
        public String mId;
        @Expose
        @SerializedName("region_name")
        public String mRegionName;
        @Expose
        @SerializedName("name")
        public String mName;
        @Expose
        @SerializedName("latitude")
        public String mLatitude;
        @Expose
        @SerializedName("region_id")
        public String mRegionId;
        @Expose
        @SerializedName("event_name")
        public String mEventName;

    }

    /**
     * A guest known only by id and name.
     */
    public static class Guests {
        @Expose
        @SerializedName("id")
        public String mId;
        @Expose
        @SerializedName("name")
        public String mName;
    }
}
