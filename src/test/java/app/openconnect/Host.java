package app.openconnect;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import app.openconnect.api.GrantPermissionsActivity;
import app.openconnect.core.OpenVpnService;
import app.openconnect.stubs.StandInServer;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

// The host's part, which Robolectric records but does not perform, shared by the tests and StartApp:
// the service bound and started, the VPN consent answered, activity results handed back.
public class Host {
    public final MyVpnApp app = (MyVpnApp) RuntimeEnvironment.getApplication();
    public final OpenVpnService service = Robolectric.buildService(OpenVpnService.class).create().get();
    public ActivityController<SingleMainActivity> controller;
    public SingleMainActivity activity;
    // What the user answers on the system's VPN consent screen.
    public boolean consent = true;
    public int consentRequests, serviceStarts;

    public Host() {
        try {
            // The test classes create Host in a field initializer, which cannot throw checked
            // exceptions, so the error is wrapped here. start() returns at once if the server is
            // already running, so each new Host reuses it.
            StandInServer.start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // Robolectric performs no real binding. Without this, the activity's bindService would
        // never reach the service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OpenVpnService.class), service.onBind(new Intent()));
        // Automatic date and time is on, as on a device.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 1);
    }
    public SingleMainActivity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(SingleMainActivity.class, launcher).setup();
        activity = controller.get();
        return activity;
    }
    public void connect(String pin) {
        activity.editpin.setText(pin);
        activity.btnvpn.performClick();
    }
    // Does the host's part and idles the main looper until the condition holds or 20 seconds have passed.
    public boolean until(BooleanSupplier condition) throws InterruptedException {
        // The deadline uses the wall clock because the servers answer on real threads. Time has to
        // pass between idles, and the 20 ms sleep gives it.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idle();
            // Any activity started for a result is taken as the consent request and is answered
            // through GrantPermissionsActivity.
            IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
            if (request != null) {
                consentRequests++;
                // A null prepare result means consent was already given. An intent makes the grant
                // screen ask, and that prompt is then cancelled below.
                ShadowVpnService.setPrepareResult(consent ? null : new Intent("android.net.vpn.consent"));
                GrantPermissionsActivity grant = Robolectric.buildActivity(GrantPermissionsActivity.class, request.intent).create().get();
                IntentForResult prompt = shadowOf(grant).getNextStartedActivityForResult();
                if (prompt != null) {
                    shadowOf(grant).receiveResult(prompt.intent, Activity.RESULT_CANCELED, null);
                }
                shadowOf(activity).receiveResult(request.intent, shadowOf(grant).getResultCode(), null);
            }
            // Robolectric lists bindService among started services too; a start carries the profile.
            Intent start = shadowOf(app).getNextStartedService();
            // startId is always 1 here.
            if (start != null && start.getExtras() != null) {
                serviceStarts++;
                service.onStartCommand(start, 0, 1);
            }
            Thread.sleep(20);
        }
        return true;
    }
    // Waits until the screen shows the connected state.
    public boolean connected() throws InterruptedException {
        return until(() -> activity.btnvpn.getText().toString().equals("Disconnect"));
    }
    // The message of the dialog on screen, or null.
    public String dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog counts as none. The cast assumes a dialog that has the platform's
        // message view.
        return dialog == null || !dialog.isShowing() ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
    // Closes the screen and ends the link, as leaving the app does.
    public void close() {
        // The removed set is static and outlives the test. Clearing it keeps one test's DNS
        // removals out of the next test.
        StandInServer.removed.clear();
        service.stopVPN();
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }
}
