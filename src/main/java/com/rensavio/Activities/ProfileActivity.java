/*
 * Displays the signed-in account's details: the stored username from shared preferences, and the
 * remaining days, group, first login and expiry date from the StaticContext.User JSON object. Its
 * button runs the "ShopUrl" action through HttpService.
 */
package com.rensavio.Activities;

import android.content.Context;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.rensavio.R;
import com.rensavio.StaticContext;
import com.rensavio.Utils.HttpService;
import com.rensavio.Utils.SharedPreferenceHelper;

import org.json.JSONException;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ProfileActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());
        TextView txtRemainingDays = findViewById(R.id.txtRemainingDays);
        TextView txtUsername = findViewById(R.id.txtUsername);
        TextView txtGroupname = findViewById(R.id.txtAccountGroup);
        TextView txtFirstLogin = findViewById(R.id.txtFirstLogin);
        TextView txtExpiryDate = findViewById(R.id.txtExpiryDate);
        Button buttonRenew = findViewById(R.id.button);
        buttonRenew.setOnClickListener(v -> HttpService.performAction(ProfileActivity.this, "ShopUrl"));
        txtUsername.setText(SharedPreferenceHelper.getSharedPreferenceString(this, "USERNAME", ""));
        // The fields are filled in order, so a missing key stops at that line and leaves it and
        // every later field showing its layout text; a missing "GroupName", for example, still
        // shows the remaining days.
        try {
            // ExpireAt must hold a number; org.json's getInt also accepts a numeric string such as
            // "30".
            txtRemainingDays.setText(String.valueOf(StaticContext.User.getInt("ExpireAt")));
            txtGroupname.setText(StaticContext.User.getString("GroupName"));
            txtFirstLogin.setText(StaticContext.User.getString("FirstLogin"));
            txtExpiryDate.setText(StaticContext.User.getString("ExpiryDate"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
