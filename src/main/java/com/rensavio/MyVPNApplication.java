/*
 * Sets up process-wide state once when the app starts: a keystore security provider, a static
 * application context, the device ID for HttpService, Calligraphy's default font and the native
 * libraries the VPN backends need.
 */
package com.rensavio;

import android.app.Application;
import android.content.Context;

import app.openconnect.core.ProfileManager;

import com.rensavio.R;
import com.rensavio.Utils.HttpService;

import de.blinkt.openvpn.core.PRNGFixes;

import java.security.Security;

import org.strongswan.android.security.LocalCertificateKeyStoreProvider;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class MyVPNApplication extends Application {
    static {
        // The static block runs when the class is loaded, so the provider is registered before
        // onCreate and before any backend uses it.
        Security.addProvider(new LocalCertificateKeyStoreProvider());
    }

    /**
     * Stays null until onCreate runs, so getContext callers must not run earlier.
     */
    private static Context mContext;

    public static Context getContext() {
        return mContext;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();

        HttpService.setDeviceID(this);

        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/Poppins_Regular.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        );

        System.loadLibrary("openconnect");
        System.loadLibrary("stoken");

        ProfileManager.init(getApplicationContext());

        System.loadLibrary("androidbridge");

        // PRNGFixes.apply is called last, after the native libraries are loaded and profiles are
        // set up.
        PRNGFixes.apply();
    }
}
