/*
 * An activity that only runs the base creation step and shows no layout of its own.
 */
package com.rensavio.Activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public final class DummyActivity extends AppCompatActivity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

    }
}
