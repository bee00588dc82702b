package app.openconnect;

import android.content.SharedPreferences;

import java.util.UUID;

// One VPN server's settings, kept in a preferences file named by its UUID.
public class VpnProfile {
    /**
     * Holds server_address and the file paths of this profile's stored PEM texts.
     */
    public SharedPreferences mPrefs;
    private final UUID mUuid;

    public VpnProfile(SharedPreferences prefs, UUID uuid) {
        mPrefs = prefs;
        mUuid = uuid;
    }
    public UUID getUUID() {
        return mUuid;
    }
}
