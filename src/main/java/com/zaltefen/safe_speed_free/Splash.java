/*
 * Opens MainActivity at launch and finishes right away, so the back button does not return to this
 * screen.
 */
package com.zaltefen.safe_speed_free;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;

public class Splash extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
