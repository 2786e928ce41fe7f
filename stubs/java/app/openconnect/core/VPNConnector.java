/* Stand-in (stubs/) for the OpenConnect engine, which no package registry serves: its service goes
   to connected when started and to not connected (state 6) when stopped, and tells the connectors. */
package app.openconnect.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/** Binds the engine's service and calls onUpdate on each change of its state, and once on binding. */
public abstract class VPNConnector {
    public OpenVpnService service;
    private final Context mContext;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((OpenVpnService.LocalBinder) binder).getService();
            service.addConnector(VPNConnector.this);
            onUpdate(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    public VPNConnector(Context context, boolean isActivity) {
        mContext = context;
        context.bindService(new Intent(context, OpenVpnService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    public abstract void onUpdate(OpenVpnService service);

    /** Stops the updates; the service stays bound. */
    public void stop() {
        if (service != null)
            service.removeConnector(this);
    }

    public void unbind() {
        stop();
        mContext.unbindService(mConnection);
    }

    /** The engine's dialogs (passwords, certificates) are not part of this stand-in. */
    public void stopActiveDialog() { }
}
