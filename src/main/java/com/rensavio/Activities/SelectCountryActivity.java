/*
 * Lets the user pick a server for the service currently stored in shared preferences. onCreate
 * turns that service's JSON array in StaticContext.Services into Server objects and shows them. It
 * pings each address on a pool of ten threads, refreshing the list as each latency arrives.
 * Tapping a server saves its id in both StaticContext.SelectedServer and preferences, returns
 * RESULT_OK and closes.
 */
package com.rensavio.Activities;

import android.os.Bundle;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rensavio.Adapters.CountriesAdapter;
import com.rensavio.Entity.Server;
import com.rensavio.R;
import com.rensavio.StaticContext;
import com.rensavio.Utils.PingTools;
import com.rensavio.Utils.SharedPreferenceHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;

public class SelectCountryActivity extends AppCompatActivity {

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setResult(RESULT_CANCELED);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_country);
        // Setting both dimensions to match-parent makes the window fill the screen regardless of
        // the size the theme would give it.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        RecyclerView recyclerView = findViewById(R.id.rc_countries);
        String service = SharedPreferenceHelper.getCurrentService(this);

        // A missing service key or a server lacking any field throws JSONException, so no adapter
        // is attached and the list stays empty.
        try {
            JSONArray services = StaticContext.Services.getJSONArray(service);
            List<Server> serverList = new ArrayList<>();
            for (int i = 0; i < services.length(); i++) {
                Server server = new Server();
                server.id = services.getJSONObject(i).getInt("id");
                server.address = services.getJSONObject(i).getString("Address");
                server.flag = services.getJSONObject(i).getString("Flag");
                server.countryName = services.getJSONObject(i).getString("ServerName");
                serverList.add(server);
            }
            CountriesAdapter countriesAdapter = new CountriesAdapter(this, serverList);
            recyclerView.setAdapter(countriesAdapter);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            // At most ten pings run at once; with 25 servers the other 15 wait in the queue.
            ExecutorService executorService = Executors.newFixedThreadPool(10);
            for (Server server : serverList) {
                executorService.submit(() -> {
                    String address = server.address;
                    if (address.contains(":"))
                        address = address.split(":")[0];
                    server.latency = (new PingTools(address)).ping();
                    // Latency is written from a pool thread, so each finished ping rebinds the
                    // whole list on the UI thread.
                    runOnUiThread(countriesAdapter::notifyDataSetChanged);
                });
            }
            // The pings already submitted still run; the threads end when they are done.
            executorService.shutdown();
            countriesAdapter.setOnCallback(server -> {
                StaticContext.SelectedServer = server.id;
                SharedPreferenceHelper.setSelectedServer(this, server.id);
                countriesAdapter.notifyDataSetChanged();
                setResult(RESULT_OK);
                finish();

            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
