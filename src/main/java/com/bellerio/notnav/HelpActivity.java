package com.bellerio.notnav;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows the help text, started from the main screen's Help menu item.
 */
public class HelpActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);
    }
}
