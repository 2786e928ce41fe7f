package com.rensavio.Services;

import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.rensavio.Entity.InstalledPackage;
import com.rensavio.Utils.PerAppTools;

import java.io.InputStream;
import java.net.Socket;

/**
 * The tunnel of the proxy services: a connection to the server's Address and a VPN interface
 * that routes every app but this one and the apps left unchecked on the per-app screen.
 */
public class ProxyVPNService extends VpnService {
    private final IBinder mBinder = new LocalBinder();
    private IProxyVPNService mCallback;
    private String mService = "";
    private Socket mSocket;
    private ParcelFileDescriptor mTunnel;

    public class LocalBinder extends Binder {
        public ProxyVPNService getService() {
            return ProxyVPNService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The system binds with SERVICE_INTERFACE; the screens get the local binder.
        if (SERVICE_INTERFACE.equals(intent.getAction()))
            return super.onBind(intent);
        return mBinder;
    }

    public void registerCallback(IProxyVPNService callback) {
        mCallback = callback;
    }

    public void unregisterCallback() {
        mCallback = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mService = intent.getStringExtra("Service");
        String address = intent.getStringExtra("Address");
        new Thread(() -> run(address)).start();
        return START_NOT_STICKY;
    }

    /**
     * Holds the server's connection until it ends. An end that killProcesses did not cause is
     * reported as EVENT_NOTCONNECTED.
     */
    private void run(String address) {
        Socket socket = null;
        try {
            String[] hostPort = address.split(":");
            socket = new Socket(hostPort[0], Integer.parseInt(hostPort[1]));
            synchronized (this) {
                mSocket = socket;
                mTunnel = buildTunnel();
            }
            InputStream in = socket.getInputStream();
            while (in.read() != -1) { }
        } catch (Exception ignored) { }

        synchronized (this) {
            if (mSocket != socket)
                return;
            killProcesses();
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mCallback != null)
                mCallback.onProxyVPNServiceMessage(mService, "EVENT_NOTCONNECTED");
            stopSelf();
        });
    }

    private ParcelFileDescriptor buildTunnel() throws Exception {
        Builder builder = new Builder();
        builder.setSession(mService);
        builder.addAddress("10.1.10.1", 32);
        builder.addRoute("0.0.0.0", 0);
        builder.addDisallowedApplication(getPackageName());
        for (InstalledPackage installedPackage : PerAppTools.getInstalledApps(this, false)) {
            if (!installedPackage.checked && !installedPackage.packageName.equals(getPackageName()))
                builder.addDisallowedApplication(installedPackage.packageName);
        }
        return builder.establish();
    }

    /**
     * Closes the server's connection and the tunnel.
     */
    public synchronized void killProcesses() {
        try {
            if (mSocket != null)
                mSocket.close();
            if (mTunnel != null)
                mTunnel.close();
        } catch (Exception ignored) { }
        mSocket = null;
        mTunnel = null;
    }
}
