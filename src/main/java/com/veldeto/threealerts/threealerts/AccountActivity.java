package com.veldeto.threealerts.threealerts;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.veldeto.threealerts.threealerts.databaseclasses.DbManager;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Account screen. It signs in with Google, shows the profile and the token counts, and starts the
 * restore and delete-all actions. It also receives the choices made in the delete dialog.
 */
public class AccountActivity extends AppCompatActivity
        implements GoogleApiClient.OnConnectionFailedListener, View.OnClickListener,
        DeleteDialogFragment.DeleteDialogListener {

    /**
     * Request code for the sign-in activity; onActivityResult handles a result as a sign-in only
     * when it carries this code.
     */
    private static final int RC_SIGN_IN = 9001;
    private GoogleApiClient googleApiClient;
    private String accountId;
    private String accountEmail;
    private TextView tokensOwned;
    private TextView tokensAdded;
    /**
     * Play Services status from onCreate. googleApiClient is built only when this is SUCCESS,
     * so the sign-in paths check it before using the client.
     */
    private int availability;
    private SharedPreferences sharedPreferences;
    private boolean isRegistered;
    /**
     * Preference key. Once it is true, handleSignInResult does not send the registration request
     * again.
     */
    private final String REGISTERED = "registered";
    private LinearLayout loggedInLayout;
    private RelativeLayout loggedOutLayout;
    private SignInButton signInButton;
    private Button logoutButton;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);

        // Set up the toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setupActionBar();

        // Set the color of the status bar
        Window window = getWindow();
        window.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));

        // The preference file and the uuid key both use the R.string.user_id name.
        sharedPreferences = getSharedPreferences(getString(R.string.user_id), MODE_PRIVATE);
        isRegistered = sharedPreferences.getBoolean(REGISTERED, false);
        tokensOwned = findViewById(R.id.tokens_owned);
        tokensAdded = findViewById(R.id.tokens_added);
        loggedOutLayout = findViewById(R.id.logged_out_layout);
        loggedInLayout = findViewById(R.id.content_account);

        // Check if Google Play Services is available
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        availability = googleApiAvailability.isGooglePlayServicesAvailable(this);
        // Any code other than SUCCESS, such as a missing or outdated service, skips building it.
        if (availability == ConnectionResult.SUCCESS) {
            // Configure sign-in to request the user's ID, email address, and basic
            // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .build();

            // Build a GoogleApiClient with access to the Google Sign-In API and the
            // options specified by gso.
            googleApiClient = new GoogleApiClient.Builder(this)
                    .enableAutoManage(this, this)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .build();
        }

        // Set up sign in button
        signInButton = findViewById(R.id.sign_in_button);
        signInButton.setOnClickListener(this);
        logoutButton = findViewById(R.id.log_out_button);
        logoutButton.setOnClickListener(this);
        TextView whySignIn = findViewById(R.id.why_sign_in);
        whySignIn.setOnClickListener(this);

        // Set up restore account button
        Button restoreTokensButton = findViewById(R.id.restore_account_button);
        restoreTokensButton.setOnClickListener(this);

        // Set up restore account help button
        Button restoreHelpButton = findViewById(R.id.restore_help_button);
        restoreHelpButton.setOnClickListener(this);

        // Set up the delete button
        Button deleteButton = findViewById(R.id.delete_button);
        deleteButton.setOnClickListener(this);

        // Set up the text view for account uuid
        TextView myUUID = findViewById(R.id.textView6);
        String uuid = sharedPreferences.getString(getString(R.string.user_id), null);
        myUUID.setText(uuid);
        myUUID.setTextIsSelectable(true);
    }


    private void setupActionBar(){
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (availability == ConnectionResult.SUCCESS) {
            OptionalPendingResult<GoogleSignInResult> opr = Auth.GoogleSignInApi.silentSignIn(googleApiClient);
            if (opr.isDone()) {
                // If the user's cached credentials are valid, the OptionalPendingResult will be "done"
                // and the GoogleSignInResult will be available instantly.
                GoogleSignInResult result = opr.get();
                // The dialog is created and shown before handleSignInResult, which dismisses it
                // right away.
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.logging_in));
                progressDialog.show();
                handleSignInResult(result);

            } else {
                // If the user has not previously signed in on this device or the sign-in has expired,
                // this asynchronous branch will attempt to sign in the user silently.  Cross-device
                // single sign-on will occur in this branch.
                opr.setResultCallback(new ResultCallback<GoogleSignInResult>() {
                    @Override
                    public void onResult(@NonNull GoogleSignInResult googleSignInResult) {
                        // The callback arrives later. A new dialog is made here as in the
                        // synchronous branch.
                        progressDialog = new ProgressDialog(AccountActivity.this);
                        progressDialog.setMessage(getString(R.string.logging_in));
                        progressDialog.show();
                        handleSignInResult(googleSignInResult);
                    }
                });
            }
        }

    }

    public void onPause() {
        super.onPause();
    }


    // A function which sign the user in to the app
    private void signIn() {
        if (availability == ConnectionResult.SUCCESS) {
            Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
            // The dialog stays up while the sign-in activity runs. onActivityResult dismisses it
            // when the result comes back.
            startActivityForResult(signInIntent, RC_SIGN_IN);

            // Display progress dialog
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.logging_in));
            progressDialog.show();
        }else{
            // Display alert dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.google_not_available_dialog_title))
                    .setMessage(getString(R.string.google_not_available_dialog_message))
                    .setPositiveButton(getString(R.string.google_not_available_dialog_positive), null);
            builder.show();
        }

    }


    // A function which sign out the user from the app
    private void signOut() {
        Auth.GoogleSignInApi.signOut(googleApiClient).setResultCallback(
                new ResultCallback<com.google.android.gms.common.api.Status>() {
                    @Override
                    public void onResult(@NonNull com.google.android.gms.common.api.Status status) {
                        updateUi(false, null);
                    }
                });
    }


    // Sign-in result callback
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Dismiss progress dialog
        if(progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }

        // Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(...);
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        }
    }

    // Handle the result of the sign in
    private void handleSignInResult(GoogleSignInResult result) {
        Log.d(AccountActivity.class.getSimpleName(), "Sign in result: " + result.isSuccess());

        // Dismiss progress dialog
        if(progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }

        if (result.isSuccess()) {
            // Sign in was successful, display user's account data
            RegisterUserTask registerUserTask = new RegisterUserTask();
            accountId = result.getSignInAccount().getId();
            accountEmail = result.getSignInAccount().getEmail();

            // Order matters: RegisterUserTask reads strings[0] as the account id and strings[1] as
            // the email.
            String[] params = {accountId, accountEmail};
            // The flag is saved before the request is sent. If the request fails, registration is
            // not retried on later sign-ins.
            if(!isRegistered) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean(REGISTERED, true);
                editor.apply();
                isRegistered = true;
                registerUserTask.execute(params);
            }

            // The UI update runs whether or not registration was sent on this sign-in.
            updateUi(true, result);
        } else {
            updateUi(false, result);
        }
    }

    // Display the user's account data
    private void updateUi(boolean signedIn, GoogleSignInResult result) {
        // Fetch the views
        CircleImageView imageView = findViewById(R.id.profile_image);
        TextView emailTv = findViewById(R.id.email_text);
        TextView userNameTv = findViewById(R.id.user_name);

        // Update the UI if the user signed in
        if (signedIn){

            // Token counts are fetched again on every signed-in UI update.
            FetchTokensTask fetchTokens = new FetchTokensTask();
            fetchTokens.execute();

            String email;
            String name;
            // If the account has no photo URL, getPhotoUrl() returns null and this block throws.
            // The catch then shows the default image with the account's name and email.
            try {
                String imageUrl = result.getSignInAccount().getPhotoUrl().toString();
                loadBitmap(imageUrl, imageView);
                email = result.getSignInAccount().getEmail();
                name = result.getSignInAccount().getDisplayName();

                loggedOutLayout.setVisibility(View.GONE);
                loggedInLayout.setVisibility(View.VISIBLE);

            }catch (NullPointerException e){
                loggedOutLayout.setVisibility(View.GONE);
                loggedInLayout.setVisibility(View.VISIBLE);

                email = result.getSignInAccount().getEmail();
                name = result.getSignInAccount().getDisplayName();
                imageView.setImageDrawable(getDrawable(R.drawable.ic_account_circle));
            }
            emailTv.setText(email);
            userNameTv.setText(name);
            logoutButton.setVisibility(View.VISIBLE);
        }

        // If user signed out
        else{
            // Dismiss progress dialog
            if(progressDialog != null && progressDialog.isShowing()){
                progressDialog.dismiss();
            }

            loggedOutLayout.setVisibility(View.VISIBLE);
            loggedInLayout.setVisibility(View.GONE);
            signInButton.setVisibility(View.VISIBLE);
            logoutButton.setVisibility(View.GONE);

        }


    }

    /**
     * Glide ties the image request to this activity's lifecycle.
     */
    void loadBitmap(String url, ImageView imageView){
        Glide
                .with(this)
                .load(url)
                .into(imageView);
    }

    // Google Api Error listener
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Dismiss progress dialog
        if(progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }

        // An unresolvable error has occurred and Google APIs (including Sign-In) will not
        // be available.
        Log.d(AccountActivity.class.getSimpleName(), "Connection failed: " + connectionResult);
    }


    // Handle button clicks
    @Override
    public void onClick(View view) {
        switch(view.getId()){
            case R.id.log_out_button:
                signOut();
                break;
            case R.id.sign_in_button:
                signIn();
                break;
            case R.id.why_sign_in:
                // Display alert dialog
                AlertDialog.Builder infoDialog = new AlertDialog.Builder(this);
                infoDialog.setTitle(getString(R.string.why_sign_in_dialog_title))
                        .setMessage(getString(R.string.why_sign_in_dialog_message))
                        .setPositiveButton(getString(R.string.why_sign_in_dialog_positive), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                signIn();
                            }
                        })
                        .setNegativeButton(getString(R.string.why_sign_in_dialog_negative), null);
                infoDialog.show();
                break;
            case R.id.restore_account_button:
                // Display alert dialog
                AlertDialog.Builder buttonAlertDialog = new AlertDialog.Builder(this);
                buttonAlertDialog.setTitle(getString(R.string.restore_token_dialog_title))
                        .setMessage(getString(R.string.restore_token_dialog_message))
                        .setIcon(getDrawable(R.drawable.ic_info_black_18dp));
                buttonAlertDialog.setPositiveButton(getString(R.string.restore_token_dialog_positive), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // call the service
                        Intent intent = new Intent(AccountActivity.this, DbSyncService.class);
                        // accountId and accountEmail are set only by a successful sign-in, so
                        // before that both extras are null.
                        intent.setAction("restore tokens");
                        intent.putExtra("account id", accountId);
                        intent.putExtra("account email", accountEmail);
                        startService(intent);
                    }
                });
                buttonAlertDialog.setNegativeButton(getString(R.string.restore_token_dialog_negative), null);
                buttonAlertDialog.show();
                break;
            case R.id.restore_help_button:
                // Display alert dialog
                AlertDialog.Builder helpDialog = new AlertDialog.Builder(this);
                helpDialog.setTitle(getString(R.string.restore_account_help_title))
                        .setMessage(getString(R.string.restore_account_help_message));
                helpDialog.setPositiveButton(getString(R.string.restore_account_help_ok), null);
                helpDialog.show();
                break;
            case R.id.delete_button:
                FragmentManager fragmentManager = this.getFragmentManager();
                DeleteDialogFragment deleteDialogFragment = new DeleteDialogFragment();
                deleteDialogFragment.setListener(AccountActivity.this);
                deleteDialogFragment.show(fragmentManager, DeleteDialogFragment.class.getSimpleName());
                break;
        }
    }

    @Override
    public void onOkClicked(boolean... values) {
        // At least two values are expected: own alarms, then downloaded alarms, forwarded as the
        // TOKEN and EXTERNAL_TOKEN extras.
        boolean deleteOwnAlarms = values[0];
        boolean deleteDownloadedAlarms = values[1];

        Intent intent = new Intent(this, AlarmService.class);
        intent.setAction("delete all alarms");
        intent.putExtra("TOKEN", deleteOwnAlarms).putExtra("EXTERNAL_TOKEN", deleteDownloadedAlarms);
        startService(intent);
    }

    /**
     * Counts own and added tokens off the main thread. onPostExecute writes them to the UI thread.
     */
    class FetchTokensTask extends AsyncTask<Void, Void, Integer[]> {

        @Override
        protected Integer[] doInBackground(Void... voids) {
            // Fetch own alarms from the database
            Cursor ownAlarmsCursor = DbManager.getOwnTokens(getContentResolver());
            int ownTokens = 0;
            if(ownAlarmsCursor.getCount() >= 1){
                // An empty cursor leaves the count at 0. Otherwise it is the row count, so 3 rows
                // give 3.
                ownTokens = ownAlarmsCursor.getCount();
            }
            ownAlarmsCursor.close();

            // Fetch downloaded alarms from the database
            Cursor downloadedAlarmsCursor = DbManager.getAddedTokens(getContentResolver());
            int externalTokens = 0;
            if(downloadedAlarmsCursor.getCount() >= 1) {
                externalTokens = downloadedAlarmsCursor.getCount();
            }
            downloadedAlarmsCursor.close();

            return new Integer[]{ownTokens, externalTokens};
        }

        @Override
        protected void onPostExecute(Integer[] tokens) {
            int ownTokens = tokens[0];
            int externalTokens = tokens[1];

            tokensOwned.setText(String.valueOf(ownTokens));
            tokensAdded.setText(String.valueOf(externalTokens));
        }
    }

    /**
     * Sends the registration request for the signed-in account off the main thread. The response
     * is not read.
     */
    class RegisterUserTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... strings) {
            // Fetch the user's uuid
            SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.user_id), MODE_PRIVATE);
            // Same preference file and key as the uuid shown in onCreate.
            String user = sharedPreferences.getString(getString(R.string.user_id), null);

            // Encode data
            String encodedUUID = Base64.encodeToString(user.getBytes(), Base64.NO_WRAP);
            String encodedUserId = Base64.encodeToString(strings[0].getBytes(), Base64.NO_WRAP);
            String encodedUserEmail = Base64.encodeToString(strings[1].getBytes(), Base64.NO_WRAP);

            // URL of the registration request
            String query =  " https://api.service.example/app/request?q=dQ==&accountid=" +
                    encodedUserId + "&email=" + encodedUserEmail + "&owner=" + encodedUUID;

            // Make a http request to the service
            HttpHandler httpHandler = new HttpHandler();
            httpHandler.makeServiceCall(query);

            return null;
        }

    }
}
