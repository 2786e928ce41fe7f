/*
 * Unit checks under Robolectric with no server. They cover random service and server choice over a
 * hand-set StaticContext.Services, the elapsed connection time computed from a stored start time,
 * and a server row's signal icon and selection mark. Each test sets the static StaticContext
 * fields it reads itself.
 */
package com.rensavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.ContextThemeWrapper;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.rensavio.Adapters.CountriesAdapter;
import com.rensavio.Entity.Server;
import com.rensavio.Utils.SharedPreferenceHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that choosing and showing a server rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void randomChoiceSkipsSocksAndMissingServers() throws Exception {
        // A socks service, a normal one and one with an empty list, so that skipping by name can
        // be told apart from skipping by emptiness.
        StaticContext.Services = new JSONObject("{\"Kimia Socks\": [{\"id\": 9}], \"Cisco\": [{\"id\": 1}], \"Empty\": []}");
        // Repeated twenty times because the choice is random; no draw may return the socks
        // service.
        for (int i = 0; i < 20; i++)
            assertFalse(StaticContext.RandomizeService().equals("Kimia Socks"));
        // Lookup by name is case-sensitive: lower-case cisco is not found.
        assertFalse(StaticContext.ServiceIsAvailable("cisco"));
        // -1 means no server, both for an empty list and for a service that is not there.
        assertEquals(-1, StaticContext.RandomizeServer("Empty"));
        assertEquals(-1, StaticContext.RandomizeServer("Gone"));
        // Index 2 is past Cisco's single server, which must give null.
        assertNull(StaticContext.GetServer("Cisco", 2));

        // With only the socks service left there is nothing to choose, and the empty string comes
        // back.
        StaticContext.Services = new JSONObject("{\"Kimia Socks\": [{\"id\": 9}]}");
        assertEquals("", StaticContext.RandomizeService());
    }

    @Test
    public void connectionTimeCountsPastADay() {
        // Start time 25 h 2 min 5 s ago: (25*60+2)*60+5 = 90125 s, times 1000 as long
        // milliseconds. The result must count hours past 24 rather than wrap to 01.
        long ago = System.currentTimeMillis() - ((25 * 60 + 2) * 60 + 5) * 1000L;
        // Written as a local-time string under CONNECTION_TIME; Locale.ROOT keeps the digits
        // ASCII.
        SharedPreferenceHelper.setSharedPreferenceString(RuntimeEnvironment.getApplication(), "CONNECTION_TIME",
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date(ago)));
        // the seconds may read one higher by the clock's sub-second phase; hours and minutes cannot move
        assertEquals("25:02:", SharedPreferenceHelper.getConnectionTime(RuntimeEnvironment.getApplication()).substring(0, 6));
    }

    @Test
    public void serverRowShowsLatencyAndChoice() {
        // The icon is chosen by latency: -1 gives no signal, 139 full, 140 medium and 180 low, so
        // 140 already falls below the full-signal range.
        int[] latencies = { -1, 139, 140, 180 };
        int[] icons = { R.drawable.ic_no_signal, R.drawable.ic_full_signal, R.drawable.ic_medium_signal, R.drawable.ic_low_signal };
        List<Server> servers = new ArrayList<>();
        for (int i = 0; i < latencies.length; i++) {
            Server server = new Server();
            server.id = i;
            server.flag = "DE";
            server.latency = latencies[i];
            servers.add(server);
        }
        // Ids equal the list indices, so selecting server 2 means only row 2's radio button may be
        // checked.
        StaticContext.SelectedServer = 2;
        CountriesAdapter adapter = new CountriesAdapter(RuntimeEnvironment.getApplication(), servers);
        FrameLayout parent = new FrameLayout(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme));
        for (int i = 0; i < latencies.length; i++) {
            // A fresh holder for each row, so no state carries over between binds.
            CountriesAdapter.CountriesViewHolder holder = adapter.onCreateViewHolder(parent, 0);
            adapter.onBindViewHolder(holder, i);
            ImageView signal = holder.itemView.findViewById(R.id.img_signal);
            assertEquals(icons[i], shadowOf(signal.getDrawable()).getCreatedFromResId());
            assertEquals(i == 2, ((RadioButton) holder.itemView.findViewById(R.id.rd_checked)).isChecked());
        }
    }
}
