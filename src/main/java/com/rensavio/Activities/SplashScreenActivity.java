/*
 * Authenticates the stored credentials against HttpService.API_URL at startup and routes the user
 * by the reply. downloadData enqueues the request, and the callback reads the body on the worker
 * thread. On the UI thread it stores the "Services", "User" and "Settings" objects into
 * StaticContext for the other screens and picks the next screen from User.Status. Failures show a
 * dialog whose Retry button calls downloadData again, so each retry sends a fresh request.
 */
package com.rensavio.Activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.rensavio.R;
import com.rensavio.StaticContext;
import com.rensavio.Utils.DialogTools;
import com.rensavio.Utils.HttpService;
import com.rensavio.Utils.SharedPreferenceHelper;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class SplashScreenActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        downloadData();

    }

    void downloadData(){
        // Both fall back to an empty string when nothing is saved, so a first launch still sends a
        // request.
        String username = SharedPreferenceHelper.getSharedPreferenceString(this, "USERNAME", "");
        String password = SharedPreferenceHelper.getSharedPreferenceString(this, "PASSWORD", "");

        HttpService.getHttpClient().newCall(HttpService.getAuthenticateRequest(HttpService.API_URL, username, password)).enqueue(getServerDataCallback());
    }

    private void showExpired() {
        // After the shop action runs, the user is sent to the login screen rather than the main
        // one.
        DialogTools.showMessage(SplashScreenActivity.this, "Your account has expired!", "Account Error", "Recharge", (dialog, which) -> {
            HttpService.performAction(SplashScreenActivity.this, "ShopUrl");
            dialog.dismiss();
            showLoginActivity();
        }, false);

    }
    private Callback getServerDataCallback() {
        return new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                runOnUiThread(() -> DialogTools.showError(SplashScreenActivity.this, "Unable to connect to the server", "Retry", (dialog, which) -> downloadData(), "Cancel", (dialog, which) -> {
                    dialog.dismiss();
                    finish();
                }, false));
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                try {
                    // Reading the body can throw, for example on a dropped connection, and the
                    // outer catch reports that as invalid data; JSON problems are caught
                    // separately inside the UI-thread block.
                    String json = response.body().string();
                    runOnUiThread(() -> {
                        try {
                            JSONObject authData = new JSONObject(json);
                            // These are assigned one by one, so if "User" is missing, the new
                            // Services object has already replaced the old one before the parse
                            // error dialog appears.
                            StaticContext.Services = authData.getJSONObject("Services");
                            StaticContext.User = authData.getJSONObject("User");
                            StaticContext.Settings = authData.getJSONObject("Settings");
                            if (StaticContext.User.has("Status")) {
                                String userStatus = StaticContext.User.getString("Status");
                                // A status outside these five values matches no case, so no screen
                                // is opened and the splash stays visible.
                                switch (userStatus) {
                                    case "Locked":
                                    case "Wrong":
                                        showLoginActivity();
                                        break;
                                    case "FirstUse":
                                    case "OK":
                                        showMainActivity();
                                        break;
                                    case "Expired":
                                        showExpired();
                                        break;
                                }
                            } else {
                                // A User object without a Status field is treated like rejected
                                // credentials.
                                showLoginActivity();
                            }
                        } catch (Exception exception) {
                            DialogTools.showError(SplashScreenActivity.this, "Unable to parse server data!", "Retry", (dialog, which) -> downloadData(), "Exit", (dialog, which) -> {
                                dialog.dismiss();
                                finish();
                            }, false);
                        }
                    });

                } catch (Exception exception) {
                    runOnUiThread(() -> DialogTools.showError(SplashScreenActivity.this, "Invalid server data!", "Retry", (dialog, which) -> downloadData(), "Exit", (dialog, which) -> {
                        dialog.dismiss();
                        finish();
                    }, false));
                }
            }
        };
    }

    private void showMainActivity() {
        Intent intent = new Intent(SplashScreenActivity.this, MainActivity.class);
        // Clearing the task removes the splash and anything below it from the back stack, so Back
        // from the next screen does not return here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    private void showLoginActivity() {
        Intent intent = new Intent(SplashScreenActivity.this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

}
