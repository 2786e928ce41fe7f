/*
 * Lists installed applications in a checkable list whose items the menu can check or uncheck all
 * at once. onCreate shows a blocking indeterminate dialog and loads the package list on a
 * background thread. It sorts the list by app name ignoring case, then on the UI thread creates
 * the PerAppAdapter, attaches it and dismisses the dialog. The menu handlers act only once that
 * adapter exists, and onDestroy dismisses the dialog if the activity closes while loading.
 */
package com.rensavio.Activities;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rensavio.Adapters.PerAppAdapter;
import com.rensavio.Entity.InstalledPackage;
import com.rensavio.R;
import com.rensavio.Utils.PerAppTools;

import java.util.Collections;
import java.util.List;

public class PerAppActivity extends AppCompatActivity {

    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private PerAppAdapter mRecyclerViewAdapter;
    private ProgressDialog mLoadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_per_app);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Add navigation listener callback
        toolbar.setNavigationOnClickListener(v -> finish());

        // Find recycler view
        mRecyclerView = findViewById(R.id.recycler_apps);

        // Create layout manager
        mLayoutManager = new LinearLayoutManager(this);

        // Assign layout manager
        mRecyclerView.setLayoutManager(mLayoutManager);
        // Fixed size tells the RecyclerView that item changes do not alter its own size, so it can
        // skip re-measuring itself.
        mRecyclerView.setHasFixedSize(true);

        // Create loading dialog
        mLoadingDialog = new ProgressDialog(this, R.style.VPNApplicationProgress);

        // Set loading dialog properties
        mLoadingDialog.setTitle("Retrieving");
        mLoadingDialog.setMessage("Retrieving installed applications");
        // Non-cancelable so the user cannot interact with the empty list before the adapter is
        // attached.
        mLoadingDialog.setCancelable(false);
        mLoadingDialog.setIndeterminate(true);

        // Show progress
        mLoadingDialog.show();

        AsyncTask.execute(() -> {
            // Get list of installed packages
            List<InstalledPackage> installedPackages = PerAppTools.getInstalledApps(PerAppActivity.this, false);
            // Case-insensitive ordering puts "apple" before "Banana", which a plain compareTo
            // would reverse because uppercase letters sort first.
            Collections.sort(installedPackages, (n1, n2) -> n1.appname.compareToIgnoreCase(n2.appname));

            // Create adapter
            runOnUiThread(() -> {

                mRecyclerViewAdapter = new PerAppAdapter(PerAppActivity.this, installedPackages);
                mRecyclerView.setAdapter(mRecyclerViewAdapter);

                // Hide dialog
                mLoadingDialog.dismiss();
            });
        });


    }

    /**
     * Dismissing a still-showing dialog before the window goes away avoids Android's leaked window
     * error when the activity closes during loading.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Hide loading dialog
        if (mLoadingDialog.isShowing())
            mLoadingDialog.dismiss();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.per_app_menu, menu);
        return true;
    }

    /**
     * mRecyclerViewAdapter stays null until the background load posts its result, so the null
     * checks below ignore menu taps made while the list is still loading.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Get id of selected menu item
        int id = item.getItemId();

        // Check each item
        if (id == R.id.nav_checkall) {
            // Check all items

            if (mRecyclerViewAdapter != null)
                mRecyclerViewAdapter.checkAll();
        } else if (id == R.id.nav_uncheckall) {
            // Uncheck all items

            if (mRecyclerViewAdapter != null)
                mRecyclerViewAdapter.uncheckAll();
        }

        return super.onOptionsItemSelected(item);
    }

}
