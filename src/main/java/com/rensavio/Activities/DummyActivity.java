package com.rensavio.Activities;

import android.os.Bundle;

import d.e_2;

public final class DummyActivity extends e_2 {

    /**
     * Adds nothing beyond the superclass; no content view is set here.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

    }
}
