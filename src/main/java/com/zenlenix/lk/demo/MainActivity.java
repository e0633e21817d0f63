package com.zenlenix.lk.demo;

import android.app.Activity;
import android.os.Bundle;

/**
 * R here is this package's own R class, since none is imported.
 */
public class MainActivity extends Activity {
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
    }
}
