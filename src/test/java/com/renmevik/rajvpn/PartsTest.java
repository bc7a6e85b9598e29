/*
 * Checks the helpers the screens rest on, each test with a fresh Host. Flags are looked up by
 * three-digit or two-letter code, and the device country comes from the network. A login reply
 * fetched live from the local server on port 8085 must parse into the Gson models. Two path
 * constants must point into the app's data folder, and the settings cipher must reverse itself,
 * with UserDefaults undoing base64 and keeping its old value on bad input.
 */
package com.renmevik.rajvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Base64;

import app.utils.UserDefaults;

import com.google.gson.Gson;
import com.renmevik.rajvpn.model.Constants;
import com.renmevik.rajvpn.model.Encryption;
import com.renmevik.rajvpn.requestHandler.LoginResponse;
import com.renmevik.rajvpn.utils.CountryUtils;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Flags, the public helpers, and the rules that the screens rest on. */
public class PartsTest extends AppTest {

    @Test
    public void flagsByCodeAndTheNetworksCountry() {
        assertEquals(R.drawable.flag_uae, CountryUtils.getFlagImage("784"));
        assertEquals(R.drawable.flag_bermuda, CountryUtils.getFlagImage("bm"));
        // The two neighbouring codes map to different flags.
        assertEquals(R.drawable.flag_north_korea, CountryUtils.getFlagImage("408"));
        assertEquals(R.drawable.flag_south_korea, CountryUtils.getFlagImage("410"));
        // A code that matches nothing falls back to no_image.
        assertEquals(R.drawable.no_image, CountryUtils.getFlagImage("4"));
        assertNotNull(host.app.getDrawable(CountryUtils.getFlagImage("004")));

        // Both helpers read the country that this sets on the telephony shadow.
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("ae");
        assertEquals("ae", CountryUtils.getDeviceCountryCode(host.app));
        assertEquals("ae", host.app.getDeviceCountryCode(host.app));
    }

    @Test
    public void loginReplyReadsIntoTheGsonModels() throws Exception {
        // A raw form POST, so the reply is the same body the app receives.
        HttpURLConnection post = (HttpURLConnection) new URL("http://127.0.0.1:8085/login").openConnection();
        post.setDoOutput(true);
        post.getOutputStream().write("username=demo&pass=demo123".getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = post.getInputStream()) {
            in.transferTo(body);
        }
        LoginResponse reply = new Gson().fromJson(body.toString(StandardCharsets.UTF_8), LoginResponse.class);
        assertEquals(1, reply.getResponseCode());
        assertEquals("2036-12-31", reply.getValidityDate());
        assertEquals(3, reply.getServers().size());
        assertEquals("Dubai du", reply.getServers().get(0).ipName);
        assertEquals(1, reply.getServers().get(0).type);
        // The server model also carries an isConnected field, which is false after parsing.
        assertTrue(new Gson().toJson(reply.getServers().get(0)).contains("\"isConnected\":false"));

        assertEquals("/data/user/0/com.renmevik.rajvpn/files/", Constants.HOME);
        assertTrue(Constants.DEF_CONFIG.contains("pid = /data/user/0/com.renmevik.rajvpn/files/pid\n"));
    }

    @Test
    public void settingsCipherTurnsBackAndBadBase64KeepsTheOldValue() {
        String plain = "http://127.0.0.1:8085/login";
        // XOR with the same key twice gives the text back; assertNotEquals shows the key changed
        // it at all.
        String sealed = Encryption.EncryptOrDecrypt(plain, host.app.ssps);
        assertNotEquals(plain, sealed);
        assertEquals(plain, Encryption.EncryptOrDecrypt(sealed, host.app.ssps));

        UserDefaults prefs = prefs();
        // The stored form is base64 of the XORed text, and getConfigURL is expected to undo both
        // steps.
        prefs.setConfigURL(Base64.encodeToString(sealed.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT));
        prefs.save();
        // Input that is not base64 is expected to leave the earlier value in place.
        prefs.setConfigURL("%%% not base64");
        prefs.save();
        assertEquals(plain, prefs().getConfigURL());
    }
}
