/*
 * Stores the app's settings, account data and server lists in one private SharedPreferences file
 * named PREFS_PRIVATE, with a typed getter and setter for each key. Each getter reads its key,
 * copies the result into a matching field and uses that field's last value as the default, so the
 * fields act as a cache of what was last read. Setters only stage values on one shared Editor, and
 * nothing reaches storage until save() commits them. A few setters commit on their own, and three
 * setters first Base64-decode their input and pass it through Encryption.EncryptOrDecrypt before
 * staging it. The encServer value is held only in memory and is never written to preferences.
 */
package app.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.renmevik.rajvpn.Application;
import com.renmevik.rajvpn.model.Encryption;

/**
 * Wrapper around the app's private shared preferences.
 */


public class UserDefaults {

    /**
     * Bound once in the constructor; each getter checks it and returns a fixed fallback ("", 0 or
     * false) when it is null.
     */
    private SharedPreferences _prefs = null;
    /**
     * One Editor is kept for the object's lifetime, so values staged by different setters pile up
     * here and are all written together by the next save(), including one triggered by a
     * self-saving setter.
     */
    private SharedPreferences.Editor _editor = null;
    /**
     * Cached copies of the stored strings; each starts as "" and is overwritten whenever its
     * getter runs, and that cached value becomes the default for the next read.
     */
    private String server = "", du_server = "", userName = "", password = "",
            udid = "", anyConnectServer = "", openvpnServer = "", remainingDays = "", validity = "", configURL = "", reseturl="", etiproserverListlatest = "", etiserverListlatest = "" , duserverListLatest = "";
    /**
     * Package-private, unlike the other caches, so classes in app.utils can read these fields
     * directly, but they only hold what the matching getter last read.
     */
    String etisalatProServersNew = "", etisalatServersNew = "", duServerListNew = "";


    private String pushToken = "";
    private boolean notificationEnabled = true;
    private String noticeStatus = "";
    String currentlySelectedServer = "";
    private int selectedServerPosition = 0;
    private boolean dataSent = false;
    private boolean autoConnect = true;
    private boolean loggedIn = false;
    private boolean tos = false;
    /**
     * Starts at 2, so getNetwork() returns 2 when preferences exist but no "network" key is
     * stored, and 0 only when _prefs is null.
     */
    private int network = 2;
    private String selectedServerType = "";

    private boolean shouldAutoLogout = false;

    private String pushUrl = "";
    private String oneSignalID = "";

    private String dataValue = "";
    private String sni = "";
    private boolean usefromFirebase = false;

    private String encServer = "127.0.0.1";

    /**
     * Like the other string getters, this returns the stored value if there is one, or else the
     * field's previous value, and then caches the result; for example, a stored "x" is cached, and
     * a later read after the key is removed still returns "x".
     */
    public String getAboutUrl() {
        if (this._prefs == null)
            return "";
        // SharedPreferences does not see values staged on _editor until they are committed, so a
        // setAboutUrl call without save() is not visible here.
        return this.aboutUrl = this._prefs.getString("aboutUrl", this.aboutUrl);
    }

    public String getAnyConnectServer() {
        if (this._prefs == null)
            return "";
        return this.anyConnectServer = this._prefs.getString("anyConnectServer", this.anyConnectServer);
    }

    public String getConfigURL() {
        if (this._prefs == null)
            return "";
        return this.configURL = this._prefs.getString("configURL", this.configURL);
    }

    public String getDUServerList() {
        if (this._prefs == null)
            return "";
        return this.duserverListLatest = this._prefs.getString("duserverListLatest", this.duserverListLatest);
    }

    public String getDataValue() {
        if (this._prefs == null)
            return "";
        return this.dataValue = this._prefs.getString("dataValue", this.dataValue);
    }

    public String getDisclaimerUrl() {
        if (this._prefs == null)
            return "";
        return this.disclaimerUrl = this._prefs.getString("disclaimerUrl", this.disclaimerUrl);
    }

    public String getDuServer() {
        if (this._prefs == null)
            return "";
        return this.du_server = this._prefs.getString("du_server", this.du_server);
    }

    public String getDuServerListNew() {
        if (this._prefs == null)
            return "";
        // Stored under "DuServerListNew" with a capital D; keys are case-sensitive, so changing
        // the spelling would orphan values already saved on devices.
        return this.duServerListNew = this._prefs.getString("DuServerListNew", this.duServerListNew);
    }

    public String getEncServer() {
        return encServer;
    }

    public String getEtiproserverList() {
        if (this._prefs == null)
            return "";
        return this.etiproserverListlatest = this._prefs.getString("etiproserverListlatest", this.etiproserverListlatest);
    }

    public String getEtisalatServerList() {
        if (this._prefs == null)
            return "";
        return this.etiserverListlatest = this._prefs.getString("etiserverListlatest", this.etiserverListlatest);
    }

    public String getEtisalatServersNew() {
        if (this._prefs == null)
            return "";
        return this.etisalatServersNew = this._prefs.getString("etisalatServersNew", this.etisalatServersNew);
    }

    public String getEtisalatproServersNew() {
        if (this._prefs == null)
            return "";
        // The key spells "pro" in lowercase while the field uses "Pro"; the key string, not the
        // field name, decides what is read, and it matches the setter.
        return this.etisalatProServersNew = this._prefs.getString("etisalatproServersNew", this.etisalatProServersNew);
    }

    public String getFaqUrl() {
        if (this._prefs == null)
            return "";
        return this.faqUrl = this._prefs.getString("faqUrl", this.faqUrl);
    }

    /**
     * Example: with nothing stored, getInt returns the cached 2; after setNetwork(5) and save(),
     * it returns 5 and caches 5.
     */
    public int getNetwork() {
        if (this._prefs == null)
            return 0;
        return this.network = this._prefs.getInt("network", this.network);
    }

    public String getNoticeStatus() {
        if (this._prefs == null)
            return "";
        return this.noticeStatus = this._prefs.getString("noticeStatus", this.noticeStatus);
    }

    public String getOneSignalID() {
        if (this._prefs == null)
            return "";
        return this.oneSignalID = this._prefs.getString("oneSignalID", this.oneSignalID);
    }

    public String getOpenvpnServer() {
        if (this._prefs == null)
            return "";
        return this.openvpnServer = this._prefs.getString("openvpnServer", this.openvpnServer);
    }

    public String getPassword() {
        if (this._prefs == null)
            return "";
        return this.password = this._prefs.getString("password", this.password);
    }

    public String getPrivacyUrl() {
        if (this._prefs == null)
            return "";
        return this.privacyUrl = this._prefs.getString("privacyUrl", this.privacyUrl);
    }

    public String getPushToken() {
        if (this._prefs == null)
            return "";
        return this.pushToken = this._prefs.getString("pushToken", this.pushToken);
    }

    public String getPushUrl() {
        if (this._prefs == null)
            return "";
        return this.pushUrl = this._prefs.getString("pushUrl", this.pushUrl);
    }

    public String getRemainingDays() {
        if (this._prefs == null)
            return "";
        return this.remainingDays = this._prefs.getString("remainingDays", this.remainingDays);
    }

    public String getReseturl() {
        if (this._prefs == null)
            return "";
        return this.reseturl = this._prefs.getString("reseturl", this.reseturl);
    }

    /**
     * Returns 0 both when prefs are missing and, because the field starts at 0, when no position
     * was ever saved, so callers cannot tell these cases apart.
     */
    public int getSelectedServerPosition() {
        if (this._prefs == null)
            return 0;
        return this.selectedServerPosition = this._prefs.getInt("selectedServerPosition", this.selectedServerPosition);
    }

    public String getSelectedServerType() {
        if (this._prefs == null)
            return "";
        return this.selectedServerType = this._prefs.getString("selectedServerType", selectedServerType);
    }

    public String getServer() {
        if (this._prefs == null)
            return "";
        return this.server = this._prefs.getString("server", this.server);
    }

    public String getSni() {
        if (this._prefs == null)
            return "";
        return this.sni = this._prefs.getString("sni", this.sni);
    }

    public String getTermUrl() {
        if (this._prefs == null)
            return "";
        return this.termUrl = this._prefs.getString("termUrl", this.termUrl);
    }

    public String getUdid() {
        if (this._prefs == null)
            return "";
        return this.udid = this._prefs.getString("udid", this.udid);
    }

    public String getUserName() {
        if (this._prefs == null)
            return "";
        return this.userName = this._prefs.getString("userName", this.userName);
    }

    public String getValidity() {
        if (this._prefs == null)
            return "";
        return this.validity = this._prefs.getString("validity", this.validity);
    }

    public String getCurrentlySelectedServer() {
        if (this._prefs == null)
            return "";
        return this.currentlySelectedServer = this._prefs.getString("currentlySelectedServer", this.currentlySelectedServer);
    }


    /**
     * Unlike the other getters, the default here is a literal true rather than the cached field,
     * so an unset key always reads as true no matter what was read before.
     */
    public boolean isAutoConnect() {
        if (this._prefs == null)
            return false;
        return this.autoConnect = this._prefs.getBoolean("autoConnect", true);
    }

    public boolean isLoggedIn() {
        if (this._prefs == null)
            return false;
        // Unset defaults to false, so a fresh install reads as logged out until setLoggedIn(true)
        // is committed.
        return this.loggedIn = this._prefs.getBoolean("loggedIn", false);
    }

    public boolean isNotificationEnabled() {
        if (this._prefs == null)
            return false;
        return this.notificationEnabled = this._prefs.getBoolean("notificationEnabled", this.notificationEnabled);
    }

    public boolean isShowDu() {
        if (this._prefs == null)
            return false;
        return this.showDu = this._prefs.getBoolean("showDu", false);
    }

    public boolean isShowEtisalat() {
        if (this._prefs == null)
            return false;
        return this.showEtisalat = this._prefs.getBoolean("showEtisalat", false);
    }

    public boolean isShowEtisalatPro() {
        if (this._prefs == null)
            return false;
        return this.showEtisalatPro = this._prefs.getBoolean("showEtisalatPro", false);
    }

    public boolean isTos() {
        if (this._prefs == null)
            return false;
        return this.tos = this._prefs.getBoolean("tos", false);
    }

    public boolean isUsefromFirebase() {
        if (this._prefs == null)
            return false;
        return this.usefromFirebase = this._prefs.getBoolean("usefromFirebase", false);
    }

    public boolean isUserDataSent() {
        if (this._prefs == null)
            return false;
        // Uses the key "DataSent", which differs from the method name; setUserDataSent writes the
        // same key.
        return this.dataSent = this._prefs.getBoolean("DataSent", false);
    }


    /**
     * Has to be called after the plain setters, or their staged values are never persisted; it
     * does nothing when no editor exists.
     */
    public void save() {
        if (this._editor == null)
            return;
        // commit() writes synchronously on the calling thread and returns a success flag, which is
        // discarded here, so a failed write goes unnoticed.
        this._editor.commit();
    }

    /**
     * Declared after the methods, but Java runs field initializers in textual order before the
     * constructor body, so these are already "" when any getter first runs.
     */
    private String privacyUrl = "",aboutUrl = "",termUrl = "",faqUrl = "", disclaimerUrl="";

    private boolean showEtisalat = false, showEtisalatPro = false, showDu = false;

    /**
     * Context.MODE_PRIVATE keeps the file readable only by this app's UID; every instance made
     * with the same name shares the same underlying preferences.
     */
    public UserDefaults(Context context) {
        this._prefs = context.getSharedPreferences("PREFS_PRIVATE", Context.MODE_PRIVATE);
        // A fresh Editor is taken once, so edits made through two different UserDefaults instances
        // are staged and committed separately.
        this._editor = this._prefs.edit();
    }

    public void setAboutUrl(String url) {
        if (this._editor == null)
            return;
        this._editor.putString("aboutUrl", url);
    }

    public void setAnyConnectServer(String anyConnectServer) {
        if (this._editor == null)
            return;
        this._editor.putString("anyConnectServer", anyConnectServer);
    }

    public void setAutoConnect(boolean autoConnect) {
        if (this._editor == null)
            return;
        this._editor.putBoolean("autoConnect", autoConnect);
    }

    /**
     * The url argument must be Base64 text; it is decoded, read as UTF-8 and passed with
     * Application.getInstance().ssps through Encryption.EncryptOrDecrypt, and that result is what
     * gets stored.
     */
    public void setConfigURL(String url) {
        if (this._editor == null)
            return;
        try {

            // Base64.DEFAULT tolerates line breaks in the input; characters that are not valid
            // Base64 raise IllegalArgumentException, which the catch below absorbs.
            byte[] data = Base64.decode(url, Base64.DEFAULT);
            String text = new String(data, "UTF-8");
            String decConfigURL = Encryption.EncryptOrDecrypt(text, Application.getInstance().ssps);

            this._editor.putString("configURL", decConfigURL);
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Commits right away, unlike most setters, so the selection survives even if no later save()
     * happens, and any other edits already staged are committed with it.
     */
    public void setCurrentlySelectedServer(String currentlySelectedServer) {
        if (this._editor == null)
            return;
        this._editor.putString("currentlySelectedServer", currentlySelectedServer);
        save();
    }

    /**
     * Uses the same decode-then-EncryptOrDecrypt path as setConfigURL and setSni, and stages the
     * result only if every step succeeds.
     */
    public void setDataValue(String dataValue) {
        if (this._editor == null)
            return;

        try {

            byte[] data = Base64.decode(dataValue, Base64.DEFAULT);
            String text = new String(data, "UTF-8");
            String decEtisalatProServers = Encryption.EncryptOrDecrypt(text, Application.getInstance().ssps);

            this._editor.putString("etiproserverListlatest", decEtisalatProServers);
        } catch (Exception ex){
            ex.printStackTrace();
        }

    }

    public void setDisclaimerUrl(String disclaimerUrl) {
        if (this._editor == null)
            return;
        this._editor.putString("disclaimerUrl", disclaimerUrl);
    }

    public void setDuServer(String du_server) {
        if (this._editor == null)
            return;
        this._editor.putString("du_server", du_server);
    }

    public void setDuServerList(String duserverListLatest) {
        if (this._editor == null)
            return;

        this._editor.putString("duserverListLatest", duserverListLatest);
    }

    /**
     * Stages the list and commits immediately, flushing any other pending edits in the shared
     * editor at the same time.
     */
    public void setDuServerListNew(String duServerListNew) {
        if (this._editor == null)
            return;
        this._editor.putString("DuServerListNew", duServerListNew);
        save();
    }

    /**
     * Only replaces the in-memory field; it does not touch the editor and needs no save().
     */
    public void setEncServer(String encServer) {
        this.encServer = encServer;
    }

    public void setEtiproserverList(String etiproserverListlatest) {
        if (this._editor == null)
            return;
        this._editor.putString("etiproserverListlatest", etiproserverListlatest);
    }

    public void setEtisalatServerList(String etiserverListlatest) {
        if (this._editor == null)
            return;
        this._editor.putString("etiserverListlatest", etiserverListlatest);
    }

    /**
     * Self-saving like the other "New" list setters, so callers do not have to call save()
     * afterwards.
     */
    public void setEtisalatServersNew(String etisalatServersNew) {
        if (this._editor == null)
            return;
        this._editor.putString("etisalatServersNew", etisalatServersNew);
        save();
    }

    public void setEtisalatproServersNew(String etisalatProServersNew) {
        if (this._editor == null)
            return;
        this._editor.putString("etisalatproServersNew", etisalatProServersNew);
        save();
    }

    public void setFaqUrl(String url) {
        if (this._editor == null)
            return;
        this._editor.putString("faqUrl", url);
    }

    public void setLoggedIn(boolean loggedIn) {
        if (this._editor == null)
            return;
        this._editor.putBoolean("loggedIn", loggedIn);
    }

    public void setNetwork(int network) {
        if (this._editor == null)
            return;
        this._editor.putInt("network", network);
    }

    public void setNoticeStatus(String noticeStatus) {
        if (this._editor == null)
            return;
        this._editor.putString("noticeStatus", noticeStatus);
    }

    public void setNotificationEnabled(boolean notificationEnabled) {
        if (this._editor == null)
            return;
        this._editor.putBoolean("notificationEnabled", notificationEnabled);
    }

    public void setOneSignalID(String oneSignalID) {
        if (this._editor == null)
            return;
        this._editor.putString("oneSignalID", oneSignalID);
    }

    public void setOpenvpnServer(String openvpnServer) {
        if (this._editor == null)
            return;
        this._editor.putString("openvpnServer", openvpnServer);
    }

    public void setPassword(String password) {
        if (this._editor == null)
            return;
        this._editor.putString("password", password);
    }

    public void setPrivacyUrl(String url) {
        if (this._editor == null)
            return;
        this._editor.putString("privacyUrl", url);
    }

    public void setPushToken(String pushToken) {
        if (this._editor == null)
            return;
        this._editor.putString("pushToken", pushToken);
    }

    public void setPushUrl(String pushUrl) {
        if (this._editor == null)
            return;
        this._editor.putString("pushUrl", pushUrl);
    }

    public void setRemainingDays(String remainingDays) {
        if (this._editor == null)
            return;
        this._editor.putString("remainingDays", remainingDays);
    }

    public void setReseturl(String reseturl) {
        if (this._editor == null)
            return;
        this._editor.putString("reseturl", reseturl);
    }

    /**
     * Not committed here; without a later save() the position is lost when this object is
     * discarded.
     */
    public void setSelectedServerPosition(int selectedServerPosition) {
        if (this._editor == null)
            return;
        this._editor.putInt("selectedServerPosition", selectedServerPosition);
    }

    /**
     * Commits immediately, so the chosen server type is persisted even if the caller never calls
     * save().
     */
    public void setSelectedServerType(String selectedServerType) {
        if (this._editor == null)
            return;
        this._editor.putString("selectedServerType", selectedServerType);
        save();
    }

    public void setServer(String server) {
        if (this._editor == null)
            return;
        this._editor.putString("server", server);
    }

    /**
     * The value is read back only through shouldAutoLogout(); the shouldAutoLogout field itself is
     * updated only on that read.
     */
    public void setShouldAutoLogout(boolean shouldAutoLogout) {
        if (this._editor == null)
            return;
        this._editor.putBoolean("shouldAutoLogout", shouldAutoLogout);
    }


    public void setShowDu(boolean showDu) {
        if (this._editor == null)
            return;
        this._editor.putBoolean("showDu", showDu);
    }

    public void setShowEtisalat(boolean showEtisalat) {
        if (this._editor == null)
            return;
        this._editor.putBoolean("showEtisalat", showEtisalat);
    }

    public void setShowEtisalatPro(boolean showEtisalatPro) {
        if (this._editor == null)
            return;
        this._editor.putBoolean("showEtisalatPro", showEtisalatPro);
    }

    /**
     * Stores the value returned by Encryption.EncryptOrDecrypt, not the raw argument, so getSni
     * returns that processed form; when decoding fails, the old value stays.
     */
    public void setSni(String sni) {
        if (this._editor == null)
            return;

        try {

            byte[] data = Base64.decode(sni, Base64.DEFAULT);
            String text = new String(data, "UTF-8");
            String decSni = Encryption.EncryptOrDecrypt(text, Application.getInstance().ssps);

            this._editor.putString("sni", decSni);
        } catch (Exception ex){
            ex.printStackTrace();
        }

    }

    public void setTermUrl(String url) {
        if (this._editor == null)
            return;
        this._editor.putString("termUrl", url);
    }

    public void setTos(boolean tos) {
        if (this._editor == null)
            return;
        this._editor.putBoolean("tos", tos);
    }

    public void setUdid(String udid) {
        if (this._editor == null)
            return;
        this._editor.putString("udid", udid);
    }

    public void setUsefromFirebase(boolean usefromFirebase) {
        if (this._editor == null)
            return;
        this._editor.putBoolean("usefromFirebase", usefromFirebase);
    }

    /**
     * Writes the "DataSent" key that isUserDataSent reads; it is staged until save().
     */
    public void setUserDataSent(boolean dataSent) {
        if (this._editor == null)
            return;
        this._editor.putBoolean("DataSent", dataSent);
    }

    public void setUserName(String userName) {
        if (this._editor == null)
            return;
        this._editor.putString("userName", userName);
    }

    public void setValidity(String validity) {
        if (this._editor == null)
            return;
        this._editor.putString("validity", validity);
    }

    /**
     * Reads "shouldAutoLogout" with a literal false default, so an unset key means no automatic
     * logout.
     */
    public boolean shouldAutoLogout() {
        if (this._prefs == null)
            return false;
        return this.shouldAutoLogout = this._prefs.getBoolean("shouldAutoLogout", false);
    }

}
