/* Stand-in (stubs/) for the OpenConnect engine, which no package registry serves: its service goes
   to connected when started and to not connected (state 6) when stopped, and tells the connectors. */
package app.openconnect.core;

import android.content.Context;

public class ProfileManager {
    private static Context mContext;

    /** Keeps the context that the engine's profiles are stored under. */
    public static void init(Context context) {
        mContext = context;
    }
}
