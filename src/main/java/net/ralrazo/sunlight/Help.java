package net.ralrazo.sunlight;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

/**
 * Explains the setup page in a few lines. Back closes it.
 */
public class Help extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
    }
}
