/*
 * Builds the about screen entirely in code: one TextView with 48-pixel padding, showing the app
 * name, a space and the installed package's version name, is set as the whole content view.
 */
package com.veldeto.threealerts.threealerts;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/**
 * About screen: the app's name and version.
 */
public class AboutActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String version;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the version is empty and the text is the app name
            // followed by a trailing space.
            version = "";
        }
        TextView about = new TextView(this);
        about.setPadding(48, 48, 48, 48);
        about.setText(getString(R.string.app_name) + " " + version);
        setContentView(about);
    }
}
