/*
 * When VpnService.prepare returns null, consent already exists and onCreate feeds the same
 * RESULT_OK path an approved consent screen would, so either way the activity finishes after one
 * result.
 */
package app.openconnect.api;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import app.openconnect.core.OpenVpnService;

// Asks for the user's VPN consent, then starts the service for the profile named in the intent.
public class GrantPermissionsActivity extends Activity {
    private static final int VPN_CONSENT = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent consent = VpnService.prepare(this);
        if (consent == null) {
            onActivityResult(VPN_CONSENT, RESULT_OK, null);
        } else {
            startActivityForResult(consent, VPN_CONSENT);
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            // Same key OpenVpnService.onStartCommand reads, so the profile UUID passes through
            // unchanged.
            String extra = getPackageName() + ".UUID";
            startService(new Intent(this, OpenVpnService.class).putExtra(extra, getIntent().getStringExtra(extra)));
        }
        // Any result other than RESULT_OK is reported as RESULT_CANCELED.
        setResult(resultCode == RESULT_OK ? RESULT_OK : RESULT_CANCELED);
        finish();
    }
}
