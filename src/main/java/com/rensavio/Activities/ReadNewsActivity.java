package com.rensavio.Activities;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;

import com.squareup.picasso.Picasso;
import com.rensavio.R;
import com.rensavio.Utils.HttpService;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Shows the post at the "Url" extra under the "Header" image. The screen closes itself if the
 * request or the parsing fails.
 */
public class ReadNewsActivity extends AppCompatActivity {

    ConstraintLayout constraintLayout;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_read_news);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());
        constraintLayout = findViewById(R.id.loading);
        ViewCompat.setZ(constraintLayout, 99999.0F);
        constraintLayout.setVisibility(View.VISIBLE);

        // An empty header or a failed download shows the placeholder.
        ImageView header = findViewById(R.id.imgHeader);
        String headerUrl = getIntent().getStringExtra("Header");
        if (headerUrl == null || headerUrl.isEmpty())
            header.setImageResource(R.drawable.placeholder);
        else
            Picasso.get().load(headerUrl).placeholder(R.drawable.placeholder).error(R.drawable.placeholder).into(header);

        try {
            HttpService.getHttpClientClearText().newCall(new Request.Builder().url(getIntent().getStringExtra("Url")).build()).enqueue(new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    runOnUiThread(ReadNewsActivity.this::finish);
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) {
                    try {
                        JSONObject post = new JSONObject(response.body().string());
                        String title = post.getJSONObject("title").getString("rendered");
                        String content = post.getJSONObject("content").getString("rendered");
                        runOnUiThread(() -> {
                            ((TextView)findViewById(R.id.txtTitle)).setText(Html.fromHtml(title));
                            ((TextView)findViewById(R.id.txtContent)).setText(Html.fromHtml(content));
                            constraintLayout.setVisibility(View.GONE);
                        });
                    } catch (Exception exception) {
                        runOnUiThread(ReadNewsActivity.this::finish);
                    }
                }
            });
        } catch (Exception e) {
            // A missing or malformed Url
            finish();
        }
    }
}
