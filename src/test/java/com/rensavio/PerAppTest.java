/*
 * Checks the per-app screen, which chooses the apps that go through the tunnel. Before each test,
 * four packages are registered with Robolectric's package manager, one of them flagged as a system
 * app. The helpers read the RecyclerView's rows for their names and check states. The tests
 * confirm that choices survive relaunching the screen, that check-all and uncheck-all persist, and
 * that an unchecked app reaches the tunnel builder's disallowed list.
 */
package com.rensavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rensavio.Activities.PerAppActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import stubs.Host;
import stubs.ShadowVpnServiceBuilder;

public class PerAppTest extends AppTest {

    @Before
    public void installApps() {
        install("org.example.zeta", "Zeta", 0);
        install("org.example.mail", "Mail", 0);
        install("org.example.alpha", "alpha", 0);
        install("org.example.systemui", "System UI", ApplicationInfo.FLAG_SYSTEM);
    }

    /**
     * nonLocalizedLabel gives the label without a string resource; FLAG_SYSTEM in flags is what
     * marks the app to be left out of the list.
     */
    private static void install(String packageName, String label, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        shadowOf(Host.app().getPackageManager()).installPackage(info);
    }

    /** The screen's rows in the order shown, once they are there. */
    private static List<View> rows(Activity screen) throws Exception {
        // Rows exist only after the adapter fills, so it waits for at least one child. Only
        // attached children are read, so every row must fit on screen for the lists to be
        // complete.
        RecyclerView recycler = screen.findViewById(R.id.recycler_apps);
        Host.loopUntil(() -> recycler.getChildCount() > 0);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++)
            rows.add(recycler.getChildAt(i));
        return rows;
    }

    private static List<String> names(Activity screen) throws Exception {
        List<String> names = new ArrayList<>();
        for (View row : rows(screen))
            names.add(((TextView) row.findViewById(R.id.txtAppName)).getText().toString());
        return names;
    }

    /**
     * Names of the rows whose check box is ticked, in display order.
     */
    private static List<String> checked(Activity screen) throws Exception {
        List<String> checked = new ArrayList<>();
        for (View row : rows(screen)) {
            if (((CheckBox) row.findViewById(R.id.chkApp)).isChecked())
                checked.add(((TextView) row.findViewById(R.id.txtAppName)).getText().toString());
        }
        return checked;
    }

    /**
     * The expected order is alpha, Mail, Rensavio VPN, Zeta, which puts lower-case alpha first, so
     * the list is sorted by name without regard to case.
     */
    @Test
    public void listsUserAppsByName() throws Exception {
        // the app itself is a user app too; the system app is left out
        assertEquals(Arrays.asList("alpha", "Mail", "Rensavio VPN", "Zeta"), names(Host.launch(PerAppActivity.class, null)));
    }

    @Test
    public void choicesAreKept() throws Exception {
        Activity screen = Host.launch(PerAppActivity.class, null);
        // Called only to wait until the list is filled before clicking.
        rows(screen);
        // Clicking Mail unticks it, so a freshly launched screen must show every other app ticked;
        // choices are stored, not just held in the activity.
        clickRow(screen, "Mail");
        List<String> all = names(screen);
        List<String> others = new ArrayList<>(all);
        others.remove("Mail");
        assertEquals(others, checked(Host.launch(PerAppActivity.class, null)));

        // Menu actions taken on the first screen must also persist, which is checked through new
        // launches.
        shadowOf(screen).clickMenuItem(R.id.nav_checkall);
        assertEquals(all, checked(Host.launch(PerAppActivity.class, null)));
        shadowOf(screen).clickMenuItem(R.id.nav_uncheckall);
        assertTrue(checked(Host.launch(PerAppActivity.class, null)).isEmpty());
    }

    @Test
    public void uncheckedAppIsLeftOutOfTheTunnel() throws Exception {
        Activity screen = Host.launch(PerAppActivity.class, null);
        rows(screen);
        // Mail is unticked before the Stunnel backend connects, so the tunnel builder must be told
        // to disallow it.
        clickRow(screen, "Mail");
        Activity connected = connect("Stunnel");
        Host.loopUntil(() -> ShadowVpnServiceBuilder.tunnel != null);
        assertTrue(ShadowVpnServiceBuilder.disallowedApplications.contains("org.example.mail"));
        // The app's own package must also be kept out of the tunnel, while zeta, still ticked,
        // must not be.
        assertTrue(ShadowVpnServiceBuilder.disallowedApplications.contains(Host.app().getPackageName()));
        assertFalse(ShadowVpnServiceBuilder.disallowedApplications.contains("org.example.zeta"));
        connected.findViewById(R.id.btnDisconnect).performClick();
    }
}
