/*
 * Drives each connection backend of the app end to end under Robolectric. Each test connects
 * through the AppTest helpers and checks the backend's own state and the connected screen. It then
 * disconnects, or makes the backend drop by itself, and expects the app to return to the main
 * screen with all backends down. Backend state is read from several places: the openconnect
 * OpenVpnService, the ics-openvpn VpnStatus level, strongSwan's VpnStateService,
 * DigitalResistanceService, a socket probe of local port 8001 and the tunnel recorded by
 * ShadowVpnServiceBuilder. Further tests cover the socks relay and its proxy dialog, unbinding on
 * an early pause, the kill-switch service and a dummy screen.
 */
package com.rensavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.test.platform.app.InstrumentationRegistry;

import com.rensavio.Activities.ConnectedActivity;
import com.rensavio.Activities.DummyActivity;
import com.rensavio.Activities.MainActivity;
import com.rensavio.Services.BlackholeService;
import com.rensavio.Services.DigitalResistanceService;
import com.rensavio.Utils.SharedPreferenceHelper;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.IOpenVPNServiceInternal;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.VpnStatus;

import java.io.InputStream;
import java.net.Socket;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.strongswan.android.logic.VpnStateService;

import app.openconnect.core.OpenVpnService;
import stubs.Host;
import stubs.ShadowVpnServiceBuilder;

public class ConnectTest extends AppTest {

    /**
     * Probes by opening a plain TCP connection to local port 8001 and closing it at once; any
     * exception, a refused connection included, counts as closed. The probe is itself a real
     * client connection to whatever listens on that port.
     */
    private static boolean localProxyOpen() {
        try (Socket ignored = new Socket("127.0.0.1", 8001)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * One check per backend, so it can follow any of them. The tunnel check passes either when no
     * tunnel was ever built (tunnel still null) or when the built tunnel's file descriptor has
     * been closed.
     */
    private static void assertEverythingDown() {
        assertEquals(OpenVpnService.DISCONNECTED, Host.service(OpenVpnService.class).getConnectionState());
        assertEquals(ConnectionStatus.LEVEL_NOTCONNECTED, VpnStatus.mLastLevel);
        assertEquals(VpnStateService.State.DISABLED, Host.service(VpnStateService.class).getState());
        assertFalse(Host.service(DigitalResistanceService.class).isConnected());
        assertFalse(localProxyOpen());
        assertTrue(ShadowVpnServiceBuilder.tunnel == null || !ShadowVpnServiceBuilder.tunnel.getFileDescriptor().valid());
    }

    @Test
    public void eachBackendConnectsAndDisconnects() throws Exception {
        // Every backend runs in one test, so each pass must leave everything down for the next.
        // reset() clears the previous pass's tunnel so that the default case below waits for a new
        // one.
        for (String service : new String[] { "Cisco", "OpenVPN", "SSLVPN", "IKEv2", "Stunnel", "Kimia Plus", "Kimia Socks" }) {
            ShadowVpnServiceBuilder.reset();
            Activity connected = connect(service);
            // Each backend is confirmed connected through its own state: Cisco through the
            // openconnect service, OpenVPN and SSLVPN through the shared ics-openvpn level, IKEv2
            // through VpnStateService and Kimia Socks through its listening local port. Stunnel
            // and Kimia Plus are confirmed by waiting until a tunnel has been built.
            switch (service) {
                case "Cisco": assertEquals(OpenVpnService.CONNECTED, Host.service(OpenVpnService.class).getConnectionState()); break;
                case "OpenVPN":
                case "SSLVPN": assertEquals(ConnectionStatus.LEVEL_CONNECTED, VpnStatus.mLastLevel); break;
                case "IKEv2": assertEquals(VpnStateService.State.CONNECTED, Host.service(VpnStateService.class).getState()); break;
                case "Kimia Socks": assertTrue(localProxyOpen()); break;
                default: Host.loopUntil(() -> ShadowVpnServiceBuilder.tunnel != null);
            }
            // Waits until the duration reads in hh:mm:ss form under ten seconds, for example
            // 00:00:03; a value of 00:00:10 or more would not match the pattern.
            Host.loopUntil(() -> text(connected, R.id.txtDuration).matches("00:00:0\\d"));
            assertEquals("alice", text(connected, R.id.txtUsername));
            assertEquals(service, text(connected, R.id.txtCurrentService));
            assertEquals(SharedPreferenceHelper.getSelectedCountry(connected), text(connected, R.id.txtSelectedServer));
            // The remaining-days label is the user's ExpireAt value with Days appended directly,
            // with no space between.
            assertEquals(StaticContext.User.getString("ExpireAt") + "Days", text(connected, R.id.txtRemainingDays));

            // Disconnecting must start the main screen and finish this one before every backend is
            // checked down.
            connected.findViewById(R.id.btnDisconnect).performClick();
            assertOpened(connected, MainActivity.class);
            Host.loopUntil(connected::isFinishing);
            assertEverythingDown();
        }
    }

    @Test
    public void droppedBackendReturnsToMain() throws Exception {
        // Each block stops a backend from its own side rather than through the screen's button,
        // and expects the connected screen to finish by itself.
        Activity cisco = connect("Cisco");
        Host.service(OpenVpnService.class).stopVPN();
        Host.loopUntil(cisco::isFinishing);

        // The ics-openvpn service is stopped through the IOpenVPNServiceInternal binder that its
        // onBind returns.
        Activity openvpn = connect("OpenVPN");
        ((IOpenVPNServiceInternal) Host.service(OpenVPNService.class).onBind(new Intent())).stopVPN(false);
        Host.loopUntil(openvpn::isFinishing);

        // after a pause and resume the screen still reacts once
        Activity ikev2 = connect("IKEv2");
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(ikev2);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(ikev2);
        shadowOf(Looper.getMainLooper()).idle();
        // Drains every activity start queued so far, so the assertions below see only starts
        // caused by the disconnect.
        while (shadowOf(ikev2).getNextStartedActivity() != null) { }
        Host.service(VpnStateService.class).disconnect();
        Host.loopUntil(ikev2::isFinishing);
        assertOpened(ikev2, MainActivity.class);
        // No second start may follow, so the screen reacts to the drop exactly once even after a
        // pause and resume.
        assertNull(shadowOf(ikev2).getNextStartedActivity());

        Activity proxy = connect("Stunnel");
        Host.loopUntil(() -> ShadowVpnServiceBuilder.tunnel != null);
        // Stopping the tunnel endpoint cuts the Stunnel connection from the far side.
        api.stopEndpoint();
        Host.loopUntil(proxy::isFinishing);
        assertOpened(proxy, MainActivity.class);

        // with the server gone, the socks relay fails at its first connection
        Activity socks = connect("Kimia Socks");
        new Socket("127.0.0.1", 8001).close();
        Host.loopUntil(socks::isFinishing);
        assertOpened(socks, MainActivity.class);
        // Run after all five drops, so it covers the state they leave together.
        assertEverythingDown();
    }

    @Test
    public void socksOffersTelegramProxyAndRelays() throws Exception {
        // The relay is checked by sending four bytes through local port 8001 and expecting the
        // same four back.
        Activity connected = connect("Kimia Socks");
        Host.loopUntil(() -> dialog() != null && dialog().isShowing());
        assertEquals("Tap on Configure proxy to set proxy for your telegram", dialogMessage());
        try (Socket socket = new Socket("127.0.0.1", 8001)) {
            socket.getOutputStream().write("ping".getBytes());
            byte[] answer = new byte[4];
            InputStream in = socket.getInputStream();
            // A single read may return fewer bytes than requested, so reading continues at offset
            // read until all four have arrived.
            for (int read = 0; read < 4; )
                read += in.read(answer, read, 4 - read);
            assertEquals("ping", new String(answer));
        }
        // The positive button must start an intent whose data is the proxy link built from the
        // local host and port 8001.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("https://t.me/socks?server=127.0.0.1&port=8001", shadowOf(connected).getNextStartedActivity().getDataString());
        connected.findViewById(R.id.btnDisconnect).performClick();
        // After disconnecting, the relay port must refuse connections.
        assertFalse(localProxyOpen());
    }

    @Test
    public void pauseBeforeTheServicesAnswerStillUnbindsThem() {
        // No looper idle runs between these calls, so the bound services have had no chance to
        // answer. After the pause, the application must still hold no bound service connection.
        ConnectedActivity connected = Robolectric.buildActivity(ConnectedActivity.class).create().start().get();
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(connected);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(connected);
        assertTrue(shadowOf(Host.app()).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void killSwitchShowsNotificationAndStops() throws Exception {
        // The explicit start command is needed because the notification's stop action later sends
        // its own intent to the same service.
        Intent start = new Intent(Host.app(), BlackholeService.class).putExtra("Command", BlackholeService.Command.start);
        // Flags 0 and start id 1; the stop below is delivered with start id 2.
        ServiceController<BlackholeService> killSwitch = Robolectric.buildService(BlackholeService.class, start).create().startCommand(0, 1);
        Notification notification = shadowOf(killSwitch.get()).getLastForegroundNotification();
        assertEquals("Kill Switch has been activated", shadowOf(notification).getContentText());
        // While active, the kill switch holds a tunnel whose descriptor is open.
        assertTrue(ShadowVpnServiceBuilder.tunnel.getFileDescriptor().valid());

        Notification.Action stop = notification.actions[0];
        assertEquals("Stop Kill Switch", stop.title);
        // The stop action's PendingIntent is unwrapped to its saved intent and delivered as a new
        // start command, as the system would do when the action is tapped.
        killSwitch.withIntent(shadowOf(stop.actionIntent).getSavedIntent()).startCommand(0, 2);
        // Stopping must both stop the service itself and close the tunnel descriptor.
        assertTrue(shadowOf(killSwitch.get()).isStoppedBySelf());
        assertFalse(ShadowVpnServiceBuilder.tunnel.getFileDescriptor().valid());

        // the system restarts the sticky service after process death with no intent
        Robolectric.buildService(BlackholeService.class).create().get().onStartCommand(null, 0, 1);
        // A null intent must be treated as a start, so the tunnel is open again.
        assertTrue(ShadowVpnServiceBuilder.tunnel.getFileDescriptor().valid());
    }

    @Test
    public void dummyActivityOpens() {
        // Launched with a null intent; the screen must stay open rather than finish at once.
        Activity dummy = Host.launch(DummyActivity.class, null);
        assertFalse(dummy.isFinishing());
    }
}
