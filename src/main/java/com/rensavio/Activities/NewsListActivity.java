/*
 * Shows a list of news items fetched as a JSON array from the "NewsAPI" address in
 * StaticContext.Settings. onCreate shows a loading overlay and enqueues the request on the OkHttp
 * client. The callback parses the body and hands the array to bindRecycler on the UI thread, which
 * hides the overlay, fills the list and opens ReadNewsActivity with the tapped item's URL and
 * header. A network, parse or missing-setting failure closes the screen.
 */
package com.rensavio.Activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rensavio.Adapters.NewsAdapter;
import com.rensavio.R;
import com.rensavio.StaticContext;
import com.rensavio.Utils.HttpService;
import com.rensavio.Utils.SharedPreferenceHelper;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class NewsListActivity extends AppCompatActivity {

    ConstraintLayout constraintLayout;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its fonts to views inflated by this
        // activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_list);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        constraintLayout = findViewById(R.id.loading);
        // A very high elevation keeps the loading overlay drawn above every sibling in the layout
        // until bindRecycler hides it.
        ViewCompat.setZ(constraintLayout, 99999.0F);
        constraintLayout.setVisibility(View.VISIBLE);
        toolbar.setNavigationOnClickListener(v -> finish());
        try {
            // getString throws JSONException when Settings has no "NewsAPI" key, which is caught
            // below and ends the activity before any request is sent.
            HttpService.getHttpClientClearText().newCall(new Request.Builder().url(StaticContext.Settings.getString("NewsAPI")).build()).enqueue(new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    runOnUiThread(NewsListActivity.this::finish);
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                    try {
                        JSONArray news = new JSONArray(response.body().string());
                        // The array is parsed on OkHttp's worker thread, but views may only be
                        // touched on the UI thread, hence runOnUiThread.
                        runOnUiThread(() -> bindRecycler(news));
                    } catch (Exception exception)
                    {
                        runOnUiThread(NewsListActivity.this::finish);
                    }

                }
            });
        } catch (JSONException e) {

            finish();
        }
    }

    void bindRecycler(JSONArray news)
    {
        RecyclerView recycler = findViewById(R.id.rcNews);
        constraintLayout.setVisibility(View.GONE);
        NewsAdapter newsAdapter = new NewsAdapter(this, news);
        recycler.setAdapter(newsAdapter);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        newsAdapter.setCallback((url, header) -> {
            Intent intent = new Intent(NewsListActivity.this, ReadNewsActivity.class);
            intent.putExtra("Url", url);
            intent.putExtra("Header", header);
            startActivity(intent);
        });

        // The first element's id is stored as the latest news ID; an empty array or a first
        // element without an integer "id" throws here, and the store is skipped without any error
        // shown.
        try {
            SharedPreferenceHelper.setLatestNewsID(this, news.getJSONObject(0).getInt("id"));
        } catch (Exception e)
        {

        }

    }

}
