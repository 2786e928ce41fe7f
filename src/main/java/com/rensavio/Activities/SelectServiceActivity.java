/*
 * Lists each key of StaticContext.Services as a selectable service name. Choosing one stores it as
 * the current service in shared preferences, then returns RESULT_OK and closes;
 * SelectCountryActivity later reads that value to pick the service's server array.
 */
package com.rensavio.Activities;

import android.os.Bundle;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rensavio.Adapters.ServicesAdapter;
import com.rensavio.R;
import com.rensavio.StaticContext;
import com.rensavio.Utils.SharedPreferenceHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SelectServiceActivity extends AppCompatActivity {

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setResult(RESULT_CANCELED);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_service);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        RecyclerView recyclerView = findViewById(R.id.rc_services);
        // Only the keys are taken; the server arrays under them are left for
        // SelectCountryActivity, and an empty Services object gives an empty list.
        Iterator<String> servicesIterator = StaticContext.Services.keys();
        List<String> servicesList = new ArrayList<>();
        while (servicesIterator.hasNext())
            servicesList.add(servicesIterator.next());
        ServicesAdapter servicesAdapter = new ServicesAdapter(servicesList);
        recyclerView.setAdapter(servicesAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The name passed back is the tapped key itself, so it matches a key in
        // StaticContext.Services exactly.
        servicesAdapter.setOnItemClick(serviceName -> {
            SharedPreferenceHelper.setCurrentService(SelectServiceActivity.this, serviceName);
            setResult(RESULT_OK);
            finish();
        });
    }
}
