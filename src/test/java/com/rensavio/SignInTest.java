/*
 * Runs sign-in against the test API. It covers the first launch, and the splash screen sending
 * each account status the server reports to the main or login screen. It covers the
 * expired-account dialog, and connection and parse failures with a retry. It also covers the login
 * form's empty-field check and its answer to each status, non-200 replies, the web links taken
 * from the server's settings, and the profile screen. Some tests point HttpService.API_URL at a
 * MockWebServer to force a failure.
 */
package com.rensavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.rensavio.Activities.LoginActivity;
import com.rensavio.Activities.MainActivity;
import com.rensavio.Activities.ProfileActivity;
import com.rensavio.Utils.HttpService;
import com.rensavio.Utils.SharedPreferenceHelper;

import java.security.Security;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import stubs.Host;

public class SignInTest extends AppTest {

    @Test
    public void firstRunStartsTheAppAndShowsLogin() throws Exception {
        // The application class must have run and registered the LocalCertificateKeyStoreProvider
        // security provider.
        assertNotNull(MyVPNApplication.getContext());
        assertNotNull(Security.getProvider("LocalCertificateKeyStoreProvider"));
        assertTrue(launch(null, null) instanceof LoginActivity);
    }

    @Test
    public void splashRoutesByStatus() throws Exception {
        // OK and FirstUse both lead to the main screen, while Locked and a wrong password lead to
        // login. The status stored in StaticContext.User shows which case each account hit.
        assertTrue(launch("alice", "alice-pass") instanceof MainActivity);
        assertEquals("OK", StaticContext.User.getString("Status"));
        assertTrue(StaticContext.Services.has("Cisco"));
        assertTrue(launch("newbie", "newbie-pass") instanceof MainActivity);
        assertEquals("FirstUse", StaticContext.User.getString("Status"));
        assertTrue(launch("carol", "carol-pass") instanceof LoginActivity);
        assertEquals("Locked", StaticContext.User.getString("Status"));
        assertTrue(launch("alice", "wrong") instanceof LoginActivity);
    }

    @Test
    public void splashExpiredRechargeOpensShopThenLogin() throws Exception {
        // An expired account shows a dialog whose positive button must both open login and browse
        // to the shop page.
        Activity splash = launch("bob", "bob-pass");
        assertEquals("Your account has expired!", dialogMessage());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertOpened(splash, LoginActivity.class);
        assertBrowsed(splash, "/shop");
    }

    @Test
    public void splashFailuresOfferRetry() throws Exception {
        // Keeps the working API URL to put back before the retry.
        String url = HttpService.API_URL;
        MockWebServer down = new MockWebServer();
        // The server is started only to get a free local URL and is shut down at once, so requests
        // to it are refused.
        down.start();
        HttpService.API_URL = down.url("/").toString();
        down.shutdown();
        Activity splash = launch("alice", "alice-pass");
        assertEquals("Unable to connect to the server", dialogMessage());
        // Restored before the retry, so the retry succeeds and routes to the main screen.
        HttpService.API_URL = url;
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        Host.loopUntil(splash::isFinishing);
        assertOpened(splash, MainActivity.class);

        // A reply that is not JSON must give the parse-error dialog instead.
        MockWebServer garbled = new MockWebServer();
        garbled.enqueue(new MockResponse().setBody("<html>"));
        HttpService.API_URL = garbled.url("/").toString();
        launch("alice", "alice-pass");
        assertEquals("Unable to parse server data!", dialogMessage());
        garbled.shutdown();
    }

    /**
     * Fills the form and taps login. Recorded dialogs are cleared first, so the wait ends only on
     * a dialog from this attempt or on the screen finishing.
     */
    private LoginActivity login(String username, String password) throws Exception {
        LoginActivity login = Host.launch(LoginActivity.class, new Intent());
        ((TextView) login.findViewById(R.id.txtUsername)).setText(username);
        ((TextView) login.findViewById(R.id.txtPassword)).setText(password);
        ShadowDialog.reset();
        login.findViewById(R.id.btnLogin).performClick();
        Host.loopUntil(() -> login.isFinishing() || ShadowDialog.getLatestDialog() != null);
        return login;
    }

    @Test
    public void loginEmptyFieldSendsNothing() throws Exception {
        MockWebServer server = new MockWebServer();
        HttpService.API_URL = server.url("/").toString();
        // With the password empty the form must stop before any request; the mock server's request
        // count of 0 proves nothing was sent.
        login("alice", "");
        assertEquals("Please enter your username/password", dialogMessage());
        assertEquals(0, server.getRequestCount());
        server.shutdown();
    }

    @Test
    public void loginAnswersEachStatus() throws Exception {
        launch(null, null);
        login("alice", "nope");
        assertEquals("Invalid Username/Password", dialogMessage());

        LoginActivity locked = login("carol", "carol-pass");
        // The locked dialog ends with the number of devices the server counts for the account.
        assertTrue(dialogMessage().endsWith("Current Logged in Devices : 1"));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertBrowsed(locked, "/security-locked");

        LoginActivity expired = login("bob", "bob-pass");
        assertEquals("Your account has expired", dialogMessage());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertBrowsed(expired, "/shop");

        // A good login must finish the screen, save the username and password to preferences and
        // open the main screen.
        LoginActivity ok = login("alice", "alice-pass");
        assertTrue(ok.isFinishing());
        assertEquals("alice", SharedPreferenceHelper.getSharedPreferenceString(ok, "USERNAME", null));
        assertEquals("alice-pass", SharedPreferenceHelper.getSharedPreferenceString(ok, "PASSWORD", null));
        assertOpened(ok, MainActivity.class);
    }

    @Test
    public void loginRejectsNon200() throws Exception {
        MockWebServer server = new MockWebServer();
        // Status 500 with an OK body checks that the response code itself is tested, not just the
        // body.
        server.enqueue(new MockResponse().setResponseCode(500).setBody("{\"User\":{\"Status\":\"OK\"}}"));
        HttpService.API_URL = server.url("/").toString();
        login("alice", "alice-pass");
        assertEquals("Invalid server response", dialogMessage());
        server.shutdown();
    }

    @Test
    public void webActionsOpenSettingsUrls() throws Exception {
        Activity login = launch(null, null);
        // Each button must browse to its URL from the server's settings: the shop page and the
        // change-password page.
        login.findViewById(R.id.btnBuyAccount).performClick();
        assertBrowsed(login, "/shop");
        login.findViewById(R.id.txtForgetPassword).performClick();
        assertBrowsed(login, "/change-password");
    }

    @Test
    public void profileShowsAccountAndRenews() throws Exception {
        launch("alice", "alice-pass");
        Activity profile = Host.launch(ProfileActivity.class, new Intent());
        assertEquals("alice", ((TextView) profile.findViewById(R.id.txtUsername)).getText().toString());
        // Here remaining days shows the bare ExpireAt value, without the Days suffix that the
        // connected screen adds.
        assertEquals(StaticContext.User.getString("ExpireAt"), ((TextView) profile.findViewById(R.id.txtRemainingDays)).getText().toString());
        assertEquals("Premium", ((TextView) profile.findViewById(R.id.txtAccountGroup)).getText().toString());
        assertEquals("2026-01-10", ((TextView) profile.findViewById(R.id.txtFirstLogin)).getText().toString());
        assertEquals("2099-12-31", ((TextView) profile.findViewById(R.id.txtExpiryDate)).getText().toString());
        profile.findViewById(R.id.button).performClick();
        assertBrowsed(profile, "/shop");
    }
}
