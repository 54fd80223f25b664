/*
 * Shows the activity_rutor_link layout and does nothing else; it holds no state and handles no
 * input.
 */
package com.calsatix.rutorclient;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class RutorLinkActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rutor_link);
    }
}
