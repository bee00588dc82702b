/*
 * Runs a single-screen, PIN-gated VPN client. The user enters a 9-character PIN. The app finds a
 * backend address through a DNS-over-HTTPS A-record lookup at dns.google, sends the PIN with
 * device and build details as Base64-encoded JSON to that backend, and on success starts an
 * OpenConnect profile for one of the servers held by MyVpnApp. Connection state comes back through
 * a VPNConnector whose onUpdate feeds updateUI, and the click handler and lifecycle methods branch
 * on the mConnectionState field it sets. The local broadcast "com.app.gotologin" walks serverindex
 * through the server list, verifying the PIN again after one full pass and showing an error after
 * the second. Shared preferences carry the state between calls: pin, cp_url, login, vpn,
 * autologin, pininuse, saveDate, and host names marked as unreachable.
 */
package app.openconnect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatCheckBox;
import android.text.InputFilter;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.openconnect.Pojos.Answer;
import app.openconnect.Pojos.PinUsepojo;
import app.openconnect.Pojos.Pinpojo;
import app.openconnect.Pojos.ProxyIpPojo;
import app.openconnect.Services.IWebmethods;
import app.openconnect.api.GrantPermissionsActivity;
import app.openconnect.core.OpenVpnService;
import app.openconnect.core.ProfileManager;
import app.openconnect.core.VPNConnector;

import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONArray;

import retrofit2.Call;
import retrofit2.Response;

public class SingleMainActivity extends AppCompatActivity {
    Button btnvpn, showpwd;
    EditText editpin;
    AppCompatCheckBox remembercheck;
    TextView statustextview, verstiontextview, vpnstatustextview, totaltrafictextview;
    private VpnProfile vpnProfile;
    private static final int VPNSTATUS_RESULT = 101;
    VPNConnector mConn;
    MyVpnApp appclass;
    /**
     * Counts network-level failures of the PIN verification calls. It is compared with the length
     * of the base_url string array minus one to decide when to give up, and it is reset to 0 only
     * at that point.
     */
    int cp_count =0;
    /**
     * True while the PIN is shown as plain text; the show-password button reads it to decide which
     * way to toggle.
     */
    Boolean isvisible=false;
    /**
     * Set to true wherever this activity stops the VPN itself. updateUI saves the autologin choice
     * on DISCONNECTED only when it is true, so a drop the activity did not start leaves autologin
     * as it was.
     */
    Boolean frombutton=false;
    // 5 = connected, 6 = not connected
    int mConnectionState= OpenVpnService.DISCONNECTED;
    BroadcastReceiver vpnerrorReceiver;
    /**
     * Number of complete passes over the server list made by the error receiver; one pass triggers
     * a fresh PIN verification and two trigger the error dialog.
     */
    int completecycle=0;
    /**
     * Index into the server list held by appclass. Start_VpnProcess and the error receiver both
     * use it, and it keeps its value between calls; only the receiver resets it to 0.
     */
    int serverindex=0;
    /**
     * The length filter caps input at 9 characters and the connect handler rejects anything
     * shorter, so only a PIN of exactly 9 characters gets past the handler.
     */
    int MAX_LENGTH=9;
    /**
     * Set while an UpdatePininUse request is in flight, so the repeated CONNECTED updates in
     * updateUI send at most one request at a time.
     */
    Boolean updatepinhit=false;
    /**
     * Reads AUTO_TIME from Settings.Global on API 17 and later and from Settings.System below
     * that. The default of 0 means an unset value counts as not automatic.
     */
    public static boolean isTimeAutomatic(Context c) {
        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return Settings.Global.getInt(c.getContentResolver(), Settings.Global.AUTO_TIME, 0) == 1;
        } else{
            return Settings.System.getInt(c.getContentResolver(), Settings.System.AUTO_TIME, 0) == 1;
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_activity_main);
        // The cast requires the application class to be MyVpnApp; any other application class
        // would throw ClassCastException here.
        appclass=(MyVpnApp)getApplicationContext();
        editpin=(EditText) findViewById(R.id.edit_pin);
        remembercheck=(AppCompatCheckBox)findViewById(R.id.remember) ;
        statustextview=(TextView)findViewById(R.id.status);
        verstiontextview=(TextView)findViewById(R.id.version);
        verstiontextview.setText("Version : 1.6");
        vpnstatustextview=(TextView)findViewById(R.id.vpnstatus);
        totaltrafictextview=(TextView)findViewById(R.id.traffictext);
        btnvpn=(Button) findViewById(R.id.btn_connect);
        showpwd=(Button)findViewById(R.id.btn_pwd);
        remembercheck.setButtonDrawable(R.drawable.checkbox_bg);
        // Pairs with the length check in the connect handler, which together hold the PIN to
        // exactly MAX_LENGTH characters.
        editpin.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_LENGTH)});
        // Toggles between masked and plain PIN text. The button background is switched to match,
        // and isvisible records which mode is active.
        showpwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(isvisible){
                    editpin.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    showpwd.setBackgroundResource(R.drawable.ic_invisibile);
                    isvisible=false;
                    // Changing the transformation method moves the cursor, so it is put back at
                    // the end of the text.
                    editpin.setSelection(editpin.getText().length());
                }else {
                    editpin.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    showpwd.setBackgroundResource(R.drawable.ic_visibile);
                    isvisible=true;
                    editpin.setSelection(editpin.getText().length());
                }
            }
        });
        // Handles "com.app.gotologin" by moving to the next server. With 3 servers, failures at
        // index 0 and 1 start servers 1 and 2. A failure at index 2 sets completecycle to 1,
        // resets the index to 0 and calls GetAgainServers. The next failure at index 2 reaches
        // completecycle 2, resets it to 0 and shows the error dialog.
        vpnerrorReceiver=new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent)
            {
                Log.v("$$","***Receiver called***");
                if(intent.getAction().equalsIgnoreCase("com.app.gotologin")) {
                    Log.v("$$","***called***");
                    if(completecycle<2) {
                        try {
                            final JSONArray servers = appclass.GetServers();
                            // A null or empty server list makes the broadcast a no-op, and the
                            // counters are left unchanged.
                            if(servers!=null&&servers.length()!=0) {
                                if(serverindex==servers.length()-1){
                                    completecycle += 1;
                                    serverindex = 0;
                                    if (completecycle == 1) {
                                        // GetAgainServers verifies the typed PIN again and, on
                                        // success, calls Start_VpnProcess, which starts from
                                        // serverindex 0 as set just above.
                                        GetAgainServers();
                                    }
                                    if (completecycle == 2) {
                                        completecycle = 0;
                                        // completecycle is reset before the dialog, so the next
                                        // failure broadcast starts a new two-pass cycle.
                                        ShowVpnConnectionErrorDailog();
                                    }

                                }else {
                                    serverindex += 1;
                                    // Each call rebuilds the single VPN profile for the new server
                                    // and relaunches the permission activity.
                                    StartVpndetails(appclass.GetServerip(serverindex), appclass.GetCA_Cert(serverindex), appclass.GetCLIENT_Cert(serverindex), appclass.GetPRIVATE_Cert(serverindex));

                                }
                            }
                        }catch (Exception e){
                            // Exceptions from the server-list accessors are only printed, and the
                            // broadcast is then dropped.
                            e.printStackTrace();
                        }
                    }else{
                        ShowVpnConnectionErrorDailog();
                    }
                }
            }
        };
        // Either disconnects an active tunnel or starts verification and connection, depending on
        // the last state recorded by updateUI.
        btnvpn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty PIN only sets a status message. A non-empty PIN shorter than 9
                // characters gets a field error instead, and both return before any network work.
                if(editpin.getText().toString().isEmpty()){
                    statustextview.setText("Please Enter PIN");
                    return;
                }
                if(editpin.getText().toString().length()<MAX_LENGTH){
                    editpin.setError("Pin Must Be 9 Digits");
                    return;
                }
                // In state CONNECTED the button disconnects. The PIN field stays disabled
                // afterwards, and updateUI enables it again once state DISCONNECTED arrives.
                if(mConnectionState==OpenVpnService.CONNECTED){
                    // mConn.service is used without a null check here. This branch is reached only
                    // after updateUI has recorded CONNECTED from a service update.
                    mConn.service.stopVPN();
                    frombutton=true;
                    // Clearing the vpn flag keeps onStart's auto-connect check in line with the
                    // stop requested here.
                    SharedPreferences.Editor editor=appclass.app_preference.edit();
                    editor.putBoolean("vpn",false);
                    editor.commit();
                    btnvpn.setText("Connect");
                    btnvpn.setTextColor(getResources().getColor(R.color.textcolor));
                    btnvpn.setBackgroundResource(R.drawable.connectbg);
                    editpin.setEnabled(false);
                    isvisible=true;
                    showpwd.setEnabled(true);
                    statustextview.setText("");
                    vpnstatustextview.setVisibility(View.GONE);
                    totaltrafictextview.setVisibility(View.GONE);
                    // The PIN is stored on disconnect so it is restored into the field at the next
                    // onCreate.
                    appclass.app_preference.edit().putString("pin", editpin.getText().toString()).commit();
                    // The checkbox decides whether onStart connects automatically next time.
                    if (remembercheck.isChecked()) {
                        appclass.saveauto_login(true);
                    }else{
                        appclass.saveauto_login(false);
                    }
                }else {
                    // Offline taps show the offline dialog and leave the button and field
                    // untouched.
                    if (IsNetworkAvailable(SingleMainActivity.this)) {
                        btnvpn.setText("Connecting...");
                        editpin.setEnabled(false);
                        btnvpn.setTextColor(getApplicationContext().getResources().getColor(R.color.textcolor));
                        statustextview.setText("Verifying Pin...");
                        // With no stored cp_url the backend address must be resolved first.
                        // GetBaseUrl then continues into VerifyPinandConnectvpn on its own.
                        if(appclass.getApp_preference().getString("cp_url",null)==null){
                            GetBaseUrl();
                        }else {
                            // Shortcut: if the typed PIN matches the stored one (ignoring case)
                            // and a previous verification left login true, the VPN starts from the
                            // stored server list without contacting the backend.
                            if(editpin.getText().toString().equalsIgnoreCase(appclass.getApp_preference().getString("pin","")) && appclass.app_preference.getBoolean("login",false)){
                                frombutton=true;
                                Start_VpnProcess();
                            }else {
                                // The adapter is initialised with the stored cp_url so the verify
                                // request goes to the backend rather than to the DNS lookup host.
                                appclass.InitializeRetroAdapter(getApplicationContext(), appclass.getApp_preference().getString("cp_url", null));
                                VerifyPinandConnectvpn();
                            }
                        }
                    } else {
                        invalid_pindailog(getResources().getString(R.string.offline));
                    }
                }
            }
        });
        // Restores the last saved PIN and puts the cursor after it.
        editpin.setText(appclass.app_preference.getString("pin", ""));
        editpin.setSelection(editpin.getText().length());
    }
    @Override
    protected void onStart() {
        super.onStart();
        // With automatic time off, a warning is shown and an active tunnel is stopped, but
        // start-up still continues below.
        if(!isTimeAutomatic(this)){
            appclass.invalid_Datedailog(this,"Please Enabled Automatic date&time in Settings.");
            // mConnectionState still holds the last state from before the activity stopped,
            // because mConn is rebuilt only further down. The literal 5 is compared here as in the
            // verification callbacks.
            if(mConnectionState==5){
                mConn.service.stopVPN();
                frombutton=true;
            }
        }
        // Registered here and unregistered in onStop, so server switching on connection errors
        // happens only while this screen is started.
        LocalBroadcastManager.getInstance(appclass).registerReceiver(vpnerrorReceiver,new IntentFilter("com.app.gotologin"));
        // A new connector is created on each start and unbound in onStop. Its onUpdate keeps the
        // previous and current stats snapshots and passes their difference to updateUI for the
        // traffic line.
        mConn = new VPNConnector(this,true) {@Override public void onUpdate(OpenVpnService service) {
            // deltaStats is the change between two consecutive updates. For example, rxBytes of
            // 10,000 and then 14,096 gives 4,096 received bytes for that interval.
            oldStats = newStats;
            newStats = service.getStats();
            deltaStats.rxBytes = newStats.rxBytes - oldStats.rxBytes;
            deltaStats.rxPkts = newStats.rxPkts - oldStats.rxPkts;
            deltaStats.txBytes = newStats.txBytes - oldStats.txBytes;
            deltaStats.txPkts = newStats.txPkts - oldStats.txPkts;
            service.startActiveDialog(SingleMainActivity.this);
            updateUI(service);
        }};
        // A stored expiry date means a PIN was verified before, so its expiry text is shown right
        // away.
        if(appclass.getApp_preference().getString("pinexpirydata",null)!=null){
            statustextview.setText(appclass.generate_expirystring());
        }
        // An expired PIN stops an active tunnel, clears vpn, autologin and login, keeps the typed
        // PIN and returns before any auto-connect. Clearing login forces a full verification on
        // the next tap.
        if(appclass.expiryDate(appclass.app_preference.getString("pinexpirydata",""))){
            if(mConnectionState==5){
                mConn.service.stopVPN();
                frombutton=true;
            }
            SharedPreferences.Editor editor=appclass.app_preference.edit();
            editor.putString("pin", editpin.getText().toString());
            editor.putBoolean("vpn",false);
            editor.putBoolean("autologin", false);
            editor.putBoolean("login", false);
            editor.commit();
            statustextview.setText("Pin Expired, Please contact your provider to recharge Pin");
            show_expirydailog();
            return;
        }
        if (IsNetworkAvailable(this)) {
            // The box is checked on first use (no stored PIN) and whenever autologin was saved as
            // true. It is unchecked only when a PIN is stored but autologin is off.
            if(!appclass.app_preference.getBoolean("autologin", false) && appclass.app_preference.getString("pin","").isEmpty() ){
                remembercheck.setChecked(true);
            }else if(appclass.app_preference.getBoolean("autologin",false)){
                remembercheck.setChecked(true);
            }else{
                remembercheck.setChecked(false);
            }
            // Auto-connects only when all four conditions hold: no tunnel flagged in prefs, no
            // tunnel state seen, a stored PIN, and autologin on. It uses the stored server list
            // without re-verifying the PIN.
            if (!appclass.getApp_preference().getBoolean("vpn",false) && mConnectionState==OpenVpnService.DISCONNECTED && !appclass.app_preference.getString("pin","").isEmpty() && appclass.app_preference.getBoolean("autologin",false)) {
                Start_VpnProcess();
            }
        }else {
            // Offline starts skip both the checkbox setup and auto-connect and show the offline
            // dialog.
            invalid_pindailog(getResources().getString(R.string.offline));
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        // The first resume only records the timestamp. Later resumes compare against it to decide
        // when to re-check the PIN in the background.
        if(appclass.app_preference.getLong("saveDate", 0)==0){
            appclass.app_preference.edit().putLong("saveDate", Calendar.getInstance().getTimeInMillis()).commit();
        }else{
            // servicetime is a minute count held as a string. "0" or an unset value turns the
            // periodic check off.
            if(!appclass.app_preference.getString("servicetime","0").equalsIgnoreCase("0")){
                long difference = Calendar.getInstance().getTimeInMillis() - appclass.app_preference.getLong("saveDate", 0);
                long differentmillis= TimeUnit.MILLISECONDS.toMinutes(difference);
                // Example: saveDate 30 minutes ago and servicetime "20" gives 30 >= 20, so the
                // backend is resolved again and the stored PIN re-checked. A non-numeric
                // servicetime makes parseInt throw here.
                if(differentmillis >=Integer.parseInt(appclass.app_preference.getString("servicetime","0")) && appclass.IsNetworkAvailable(this)){
                    AgainBaseUrl();
                }
            }
        }
    }
    /**
     * Resolves the backend address like GetBaseUrl but continues into VerifyPinOnly, which
     * re-checks the stored PIN and refreshes saveDate on success. It calls itself again until a
     * lookup answers or every name is marked unreachable.
     */
    public void AgainBaseUrl() {
        final String dynamicip = appclass.RandomPic();
        // A name already stored as a preference key was marked unreachable earlier, so no lookup
        // is made for it.
        if (!appclass.getApp_preference().contains(dynamicip)) {
            // The shared adapter is initialised with dns.google for the lookup and initialised
            // again with the new cp_url once an address is found, so the verify call goes to the
            // backend.
            appclass.InitializeRetroAdapter(getApplicationContext(), "https://dns.google/");
            final IWebmethods api = appclass.getRetrofit().create(IWebmethods.class);
            try {
                api.ProxyIp(dynamicip, "A").enqueue(new retrofit2.Callback<ProxyIpPojo>() {
                    @Override
                    public void onResponse(Call<ProxyIpPojo> call, Response<ProxyIpPojo> response) {
                        ProxyIpPojo proxyIpPojo = response.body();
                        if (proxyIpPojo != null && proxyIpPojo.getAnswer() != null) {
                            for (Answer answer : proxyIpPojo.getAnswer()) {
                                // DNS record type 1 is an A record. Only the first A answer is
                                // used. A reply with answers but no A record does nothing further,
                                // and no message is shown.
                                if (answer.getType() == 1) {
                                    String surl = "https://" + answer.getData() + "/cairns/barrier/";
                                    appclass.app_preference.edit().putString("cp_url", surl).commit();
                                    appclass.InitializeRetroAdapter(getApplicationContext(), appclass.getApp_preference().getString("cp_url", null));
                                    VerifyPinOnly();
                                    break;
                                }
                            }
                        } else {
                            appclass.invalid_pindailog(SingleMainActivity.this, "Error!!400 Please contact support");
                        }

                    }
                    @Override
                    public void onFailure(Call<ProxyIpPojo> call, Throwable t) {
                        // Only timeout, unknown-host, connection and TLS handshake failures mark
                        // the name unreachable. Other failures retry without marking it.
                        if (t instanceof SocketTimeoutException || t instanceof UnknownHostException || t instanceof ConnectException || t instanceof SSLHandshakeException) {
                            appclass.getApp_preference().edit().putString(dynamicip, dynamicip).commit();
                        }
                        // When every name is marked, the stored names and indexes are cleared so a
                        // later attempt starts fresh, and the 401 dialog is shown.
                        if (appclass.IsAllBaseurlblocked()) {
                            appclass.clearallipsandindexes();
                            appclass.invalid_pindailog(SingleMainActivity.this, "Error:401, Please Contact Service Provider");
                        } else {
                            AgainBaseUrl();
                        }

                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            // The picked name was already marked, so another pick is tried at once unless all
            // names are marked.
            if (appclass.IsAllBaseurlblocked()) {
                appclass.clearallipsandindexes();
                appclass.invalid_pindailog(SingleMainActivity.this, "Error:401, Please Contact Service Provider");
            } else {
                AgainBaseUrl();
            }
        }
    }
    /**
     * Re-checks the stored PIN, not the typed one, against the current cp_url; it is used by the
     * periodic check from onResume. Success refreshes saveDate and the stored PIN details. An
     * expired PIN, a rejection or an empty reply each stop an active tunnel and clear the vpn,
     * autologin and login flags.
     */
    public void VerifyPinOnly(){
        appclass.InitializeRetroAdapter(getApplicationContext(),appclass.getApp_preference().getString("cp_url",null));
        IWebmethods api=appclass.getRetrofit().create(IWebmethods.class);
        String jsonString=String.format("{\"pin\":\"%s\",\"os_type\":\"%s\",\"unique_no\":\"%s\",\"version\":\"%s\",\"reseller_id\":\"%s\",\"app_id\":\"%s\",\"appname\":\"%s\"}", appclass.app_preference.getString("pin",null),getResources().getString(R.string.os_type),MyVpnApp.UniqueDeviceId(getResources().getString(R.string.searial_no)),getResources().getString(R.string.version), getResources().getString(R.string.reseller_id),getResources().getString(R.string.app_id), getResources().getString(R.string.appName));
        try {
            // Base64.DEFAULT inserts line breaks into longer output, and the request carries that
            // text as it is.
            String encjson=Base64.encodeToString(jsonString.getBytes("UTF-8"), Base64.DEFAULT);
            api.VerifyPin(encjson).enqueue(new retrofit2.Callback<Pinpojo>() {
                @Override
                public void onResponse(Call<Pinpojo> call, Response<Pinpojo> response) {
                    Pinpojo pinpojo=response.body();
                    if(pinpojo !=null){
                        // The backend returns the outcome Base64-encoded; only the decoded text
                        // "Authenticated", in any case, counts as success.
                        if(MyVpnApp.decodebase64Text(pinpojo.getAuthenticated()).equalsIgnoreCase("Authenticated")){
                            appclass.app_preference.edit().putLong("saveDate", Calendar.getInstance().getTimeInMillis()).commit();
                            appclass.save_pindetails(pinpojo,appclass.app_preference.getString("pin",""));
                            // Expiry is checked after save_pindetails, so the check uses the
                            // expiry date just returned by the backend.
                            if(appclass.expiryDate(appclass.app_preference.getString("pinexpirydata",""))){
                                if(mConnectionState==5){
                                    mConn.service.stopVPN();
                                    frombutton=true;
                                }
                                SharedPreferences.Editor editor=appclass.app_preference.edit();
                                editor.putString("pin", appclass.app_preference.getString("pin",null));
                                editor.putBoolean("vpn",false);
                                editor.putBoolean("autologin", false);
                                editor.putBoolean("login", false);
                                editor.commit();
                                statustextview.setText("Pin Expired, Please contact your provider to recharge Pin");
                                appclass.show_expirydailog(SingleMainActivity.this);
                            }
                        }else{
                            if(mConnectionState==5){
                                mConn.service.stopVPN();
                                frombutton=true;
                            }
                            SharedPreferences.Editor editor=appclass.app_preference.edit();
                            editor.putString("pin", appclass.app_preference.getString("pin",null));
                            editor.putBoolean("vpn",false);
                            editor.putBoolean("autologin", false);
                            editor.putBoolean("login", false);
                            editor.commit();
                            // The decoded rejection text is shown both in the status line and in
                            // the failure dialog.
                            statustextview.setText( MyVpnApp.decodebase64Text(pinpojo.getAuthenticated()));
                            appclass.showFailurMsg(SingleMainActivity.this ,MyVpnApp.decodebase64Text(pinpojo.getAuthenticated()) );
                        }
                    }else{
                        if(mConnectionState==5){
                            mConn.service.stopVPN();
                            frombutton=true;
                        }
                        SharedPreferences.Editor editor=appclass.app_preference.edit();
                        editor.putString("pin", appclass.app_preference.getString("pin",null));
                        editor.putBoolean("vpn",false);
                        editor.putBoolean("autologin", false);
                        editor.putBoolean("login", false);
                        editor.commit();
                        appclass.invalid_pindailog(SingleMainActivity.this,"Error!!400 Please contact support");
                    }
                }
                @Override
                public void onFailure(Call<Pinpojo> call, Throwable t) {
                    Log.v("error" , String.valueOf(t.getMessage()));
                    if(t instanceof SocketTimeoutException||t instanceof UnknownHostException || t instanceof ConnectException||t instanceof SSLHandshakeException) {
                        // With a base_url array of 4 entries the limit is 3. The first three
                        // network failures each mark the current name and resolve again, and the
                        // fourth clears everything and shows the 401 dialog.
                        if(cp_count==getResources().getStringArray(R.array.base_url).length-1){
                            Log.v("$$$","Blocked");
                            cp_count=0;
                            appclass.clearallipsandindexes();
                            appclass.invalid_pindailog(SingleMainActivity.this, "Error:401, Please Contact Service Provider");
                            ResetUi();
                            statustextview.setText("");
                        }else {
                            // Marks the name reported by getCurrent_dynamicip as unreachable
                            // before resolving again. apply() writes in the background, unlike the
                            // commit() calls used elsewhere.
                            appclass.getApp_preference().edit().putString(appclass.getCurrent_dynamicip(), appclass.getCurrent_dynamicip()).apply();
                            cp_count += 1;
                            Log.v("$$$","increment : "+cp_count);
                            // Retrying through AgainBaseUrl brings a successful lookup back to
                            // VerifyPinOnly. Non-network failures are only logged.
                            AgainBaseUrl();
                        }
                    }
                }
            });
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
    @Override
    protected void onStop() {
        super.onStop();
        // The vpn flag is cleared whenever the activity stops, so it only reflects a connection
        // seen while this screen is visible. updateUI sets it again when the state comes back as
        // CONNECTED.
        SharedPreferences.Editor editor=appclass.app_preference.edit();
        editor.putBoolean("vpn",false);
        editor.commit();
        // Unregistering and unbinding pair with the registration and new VPNConnector created in
        // onStart.
        LocalBroadcastManager.getInstance(appclass).unregisterReceiver(vpnerrorReceiver);
        mConn.unbind();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        finish();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // If the VPN permission screen is cancelled, a bound service is stopped. mConn.service can
        // still be null at this point even though mConn is set.
        if (requestCode == VPNSTATUS_RESULT && resultCode == RESULT_CANCELED && mConn != null && mConn.service != null) {
            mConn.service.stopVPN();
        }
    }
    public Boolean IsNetworkAvailable(Context context) {
        // Reports true only when an active network exists and is connected. A network that is
        // present but still connecting counts as unavailable.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected())
            return true;
        return false;
    }
    /**
     * Tells the backend that the typed PIN is in use. A decoded "Success" sets pininuse so
     * updateUI stops calling this, and either callback clears updatepinhit so a later CONNECTED
     * update can retry after a failure.
     */
    private void UpdatePininUse(){
        appclass.InitializeRetroAdapter(getApplicationContext(),appclass.getApp_preference().getString("cp_url",null));
        IWebmethods api=appclass.getRetrofit().create(IWebmethods.class);
        String jsonString=String.format("{\"pin\":\"%s\",\"os_type\":\"%s\",\"unique_no\":\"%s\",\"version\":\"%s\",\"reseller_id\":\"%s\",\"appname\":\"%s\",\"app_id\":\"%s\"}",editpin.getText().toString(), getResources().getString(R.string.os_type), MyVpnApp.UniqueDeviceId(getResources().getString(R.string.searial_no)),getResources().getString(R.string.version), getResources().getString(R.string.reseller_id),getResources().getString(R.string.appName),getResources().getString(R.string.app_id));
        try {
            String encjson = Base64.encodeToString(jsonString.getBytes("UTF-8"), Base64.DEFAULT);
            api.UpdateInUse(encjson).enqueue(new retrofit2.Callback<PinUsepojo>() {
                @Override
                public void onResponse(Call<PinUsepojo> call, Response<PinUsepojo> response) {
                    PinUsepojo updatepin = response.body();
                    // response.body() is dereferenced without a null check, so an empty reply
                    // would throw inside the callback.
                    if (MyVpnApp.decodebase64Text(updatepin.getResult()).equalsIgnoreCase("Success")) {
                        appclass.app_preference.edit().putBoolean("pininuse",true).commit();
                    }else{
                        Log.v("PINUSE","RESULT ERROR");
                    }
                    updatepinhit=false;
                }

                @Override
                public void onFailure(Call<PinUsepojo> call, Throwable t) {
                    Log.v("PINUSE","SERVICE ERROR");
                    updatepinhit=false;
                }
            });
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
    private void GetBaseUrl()
    {
        final String dynamicip=appclass.RandomPic();
        // A name already stored as a preference key was marked unreachable earlier, so it is
        // skipped without a lookup.
        if(!appclass.getApp_preference().contains(dynamicip)) {
            appclass.InitializeRetroAdapter(getApplicationContext(),"https://dns.google/");
            final IWebmethods api =appclass.getRetrofit().create(IWebmethods.class);
            try {
                api.ProxyIp(dynamicip,"A").enqueue(new retrofit2.Callback<ProxyIpPojo>()
                {
                    @Override
                    public void onResponse(Call<ProxyIpPojo> call, Response<ProxyIpPojo> response) {
                        ProxyIpPojo proxyIpPojo=response.body();
                        if(proxyIpPojo !=null && proxyIpPojo.getAnswer()!=null){
                            for (Answer answer : proxyIpPojo.getAnswer()) {
                                // Only the first A record (type 1) is used. Without one, nothing
                                // further happens and the UI stays at "Verifying Pin...".
                                if(answer.getType()==1){
                                    String surl="https://"+answer.getData()+"/cairns/barrier/";
                                    appclass.app_preference.edit().putString("cp_url", surl).commit();
                                    appclass.InitializeRetroAdapter(getApplicationContext(),appclass.getApp_preference().getString("cp_url",null));
                                    VerifyPinandConnectvpn();
                                    // saveDate is refreshed when a new address is resolved, which
                                    // restarts the servicetime interval checked in onResume.
                                    appclass.app_preference.edit().putLong("saveDate", Calendar.getInstance().getTimeInMillis()).commit();
                                    break;
                                }
                            }
                        }else {
                            appclass.invalid_pindailog(SingleMainActivity.this,"Error!!400 Please contact support");
                            statustextview.setText("");
                        }

                    }
                    @Override
                    public void onFailure(Call<ProxyIpPojo> call, Throwable t) {
                        // Only these four network failure types mark the picked name unreachable;
                        // any failure then retries unless every name is marked.
                        if(t instanceof SocketTimeoutException||t instanceof UnknownHostException || t instanceof ConnectException||t instanceof SSLHandshakeException) {
                            appclass.getApp_preference().edit().putString(dynamicip, dynamicip).commit();
                        }
                        if(appclass.IsAllBaseurlblocked()){
                            appclass.clearallipsandindexes();
                            appclass.invalid_pindailog(SingleMainActivity.this, "Error:401, Please Contact Service Provider");
                            statustextview.setText("");
                        }else{
                            GetBaseUrl();
                        }

                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }else{
            if(appclass.IsAllBaseurlblocked()){
                appclass.clearallipsandindexes();
                appclass.invalid_pindailog(SingleMainActivity.this, "Error:401, Please Contact Service Provider");
            }else{
                GetBaseUrl();
            }
        }
    }
    /**
     * Verifies the typed PIN again to refresh the stored server details after one full failed
     * pass. On success it calls Start_VpnProcess at serverindex, which the receiver has just reset
     * to 0. Rejections and failures are only logged.
     */
    private void GetAgainServers() {
        appclass.InitializeRetroAdapter(getApplicationContext(),appclass.getApp_preference().getString("cp_url",null));
        IWebmethods api=appclass.getRetrofit().create(IWebmethods.class);
        String jsonString=String.format("{\"pin\":\"%s\",\"os_type\":\"%s\",\"unique_no\":\"%s\",\"version\":\"%s\",\"reseller_id\":\"%s\",\"appname\":\"%s\",\"app_id\":\"%s\"}",editpin.getText().toString(), getResources().getString(R.string.os_type), MyVpnApp.UniqueDeviceId(getResources().getString(R.string.searial_no)), getResources().getString(R.string.version), getResources().getString(R.string.reseller_id), getResources().getString(R.string.appName), getResources().getString(R.string.app_id));
        try {
            String encjson = Base64.encodeToString(jsonString.getBytes("UTF-8"), Base64.DEFAULT);
            api.VerifyPin(encjson).enqueue(new retrofit2.Callback<Pinpojo>() {
                @Override
                public void onResponse(Call<Pinpojo> call, Response<Pinpojo> response) {
                    Pinpojo pinpojo = response.body();
                    if (pinpojo != null) {
                        if (MyVpnApp.decodebase64Text(pinpojo.getAuthenticated()).equalsIgnoreCase("Authenticated")) {
                            // save_pindetails replaces the stored PIN details, including the
                            // server list read by GetServers.
                            appclass.save_pindetails(pinpojo, editpin.getText().toString());
                            Start_VpnProcess();
                            statustextview.setText(appclass.generate_expirystring());
                        }
                    } else {
                        appclass.invalid_pindailog(SingleMainActivity.this, "Error!!400 Please contact support");
                    }
                }

                @Override
                public void onFailure(Call<Pinpojo> call, Throwable t) {
                    Log.v("Error",String.valueOf(t.getMessage()));
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Verifies the typed PIN against cp_url for a connect tap. It saves the returned details and
     * then either reports expiry or starts the VPN. Network failures resolve a new backend
     * address, while other failures are only logged.
     */
    private void VerifyPinandConnectvpn(){
        appclass.InitializeRetroAdapter(getApplicationContext(),appclass.getApp_preference().getString("cp_url",null));
        IWebmethods api=appclass.getRetrofit().create(IWebmethods.class);
        String jsonString=String.format("{\"pin\":\"%s\",\"os_type\":\"%s\",\"unique_no\":\"%s\",\"version\":\"%s\",\"reseller_id\":\"%s\",\"appname\":\"%s\",\"app_id\":\"%s\"}",editpin.getText().toString(),getResources().getString(R.string.os_type),MyVpnApp.UniqueDeviceId(getResources().getString(R.string.searial_no)),getResources().getString(R.string.version), getResources().getString(R.string.reseller_id), getResources().getString(R.string.appName),getResources().getString(R.string.app_id));
        try {
            String encjson=Base64.encodeToString(jsonString.getBytes("UTF-8"), Base64.DEFAULT);
            api.VerifyPin(encjson).enqueue(new retrofit2.Callback<Pinpojo>() {
                @Override
                public void onResponse(Call<Pinpojo> call, Response<Pinpojo> response) {
                    Pinpojo pinpojo=response.body();
                    if(pinpojo !=null){
                        if(MyVpnApp.decodebase64Text(pinpojo.getAuthenticated()).equalsIgnoreCase("Authenticated")){
                            // A different PIN than the stored one clears pininuse, so the in-use
                            // report is sent again once the new PIN connects.
                            if(!appclass.getApp_preference().getString("pin","").equalsIgnoreCase(editpin.getText().toString())){
                                appclass.getApp_preference().edit().putBoolean("pininuse",false).commit();
                            }
                            appclass.save_pindetails(pinpojo,editpin.getText().toString());

                            // After save_pindetails, a diffdays value of "0" is treated as
                            // expired. The UI is reset, autologin is turned off and no tunnel is
                            // started.
                            if(appclass.app_preference.getString("diffdays","0").equalsIgnoreCase("0")){
                                if(mConnectionState==5){
                                    mConn.service.stopVPN();
                                    frombutton=true;
                                }
                                btnvpn.setText("Connect");
                                editpin.setEnabled(true);
                                btnvpn.setBackgroundResource(R.drawable.connectbg);
                                btnvpn.setTextColor(getResources().getColor(R.color.textcolor));
                                isvisible=true;
                                showpwd.setEnabled(true);
                                statustextview.setText("Pin Expired, Please contact your provider to recharge Pin");
                                SharedPreferences.Editor editor = appclass.app_preference.edit();
                                editor.putString("pin", editpin.getText().toString());
                                editor.putBoolean("vpn", false);
                                editor.putBoolean("autologin", false);
                                editor.commit();
                                show_expirydailog();
                            }else {
                                // frombutton is set before starting so a later DISCONNECTED update
                                // saves the checkbox choice as autologin.
                                frombutton=true;
                                Start_VpnProcess();
                            }
                        }else{
                            statustextview.setText(MyVpnApp.decodebase64Text(pinpojo.getAuthenticated()));
                            // Clearing login disables the stored-PIN shortcut in the connect
                            // handler until a verification succeeds.
                            appclass.app_preference.edit().putBoolean("login",false).apply();
                            invalid_pindailog(MyVpnApp.decodebase64Text(pinpojo.getAuthenticated()));
                            ResetUi();
                        }
                    }else{
                        // An empty reply body resets the button and field but leaves showpwd's
                        // enabled state and background unchanged.
                        appclass.invalid_pindailog(SingleMainActivity.this,"Error!!400 Please contact support");
                        statustextview.setText("");
                        frombutton=false;
                        btnvpn.setText("Connect");
                        editpin.setEnabled(true);
                        btnvpn.setBackgroundResource(R.drawable.connectbg);
                        btnvpn.setTextColor(getResources().getColor(R.color.textcolor));
                        isvisible=true;
                    }
                }

                @Override
                public void onFailure(Call<Pinpojo> call, Throwable t) {
                    Log.v("Error" , String.valueOf(t.getMessage()));
                    if(t instanceof SocketTimeoutException||t instanceof UnknownHostException || t instanceof ConnectException||t instanceof SSLHandshakeException ) {
                        // The cp_count logic matches VerifyPinOnly's, but the retry goes through
                        // GetBaseUrl so a successful lookup leads back here.
                        if (cp_count == getResources().getStringArray(R.array.base_url).length - 1) {
                            Log.v("$$$", "Blocked");
                            cp_count = 0;
                            appclass.clearallipsandindexes();
                            appclass.invalid_pindailog(SingleMainActivity.this, "Error:401, Please Contact Service Provider");
                            ResetUi();
                            statustextview.setText("");
                        } else {
                            appclass.getApp_preference().edit().putString(appclass.getCurrent_dynamicip(),appclass.getCurrent_dynamicip()).apply();
                            cp_count += 1;
                            Log.v("$$$","increment : "+cp_count);
                            GetBaseUrl();
                        }
                    }
                }
            });
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
    /**
     * Returns the controls to the disconnected look: PIN editable and masked, status and traffic
     * lines hidden, and the typed PIN saved.
     */
    public void ResetUi() {
        // Only a live connection (CONNECTED) is stopped. Any other state leaves the service alone.
        if(mConnectionState==OpenVpnService.CONNECTED){
            mConn.service.stopVPN();
            frombutton=true;
        }
        btnvpn.setText("Connect");
        btnvpn.setTextColor(getResources().getColor(R.color.textcolor));
        btnvpn.setBackgroundResource(R.drawable.connectbg);
        btnvpn.setEnabled(true);
        editpin.setEnabled(true);
        editpin.setTransformationMethod(PasswordTransformationMethod.getInstance());
        showpwd.setBackgroundResource(R.drawable.ic_invisibile);
        isvisible=false;
        editpin.setSelection(editpin.getText().length());
        showpwd.setEnabled(true);
        statustextview.setText("");
        vpnstatustextview.setVisibility(View.GONE);
        totaltrafictextview.setVisibility(View.GONE);
        appclass.app_preference.edit().putString("pin", editpin.getText().toString()).commit();
    }
    /**
     * Non-cancelable dialog with a single OK button that only dismisses it.
     */
    private void invalid_pindailog(String error){
        AlertDialog.Builder builder = new AlertDialog.Builder(SingleMainActivity.this);
        builder.setTitle(getResources().getString(R.string.app_name));
        builder.setMessage(error);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        AlertDialog alert = builder.create();
        alert.show();
        // The positive button exists only after show(); getButton returns null before that, so the
        // colour must be set after the dialog is shown.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorAccentt));
    }
    private void show_expirydailog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(SingleMainActivity.this);
        builder.setTitle(getResources().getString(R.string.app_name));
        builder.setMessage("Pin Expired, Please contact your provider to recharge Pin!!");
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        AlertDialog alert = builder.create();
        alert.show();
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorAccentt));
    }
    /**
     * On OK it stops any bound service, clears vpn and login so the next tap verifies the PIN
     * again, restores the connect button and saves the checkbox choice as autologin.
     */
    public void ShowVpnConnectionErrorDailog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(SingleMainActivity.this);
        builder.setTitle(getString(R.string.error_connection_failed));
        builder.setMessage(getString(R.string.error_cant_connect));
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                // The null checks let this run even when no service is bound yet.
                if(mConn!=null && mConn.service!=null)
                {
                    mConn.service.stopVPN();
                }
                frombutton=true;
                SharedPreferences.Editor editor=appclass.app_preference.edit();
                editor.putBoolean("vpn",false);
                editor.putBoolean("login",false);
                editor.commit();
                btnvpn.setText("Connect");
                editpin.setEnabled(true);
                btnvpn.setTextColor(getResources().getColor(R.color.textcolor));
                btnvpn.setBackgroundResource(R.drawable.connectbg);
                isvisible=true;
                showpwd.setEnabled(true);
                statustextview.setText("");
                vpnstatustextview.setVisibility(View.GONE);
                totaltrafictextview.setVisibility(View.GONE);
                appclass.app_preference.edit().putString("pin", editpin.getText().toString()).commit();
                if (remembercheck.isChecked()) {
                    appclass.saveauto_login(true);
                }else{
                    appclass.saveauto_login(false);
                }
            }
        });
        builder.setCancelable(false);
        AlertDialog alert = builder.create();
        alert.show();
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorAccentt));
    }
    /**
     * Builds the single VPN profile for one server and hands it to the permission flow. Clearing
     * all profiles first leaves this as the only profile ProfileManager holds.
     */
    public void StartVpndetails(String server_ip,String ca,String client,String privatekey){
        ProfileManager.getAllProfiles().clear();
        // The profile is created under the server address.
        vpnProfile = ProfileManager.create(server_ip);
        SharedPreferences.Editor editor = vpnProfile.mPrefs.edit();
        // storeFilePref stores the PEM text for the profile and returns the value saved under each
        // key.
        editor.putString("ca_certificate", ProfileManager.storeFilePref(vpnProfile, "ca_certificate",ca));
        editor.putString("user_certificate", ProfileManager.storeFilePref(vpnProfile, "user_certificate",client));
        editor.putString("private_key", ProfileManager.storeFilePref(vpnProfile, "private_key",privatekey));
        editor.commit();
        // The permission activity receives the profile through its UUID, so the certificate prefs
        // must be committed before this call.
        startopenconnectVPN(vpnProfile);
    }
    /**
     * Starts the VPN on the server at the current serverindex from the stored list. A null or
     * empty list does nothing, and the UI keeps its last text.
     */
    public void Start_VpnProcess() {
        if (appclass.IsNetworkAvailable(this)) {
            final JSONArray servers = appclass.GetServers();
            if (servers != null && servers.length() != 0) {
                StartVpndetails(appclass.GetServerip(serverindex), appclass.GetCA_Cert(serverindex), appclass.GetCLIENT_Cert(serverindex), appclass.GetPRIVATE_Cert(serverindex));
            }
        } else {
            appclass.invalid_pindailog(this, getResources().getString(R.string.offline));
        }
    }
    //openconnect
    private void startopenconnectVPN(VpnProfile profile ) {
        // The UUID travels as an extra keyed by the package name plus ".UUID". The result returns
        // to onActivityResult under VPNSTATUS_RESULT.
        Intent startVPN = new Intent(this, GrantPermissionsActivity.class);
        startVPN.putExtra(getPackageName()+".UUID", profile.getUUID().toString());
        startVPN.setAction(Intent.ACTION_MAIN);
        startActivityForResult(startVPN, VPNSTATUS_RESULT);
    }
    private void updateUI(OpenVpnService service) {
        // Every service update comes through here and stores the latest state in mConnectionState.
        // The button handler and lifecycle code read that value, and any value other than
        // CONNECTED and DISCONNECTED is treated as connecting.
        mConnectionState=service.getConnectionState();
        switch (mConnectionState){
            // Connected: the button becomes Disconnect, and the PIN is locked but shown in plain
            // text.
            case OpenVpnService.CONNECTED:
                Log.v("Vpn:","Connected");
                btnvpn.setEnabled(true);
                btnvpn.setText("Disconnect");
                btnvpn.setTextColor(Color.WHITE);
                editpin.setEnabled(false);
                editpin.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                showpwd.setBackgroundResource(R.drawable.ic_visibile);
                isvisible=true;
                showpwd.setEnabled(false);
                btnvpn.setBackgroundResource(R.drawable.diconnectbg);
                vpnstatustextview.setVisibility(View.VISIBLE);
                totaltrafictextview.setVisibility(View.VISIBLE);
                SharedPreferences.Editor editor=appclass.app_preference.edit();
                editor.putString("pin", editpin.getText().toString());
                // vpn is set true while connected, so onStart does not auto-connect again. onStop
                // clears it.
                editor.putBoolean("vpn",true);
                editor.commit();
                if (remembercheck.isChecked()) {
                    appclass.saveauto_login(true);
                } else {
                    appclass.saveauto_login(false);
                }
                statustextview.setText(appclass.generate_expirystring());
                // Each CONNECTED update reaches this check. pininuse stops further reports after
                // success, and updatepinhit stops overlapping requests.
                if(!appclass.app_preference.getBoolean("pininuse",false) && !updatepinhit){
                    updatepinhit=true;
                    UpdatePininUse();
                }
                // Shows totals from newStats and the per-update change from deltaStats as computed
                // in onUpdate.
                totaltrafictextview.setText(getString(R.string.statusline_bytecount,OpenVpnService.humanReadableByteCount(mConn.newStats.rxBytes, false), OpenVpnService.humanReadableByteCount(mConn.deltaStats.rxBytes, true), OpenVpnService.humanReadableByteCount(mConn.newStats.txBytes, false), OpenVpnService.humanReadableByteCount(mConn.deltaStats.txBytes, true)));
                break;
            // Disconnected: the controls are reset like ResetUi and the vpn flag is cleared.
            case OpenVpnService.DISCONNECTED:
                Log.v("Vpn:","Disabled");
                btnvpn.setText("Connect");
                btnvpn.setTextColor(getResources().getColor(R.color.textcolor));
                btnvpn.setBackgroundResource(R.drawable.connectbg);
                btnvpn.setEnabled(true);
                editpin.setEnabled(true);
                editpin.setTransformationMethod(PasswordTransformationMethod.getInstance());
                showpwd.setBackgroundResource(R.drawable.ic_invisibile);
                isvisible=false;
                editpin.setSelection(editpin.getText().length());
                showpwd.setEnabled(true);
                statustextview.setText("");
                vpnstatustextview.setVisibility(View.GONE);
                totaltrafictextview.setVisibility(View.GONE);
                appclass.app_preference.edit().putString("pin", editpin.getText().toString()).commit();
                SharedPreferences.Editor editor1=appclass.app_preference.edit();
                editor1.putBoolean("vpn",false);
                editor1.commit();
                // The autologin choice is saved only when this activity requested the stop;
                // frombutton is not reset here.
                if(frombutton==true){
                    if (remembercheck.isChecked()) {
                        appclass.saveauto_login(true);
                    }else{
                        appclass.saveauto_login(false);
                    }
                }
                // stopVPN is called again in state DISCONNECTED so the service is fully shut down
                // even when it dropped by itself.
                mConn.service.stopVPN();
                break;
            // Any other service state shows the connecting text only. The button and field keep
            // whatever state they had.
            default:
                Log.v("Vpn:","Connecting");
                btnvpn.setText("Connecting...");
                statustextview.setText("Verifying Pin...");
                break;
        }
    }

}
