/*
 * Keeps the saved profiles in a static map loaded from a private preferences file, with each UUID
 * string as key and the profile name as value. init must run before create, because create writes
 * through prefs; get and getProfiles read only the in-memory map, which init clears and reloads.
 */
package app.openconnect.core;

import android.content.Context;
import android.content.SharedPreferences;

import app.openconnect.VpnProfile;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The saved profiles, kept in their own preferences file as UUID to name.
 */
public class ProfileManager {

    private static SharedPreferences prefs;
    /**
     * Keeps insertion order, so getProfiles lists created profiles in the order they were made.
     */
    private static final Map<String, VpnProfile> profiles = new LinkedHashMap<>();

    public static void init(Context context) {
        prefs = context.getSharedPreferences("profiles", Context.MODE_PRIVATE);
        profiles.clear();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            // Each key is parsed as a UUID and each value cast to String, so a foreign entry in
            // this file makes init throw.
            profiles.put(entry.getKey(), new VpnProfile(UUID.fromString(entry.getKey()), (String) entry.getValue()));
        }
    }

    public static Collection<VpnProfile> getProfiles() {
        // A live view of the map, not a copy.
        return profiles.values();
    }

    public static VpnProfile get(String uuid) {
        // Both a null UUID and an unknown one give null.
        return uuid == null ? null : profiles.get(uuid);
    }

    public static VpnProfile create(String name) {
        VpnProfile profile = new VpnProfile(UUID.randomUUID(), name);
        profiles.put(profile.getUUID().toString(), profile);
        prefs.edit().putString(profile.getUUID().toString(), name).apply();
        return profile;
    }
}
