package com.rensavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.rensavio.Activities.LoginActivity;
import com.rensavio.Activities.MainActivity;
import com.rensavio.Activities.NewsListActivity;
import com.rensavio.Activities.PerAppActivity;
import com.rensavio.Activities.ProfileActivity;
import com.rensavio.Activities.SelectCountryActivity;
import com.rensavio.Activities.SelectServiceActivity;
import com.rensavio.Utils.SharedPreferenceHelper;

import org.junit.Test;

import stubs.Host;

public class ConnectPageTest extends AppTest {

    @Test
    public void pageKeepsAValidChoiceAndReplacesAMissingOne() throws Exception {
        SharedPreferenceHelper.setCurrentService(Host.app(), "Gone");
        SharedPreferenceHelper.setSelectedServer(Host.app(), 99);
        Activity main = launch("alice", "alice-pass");
        String service = SharedPreferenceHelper.getCurrentService(main);
        assertTrue(StaticContext.ServerIsAvailable(service, SharedPreferenceHelper.getSelectedServer(main)));
        assertEquals(service, text(main, R.id.txtCurrentService));
        assertEquals(SharedPreferenceHelper.getSelectedCountry(main), text(main, R.id.txtSelectedServer));
        assertNotEquals("", SharedPreferenceHelper.getSelectedFlag(main));
        assertNotNull(((ImageView) main.findViewById(R.id.imgFlag)).getDrawable());

        SharedPreferenceHelper.setCurrentService(main, "OpenVPN");
        SharedPreferenceHelper.setSelectedServer(main, 4);
        main = Host.launch(MainActivity.class, null);
        assertEquals("OpenVPN", text(main, R.id.txtCurrentService));
        assertEquals("France", text(main, R.id.txtSelectedServer));
        assertEquals("FR", SharedPreferenceHelper.getSelectedFlag(main));
    }

    /** Opens the chooser from the page, clicks the row and hands the result back to the page. */
    private Activity choose(Activity main, int view, String row) throws Exception {
        main.findViewById(view).performClick();
        Activity chooser = Host.next(main);
        Host.loopUntil(() -> find(chooser.getWindow().getDecorView(), row) != null);
        clickRow(chooser, row);
        assertTrue(chooser.isFinishing());
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, shadowOf(chooser).getResultCode(), null);
        return chooser;
    }

    @Test
    public void choosingServiceThenServerUpdatesThePage() throws Exception {
        Activity main = launch("alice", "alice-pass");
        assertTrue(choose(main, R.id.txtCurrentService, "Cisco") instanceof SelectServiceActivity);
        assertEquals("Cisco", text(main, R.id.txtCurrentService));

        Activity countries = choose(main, R.id.layoutServer, "Netherlands");
        assertTrue(countries instanceof SelectCountryActivity);
        assertEquals("Netherlands", text(main, R.id.txtSelectedServer));
        assertEquals("NL", SharedPreferenceHelper.getSelectedFlag(main));
        assertEquals(2, SharedPreferenceHelper.getSelectedServer(main));

        // the list marks the chosen server; the ping of the stand-in's local endpoint gives full signal
        main.findViewById(R.id.layoutServer).performClick();
        Activity again = Host.next(main);
        Host.loopUntil(() -> find(again.getWindow().getDecorView(), "Netherlands") != null);
        for (String name : new String[] { "Germany", "Netherlands" }) {
            android.view.View row = (android.view.View) find(again.getWindow().getDecorView(), name).getParent();
            assertEquals(name.equals("Netherlands"), ((RadioButton) row.findViewById(R.id.rd_checked)).isChecked());
            ImageView signal = row.findViewById(R.id.img_signal);
            Host.loopUntil(() -> shadowOf(signal.getDrawable()).getCreatedFromResId() == R.drawable.ic_full_signal);
        }
        // the pings' threads end once the pings are done
        Host.loopUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().matches("pool-\\d+-thread-\\d+")));
    }

    @Test
    public void menuOpensScreensAndLogsOut() throws Exception {
        Activity main = launch("alice", "alice-pass");
        shadowOf(main).clickMenuItem(R.id.nav_news);
        assertOpened(main, NewsListActivity.class);
        shadowOf(main).clickMenuItem(R.id.nav_profile);
        assertOpened(main, ProfileActivity.class);
        shadowOf(main).clickMenuItem(R.id.nav_per_app);
        assertOpened(main, PerAppActivity.class);
        shadowOf(main).clickMenuItem(R.id.nav_logout);
        assertFalse(SharedPreferenceHelper.isLoggedIn(main));
        assertOpened(main, LoginActivity.class);
    }
}
