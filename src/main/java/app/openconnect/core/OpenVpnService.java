/*
 * onStartCommand stops any running link and runs connect on a fresh worker; mThread names the one
 * worker whose results still count, so a worker that stopVPN or a newer start replaced can neither
 * register its socket nor change the state. connect builds in-memory stores from the profile's PEM
 * files, opens TLS to server_address, waits for a first line and then counts later lines into the
 * shared Stats. State changes are posted to the main thread, where listeners of bound clients read
 * getConnectionState.
 */
package app.openconnect.core;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.util.Log;

import app.openconnect.VpnProfile;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

// Connects one profile's server over TLS, with the profile's CA and client certificate, and counts what arrives.
public class OpenVpnService extends VpnService {
    public static final int CONNECTING = 1;
    public static final int CONNECTED = 5;
    public static final int DISCONNECTED = 6;
    /**
     * The same chars protect the key entry and unlock it in kmf.init; both stores exist only in
     * memory.
     */
    private static final char[] KEY_PASSWORD = "profile".toCharArray();

    public static class Stats {
        public long rxBytes, rxPkts, txBytes, txPkts;
    }
    public class LocalBinder extends Binder {
        public OpenVpnService getService() {
            return OpenVpnService.this;
        }
    }
    private final IBinder mBinder = new LocalBinder();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write lets clients add or remove listeners from any thread while the main thread
     * iterates.
     */
    private final List<Runnable> mListeners = new CopyOnWriteArrayList<Runnable>();
    private final Stats mStats = new Stats();
    private volatile int mConnectionState = DISCONNECTED;
    private Thread mThread;
    private SSLSocket mSocket;

    @Override
    public IBinder onBind(Intent intent) {
        // The system binds with SERVICE_INTERFACE and must get VpnService's own binder; any other
        // bind, such as VPNConnector's, gets LocalBinder.
        return SERVICE_INTERFACE.equals(intent.getAction()) ? super.onBind(intent) : mBinder;
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final VpnProfile profile = ProfileManager.get(intent.getStringExtra(getPackageName() + ".UUID"));
        // Runs before mThread is replaced, so the old worker's socket is closed and its later
        // updates are dropped.
        stopVPN();
        synchronized (this) {
            mThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    connect(profile);
                }
            });
            // Set under the lock and before start, so the CONNECTING post always precedes any post
            // by the new worker.
            setState(CONNECTING);
            mThread.start();
        }
        return START_NOT_STICKY;
    }
    private void connect(VpnProfile profile) {
        boolean connected = false;
        SSLSocket socket = null;
        try {
            SharedPreferences prefs = profile.mPrefs;
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            KeyStore trust = KeyStore.getInstance("PKCS12");
            trust.load(null, null);
            trust.setCertificateEntry("ca", factory.generateCertificate(new ByteArrayInputStream(read(prefs, "ca_certificate"))));
            String pem = new String(read(prefs, "private_key"), StandardCharsets.UTF_8);
            // Drops the BEGIN and END lines and all whitespace, then decodes the rest as PKCS#8
            // DER, so the key must be an unencrypted PKCS#8 RSA key.
            PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(pem.replaceAll("-----[^-]+-----|\\s", ""), Base64.DEFAULT)));
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(null, null);
            keys.setKeyEntry("user", key, KEY_PASSWORD, new Certificate[]{factory.generateCertificate(new ByteArrayInputStream(read(prefs, "user_certificate")))});
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, KEY_PASSWORD);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trust);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

            String server = prefs.getString("server_address", "");
            // Splits at the last colon: gw:8443 gives host gw and port 8443, a value without a
            // colon gets port 443, and a non-numeric port throws into the catch.
            int colon = server.lastIndexOf(':');
            String host = colon < 0 ? server : server.substring(0, colon);
            int port = colon < 0 ? 443 : Integer.parseInt(server.substring(colon + 1));
            // Created unconnected so it can be published in mSocket before the blocking connect,
            // letting stopVPN close it while connect or a read waits.
            socket = (SSLSocket) context.getSocketFactory().createSocket();
            synchronized (this) {
                // A replaced worker returns here; finally closes its socket and nothing is
                // reported.
                if (Thread.currentThread() != mThread) {
                    return;
                }
                mSocket = socket;
            }
            socket.connect(new InetSocketAddress(host, port), 10000);
            // Under TLS 1.3 a refused client certificate shows only on this first read.
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String line = reader.readLine();
            if (line == null) {
                throw new EOFException("closed by " + server);
            }
            // False when the worker was replaced meanwhile; its final setStateFrom then fails too.
            connected = setStateFrom(Thread.currentThread(), CONNECTED);
            while ((line = reader.readLine()) != null) {
                synchronized (mStats) {
                    // The + 1 stands for the terminator readLine strips, so "abc" counts 4 bytes
                    // and one packet; the first line is not counted.
                    mStats.rxBytes += line.length() + 1;
                    mStats.rxPkts++;
                }
            }
        } catch (Exception e) {
            // Every failure ends here, including the SocketException a stopVPN close causes, and
            // is only logged.
            Log.v("OpenVpnService", "link: " + e);
        } finally {
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (Exception ignored) {
            }
        }
        // A link that stopVPN ended or that another start replaced tells nobody.
        if (setStateFrom(Thread.currentThread(), DISCONNECTED) && !connected) {
            // Only a link that ended on its own before reaching CONNECTED sends this in-process
            // broadcast; one that dropped after connecting just turns DISCONNECTED.
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.app.gotologin"));
        }
    }
    // The profile stores each PEM text in a file and keeps its path under the key.
    private static byte[] read(SharedPreferences prefs, String key) throws IOException {
        return Files.readAllBytes(Paths.get(prefs.getString(key, "")));
    }
    private synchronized boolean setStateFrom(Thread thread, int state) {
        // Only the current worker may change the state; the result tells connect whether its
        // update applied.
        if (thread != mThread) {
            return false;
        }
        if (state == DISCONNECTED) {
            mThread = null;
        }
        setState(state);
        return true;
    }
    private void setState(int state) {
        mConnectionState = state;
        // Listeners run later on the main thread and read getConnectionState then, so they may see
        // a newer state than the one that posted.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Runnable listener : mListeners) {
                    listener.run();
                }
            }
        });
    }
    public synchronized void stopVPN() {
        if (mConnectionState == DISCONNECTED) {
            return;
        }
        // Cleared first, so the worker's own DISCONNECTED and broadcast are suppressed.
        mThread = null;
        try {
            if (mSocket != null) {
                mSocket.close();
            }
        } catch (Exception ignored) {
        }
        mSocket = null;
        setState(DISCONNECTED);
    }
    public int getConnectionState() {
        return mConnectionState;
    }
    public Stats getStats() {
        Stats copy = new Stats();
        synchronized (mStats) {
            copy.rxBytes = mStats.rxBytes;
            copy.rxPkts = mStats.rxPkts;
            copy.txBytes = mStats.txBytes;
            copy.txPkts = mStats.txPkts;
        }
        return copy;
    }
    public void addListener(Runnable listener) {
        mListeners.add(listener);
    }
    public void removeListener(Runnable listener) {
        mListeners.remove(listener);
    }
    // Certificate login never waits on the user, so there is no pending dialog to show.
    public void startActiveDialog(Activity activity) {
    }
    public static String humanReadableByteCount(long bytes, boolean rate) {
        String unit = rate ? "B/s" : "B";
        if (bytes < 1024) {
            return bytes + " " + unit;
        }
        // exp is the power of 1024 at or below bytes: 1536 gives exp 1, 1.5 and K, so "1.5 KB", or
        // "1.5 KB/s" with rate; values below 1024 print whole, as "512 B".
        int exp = (int) (Math.log(bytes) / Math.log(1024));
        return String.format(Locale.US, "%.1f %c%s", bytes / Math.pow(1024, exp), "KMGTPE".charAt(exp - 1), unit);
    }
}
