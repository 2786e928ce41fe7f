/*
 * Shows the connected-state screen: user name, service, server, country flag, days left and a
 * connection timer that is re-read from preferences on every tick. Each resume binds to the proxy
 * service, the resistance service, the OpenVPN service and the strongSwan state service, creates
 * an OpenConnect connector and adds an OpenVPN state listener; each pause undoes those steps.
 * Every disconnect signal is compared with the stored current service name, lowercased, so only
 * the backend the user is on can send them back to MainActivity. The disconnect button tears down
 * every backend, each in its own try, and then returns to MainActivity.
 */
package com.rensavio.Activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.openconnect.core.OpenVpnService;
import app.openconnect.core.VPNConnector;

import com.rensavio.R;
import com.rensavio.Services.DigitalResistanceService;
import com.rensavio.Services.IDigitalResistanceService;
import com.rensavio.Services.IProxyVPNService;
import com.rensavio.Services.ProxyVPNService;
import com.rensavio.StaticContext;
import com.rensavio.Utils.DialogTools;
import com.rensavio.Utils.SharedPreferenceHelper;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.IOpenVPNServiceInternal;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import java.io.IOException;
import java.io.InputStream;

import org.strongswan.android.logic.VpnStateService;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ConnectedActivity extends AppCompatActivity implements IProxyVPNService, IDigitalResistanceService {
    FrameLayout mDisconnectButton;
    TextView    mDuration;
    TextView    mCurrentService;
    TextView    mCurrentServer;
    TextView    mRemainingDays;
    TextView    mUsername;
    ImageView   mFlag;
    /**
     * The no-argument Handler uses the looper of the thread that builds the activity, which is the
     * main thread, so onTimerTick may update views directly.
     */
    Handler     mDurationTimer = new Handler();

    /**
     * These service references are filled in by the matching ServiceConnection callbacks and stay
     * null until the bind completes, so every caller must allow for null.
     */
    protected ProxyVPNService mProxyService;
    protected DigitalResistanceService mDigitalResistanceService;
    private VpnStateService mStrongSwanVPNService;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply the default font set up in
        // MyVPNApplication to every view this activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connected_acitivity);

        // controls
        mDisconnectButton   = findViewById(R.id.btnDisconnect);
        mDuration           = findViewById(R.id.txtDuration);
        mCurrentService     = findViewById(R.id.txtCurrentService);
        mCurrentServer      = findViewById(R.id.txtSelectedServer);
        mRemainingDays      = findViewById(R.id.txtRemainingDays);
        mUsername           = findViewById(R.id.txtUsername);
        mFlag               = findViewById(R.id.imgFlag);

        // Reads the stored "USERNAME" preference and falls back to an empty string when it is
        // missing.
        mUsername.setText(SharedPreferenceHelper.getSharedPreferenceString(this, "USERNAME", ""));
        mCurrentService.setText(SharedPreferenceHelper.getCurrentService(this));
        mDuration.setText(SharedPreferenceHelper.getConnectionTime(this));
        mCurrentServer.setText(SharedPreferenceHelper.getSelectedCountry(this));

        // StaticContext.User is only set after a successful login; if it is null or has no
        // "ExpireAt", the exception is swallowed and the layout's default text stays. "Days" is
        // appended with no space, so "12" shows as "12Days".
        try {
            mRemainingDays.setText(StaticContext.User.getString("ExpireAt") + "Days");
        } catch (Exception ex) { }

        // getBitmap returns null when the flag asset is missing, which leaves the image view
        // empty.
        mFlag.setImageDrawable(getBitmap(SharedPreferenceHelper.getSelectedFlag(this)));

        mDisconnectButton.setOnClickListener( (V) -> {
            stopVPN();
        });

        // Starts the first timer tick after 500 ms; from then on onTimerTick reschedules itself.
        mDurationTimer.postDelayed(onTimerTick, 500);
    }

    /**
     * Builds the asset path from the lowercased name, so "DE" opens "flags/de.png"; the
     * try-with-resources closes the stream, and a missing file gives null instead of an error.
     */
    private Drawable getBitmap(String ImageName) {
        AssetManager assetManager = getAssets();
        try (InputStream flag = assetManager.open("flags/" + ImageName.toLowerCase() + ".png")) {
            return Drawable.createFromStream(flag, null);
        } catch (IOException ignored) { }

        return null;
    }

    /**
     * Reposts itself every 100 ms and keeps running until onPause removes all pending posts of
     * this Runnable.
     */
    Runnable onTimerTick = new Runnable() {
        @Override
        public void run() {
            mDuration.setText(SharedPreferenceHelper.getConnectionTime(ConnectedActivity.this));
            mDurationTimer.postDelayed(this, 100);
        }
    };

    /**
     * The cast to LocalBinder only works because the service runs in this process and returns its
     * local binder.
     */
    private ServiceConnection mProxyServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ProxyVPNService.LocalBinder binder = (ProxyVPNService.LocalBinder) service;
            mProxyService = binder.getService();

            // Register Callback
            mProxyService.registerCallback(ConnectedActivity.this);
        }

        // Android calls this only when the service's connection is lost, not on unbindService, so
        // the normal unregistering happens in onPause.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Unregister Callback
            mProxyService.unregisterCallback();
            mProxyService = null;
        }
    };

    private ServiceConnection mDigitalResistanceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            DigitalResistanceService.LocalBinder binder = (DigitalResistanceService.LocalBinder) service;
            mDigitalResistanceService = binder.getService();

            // Register Callback
            mDigitalResistanceService.registerCallback(ConnectedActivity.this);
            // Once the resistance service reports that it is connected, a dialog offers a button
            // that opens a local SOCKS proxy setup link for Telegram.
            if (mDigitalResistanceService.isConnected()) {
                DialogTools.showMessage(ConnectedActivity.this, "Tap on Configure proxy to set proxy for your telegram", "Telegram Proxy", "Configure Proxy", (DialogInterface dialogInterface, int i) -> {
                    String url = "https://t.me/socks?server=127.0.0.1&port=8001";
                    // ACTION_VIEW lets the system hand the link to whichever installed app handles
                    // it.
                    Intent i2 = new Intent(Intent.ACTION_VIEW);
                    i2.setData(Uri.parse(url));
                    startActivity(i2);
                }, true);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Unregister Callback
            mDigitalResistanceService.unregisterCallback();
            mDigitalResistanceService = null;
        }
    };

    /**
     * Each backend is stopped inside its own try, so an unbound service (null field) or a failing
     * stop call never keeps the later backends from being stopped; the user is sent back to
     * MainActivity no matter which calls failed.
     */
    void stopVPN() {
        // Kill Proxy Process
        try {
            // If the proxy service never bound, the field is null, and the resulting exception
            // skips both calls without harm.
            mProxyService.killProcesses();
            mProxyService.stopSelf();
        } catch (Exception ex) { }

        // Kill Resistance Process
        try {
            mDigitalResistanceService.killProcesses();
            mDigitalResistanceService.stopSelf();
            stopService(new Intent(this, DigitalResistanceService.class));
        } catch (Exception ignored) { }

        // Disconnect Strongswan
        try {
            mStrongSwanVPNService.disconnect();
        } catch (Exception ex){ }

        // Disconnect Cisco
        try {
            // mConn is created in onResume, and its service field gives access to the OpenConnect
            // service that is stopped here.
            mConn.stop();
            mConn.service.stopVPN();
        } catch (Exception ignored) { }

        // Disconnect OpenVPN
        try {
            // mService is the OpenVPN internal binder set by mConnection; when it is null this
            // step is skipped and the intent-based stop below still runs.
            if (mService != null)
                mService.stopVPN(false);
        } catch (Exception ex) { }

        // Disconnect OpenVPN
        try {
            // Marks the saved OpenVPN profile as disconnected and then sends DISCONNECT_VPN to
            // stop OpenVPNService.
            ProfileManager.setConntectedVpnProfileDisconnected(this);
            Intent intent = new Intent(this, OpenVPNService.class);
            intent.setAction("de.blinkt.openvpn.DISCONNECT_VPN");
            stopService(intent);
        } catch (Exception ignored) { }

        // Redirect User to connect Page
        showNotConnected();
    }

    /**
     * NEW_TASK with CLEAR_TOP brings an existing MainActivity to the front and closes every
     * activity above it, or starts a new one; finish then closes this screen.
     */
    private void showNotConnected() {
        // Launch if not running previously.
        Intent MainActivityIntent = new Intent(this, MainActivity.class);
        MainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(MainActivityIntent);

        // Kill this window
        finish();
    }

    /**
     * Returns the stored service name in its original case; callers lowercase it before comparing
     * it with a backend-specific name.
     */
    private String getLastService() {
        // return Service Name
        return SharedPreferenceHelper.getCurrentService(this);
    }

    /**
     * Every bind and listener added here has a matching removal in onPause, so the registrations
     * stay balanced across pause/resume cycles.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Register ProxyServiceConnection
        this.bindService(new Intent(this, ProxyVPNService.class), mProxyServiceConnection, Context.BIND_AUTO_CREATE);

        // Register DigitalResistanceConnection
        this.bindService(new Intent(this, DigitalResistanceService.class), mDigitalResistanceConnection, Context.BIND_AUTO_CREATE);

        // Register OpenVPN Service (Kimia VPN)
        Intent intent = new Intent(this, OpenVPNService.class);
        intent.setAction("de.blinkt.openvpn.START_SERVICE");
        // Binds with the START_SERVICE action; mConnection casts the binder it gets back to
        // IOpenVPNServiceInternal.
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

        // Restart Timer
        mDurationTimer.postDelayed(onTimerTick, 100);

        // VPN Connector
        mConn = new VPNConnector(this, false) {
            // Only the "cisco" service reacts to DISCONNECTED from this connector. The other
            // backends are watched by their own listeners.
            @Override
            public void onUpdate(OpenVpnService service) {

                // Update Interface
                if (service.getConnectionState() == OpenVpnService.DISCONNECTED)
                    if (getLastService().toLowerCase().equals("cisco"))
                        showNotConnected();
            }
        };

        try {
            // The last recorded OpenVPN level is checked before the listener is added, so a tunnel
            // that dropped while the screen was paused still returns the user to MainActivity.
            // This covers "openvpn" and "sslvpn", while stateListener in this class reacts only to
            // "openvpn".
            if (VpnStatus.mLastLevel == ConnectionStatus.LEVEL_NOTCONNECTED)
                if (getLastService().toLowerCase().equals("openvpn") || getLastService().toLowerCase().equals("sslvpn"))
                    showNotConnected();

            // Register Open VPN Listener
            VpnStatus.addStateListener(stateListener);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        Intent strongswanIntent = new Intent(this, VpnStateService.class);
        // The strongSwan listener is added only inside the connection callback, after the service
        // reference exists.
        bindService(strongswanIntent, mStrongSwanServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // Drops the connector reference; it has already been unbound in onPause.
        super.onDestroy();
        mConn = null;
    }

    @Override
    protected void onPause() {
        // Undoes each registration made in onResume; every step that can fail has its own try, so
        // the steps after it still run.
        super.onPause();

        // Unregister from Proxy Service
        try {
            // The callback is removed before unbinding. A service that has not connected yet is
            // still unbound; the try lets a failed bind pass without stopping the later steps.
            if (mProxyService != null)
                mProxyService.unregisterCallback();
            unbindService(mProxyServiceConnection);
        } catch (Exception ex) { }

        // Unregister from Digital Resistance Services
        try {
            if (mDigitalResistanceService != null)
                mDigitalResistanceService.unregisterCallback();
            unbindService(mDigitalResistanceConnection);
        } catch (Exception ignored) { }

        // Unregister Durator Timer
        mDurationTimer.removeCallbacks(onTimerTick);

        // Unregister StateListener from OpenVPN
        try {
            VpnStatus.removeStateListener(stateListener);
        } catch (Exception ex) { }

        // OpenConnect (Cisco)
        try {
            // The try also covers a null mConn; the connector is unbound and any open dialog of
            // its own is closed.
            mConn.unbind();
            mConn.stopActiveDialog();
        } catch (Exception ignored) { }

        // UnRegister from OpenVPN Service (KimiaVPN)
        try {
            unbindService(mConnection);
        } catch (Exception ignored) { }

        // UnRegister Strongswan Services; the next resume registers the listener again
        if (mStrongSwanVPNService != null)
            mStrongSwanVPNService.unregisterListener(mStrongSwanListener);
        try {
            // A try is needed because unbindService throws when the connection was never bound.
            unbindService(mStrongSwanServiceConnection);
        } catch (Exception ignored) { }
    }

    /**
     * Only EVENT_NOTCONNECTED matters here, and it only leaves the screen when the current service
     * is "stunnel" or the other proxy-backed service name checked on this line.
     */
    @Override
    public void onProxyVPNServiceMessage(String Service, String Event) {
        if (Event.equals("EVENT_NOTCONNECTED"))
            if (getLastService().toLowerCase().equals("stunnel") || getLastService().toLowerCase().equals("kimia plus"))
                showNotConnected();
    }

    /**
     * The resistance service's disconnect event only leaves the screen when the current service is
     * the SOCKS-based name checked on this line.
     */
    @Override
    public void onResistanceServiceMessage(String Service, String Event) {
        if (Event.equals("EVENT_NOTCONNECTED"))
            if (getLastService().toLowerCase().equals("kimia socks"))
                showNotConnected();
    }

    // Cisco
    private VPNConnector mConn;

    // Strongswan
    private final ServiceConnection mStrongSwanServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the reference is cleared here; the listener is removed in onPause, and only
            // while this reference is still set.
            mStrongSwanVPNService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // When strongSwan is not DISABLED, the listener is added to watch for a later
            // disconnect; when it is already DISABLED and the user is on "ikev2", the tunnel is
            // down and the user goes back at once.
            mStrongSwanVPNService = ((VpnStateService.LocalBinder)service).getService();

            // StrongSwan
            if (mStrongSwanVPNService != null && !mStrongSwanVPNService.getState().equals(VpnStateService.State.DISABLED)) {

                // StrongSwan is Working now.
                mStrongSwanVPNService.registerListener(mStrongSwanListener);
            } else {
                if (getLastService().toLowerCase().equals("ikev2"))
                    showNotConnected();
            }
        }
    };
    /**
     * Invoked by the strongSwan service on every state change; it dereferences
     * mStrongSwanVPNService without a check because it is only registered after that field is set.
     */
    VpnStateService.VpnStateListener mStrongSwanListener = new VpnStateService.VpnStateListener() {
        @Override
        public void stateChanged() {
            // Logs the state and the error state as "state:error".
            Log.d("Strongswan", String.format("%s:%s", mStrongSwanVPNService.getState().toString(), mStrongSwanVPNService.getErrorState().toString()));

            // StrongSwan Disconnected (Abnormaly)
            if (getLastService().toLowerCase().equals("ikev2") && mStrongSwanVPNService.getState().equals(VpnStateService.State.DISABLED))
                showNotConnected();
        }
    };

    // OpenVPN
    VpnStatus.StateListener stateListener = new VpnStatus.StateListener() {
        // Called by VpnStatus on every OpenVPN state change; only LEVEL_NOTCONNECTED while on
        // "openvpn" leaves the screen.
        @Override
        public void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level) {
            if (level == ConnectionStatus.LEVEL_NOTCONNECTED) {
                if (getLastService().toLowerCase().equals("openvpn"))
                    showNotConnected();
            }
        }

        // Empty because the StateListener interface requires this method and this screen has no
        // use for it.
        @Override
        public void setConnectedVPN(String uuid) { }
    };

    // KimiaVPN
    protected IOpenVPNServiceInternal mService;
    /**
     * Stores the raw binder as IOpenVPNServiceInternal so stopVPN can call stopVPN(false) on it
     * directly.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mService = (IOpenVPNServiceInternal)service;
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mService = null;
        }
    };
}
