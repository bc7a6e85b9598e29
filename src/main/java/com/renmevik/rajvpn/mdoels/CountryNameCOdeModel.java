/*
 * Holds one IP lookup result (address, network, country name and code, and connection type), which
 * Gson fills by matching each field to the JSON key in its SerializedName annotation.
 */
package com.renmevik.rajvpn.mdoels;

import com.google.gson.annotations.SerializedName;

public class CountryNameCOdeModel {

    @SerializedName("ip")
    public String ip;

    @SerializedName("network")
    public String network;

    @SerializedName("countryName")
    public String countryName;

    @SerializedName("countryCode")
    public String countryCode;

    @SerializedName("connectionType")
    public String connectionType;

    /**
     * Stores the five values exactly as given, in the order ip, network, countryName, countryCode,
     * connectionType; null arguments are kept without any check.
     */
    public CountryNameCOdeModel(String ip, String network, String countryName, String countryCode, String connectionType) {
        this.ip = ip;
        this.network = network;
        this.countryName = countryName;
        this.countryCode = countryCode;
        this.connectionType = connectionType;
    }

    public String getConnectionType() {
        return connectionType;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getCountryName() {
        return countryName;
    }

    public String getIp() {
        return ip;
    }

    public String getNetwork() {
        return network;
    }

    /**
     * Only connectionType has a setter, but every field is public, so the others can still be
     * written directly.
     */
    public void setConnectionType(String connectionType) {
        this.connectionType = connectionType;
    }
}
