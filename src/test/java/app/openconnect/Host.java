package app.openconnect;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import app.openconnect.core.OpenVpnService;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

// The host's part, which Robolectric records but does not perform, shared by the tests and StartApp.
public class Host {
    public final MyVpnApp app = (MyVpnApp) RuntimeEnvironment.getApplication();
    public ActivityController<SingleMainActivity> controller;
    public SingleMainActivity activity;
    public final OpenVpnService service = Robolectric.setupService(OpenVpnService.class);

    public Host() {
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
    // Idles the main looper until the condition holds or 20 seconds have passed.
    public boolean until(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return true;
    }
    // The message of the dialog on screen, or null.
    public String dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
