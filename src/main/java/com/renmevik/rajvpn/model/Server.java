/*
 * Describes one server entry as Gson reads it from JSON, with each annotated field bound to the
 * key it names.
 */
package com.renmevik.rajvpn.model;

import com.google.gson.annotations.SerializedName;

public class Server {

    @SerializedName("bundleName")
    public String bundleName;

    @SerializedName("config")
    public String config;

    @SerializedName("ip")
    public String ip;

    @SerializedName("ipName")
    public String ipName;

    @SerializedName("note")
    public String note;

    @SerializedName("priority")
    public String priority;

    /**
     * type is read as a JSON number, while priority stays a string.
     */
    @SerializedName("type")
    public int type;

    @SerializedName("typeTxt")
    public String typeTxt;

    /**
     * Having no annotation, this field is matched by Gson under its own name, isConnected, if that
     * key appears.
     */
    public boolean isConnected;
}
