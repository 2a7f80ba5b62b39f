/*
 * One server record with a title, type, status, URL, image, GPS coordinate string, event date and
 * timestamps, read by Gson. Field names copy the JSON keys, every value stays a string, and
 * Serializable lets it travel inside Java-serialized containers.
 */
package com.symeNix.sunny.shoolini.DataObject;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class DbObject implements Serializable{

    @SerializedName("status")
    public String status;
    @SerializedName("type")
    public String type;
    @SerializedName("title")
    public String title;
    @SerializedName("url")
    public String url;
    @SerializedName("gps_coordinate")
    public String gps_coordinate;
    @SerializedName("see_all")
    public String see_all;
    @SerializedName("updated_at")
    public String updated_at;
    @SerializedName("event_date")
    public String event_date;
    @SerializedName("image")
    public String image;
    @SerializedName("created_at")
    public String created_at;

}
