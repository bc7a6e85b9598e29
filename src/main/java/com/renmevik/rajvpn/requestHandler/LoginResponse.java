/*
 * Carries the login reply that Gson builds from JSON: a status code and message, two server
 * addresses, expiry and validity text, integer flags for showing a banner and full-screen content,
 * and the server list under ip_bundle. Annotations bind the private fields to snake_case keys, so
 * the Java names differ from the wire names. Every field has a getter and a setter, and toString
 * prints them all.
 */
package com.renmevik.rajvpn.requestHandler;

import com.google.gson.annotations.SerializedName;
import com.renmevik.rajvpn.model.Server;

import java.util.ArrayList;

public class LoginResponse {

    @SerializedName("response_code")
    private int responseCode;

    @SerializedName("message")
    private String message;

    @SerializedName("server_ip")
    private String serverIp;

    @SerializedName("server_ip_du")
    private String serverIPDu;

    /**
     * The day count is kept as a String, not a number, so callers must parse it themselves.
     */
    @SerializedName("expire_in_days")
    private String expireDays;

    @SerializedName("validity_date")
    private String validityDate;

    @SerializedName("show_banner")
    private int show_banner;

    @SerializedName("show_full_screen")
    private int showFullScreen;

    /**
     * Stays null when the JSON has no ip_bundle key, so callers should check it before iterating.
     */
    @SerializedName("ip_bundle")
    private ArrayList<Server> servers;

    /**
     * This no-arg constructor leaves every field at its default, 0 or null, until Gson or the
     * setters assign values.
     */
    public LoginResponse() {
    }

    public String getExpireDays() {
        return expireDays;
    }

    public String getMessage() {
        return message;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getServerIPDu() {
        return serverIPDu;
    }

    public String getServerIp() {
        return serverIp;
    }

    /**
     * Returns the stored list itself rather than a copy, so a caller's changes also appear in this
     * response.
     */
    public ArrayList<Server> getServers() {
        return servers;
    }

    public int getShowFullScreen() { return showFullScreen; }

    public int getShow_banner() {
        return show_banner;
    }

    public String getValidityDate() {
        return validityDate;
    }

    public void setExpireDays(String expireDays) {
        this.expireDays = expireDays;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public void setServerIPDu(String serverIPDu) {
        this.serverIPDu = serverIPDu;
    }

    public void setServerIp(String serverIp) {
        this.serverIp = serverIp;
    }

    public void setServers(ArrayList<Server> servers) {
        this.servers = servers;
    }

    public void setShowFullScreen(int showFullScreen) { this.showFullScreen = showFullScreen; }

    public void setShow_banner(int show_banner) {
        this.show_banner = show_banner;
    }

    public void setValidityDate(String validityDate) {
        this.validityDate = validityDate;
    }

    @Override
    public String toString() {
        // Null fields print as the text null, and the list prints each Server through Object's
        // default toString, because Server does not override it.
        return "LoginResponse{" +
                "responseCode=" + responseCode +
                ", message='" + message + '\'' +
                ", serverIp='" + serverIp + '\'' +
                ", serverIPDu='" + serverIPDu + '\'' +
                ", expireDays='" + expireDays + '\'' +
                ", validityDate='" + validityDate + '\'' +
                ", show_banner=" + show_banner +
                ", showFullScreen=" + showFullScreen +
                ", servers=" + servers +
                '}';
    }
}
