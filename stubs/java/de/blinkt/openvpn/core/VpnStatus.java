/* Stand-in (stubs/) for the OpenVPN engine, which no package registry serves: its service goes
   to connected when started and to not connected when stopped, and tells the state listeners. */
package de.blinkt.openvpn.core;

import java.util.ArrayList;
import java.util.List;

public class VpnStatus {
    public static ConnectionStatus mLastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;
    private static final List<StateListener> stateListeners = new ArrayList<>();

    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level);

        void setConnectedVPN(String uuid);
    }

    public static synchronized void addStateListener(StateListener listener) {
        stateListeners.add(listener);
    }

    public static synchronized void removeStateListener(StateListener listener) {
        stateListeners.remove(listener);
    }

    static synchronized void updateState(String state, ConnectionStatus level) {
        mLastLevel = level;
        for (StateListener listener : new ArrayList<>(stateListeners))
            listener.updateState(state, "", 0, level);
    }
}
