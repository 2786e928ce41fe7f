package com.rensavio.Services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * The socks service: listens on 127.0.0.1:8001, the proxy that ConnectedActivity gives Telegram,
 * and relays each connection to the server's Address.
 */
public class DigitalResistanceService extends Service {
    private static final int LOCAL_PORT = 8001;

    private final IBinder mBinder = new LocalBinder();
    private IDigitalResistanceService mCallback;
    private String mService = "";
    private volatile ServerSocket mListener;
    private final List<Socket> mRelays = new ArrayList<>();

    public class LocalBinder extends Binder {
        public DigitalResistanceService getService() {
            return DigitalResistanceService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public void registerCallback(IDigitalResistanceService callback) {
        mCallback = callback;
    }

    public void unregisterCallback() {
        mCallback = null;
    }

    public boolean isConnected() {
        return mListener != null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mService = intent.getStringExtra("Service");
        String[] hostPort = intent.getStringExtra("Address").split(":");
        try {
            // Bound here, so isConnected answers as soon as the service started.
            ServerSocket listener = new ServerSocket();
            listener.setReuseAddress(true);
            listener.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), LOCAL_PORT));
            mListener = listener;
            new Thread(() -> accept(listener, hostPort[0], Integer.parseInt(hostPort[1]))).start();
        } catch (Exception ex) {
            notConnected();
        }
        return START_NOT_STICKY;
    }

    private void accept(ServerSocket listener, String host, int port) {
        try {
            while (true) {
                Socket client = listener.accept();
                synchronized (mRelays) {
                    mRelays.add(client);
                }
                Socket server = new Socket(host, port);
                synchronized (mRelays) {
                    mRelays.add(server);
                }
                pump(client, server);
                pump(server, client);
            }
        } catch (Exception ignored) { }

        // The listener closed by killProcesses is no failure; anything else is.
        if (mListener == listener) {
            killProcesses();
            notConnected();
        }
    }

    private void pump(Socket from, Socket to) {
        new Thread(() -> {
            try {
                InputStream in = from.getInputStream();
                OutputStream out = to.getOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    out.flush();
                }
            } catch (Exception ignored) { }
            try {
                from.close();
                to.close();
            } catch (Exception ignored) { }
        }).start();
    }

    private void notConnected() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mCallback != null)
                mCallback.onResistanceServiceMessage(mService, "EVENT_NOTCONNECTED");
            stopSelf();
        });
    }

    /**
     * Closes the listener and every relay.
     */
    public void killProcesses() {
        try {
            if (mListener != null)
                mListener.close();
        } catch (Exception ignored) { }
        mListener = null;

        synchronized (mRelays) {
            for (Socket socket : mRelays) {
                try {
                    socket.close();
                } catch (Exception ignored) { }
            }
            mRelays.clear();
        }
    }
}
