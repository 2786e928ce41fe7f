/* Stand-in (stubs/) for the strongSwan engine, which no package registry serves: its service goes
   to CONNECTED when started and to DISABLED on disconnect, and tells its listeners. */
package org.strongswan.android.logic;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

public class VpnStateService extends Service {
    private final IBinder mBinder = new LocalBinder();
    private final List<VpnStateListener> mListeners = new ArrayList<>();
    private State mState = State.DISABLED;

    /**
     * This stub has only two states, whereas strongSwan's service also passes through CONNECTING
     * and DISCONNECTING; getErrorState below always gives NO_ERROR instead of reporting failures.
     */
    public enum State {
        DISABLED,
        CONNECTED
    }

    public enum ErrorState {
        NO_ERROR
    }

    public interface VpnStateListener {
        void stateChanged();
    }

    public class LocalBinder extends Binder {
        public VpnStateService getService() {
            return VpnStateService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        setState(State.CONNECTED);
        return START_NOT_STICKY;
    }

    public void registerListener(VpnStateListener listener) {
        mListeners.add(listener);
    }

    public void unregisterListener(VpnStateListener listener) {
        mListeners.remove(listener);
    }

    public State getState() {
        return mState;
    }

    public ErrorState getErrorState() {
        return ErrorState.NO_ERROR;
    }

    public void disconnect() {
        setState(State.DISABLED);
    }

    private void setState(State state) {
        mState = state;
        for (VpnStateListener listener : new ArrayList<>(mListeners))
            listener.stateChanged();
    }
}
