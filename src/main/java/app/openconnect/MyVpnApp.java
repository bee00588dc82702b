/*
 * Holds the preference store that ties the PIN session together: save_pindetails fills it from a
 * panel answer, GetServers and the per-index getters read the saved server list back, and
 * RandomPic, IsAllBaseurlblocked and clearallipsandindexes track which panel hosts carry a blocked
 * key. onCreate must run before any of these, since it assigns app_preference and hands this
 * context to ProfileManager. InitializeRetroAdapter builds the shared Retrofit, and the dialog
 * helpers all end in one non-cancelable Ok dialog.
 */
package app.openconnect;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.util.Base64;

import app.openconnect.Pojos.Pinpojo;
import app.openconnect.core.ProfileManager;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class MyVpnApp extends Application {
    public SharedPreferences app_preference;
    private Retrofit retrofit;

    @Override
    public void onCreate() {
        super.onCreate();
        // Every method below reads or writes this store, so none may run before onCreate has
        // assigned it.
        app_preference = getSharedPreferences("app_preference", MODE_PRIVATE);
        // ProfileManager keeps this context statically; its create and storeFilePref need it set.
        ProfileManager.init(this);
    }
    public SharedPreferences getApp_preference() {
        return app_preference;
    }
    public void InitializeRetroAdapter(Context context, String baseUrl) {
        // The activity's callbacks touch views, so they are handed to the main thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        // Each call replaces the previous instance, and getRetrofit returns null until the first
        // call. Retrofit rejects a baseUrl whose path does not end in a slash.
        retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(new Executor() {
                    @Override
                    public void execute(Runnable command) {
                        handler.post(command);
                    }
                })
                .build();
    }
    public Retrofit getRetrofit() {
        return retrofit;
    }
    // A random panel host; it is kept so that a failing cp_url can be traced back to its host.
    public String RandomPic() {
        String[] hosts = getResources().getStringArray(R.array.base_url);
        // Uniform pick; an empty base_url array makes nextInt(0) throw IllegalArgumentException.
        String host = hosts[new Random().nextInt(hosts.length)];
        // commit writes synchronously, so getCurrent_dynamicip sees this host as soon as RandomPic
        // returns.
        app_preference.edit().putString("current_dynamicip", host).commit();
        return host;
    }
    public String getCurrent_dynamicip() {
        return app_preference.getString("current_dynamicip", "");
    }
    // A blocked host is stored under its own name as a key.
    public boolean IsAllBaseurlblocked() {
        // Stops at the first host with no key: with hosts a and b and only a stored, the answer is
        // false. It is true only once every host has a key, and also for an empty array.
        for (String host : getResources().getStringArray(R.array.base_url)) {
            if (!app_preference.contains(host)) {
                return false;
            }
        }
        return true;
    }
    public void clearallipsandindexes() {
        // One editor and one commit remove all host keys together; the PIN, the server list and
        // every other key stay.
        SharedPreferences.Editor editor = app_preference.edit();
        for (String host : getResources().getStringArray(R.array.base_url)) {
            editor.remove(host);
        }
        editor.commit();
    }
    public void save_pindetails(Pinpojo pinpojo, String pin) {
        // All edits land in one commit at the end; if any value is not valid Base64, Base64.decode
        // throws IllegalArgumentException first and nothing from this call is saved.
        SharedPreferences.Editor editor = app_preference.edit();
        editor.putString("pin", pin);
        editor.putBoolean("login", true);
        editor.putString("pinexpirydata", decodebase64Text(pinpojo.getExpirydate()));
        editor.putString("diffdays", decodebase64Text(pinpojo.getDiffdays()));
        editor.putString("servicetime", decodebase64Text(pinpojo.getServicetime()));
        editor.putString("servers", decodebase64Text(pinpojo.getServers()));
        editor.commit();
    }
    public JSONArray GetServers() {
        try {
            // Returns null when the saved text is not a JSON array.
            return new JSONArray(app_preference.getString("servers", ""));
        } catch (JSONException e) {
            return null;
        }
    }
    public String GetServerip(int i) {
        // Expects save_pindetails to have stored an array whose element i is an object; optString
        // yields an empty string when that object lacks the key. The three getters below do the
        // same for their keys.
        return GetServers().optJSONObject(i).optString("serverip");
    }
    public String GetCA_Cert(int i) {
        return GetServers().optJSONObject(i).optString("ca_cert");
    }
    public String GetCLIENT_Cert(int i) {
        return GetServers().optJSONObject(i).optString("client_cert");
    }
    public String GetPRIVATE_Cert(int i) {
        return GetServers().optJSONObject(i).optString("private_cert");
    }
    // True from the expiry day on; false for an empty or unreadable date.
    public boolean expiryDate(String date) {
        try {
            // Parsed as midnight of that day in the default time zone: for 2030-01-10 the method
            // returns false until that midnight and true from then on.
            return !new Date().before(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date));
        } catch (ParseException e) {
            return false;
        }
    }
    public String generate_expirystring() {
        // With pinexpirydata 2030-01-10 and diffdays 30 this reads "Pin Expiry : 2030-01-10, Days
        // Left : 30"; an unsaved diffdays shows as 0.
        return "Pin Expiry : " + app_preference.getString("pinexpirydata", "") + ", Days Left : " + app_preference.getString("diffdays", "0");
    }
    public void saveauto_login(boolean autologin) {
        app_preference.edit().putBoolean("autologin", autologin).commit();
    }
    public Boolean IsNetworkAvailable(Context context) {
        NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
    public void invalid_pindailog(Context context, String error) {
        showFailurMsg(context, error);
    }
    public void invalid_Datedailog(Context context, String error) {
        showFailurMsg(context, error);
    }
    public void show_expirydailog(Context context) {
        showFailurMsg(context, "Pin Expired, Please contact your provider to recharge Pin!!");
    }
    public void showFailurMsg(Context context, String message) {
        // context has to be an activity that can show windows, with an AppCompat theme for this
        // support AlertDialog; an application context is not enough.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getResources().getString(R.string.app_name));
        builder.setMessage(message);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        // Back and outside taps do not close it, so Ok is the only way out.
        builder.setCancelable(false);
        builder.create().show();
    }
    public static String decodebase64Text(String text) {
        return new String(Base64.decode(text, Base64.DEFAULT), StandardCharsets.UTF_8);
    }
    public static String UniqueDeviceId(String serial) {
        String device = Build.BOARD + Build.BRAND + Build.DEVICE + Build.MANUFACTURER + Build.MODEL + Build.PRODUCT + serial;
        // nameUUIDFromBytes hashes the text into a name-based UUID, so the same build fields and
        // serial always give the same id.
        return UUID.nameUUIDFromBytes(device.getBytes(StandardCharsets.UTF_8)).toString();
    }
}
