/*
 * The constructor binds at once; onServiceConnected registers mUpdate as a service listener and,
 * for an activity, arms mTick. mUpdate calls onUpdate and re-arms mTick only while connected, so
 * the one pending tick forms the once-a-second poll and each state change restarts its delay.
 * unbind stops the poll, drops the listener and must be called once the owner is done.
 */
package app.openconnect.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

// Binds OpenVpnService and calls onUpdate on each state change, and each second while connected for an activity.
public abstract class VPNConnector {
    public OpenVpnService service;
    public OpenVpnService.Stats oldStats = new OpenVpnService.Stats();
    public OpenVpnService.Stats newStats = new OpenVpnService.Stats();
    public OpenVpnService.Stats deltaStats = new OpenVpnService.Stats();
    private final Context mContext;
    private final boolean mActivity;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final Runnable mUpdate = new Runnable() {
        @Override
        public void run() {
            onUpdate(service);
            // Removed before any re-post, so a state change during a running chain never leaves
            // two ticks pending.
            mHandler.removeCallbacks(mTick);
            if (mActivity && service.getConnectionState() == OpenVpnService.CONNECTED) {
                mHandler.postDelayed(mTick, 1000);
            }
        }
    };
    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            if (service.getConnectionState() == OpenVpnService.CONNECTED) {
                mUpdate.run();
            }
        }
    };
    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((OpenVpnService.LocalBinder) binder).getService();
            service.addListener(mUpdate);
            if (mActivity) {
                // The first tick comes regardless of state; mTick itself checks for CONNECTED.
                mHandler.postDelayed(mTick, 1000);
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mHandler.removeCallbacks(mTick);
        }
    };

    public VPNConnector(Context context, boolean activity) {
        mContext = context;
        mActivity = activity;
        // No action on the intent, so OpenVpnService.onBind hands back its LocalBinder.
        context.bindService(new Intent(context, OpenVpnService.class), mConnection, Context.BIND_AUTO_CREATE);
    }
    public abstract void onUpdate(OpenVpnService service);

    public void unbind() {
        mHandler.removeCallbacks(mTick);
        // null when unbind runs before the binding completed.
        if (service != null) {
            service.removeListener(mUpdate);
        }
        mContext.unbindService(mConnection);
    }
}
