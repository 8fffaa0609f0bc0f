/*
 * Shows the user's own token and the tokens added from others as one list, loaded from the tokens
 * content URI through a CursorLoader, and lets the user add, delete and share tokens. The
 * activity's floating button opens AddTokensDialog. Its onTokenAdded callback starts
 * GetExternalAlarms, which checks the local database, links the token to the user on the server,
 * then reads that token's alarms. A successful JSON reply goes to DbSyncService with the
 * "store_token" action. Long-pressing a row asks DbSyncService to delete it by _id. The
 * externalToken field carries the raw token from onTokenAdded through to onPostExecute.
 */
package com.veldeto.threealerts.threealerts;

import android.app.FragmentManager;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.util.Base64;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veldeto.threealerts.threealerts.ThreeAlerts.ApplicationStrings;
import com.veldeto.threealerts.threealerts.databaseclasses.DbManager;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

import static com.veldeto.threealerts.threealerts.ThreeAlerts.ApplicationStrings.ADDED_ON;
import static com.veldeto.threealerts.threealerts.ThreeAlerts.ApplicationStrings.DELETE_TOKEN;
import static com.veldeto.threealerts.threealerts.ThreeAlerts.ApplicationStrings.EXTERNAL_TOKEN;
import static com.veldeto.threealerts.threealerts.ThreeAlerts.ApplicationStrings.OWN_TOKEN;
import static com.veldeto.threealerts.threealerts.ThreeAlerts.ApplicationStrings.TOKEN_NAME;

public class TokenFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>, AddTokensDialog.AddTokenListener{

    /**
     * Created in onActivityCreated. Its cursor is then replaced by the loader callbacks.
     */
    private TokensAdapter tokensAdapter;
    /**
     * Raw, unencoded token from the latest onTokenAdded call, read later in onPostExecute. A
     * second add started before the first task finishes overwrites it.
     */
    private String externalToken;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public TokenFragment(){
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        // The floating button belongs to the activity layout. This fragment shows it and replaces
        // its icon and click listener.
        FloatingActionButton fabAddToken = (FloatingActionButton) getActivity().findViewById(R.id.fab);
        fabAddToken.setVisibility(View.VISIBLE);
        fabAddToken.setImageDrawable(getActivity().getDrawable(R.drawable.ic_donut_small_white_18dp));
        fabAddToken.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                FragmentManager fm = getFragmentManager();
                AddTokensDialog tokenDialog = new AddTokensDialog();
                tokenDialog.setListener(TokenFragment.this);
                tokenDialog.show(fm, "AddTokensDialog");


            }
        });

        // The adapter starts with a cursor queried directly, so rows can appear before the loader
        // delivers its first result, which then replaces it through changeCursor.
        Cursor tokenCursor = DbManager.getTokens(getActivity().getContentResolver());
        tokensAdapter = new TokensAdapter(getActivity(), tokenCursor);
        setListAdapter(tokensAdapter);

        setEmptyText(getString(R.string.no_tokens_found));
        // Loader id 0 with this fragment as the callbacks. onCreateLoader builds the query.
        getLoaderManager().initLoader(0, null, this);

        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // For a CursorAdapter, id is the row's _id column value. It is narrowed to int and
                // sent as the "_id" extra.
                final int tokenId = (int)id;

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.token_delete_confirm_title))
                        .setMessage(getString(R.string.token_delete_confirm_message))
                        .setPositiveButton(getString(R.string.token_delete_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // delete the token
                                Intent intentDeleteExternalToken = new Intent(getActivity(), DbSyncService.class);
                                intentDeleteExternalToken.setAction(DELETE_TOKEN).putExtra("_id", tokenId);
                                getActivity().startService(intentDeleteExternalToken);

                            }
                        })
                        .setNegativeButton(getString(R.string.back_button), null)
                        .setIcon(getActivity().getDrawable(R.drawable.ic_delete_black_18dp))
                        .show();

                // Returning true marks the long press as consumed.
                return true;
            }
        });
        getListView().setNestedScrollingEnabled(true);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(getString(R.string.alarm_context_menu_title));
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.alarms_context_menu, menu);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // No selection and no sort order, so rows come in the provider's order. bindView decides
        // headers by comparing each row with the one before it, so it relies on rows of the same
        // kind being adjacent, with own tokens first.
        return new CursorLoader(getActivity(),
                ApplicationStrings.CONTENT_URI_TOKENS,
                new String[] {
                        ApplicationStrings._ID,
                        ApplicationStrings.OWN_TOKEN,
                        ApplicationStrings.EXTERNAL_TOKEN,
                        ApplicationStrings.ADDED_ON,
                        ApplicationStrings.TOKEN_NAME},
                null,
                null,
                null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // changeCursor closes the previous cursor, including the one queried in onActivityCreated.
        tokensAdapter.changeCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // swapCursor(null) does not close the old cursor, which stays owned by the loader being
        // reset.
        tokensAdapter.swapCursor(null);
    }

    @Override
    public void onTokenAdded(String token) {

        externalToken = token;
        // NO_WRAP keeps line breaks out of the encoded value, which goes straight into a URL.
        // params[0] is the encoded token and params[1] the raw one.
        String tokenToDb = Base64.encodeToString(token.getBytes(), Base64.NO_WRAP); // encode it for the request
        GetExternalAlarms externalAlarms = new GetExternalAlarms();
        externalAlarms.execute(tokenToDb, token);

    }

    class TokensAdapter extends CursorAdapter {

        public TokensAdapter(Context context, Cursor c) {
            super(context, c, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // attachToRoot is false because the list view attaches the returned row itself.
            return LayoutInflater.from(context).inflate(R.layout.own_tokens_layout, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Saved because the cursor is moved to the previous row further down, after all values
            // for this row have been read.
            final int position = cursor.getPosition();

            final CardView headerCard = (CardView) view.findViewById(R.id.header_card);
            TextView headerText = (TextView) view.findViewById(R.id.listHeaderText);
            RelativeLayout tokensLayout = (RelativeLayout) view.findViewById(R.id.tokens_relative);

            TextView addedOn = (TextView) view.findViewById(R.id.token_created_text);
            TextView tokenText = (TextView) view.findViewById(R.id.token_text);
            TextView createdOnHeaderText = (TextView) view.findViewById(R.id.token_created_header);

            Button shareButton = (Button) view.findViewById(R.id.share_button);

            // Captured by the share button's listener below. The token itself is never shown, only
            // its name.
            final String token = cursor.getString(cursor.getColumnIndex(OWN_TOKEN));
            String dbTokenName = cursor.getString(cursor.getColumnIndex(TOKEN_NAME));
            String dbAddedOn = cursor.getString(cursor.getColumnIndex(ADDED_ON));

            DateFormat tokenFormat = DateFormat.getDateTimeInstance(
                    DateFormat.SHORT, DateFormat.SHORT);

            // A row counts as an own token when its TOKEN column is non-null. Every other row is
            // treated as an added token.
            boolean ownTokenNow = cursor.getString(cursor.getColumnIndex(OWN_TOKEN)) != null; // check if own token
            if(ownTokenNow) {
                headerCard.setBackgroundColor(Color.parseColor("#62cd96"));
                tokensLayout.setBackgroundColor(Color.parseColor("#e8f5e9"));
            }
            else {
                headerCard.setBackgroundColor(Color.parseColor("#62cd96"));
                tokensLayout.setBackgroundColor(Color.parseColor("#F5F5DC"));
            }

            // Example with rows [own, external, external]. Row 0 takes the first-row branch and
            // shows the own-token header with the share button. Row 1's previous row has no
            // EXTERNAL_TOKEN, so it shows the "added tokens" header. Row 2's previous row is
            // external, so its header is hidden. Row views are recycled, so each branch sets
            // visibility explicitly.
            if((position-1) >= 0){ // if position is not the first, check with the previous one
                cursor.moveToPosition(position-1);
                boolean priorOwnToken = cursor.getString(cursor.getColumnIndex(OWN_TOKEN)) != null; // check if prior own token
                boolean priorExternalToken = cursor.getString(cursor.getColumnIndex(EXTERNAL_TOKEN)) != null; // check if prior external token

                if(priorOwnToken && ownTokenNow) { // if prior and this are own, hide header and card
                    headerText.setVisibility(View.GONE);
                    headerCard.setVisibility(View.GONE);
                }
                else if(!priorExternalToken){ // prior was not an added token, so the added tokens start here
                    headerCard.setVisibility(View.VISIBLE);
                    headerText.setVisibility(View.VISIBLE);
                    headerText.setText(getString(R.string.added_tokens));
                    shareButton.setVisibility(View.GONE);
                    headerText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_donut_small_white_18dp, 0, 0, 0);
                    headerText.setCompoundDrawablePadding(30);
                }
                else{ // it exists prior and now so hide
                    shareButton.setVisibility(View.GONE);
                    headerText.setVisibility(View.GONE);
                    headerCard.setVisibility(View.GONE);
                }
            }
            else{ // position is first so check with exception if it exists

                // getColumnIndexOrThrow throws IllegalArgumentException when the column is
                // missing. A null own token is sent into the same catch by throwing, so both cases
                // show the "added tokens" header without a share button.
                try{
                    headerCard.setVisibility(View.VISIBLE);
                    String ownToken = cursor.getString(cursor.getColumnIndexOrThrow(OWN_TOKEN)); // see if exists

                    if(ownToken != null){
                        shareButton.setVisibility(View.VISIBLE);
                        headerText.setVisibility(View.VISIBLE);
                        headerText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_donut_large_white_18dp, 0, 0, 0);
                        headerText.setCompoundDrawablePadding(30);
                        headerText.setText(getString(R.string.own_token));

                    }
                    else{
                        throw new IllegalArgumentException(); // there was no own token, so go to to catch
                    }
                }catch (IllegalArgumentException exc){
                    shareButton.setVisibility(View.GONE);
                    headerCard.setVisibility(View.VISIBLE);
                    headerText.setVisibility(View.VISIBLE);
                    headerText.setText(getString(R.string.added_tokens));
                }

            }

            try{ // set date
                // The stored text must match the locale's short date-time format. A mismatch
                // throws ParseException and a null value throws as well; both end in the catch
                // below, which hides the date fields. A valid date is shown again in the default
                // date style.
                Date dateAdded = tokenFormat.parse(dbAddedOn);
                DateFormat df = DateFormat.getDateInstance();

                addedOn.setText(df.format(dateAdded));
                addedOn.setVisibility(View.VISIBLE);
                createdOnHeaderText.setVisibility(View.VISIBLE);

            }catch (Exception e){ // no valid date was provided
                addedOn.setVisibility(View.GONE);
                createdOnHeaderText.setVisibility(View.GONE);
            }

            tokenText.setText(dbTokenName);


            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    // The token is shared with a space on each side.
                    shareIntent.putExtra(Intent.EXTRA_TEXT, "  " + token + " ");
                    startActivity(Intent.createChooser(shareIntent, getString(R.string.share_chooser_title)));
                }
            });

        }
    }


    /**
     * Takes params[0], the Base64 token, and params[1], the raw token. It returns null, a response
     * containing "FAILED", one of the markers "exist", "not valid" or "only token", or the
     * server's JSON, and onPostExecute branches on which of these it got.
     */
    private class GetExternalAlarms extends AsyncTask<String, Void, String>{

        private String token;
        /**
         * Field initializers run when the task is built on the UI thread in onTokenAdded, while
         * the fragment is still attached. userId is null when no id has been stored under that
         * key.
         */
        private SharedPreferences sharedPreferences = getActivity().getSharedPreferences(getString(R.string.user_id), Context.MODE_PRIVATE);
        private String userId = sharedPreferences.getString(getString(R.string.user_id), null);
        private Context context = getActivity().getApplicationContext(); // still there if the screen is left
        ProgressDialog dialog;

        @Override
        protected void onPreExecute() {

            // Shown before the background work starts and dismissed first thing in onPostExecute.
            dialog =  new ProgressDialog(TokenFragment.this.getActivity());
            dialog.setMessage(getString(R.string.downloading_alarms));
            dialog.show();
        }

        @Override
        protected String doInBackground(String... params) {

            // get user timezone
            SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.user_id), Context.MODE_PRIVATE);
            String timezone = prefs.getString("TimeZone", null);

            token = params[0];
            // The duplicate check uses the raw token, so a token that is already stored returns
            // "exist" without any network call.
            Cursor cursor = DbManager.getOneExternalToken(context.getContentResolver(), params[1]);
            int count = cursor.getCount();
            cursor.close();

            if(count >= 1){
                return "exist";
            }
            else if(token.equals("") || token.length() < 36){
                return "not valid";
            }
            else{

                HttpHandler httpHandler = new HttpHandler();
                String response = null;

                String tokenName;

                try{
                    // addUserToDb throws on a missing user id, a "FAILED" reply or a reply without
                    // a name. response is still null then, and onPostExecute shows the empty-token
                    // dialog.
                    tokenName = addUserToDb(token);
                }catch (IllegalStateException e){
                    return response;
                }

                // Making a request to read the token's alarms
                String owner = Base64.encodeToString(userId.getBytes(), Base64.NO_WRAP); // encode it for the request
                String encodedTimezone = Base64.encodeToString(timezone.getBytes(), Base64.NO_WRAP); // encode it for the request
                // The token is already Base64 and is appended as is. Owner and timezone are
                // encoded just above.
                String webService = ApplicationStrings.READ_ONLINE_DB + "token="+ token +"&owner=" + owner + "&timezone=" + encodedTimezone;
                response = httpHandler.makeServiceCall(webService);
                // The check is a substring match, so "FAILED" anywhere in the reply counts as
                // failure.
                if(response.contains("FAILED")){
                    return response;
                }

                try {

                    // Parsed only to test whether the reply is a JSON object. Otherwise the token
                    // is decoded back to its raw text, stored alone under the name the server
                    // returned, and the task reports "only token".
                    new JSONObject(response);
                }catch (Exception e){
                    byte[] data = Base64.decode(token, Base64.NO_WRAP);
                    String theToken = new String(data);
                    DbManager.addExternalTokenOnly(context, theToken, tokenName);
                    response = "only token";
                }

                return response;
            }
        }

        /**
         * Links the token to the user on the server. It sends the encoded user id, a fixed encoded
         * name "tokenname", "brand#model" and the language code, and returns the text between the
         * first and last '#' of the reply. For "OK#Kitchen#", indexOf gives 2 and lastIndexOf
         * gives 10, so substring(3, 10) yields "Kitchen".
         */
        private String addUserToDb(String token) throws IllegalStateException{

            HttpHandler serviceHandler = new HttpHandler();

            String response;


            // encode the parameters for the request
            if(userId == null){
                throw new IllegalStateException();
            }
            String encodedUserId = Base64.encodeToString(userId.getBytes(), Base64.NO_WRAP);

            String encodedTokenName = Base64.encodeToString("tokenname".getBytes(), Base64.NO_WRAP);


            String phoneDetailsString =  Build.MODEL; // get the build model
            String phoneBrand =  Build.BRAND; // get the brand
            phoneDetailsString = phoneBrand + "#" + phoneDetailsString;
            String encodeDetails = Base64.encodeToString(phoneDetailsString.getBytes(), Base64.NO_WRAP);

            String languageString =  Locale.getDefault().getLanguage(); // get the language
            String encodeLanguage = Base64.encodeToString(languageString.getBytes(), Base64.NO_WRAP);

            // Making a request to add token
            String webService = ApplicationStrings.CONNECT_USER_TOKEN_DB + "token="+ token +"&owner=" + encodedUserId + "&tokenname="
                    + encodedTokenName + "&model=" + encodeDetails + "&lang=" + encodeLanguage;
            response = serviceHandler.makeServiceCall(webService);

            // With no '#' both indexes are -1, and with a single '#' both point at it. In either
            // case they are equal, so fewer than two '#' is treated as failure.
            if(response.contains("FAILED") || response.indexOf("#") == response.lastIndexOf("#")){
                throw new IllegalStateException(); // failed, or no token name enclosed in two '#'
            }

            // the token name is enclosed in '#' characters
            int startIndex = response.indexOf("#") + 1;
            int endIndex = response.lastIndexOf("#");
            response = response.substring(startIndex, endIndex);

            return response;
        }

        @Override
        protected void onPostExecute(String s) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }

            // When the fragment is detached, every outcome that would only show a dialog is
            // dropped. A JSON result still goes on to the else branch, which needs only the
            // application context.
            if(getActivity() == null && (s == null || s.contains("FAILED") || s.equals("exist")
                    || s.equals("not valid") || s.equals("only token"))){
                return; // the screen was left, so there is no screen to show the dialog on
            }
            // null covers the addUserToDb failure path, where the task returns before any alarm
            // read.
            if(s == null || s.contains("FAILED")){
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.token_empty_title));
                builder.setIcon(getActivity().getDrawable(R.drawable.ic_error_outline_black_18dp));
                builder.setMessage(getString(R.string.token_empty_message));
                builder.setNegativeButton(getString(R.string.back_button), null);
                builder.show();

            }
            else if(s.equals("exist")){
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.token_already_added_title));
                builder.setIcon(getActivity().getDrawable(R.drawable.ic_error_outline_black_18dp));
                builder.setMessage(getString(R.string.token_already_added_message));
                builder.setNegativeButton(getString(R.string.back_button), null);
                builder.show();
            }
            else if(s.equals("not valid")){
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.token_not_valid_title))
                        .setIcon(getActivity().getDrawable(R.drawable.ic_error_outline_black_18dp))
                        .setMessage(getString(R.string.token_not_valid_message))
                        .setNegativeButton(getString(R.string.back_button), null)
                        .show();
            }
            else if(s.equals("only token")){

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.only_token_title))
                        .setIcon(getActivity().getDrawable(R.drawable.ic_error_outline_black_18dp))
                        .setMessage(getString(R.string.only_token_message))
                        .setNegativeButton(getString(R.string.back_button), null)
                        .show();

            }
            else{
                // store in db also
                Intent getExternalAlarms = new Intent(context, DbSyncService.class); // create the intent to start the service
                getExternalAlarms.setAction("store_token");
                getExternalAlarms.putExtra("store_token", s);
                getExternalAlarms.putExtra(EXTERNAL_TOKEN, externalToken);
                context.startService(getExternalAlarms);
            }
        }
    }
}
