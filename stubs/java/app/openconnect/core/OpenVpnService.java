/* Stand-in (stubs/) for the OpenConnect engine, which no package registry serves: its service goes
   to connected when started and to not connected (state 6) when stopped, and tells the connectors. */
package app.openconnect.core;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

public class OpenVpnService extends Service {
    public static final int CONNECTED = 5;
    public static final int DISCONNECTED = 6;

    private final IBinder mBinder = new LocalBinder();
    private final List<VPNConnector> mConnectors = new ArrayList<>();
    private int mConnectionState = DISCONNECTED;

    public class LocalBinder extends Binder {
        public OpenVpnService getService() {
            return OpenVpnService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Connects at once without contacting any server, whereas the real OpenConnect engine
        // reaches connected only after its background connection succeeds.
        setConnectionState(CONNECTED);
        return START_NOT_STICKY;
    }

    public int getConnectionState() {
        return mConnectionState;
    }

    public void stopVPN() {
        setConnectionState(DISCONNECTED);
        stopSelf();
    }

    private void setConnectionState(int state) {
        mConnectionState = state;
        for (VPNConnector connector : new ArrayList<>(mConnectors))
            connector.onUpdate(this);
    }

    void addConnector(VPNConnector connector) {
        mConnectors.add(connector);
    }

    void removeConnector(VPNConnector connector) {
        mConnectors.remove(connector);
    }
}
