package app.openconnect;

import java.util.UUID;

/**
 * A saved connection profile, found again by its UUID. The server that a connection dials comes
 * from the stored settings, so the name is only a label.
 */
public class VpnProfile {

    private final UUID uuid;
    public final String name;

    public VpnProfile(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }

    public UUID getUUID() {
        return uuid;
    }
}
