/*
 * Lists alarms that came from external tokens as expandable cards and lets the user add a token,
 * switch alarms on or off, or delete them. A CursorLoader queries the content provider for rows
 * that have an external token and an hour, newest date first, and feeds the inner CursorAdapter.
 * Switching and deleting send intents to AlarmService, so this screen edits no rows itself and
 * shows changes only when the loader delivers a new cursor. Adding a token goes from
 * AddTokensDialog to onTokenAdded and then to GetExternalAlarms, which checks the token, registers
 * the user with it on the server, requests the alarms and hands any JSON to DbSyncService. Rows
 * marked just fired are collected while binding and passed to JustFiredTask when the fragment
 * stops.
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
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.transition.TransitionManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.SwitchCompat;
import android.util.Base64;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.veldeto.threealerts.threealerts.databaseclasses.DbManager;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Serves as the loader callbacks for its own list and as the listener that AddTokensDialog calls
 * back with the entered token.
 */
public class AddedAlarmsFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>, AddTokensDialog.AddTokenListener {


    /**
     * Set on each long press and read by the delete button when it is clicked, so the service is
     * sent the id of the row pressed last.
     */
    private int alarmId;
    /**
     * Sized in kilobytes, because sizeOf below reports each bitmap in kilobytes and the limit is
     * given in the same unit.
     */
    LruCache<String, Bitmap> memoryCache;
    /**
     * Holds the token as typed. The task gets the Base64 form, while onPostExecute sends this raw
     * form as the EXTERNAL_TOKEN extra.
     */
    private String externalToken;
    private AddedAlarmAdapter adapter;
    /**
     * bindView and setImage read every column by name, so each one must be listed here. The
     * loader's cursor replaces the first one, and getColumnIndex gives -1 for a column that is
     * missing.
     */
    private final String[] PROJECTION = {"_id", "HOUR", "MINUTES", "YEAR", "MONTH", "DAY", "REPEATING_DAYS", "REMINDER",
            "WEBSITE_URL", "IMAGE_PATH", "IMAGE_URL", "TOKEN_NAME", "ENABLED", "JUST_FIRED"};

    /**
     * bindView adds to this list, so the same id can appear more than once when a row is bound
     * again on scroll or after notifyDataSetChanged.
     */
    private List<Integer> justFiredIds = new ArrayList<>();

    /**
     * Runs once the activity's views exist, which the lookup of the activity-owned fab and
     * getListView() both need.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // maxMemory is in bytes, so this is kilobytes. For example, 268435456 bytes gives 262144
        // KB, and an eighth of that gives a 32768 KB cache.
        final int MAX_MEMORY = (int) (Runtime.getRuntime().maxMemory() / 1024);
        final int CACHE_SIZE = MAX_MEMORY / 8;
        memoryCache = new LruCache<String, Bitmap>(CACHE_SIZE) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Converts bytes to kilobytes to match CACHE_SIZE. A 1000x1000 ARGB_8888 bitmap of
                // 4000000 bytes counts as 3906.
                return bitmap.getByteCount() / 1024;
            }
        };

        // The adapter starts from a direct query so rows show at once. The loader then swaps in
        // its own cursor through onLoadFinished, which closes the one it replaces.
        Cursor cursor = DbManager.getDownloadedAlarms(
                getActivity().getContentResolver());
        adapter = new AddedAlarmAdapter(getActivity(), cursor);
        setListAdapter(adapter);
        // Loader id 0 and null args: onCreateLoader ignores both and builds the same query each
        // time.
        getLoaderManager().initLoader(0, null, this);

        // The button lives in the activity layout. It is made visible and given a new icon and a
        // new listener, which replace whatever was set before.
        FloatingActionButton fab = (FloatingActionButton) getActivity().findViewById(R.id.fab);
        fab.setVisibility(View.VISIBLE);
        fab.setImageDrawable(getActivity().getDrawable(R.drawable.ic_donut_small_white_18dp));
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fragmentManager = getFragmentManager();
                AddTokensDialog addTokensDialog = new AddTokensDialog();
                // Without this, the dialog would have no listener to call, and onTokenAdded would
                // never run.
                addTokensDialog.setListener(AddedAlarmsFragment.this);
                addTokensDialog.show(fragmentManager, "AddTokensDialog");
            }
        });

        getListView().setNestedScrollingEnabled(true);

        // Inflated with no parent and then attached to the list's parent, because setEmptyView
        // only toggles visibility and needs the view to already be in the hierarchy.
        View emptyView = getActivity().getLayoutInflater().
                inflate(R.layout.empty_view_alarms_layout, null);
        ((ViewGroup) getListView().getParent()).addView(emptyView);
        getListView().setEmptyView(emptyView);

        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The id is the row's _id column as the CursorAdapter reports it. It is narrowed
                // to int for the "_id" extra.
                alarmId = (int) id;
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                dialogBuilder.setTitle(getString(R.string.delete_alarm_title))
                        .setMessage(getString(R.string.delete_alarm_message))
                        .setIcon(getActivity().getDrawable(R.drawable.ic_delete_black_18dp))
                        .setPositiveButton(getString(R.string.delete_alarm_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent deleteIntent = new Intent(getActivity(), AlarmService.class);
                                // The action string and the "_id" extra are all the service is
                                // given to find the row to delete.
                                deleteIntent.setAction("delete downloaded alarm").putExtra("_id", alarmId);
                                getActivity().startService(deleteIntent);
                            }
                        });
                dialogBuilder.show();
                // Returning true consumes the long press, so no ordinary item click follows it.
                return true;
            }


        });
    }

    /**
     * Converts the collected ids to an Integer array, because AsyncTask.execute takes varargs. The
     * task receives them together with the flag true.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (justFiredIds.size() > 0) {
            JustFiredTask justFiredTask = new JustFiredTask(getActivity(), true);
            Integer[] ids = new Integer[justFiredIds.size()];
            for (int i = 0; i < justFiredIds.size(); i++) {
                ids[i] = justFiredIds.get(i);
            }
            justFiredTask.execute(ids);
        }

    }

    /**
     * The selection drops rows with no external token or no hour. The sort puts the latest date
     * and time first.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(getActivity(), ThreeAlerts.ApplicationStrings.CONTENT_URI, PROJECTION,
                "EXTERNAL_TOKEN IS NOT NULL AND HOUR IS NOT NULL", null,
                "YEAR DESC, MONTH DESC, DAY DESC, HOUR DESC, MINUTES DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // changeCursor closes the cursor it replaces, which includes the one from the direct query
        // in onActivityCreated.
        adapter.changeCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // swapCursor does not close the old cursor. This leaves closing it to the loader, which
        // owns it at reset.
        adapter.swapCursor(null);
    }

    /**
     * The raw token is kept for the duplicate lookup and the service intent. The Base64 form goes
     * into the server URLs.
     */
    @Override
    public void onTokenAdded(String token) {
        externalToken = token;
        byte[] data = token.getBytes();
        // NO_WRAP keeps the output on one line with no newline, so it can go straight into a query
        // string.
        token = Base64.encodeToString(data, Base64.NO_WRAP);
        GetExternalAlarms getExternalAlarms = new GetExternalAlarms();
        // params[0] is the encoded token and params[1] the raw one, which is the order
        // doInBackground reads them in.
        getExternalAlarms.execute(token, externalToken);

    }


    /**
     * At most one row is expanded at a time, tracked by its cursor position, and each click
     * rebinds all rows through notifyDataSetChanged.
     */
    class AddedAlarmAdapter extends CursorAdapter {

        /**
         * -1 means no row is expanded. Because this is a position and not an id, a reload that
         * shifts rows leaves the same position expanded.
         */
        private int expandedPosition = -1;


        AddedAlarmAdapter(Context context, Cursor cursor) {
            // Flags 0 turns off the adapter's own requery and observers, so new data arrives only
            // through the loader.
            super(context, cursor, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Only inflates the layout. All data is set in bindView, because recycled views skip
            // newView.
            View view = LayoutInflater.from(context).inflate(R.layout.added_alarms_layout, parent, false);
            return view;
        }


        @Override
        public void bindView(final View view, Context context, final Cursor cursor) {
            final CardView cardView = (CardView) view.findViewById(R.id.added_alarms_card);
            TextView alarmDate = (TextView) view.findViewById(R.id.alarm_date);
            TextView hourView = (TextView) view.findViewById(R.id.hour_textview);
            TextView minuteView = (TextView) view.findViewById(R.id.minutes_textview);
            TextView daysView = (TextView) view.findViewById(R.id.days_text);
            TextView tokenName = (TextView) view.findViewById(R.id.added_token_name_text);
            TextView reminderPreview = (TextView) view.findViewById(R.id.reminder_preview_text);
            final SwitchCompat alarmSwitch = (SwitchCompat) view.findViewById(R.id.alarm_switch);
            ImageView arrowsExpansion = (ImageView) view.findViewById(R.id.arrows_expansion);
            CardView childLayout = (CardView) view.findViewById(R.id.child_cardView);
            final ImageView userImage = (ImageView) view.findViewById(R.id.user_image);
            final TextView reminder = (TextView) view.findViewById(R.id.user_reminder);
            final TextView website = (TextView) view.findViewById(R.id.user_website);

            // Captured as final so each switch click acts on the row it was bound with, even after
            // the shared cursor has moved on.
            final int id = cursor.getInt(cursor.getColumnIndex("_id"));
            // Only the exact text "ENABLED" shows the switch as on. Any other stored value shows
            // it as off.
            boolean enabled = cursor.getString(cursor.getColumnIndex("ENABLED")).equals("ENABLED");
            alarmSwitch.setChecked(enabled);
            // A click listener fires only on user taps, so the setChecked call during binding
            // sends no intent to the service.
            alarmSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // v is the switch itself. isChecked already holds the new state after the tap,
                    // so checked means the user just turned the alarm on.
                    SwitchCompat switchCompat = (SwitchCompat) v.findViewById(R.id.alarm_switch);
                    if (switchCompat.isChecked()) {
                        Intent enableAlarm = new Intent(getActivity(), AlarmService.class);
                        enableAlarm.setAction("ENABLED").putExtra("_id", id);
                        getActivity().startService(enableAlarm);
                        Toast.makeText(getActivity(), getString(R.string.alarm_enabled),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Intent disableAlarm = new Intent(getActivity(), AlarmService.class);
                        disableAlarm.setAction("disabled").putExtra("_id", id);
                        getActivity().startService(disableAlarm);
                        Toast.makeText(getActivity(), getString(R.string.alarm_disabled),
                                Toast.LENGTH_SHORT).show();
                    }
                }
            });


            bindValuesToParentView(alarmDate, hourView, minuteView, daysView, tokenName, reminderPreview, cursor);

            // isExpanded is the expansion state at bind time. The click toggles against it, and
            // notifyDataSetChanged rebinds every row so isExpanded is refreshed.
            final boolean isExpanded = cursor.getPosition() == expandedPosition;
            childLayout.setVisibility(isExpanded ? View.VISIBLE : View.GONE);
            arrowsExpansion.setImageDrawable(isExpanded ? getActivity().getDrawable(R.drawable.ic_expand_less_black_36dp) :
                    getActivity().getDrawable(R.drawable.ic_expand_more_black_36dp));
            // A view last bound to another row still holds that row's details (or none), so an
            // expanded row's details are bound here.
            if (isExpanded && !Integer.valueOf(cursor.getPosition()).equals(arrowsExpansion.getTag())) {
                website.setText(cursor.getString(cursor.getColumnIndex("WEBSITE_URL")));
                reminder.setText(cursor.getString(cursor.getColumnIndex("REMINDER")));
                setImage(cursor, userImage);
            }
            // The tag tells the click handler which row it belongs to. On the next bind, it also
            // tells whether this view already shows that row's details.
            arrowsExpansion.setTag(cursor.getPosition());
            arrowsExpansion.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = (int) v.getTag();
                    // If row 3 is collapsed, a tap sets 3. A second tap sets -1. A tap on row 5
                    // while row 3 is open sets 5, and row 3 closes on rebind.
                    expandedPosition = isExpanded ? -1 : position;
                    // Must be called before notifyDataSetChanged changes visibilities, so the
                    // expand and collapse are animated.
                    TransitionManager.beginDelayedTransition(getListView());
                    if (isExpanded == false) {
                        v.requestFocus();
                        // The adapter's cursor is shared and moved by every bind, so it is moved
                        // back to this row before its columns are read.
                        cursor.moveToPosition(position);
                        website.setText(cursor.getString(cursor.getColumnIndex("WEBSITE_URL")));
                        reminder.setText(cursor.getString(cursor.getColumnIndex("REMINDER")));
                        setImage(cursor, userImage);
                    } else {
                        // Cancels any pending load and frees the image when a row collapses.
                        Glide.clear(userImage);
                    }
                    notifyDataSetChanged();
                }
            });

            // A null value gives the plain green card. "JUST_FIRED" gives the gradient and records
            // the id. Any other value leaves whatever background the recycled view had.
            String justFired = cursor.getString(cursor.getColumnIndex("JUST_FIRED"));
            if (justFired == null) {
                cardView.setBackground(new ColorDrawable(Color.parseColor("#e8f5e9")));
            } else if (justFired.equals("JUST_FIRED")) {
                justFiredIds.add(id);
                cardView.setBackground(getActivity().getDrawable(R.drawable.justfired_gradient));
            }
        }

        /**
         * Fills the fields that are visible while a card is collapsed: time, date, repeat days,
         * token name and reminder preview.
         */
        private void bindValuesToParentView(TextView alarmDate, TextView hourView, TextView minuteView,
                                            TextView daysView, TextView tokenName,
                                            TextView reminderPreview, Cursor cursor) {

            int hour = cursor.getInt(cursor.getColumnIndex("HOUR"));
            // Pads to two digits: 7 becomes "07" and 12 stays "12". The minutes below are padded
            // the same way.
            if (hour < 10) {
                hourView.setText("0" + hour);
            } else {
                hourView.setText(String.valueOf(hour));
            }
            int minutes = cursor.getInt(cursor.getColumnIndex("MINUTES"));
            if (minutes < 10) {
                minuteView.setText("0" + minutes);
            } else {
                minuteView.setText(String.valueOf(minutes));
            }

            int year = cursor.getInt(cursor.getColumnIndex("YEAR"));
            int month = cursor.getInt(cursor.getColumnIndex("MONTH"));
            int day = cursor.getInt(cursor.getColumnIndex("DAY"));
            String token_name = cursor.getString(cursor.getColumnIndex("TOKEN_NAME"));
            if (token_name == null) {
                // Rows with no token name show a fixed placeholder string instead.
                token_name = getString(R.string.no_name_external_token);
            }
            String reminder = cursor.getString(cursor.getColumnIndex("REMINDER"));

            reminderPreview.setText(reminder);


            Calendar dateCalendar = Calendar.getInstance();
            // Calendar months count from 0 and the stored MONTH is passed unchanged, so a stored 0
            // formats as January. The time of day is taken from now, but the date format does not
            // show it.
            dateCalendar.set(year, month, day);
            DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
            alarmDate.setText(df.format(dateCalendar.getTime()));

            String repeatingDays = cursor.getString(cursor.getColumnIndex("REPEATING_DAYS"));
            // The value must split into at least seven colon-separated flags, Monday first, with
            // "1" meaning on. For example, "1:0:1:0:0:0:0" shows "Monday Wednesday".
            String[] dayFlags = repeatingDays.split(":");

            StringBuilder str = new StringBuilder();
            str.append((dayFlags[0]).equals("1") ? getString(R.string.monday) + " " : "");
            str.append((dayFlags[1]).equals("1") ? getString(R.string.tuesday) + " " : "");
            str.append((dayFlags[2]).equals("1") ? getString(R.string.wednesday) + " " : "");
            str.append((dayFlags[3]).equals("1") ? getString(R.string.thursday) + " " : "");
            str.append((dayFlags[4]).equals("1") ? getString(R.string.friday) + " " : "");
            str.append((dayFlags[5]).equals("1") ? getString(R.string.saturday) + " " : "");
            str.append((dayFlags[6]).equals("1") ? getString(R.string.sunday) + " " : "");
            daysView.setText(str.toString());
            tokenName.setText(token_name);
        }


        /**
         * A local IMAGE_PATH wins over IMAGE_URL. An empty path shows no image. Only when the path
         * is null is the URL loaded, and a progress dialog is shown while it downloads.
         */
        private void setImage(Cursor cursor, ImageView userImage) {
            String imagePath = cursor.getString(cursor.getColumnIndex("IMAGE_PATH"));
            if (imagePath == null) {
                imagePath = cursor.getString(cursor.getColumnIndex("IMAGE_URL"));
                if (imagePath != null) {
                    final ProgressDialog progressDialog = new ProgressDialog(getActivity());
                    progressDialog.setMessage(getString(R.string.downloading_picture));
                    progressDialog.show();
                    Glide.with(getActivity()).load(imagePath).listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                            // Both callbacks dismiss the dialog, so it closes whether the download
                            // succeeds or fails.
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            // Returning false lets Glide go on with its normal handling, which
                            // sets the image or the error state on the target.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            return false;
                        }
                    }).into(userImage);
                }
            } else if (!imagePath.equals("")) {
                Glide.with(getActivity()).load(imagePath).into(userImage);
            }
        }


    }


    /**
     * Takes the encoded and raw token. Returns either a status word for onPostExecute to branch
     * on, null or a "FAILED" response, or the alarm JSON.
     */
    private class GetExternalAlarms extends AsyncTask<String, Void, String> {
        /**
         * Holds the Base64 form of the token. Both the length check and the server URLs use it.
         */
        private String token;


        /**
         * Field initializers run when the task is built on the UI thread, so userId is read before
         * doInBackground starts. The application context stays usable after the screen is left or
         * rotated, when getActivity() returns null.
         */
        private Context context = getActivity().getApplicationContext();
        private SharedPreferences sharedPreferences = getActivity().getSharedPreferences(getString(R.string.user_id),
                Context.MODE_PRIVATE);
        private String userId = sharedPreferences.getString(getString(R.string.user_id), null);


        /**
         * Created and shown on the UI thread in onPreExecute, then dismissed in onPostExecute.
         */
        ProgressDialog dialog;

        @Override
        protected void onPreExecute() {

            dialog = new ProgressDialog(getActivity());
            dialog.setMessage(getString(R.string.downloading_alarms));
            dialog.show();

        }

        @Override
        protected String doInBackground(String... params) {
            // Reads through the application context, because getActivity() may be null while this
            // runs in the background.
            SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(R.string.user_id),
                    Context.MODE_PRIVATE);
            String timeZone = sharedPreferences.getString("TimeZone", null);
            this.token = params[0];
            Cursor cursor = DbManager.getOneExternalToken(context.getContentResolver(), params[1]);
            // Looks for the raw token among stored tokens before any network call, so a duplicate
            // never reaches the server.
            boolean exists = cursor.getCount() >= 1;
            cursor.close();

            if (exists) {
                return "exist";
            } else if (this.token.equals("") || this.token.length() < 36) {
                return "not valid";
            } else {
                String response = null;
                HttpHandler handler = new HttpHandler();
                String tokenName;
                try {
                    // Registering the user must succeed first. If it fails, the method returns
                    // null, and onPostExecute shows the empty-token dialog.
                    tokenName = addUserToDb(this.token);

                } catch (IllegalStateException e) {
                    return response;

                }
                String user = Base64.encodeToString(userId.getBytes(), Base64.NO_WRAP);
                String gmtTime = Base64.encodeToString(timeZone.getBytes(), Base64.NO_WRAP);
                String externalURL = "https://api.alarmhub.example/app/request?q=cg==&token=" + this.token + "&owner=" + user +
                        "&timezone=" + gmtTime;

                // The second request adds the encoded time zone and asks for the token's alarms.
                response = handler.makeServiceCall(externalURL);
                // A "FAILED" reply is passed on unchanged, so onPostExecute shows the same dialog
                // it shows for null.
                if (response.contains("FAILED")) {
                    return response;
                }
                try {
                    // The JSON object is built only to test the response. Anything else that does
                    // not parse falls to the token-only branch.
                    new JSONObject(response);
                    return response;


                } catch (Exception e) {
                    // Not alarm data: keep only the token itself
                    byte[] dataToDecode = Base64.decode(this.token, Base64.NO_WRAP);
                    String decodedToken = new String(dataToDecode);
                    DbManager.addExternalTokenOnly(context, decodedToken, tokenName);
                    return "only token";

                }

            }
        }


        /**
         * Throws IllegalStateException when no user id is stored, when the response contains
         * "FAILED" or when it lacks the two '#' around the name. Callers treat all the same way.
         */
        private String addUserToDb(String param) throws IllegalStateException {
            // Its own handler, separate from the one in doInBackground, serves this single
            // registration call.
            HttpHandler handler = new HttpHandler();
            if (userId == null) {
                throw new IllegalStateException();
            }
            String user = Base64.encodeToString(userId.getBytes(), Base64.NO_WRAP);
            // A fixed name is sent. The name actually used comes back in the response.
            String tokenName = "tokenname";
            String nameEncoded = Base64.encodeToString(tokenName.getBytes(), Base64.NO_WRAP);

            // Brand and model are joined with '#' before encoding, for example "brand#model".
            String deviceBrand = Build.BRAND + "#" + Build.MODEL;
            String androidModel = Base64.encodeToString(deviceBrand.getBytes(), Base64.NO_WRAP);

            String language = Locale.getDefault().getLanguage();
            language = Base64.encodeToString(language.getBytes(), Base64.NO_WRAP);
            String url = " https://api.alarmhub.example/app/request?q=YQ==&token=" + param + "&owner=" + user
                    + "&tokenname=" + nameEncoded +
                    "&model=" + androidModel + "&lang=" + language;

            String response = handler.makeServiceCall(url);
            Log.d(AddedAlarmsFragment.class.getSimpleName(), "Adding user to token, response:" + response);
            // Zero or one '#' makes the two indexes equal: "abc" gives -1 for both, and "#abc"
            // gives 0 for both. Both cases are rejected before substring runs.
            if (response.contains("FAILED") || response.indexOf("#") == response.lastIndexOf("#")) {
                throw new IllegalStateException();
            }

            // The token name is returned between two '#' characters
            return response.substring(response.indexOf("#") + 1, response.lastIndexOf("#"));
        }

        @Override
        protected void onPostExecute(String response) {
            // The progress dialog is dismissed first, so it closes whichever branch follows.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            // Once the screen is left or rotated no dialog can be shown, but alarm JSON is still
            // handed on.
            if (getActivity() == null && (response == null || response.contains("FAILED") || response.equals("exist")
                    || response.equals("not valid") || response.equals("only token"))) {
                return;
            }
            // Null comes from a failed addUserToDb call, and "FAILED" from the server. Both show
            // the same message.
            if (response == null || response.contains("FAILED")) {
                AlertDialog.Builder tokenBuilder = new AlertDialog.Builder(getActivity());
                tokenBuilder.setTitle(getString(R.string.token_empty_title));
                tokenBuilder.setIcon(getActivity().getDrawable(R.drawable.ic_error_outline_black_18dp));
                tokenBuilder.setMessage(getString(R.string.token_empty_message))
                        .setNegativeButton(getString(R.string.back_button), null);
                tokenBuilder.show();
            } else if (response.equals("exist")) {
                AlertDialog.Builder tokenBuilder = new AlertDialog.Builder(getActivity());
                tokenBuilder.setTitle(getString(R.string.token_already_added_title));
                tokenBuilder.setIcon(getActivity().getDrawable(R.drawable.ic_error_outline_black_18dp));
                tokenBuilder.setMessage(getString(R.string.token_already_added_message))
                        .setNegativeButton(getString(R.string.back_button), null);
                tokenBuilder.show();

            } else if (response.equals("not valid")) {
                AlertDialog.Builder tokenBuilder = new AlertDialog.Builder(getActivity());
                tokenBuilder.setTitle(getString(R.string.token_not_valid_title))
                        .setIcon(getActivity().getDrawable(R.drawable.ic_error_outline_black_18dp))
                        .setMessage(getString(R.string.token_not_valid_message))
                        .setNegativeButton(getString(R.string.back_button), null).show();
            } else if (response.equals("only token")) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                alertDialog.setTitle(getString(R.string.only_token_title))
                        .setIcon(getActivity().getDrawable(R.drawable.ic_error_outline_black_18dp))
                        .setMessage(getString(R.string.only_token_message))
                        .setPositiveButton(getString(R.string.only_token_positive), null).show();
            } else {
                // Any other response is treated as alarm JSON. The service is started through the
                // application context, so this branch still works after getActivity() has become
                // null.
                Intent startService = new Intent(context, DbSyncService.class);
                startService.setAction("store_token").putExtra("store_token", response);
                // Passes the raw token as typed, taken from the fragment field and not from the
                // task's encoded copy.
                startService.putExtra("EXTERNAL_TOKEN", externalToken);
                context.startService(startService);
            }

        }
    }

}
