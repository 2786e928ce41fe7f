package com.rensavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.rensavio.Activities.ConnectedActivity;
import com.rensavio.Activities.MainActivity;
import com.rensavio.Activities.SplashScreenActivity;
import com.rensavio.Utils.HttpService;
import com.rensavio.Utils.SharedPreferenceHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.ApiServer;
import stubs.Host;

/** The app as the launcher starts it, against the API server stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected ApiServer api;

    @Before
    public void startServer() throws Exception {
        api = new ApiServer();
        HttpService.API_URL = api.url("/api/authenticate");
        Host.boot();
    }

    @After
    public void stopServer() throws Exception {
        api.stop();
    }

    /** Saves the credentials and lets the splash sign in and route. */
    protected Activity launch(String username, String password) throws Exception {
        if (username != null)
            SharedPreferenceHelper.setLoggedIn(Host.app(), username, password);
        ShadowDialog.reset();
        Activity splash = Host.launch(SplashScreenActivity.class, new Intent());
        Host.loopUntil(() -> splash.isFinishing() || ShadowDialog.getLatestDialog() != null);
        return splash.isFinishing() ? Host.next(splash) : splash;
    }

    /** Signs in, picks the service on the connect page and connects. */
    protected Activity connect(String service) throws Exception {
        launch("alice", "alice-pass");
        SharedPreferenceHelper.setCurrentService(Host.app(), service);
        Activity main = Host.launch(MainActivity.class, null);
        main.findViewById(R.id.btnConnect).performClick();
        Host.consent(main);
        Host.startServices();
        Activity connected = Host.next(main);
        assertTrue(connected instanceof ConnectedActivity);
        return connected;
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    protected static void clickDialog(int which) {
        dialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String dialogMessage() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    protected static void assertOpened(Activity activity, Class<?> screen) {
        assertEquals(screen.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    protected void assertBrowsed(Activity activity, String path) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(api.url(path), intent.getDataString());
    }

    /** The shown view whose text is the given one, or null. */
    protected static View find(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString()))
            return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** Clicks the list row that shows the text. */
    protected static void clickRow(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        while (!(view.getParent() instanceof androidx.recyclerview.widget.RecyclerView))
            view = (View) view.getParent();
        view.performClick();
    }
}
