/* Stand-in (stubs/) for the OpenVPN engine, which no package registry serves: its service goes
   to connected when started and to not connected when stopped, and tells the state listeners. */
package de.blinkt.openvpn.core;

import android.content.Context;

public class ProfileManager {
    /** Forgets the profile that was connected, so it is not reconnected at boot. */
    public static void setConntectedVpnProfileDisconnected(Context context) {
        context.getSharedPreferences("openvpn", Context.MODE_PRIVATE).edit().remove("lastConnectedProfile").apply();
    }
}
