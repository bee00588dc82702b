/*
 * Keeps profiles in an in-memory map keyed by UUID string, each backed by its own preferences file
 * named after that UUID; the map is not saved, so get only finds profiles created in this process.
 * init must run before create or storeFilePref, which use its context.
 */
package app.openconnect.core;

import android.content.Context;
import android.content.SharedPreferences;

import app.openconnect.VpnProfile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.UUID;

public class ProfileManager {
    private static Context mContext;
    private static final HashMap<String, VpnProfile> mProfiles = new HashMap<String, VpnProfile>();

    public static void init(Context context) {
        mContext = context;
    }
    // Clearing the returned collection empties the store.
    public static Collection<VpnProfile> getAllProfiles() {
        return mProfiles.values();
    }
    public static VpnProfile create(String server) {
        UUID uuid = UUID.randomUUID();
        SharedPreferences prefs = mContext.getSharedPreferences(uuid.toString(), Context.MODE_PRIVATE);
        // commit finishes before the profile is handed out, so OpenVpnService finds
        // server_address.
        prefs.edit().putString("server_address", server).commit();
        VpnProfile profile = new VpnProfile(prefs, uuid);
        mProfiles.put(uuid.toString(), profile);
        return profile;
    }
    public static VpnProfile get(String uuid) {
        return mProfiles.get(uuid);
    }
    // Writes the PEM text to a file of the profile and returns its path; null when it can't be written.
    public static String storeFilePref(VpnProfile profile, String key, String pemText) {
        // Named by UUID and key, as in <uuid>-ca_certificate.pem; storing the same key again
        // overwrites that file.
        File file = new File(mContext.getFilesDir(), profile.getUUID() + "-" + key + ".pem");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(pemText.getBytes(StandardCharsets.UTF_8));
            return file.getAbsolutePath();
        } catch (IOException e) {
            return null;
        }
    }
}
