/*
 * Maps a card response from JSON through Gson: name parts, batch, validity, status and a photo
 * string sit at the top level. Transport details come in a nested object that stays null when the
 * transport_data key is absent.
 */
package com.symeNix.sunny.shoolini.DataObject;

import com.google.gson.annotations.SerializedName;

public class CardObject {
    @SerializedName("last_name")
    public String lastName;
    @SerializedName("transport_allocation_status")
    public String transportAllocationStatus;
    @SerializedName("transport_data")
    public TransportData transportData;
    @SerializedName("validity")
    public String validity;
    @SerializedName("middle_name")
    public String middleName;
    @SerializedName("batch_id")
    public String batchId;
    @SerializedName("status")
    public String status;
    @SerializedName("photo_data")
    public String photoData;
    @SerializedName("first_name")
    public String firstName;

    /**
     * Transport fields are all strings, kept exactly as sent.
     */
    public static class TransportData {
        @SerializedName("transport_validity")
        public String transportValidity;
        @SerializedName("designation")
        public String designation;
        @SerializedName("destination")
        public String destination;
        @SerializedName("mobile")
        public String mobile;
    }
}
