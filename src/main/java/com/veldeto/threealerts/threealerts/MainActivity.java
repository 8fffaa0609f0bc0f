/*
 * Hosts the main screen: a navigation drawer that swaps fragments into fragments_content or opens
 * other activities. When Google Play services are available, it builds a sign-in client and fills
 * the drawer header from a silent sign-in. On each creation it makes sure a random user id exists
 * in preferences and saves the device's current GMT offset string there. JobSchedulerService later
 * reads that user id as the owner.
 */
package com.veldeto.threealerts.threealerts;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        GoogleApiClient.OnConnectionFailedListener{
    private GoogleApiClient googleApiClient;
    private NavigationView navigationView;
    /**
     * Kept so that onStart uses googleApiClient only when it was built. When Play services are
     * missing, the client stays null.
     */
    private int availability;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        availability = googleApiAvailability.isGooglePlayServicesAvailable(this);
        if(availability == ConnectionResult.SUCCESS) {
            GoogleSignInOptions gso =
                    new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).build();
            // enableAutoManage ties the client's connection to this activity's lifecycle and sends
            // connection failures to onConnectionFailed.
            googleApiClient = new GoogleApiClient.Builder(this)
                    .enableAutoManage(this, this)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .build();
        }
        // Index of the drawer item to check: 0 for own alarms, 1 for added alarms.
        int navigationIndex = 0;
        // Only on a fresh start. After recreation, the FragmentManager restores whichever fragment
        // was shown.
        if (savedInstanceState == null) {
            FragmentManager fragmentManager = getFragmentManager();
            Fragment fragment = new OwnAlarmsFragment();
            fragmentManager.beginTransaction().replace(R.id.fragments_content, fragment).commit();
        }
        // Opened with the DBSYNC action, the activity commits a second replace, so
        // AddedAlarmsFragment wins over the default and drawer item 1 is checked.
        if (getIntent().getAction().equals(DbSyncService.DBSYNC)){
            FragmentManager fragmentManager = getFragmentManager();
            Fragment fragment = new AddedAlarmsFragment();
            fragmentManager.beginTransaction().replace(R.id.fragments_content, fragment).commit();
            navigationIndex = 1;
        }
        Toolbar mainToolbar = (Toolbar)findViewById(R.id.main_toolbar);
        setSupportActionBar(mainToolbar);
        Window window = this.getWindow();
        window.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(permissionCheck != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    ThreeAlerts.PERMISSION_REQUEST_READ);
        }
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawerLayout, mainToolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.setDrawerListener(toggle);
        toggle.syncState();
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        navigationView.getMenu().getItem(navigationIndex).setChecked(true);
        writePreferences();
    }

    /**
     * With readAgain set to false, setDefaultValues applies the notification defaults only once. A
     * new UUID and the FirstTime flag are written only when no user id exists yet, while the time
     * zone is rewritten on every creation.
     */
    private void writePreferences() {
        PreferenceManager.setDefaultValues(this, R.xml.pref_notification, false);
        SharedPreferences prefs = this.getSharedPreferences(
                getString(R.string.user_id), Context.MODE_PRIVATE);
        String userId  = prefs.getString(getString(R.string.user_id) , null);
        if(userId == null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(getString(R.string.user_id), UUID.randomUUID().toString());
            editor.putBoolean("FirstTime" , true);
            editor.apply();
        }
        saveTimeZone(prefs);
    }

    @Override
    public void onStart() {
        super.onStart();
        if(availability==ConnectionResult.SUCCESS) {
            OptionalPendingResult<GoogleSignInResult> opr =
                    Auth.GoogleSignInApi.silentSignIn(googleApiClient);
            if (opr.isDone()) {
                GoogleSignInResult result = opr.get();
                handleSignInResult(result);
            } else {
                opr.setResultCallback(new ResultCallback<GoogleSignInResult>() {
                    @Override
                    public void onResult(@NonNull GoogleSignInResult googleSignInResult) {
                        handleSignInResult(googleSignInResult);
                    }
                });
            }
        }
    }

    /**
     * Only a successful result fills the header. A null header view or account field raises
     * NullPointerException, which is caught so the activity keeps running.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        if (result.isSuccess()) {
            GoogleSignInAccount acct = result.getSignInAccount();
            try {
                TextView userName = (TextView) navigationView.getHeaderView(0).findViewById(R.id.user_name);
                TextView email = (TextView) navigationView.getHeaderView(0).findViewById(R.id.email_text);
                CircleImageView profileImage = (CircleImageView)
                        navigationView.getHeaderView(0).findViewById(R.id.profile_image);
                userName.setText(acct.getDisplayName());
                email.setText(acct.getEmail());
                Glide.with(this).load(acct.getPhotoUrl())
                        .into(profileImage);
            } catch (NullPointerException e){
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * Returns true when the item was handled here; other items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id){
            case R.id.action_settings:
                Intent settings = new Intent(this , GeneralSettings.class);
                startActivity(settings);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        Class fragmentClass = null;
        int id = item.getItemId();
        switch (id){
            case R.id.nav_own_alarms:
                fragmentClass = OwnAlarmsFragment.class;
                break;
            case R.id.nav_added_alarms:
                fragmentClass = AddedAlarmsFragment.class;
                break;
            case R.id.nav_tokens:
                fragmentClass = TokenFragment.class;
                break;
            case R.id.nav_alarm_settings:
                Intent settings = new Intent(this , GeneralSettings.class);
                startActivity(settings);
                return true;
            case R.id.nav_account_settings:
                Intent accountSettings = new Intent(this , AccountActivity.class);
                startActivity(accountSettings);
                return true;
            case R.id.nav_about:
                Intent aboutIntent = new Intent(this , AboutActivity.class);
                startActivity(aboutIntent);
                DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                drawer.closeDrawer(GravityCompat.START);
                return true;
        }
        try {
            // newInstance needs each fragment class to have an accessible no-argument constructor.
            Fragment fragment = (Fragment) fragmentClass.newInstance();
            FragmentManager fragmentManager = getFragmentManager();
            fragmentManager.beginTransaction().replace(R.id.fragments_content, fragment).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }


    /**
     * Uses the raw offset, which leaves out daylight saving, and adds ":minutes" only for
     * non-whole hours. Example: 19800000 ms is 330 minutes, giving "GMT+5:30"; -210 minutes gives
     * "GMT-3:30".
     */
    private void saveTimeZone(SharedPreferences prefs){
        TimeZone tz = TimeZone.getDefault();
        long minutes = TimeUnit.MILLISECONDS.toMinutes(tz.getRawOffset());
        String timeZone = "GMT" + (minutes > 0 ? "+" : "-") + Math.abs(minutes / 60)
                + (minutes % 60 != 0 ? ":" + Math.abs(minutes % 60) : "");
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("TimeZone" , timeZone);
        editor.apply();
    }

    /**
     * Required by enableAutoManage; a failed connection is not acted on.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }
}
