/*
 * Signs the user in. After checking that both fields are filled, it sends an authenticate request
 * through the shared OkHttp client; on an HTTP 200 reply it parses the JSON, stores the "User"
 * object in StaticContext.User and acts on its "Status". "OK" and "FirstUse" save the credentials
 * and open MainActivity, while "Wrong", "Locked" and "Expired" each show a dialog. OkHttp runs its
 * callbacks on a background thread, so all view work is posted with runOnUiThread. The loading
 * overlay is shown when the callback is built and hidden again in each callback path.
 */
package com.rensavio.Activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.textfield.TextInputEditText;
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

public class LoginActivity extends AppCompatActivity {
    TextInputEditText mUsername;
    TextInputEditText mPassword;
    ProgressDialog    mProgressDialog;
    ConstraintLayout  mLoadingLayout;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // UI Stuffs
        setContentView(R.layout.activity_login);

        // Loading Layout
        mLoadingLayout = findViewById(R.id.loading);
        // The large Z value draws the loading overlay above every sibling view, so it covers the
        // form while a request is running.
        ViewCompat.setZ(mLoadingLayout, 99999.0f);
        mLoadingLayout.setVisibility(View.GONE);

        // Buttons & Input Controls
        TextView  mForgetPassword = findViewById(R.id.txtForgetPassword);
        Button    mLoginButton    = findViewById(R.id.btnLogin);
        Button    mBuyButton      = findViewById(R.id.btnBuyAccount);
        mUsername                 = findViewById(R.id.txtUsername);
        mPassword                 = findViewById(R.id.txtPassword);

        // Hook Login Button
        mLoginButton.setOnClickListener( (View) -> {
            String Username = mUsername.getText().toString();
            String Password = mPassword.getText().toString();

            // Only exactly empty fields are rejected; input made only of spaces passes and goes to
            // the server.
            if (Username.equals("") || Password.equals("")) {
                onError("Please enter your username/password");
                mUsername.requestFocus();
            } else {
                // Send Request
                HttpService.getHttpClient().newCall(HttpService.getAuthenticateRequest(HttpService.API_URL, Username, Password)).enqueue(onUserCallback());
            }
        });

        // Buy button
        mBuyButton.setOnClickListener( (View) -> HttpService.performAction(this, "ShopUrl") );

        // Forget Password
        mForgetPassword.setOnClickListener( (View) -> HttpService.performAction(this, "ChangePasswordUrl") );
    }

    private Callback onUserCallback() {
        showLoading();

        // return our callback
        return new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Hide Loading
                runOnUiThread(() -> {
                    hideLoading();
                    onError("Unable to connect to the server");
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // string() may read from the network, so the body is read here on the callback
                    // thread and only the finished String is passed to the UI thread.
                    String body = response.body().string();

                    // A non-200 status throws into the outer catch, which shows "Invalid server
                    // response"; the body is still read first either way.
                    if (response.code() != 200)
                        throw new Exception();

                    runOnUiThread(() -> {
                        try {
                            // Hide Loading
                            hideLoading();

                            JSONObject data = new JSONObject(body);

                            // A reply without a "User" object is treated as a failed login.
                            if (data.has("User")) {
                                StaticContext.User = data.getJSONObject("User");

                                // getString throws when "Status" is missing, which ends in
                                // "Invalid server data"; a status not listed here does nothing
                                // beyond hiding the overlay.
                                switch (StaticContext.User.getString("Status")) {
                                    case "OK":
                                    case "FirstUse":
                                        // Set the username & password
                                        SharedPreferenceHelper.setLoggedIn(LoginActivity.this, mUsername.getText().toString(), mPassword.getText().toString());

                                        // Redirect
                                        showMainActivity();
                                        break;
                                    case "Wrong":
                                        onError("Invalid Username/Password");
                                        break;
                                    case "Locked":
                                        // The lock message shows the "Devices" count, and the
                                        // Unlock button opens the address named by
                                        // "SecurityLocked".
                                        DialogTools.showError(LoginActivity.this, "Your account has been locked for security reasons.\nCurrent Logged in Devices : " + StaticContext.User.getInt("Devices"), "Unlock", (dialogInterface, which) -> { HttpService.performAction(LoginActivity.this, "SecurityLocked"); }, true);
                                        break;
                                    case "Expired":
                                        // Recharge opens the shop address; Cancel only closes the
                                        // dialog.
                                        DialogTools.showMessage(LoginActivity.this, "Your account has expired", null, "Recharge", (dialogInterface, which) -> HttpService.performAction(LoginActivity.this, "ShopUrl"), "Cancel", (dialogInterface, which) -> dialogInterface.dismiss(), false);
                                        break;
                                }
                            } else {
                                // onError
                                onError("Invalid Username/Password");
                                mUsername.requestFocus();
                            }
                        } catch (Exception ex) {
                            // Catches invalid JSON and missing or wrongly typed fields inside
                            // "User".
                            onError("Invalid server data");
                        }
                    });
                } catch (Exception ex) {
                    runOnUiThread(() -> {
                        // Hide Loading
                        hideLoading();

                        onError("Invalid server response");
                    });
                }
            }
        };
    }

    private void showMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        // Clears any activities above MainActivity; finish then removes the login screen from the
        // back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

        // close this activity
        finish();
    }

    private void onError(String error) {
        DialogTools.showError(this, error, true);
    }

    private void showLoading() {
        mLoadingLayout.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        mLoadingLayout.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Hides the overlay in case a request was still running when the activity was destroyed.
        hideLoading();
        mProgressDialog = null;
    }
}
