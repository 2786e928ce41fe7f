/* Stand-in (stubs/) for the OpenVPN engine, which no package registry serves: its service goes
   to connected when started and to not connected when stopped, and tells the state listeners. */
package de.blinkt.openvpn.core;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class OpenVPNService extends Service {
    private final IBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder implements IOpenVPNServiceInternal {
        @Override
        public boolean stopVPN(boolean replaceConnection) {
            VpnStatus.updateState("NOPROCESS", ConnectionStatus.LEVEL_NOTCONNECTED);
            stopSelf();
            return true;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        VpnStatus.updateState("CONNECTED", ConnectionStatus.LEVEL_CONNECTED);
        return START_NOT_STICKY;
    }
}
