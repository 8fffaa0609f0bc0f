/*
 * Shows the user's own alarms in a list, first from a direct DbManager query and then kept current
 * by a CursorLoader whose cursor replaces the first one. AlarmAdapter binds each row's time, date,
 * repeat days, token name and enable switch. Only one row at a time can be expanded to show its
 * reminder, website and image, tracked by the adapter's expandedPosition and applied by rebinding
 * every row. Switch toggles and context-menu edit or delete go out as intents keyed by the row's
 * _id. Rows marked as just fired are collected during binding and handed to JustFiredTask when the
 * fragment stops.
 */
package com.veldeto.threealerts.threealerts;

import android.app.ListFragment;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.transition.TransitionManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.SwitchCompat;
import android.util.LruCache;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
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

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

public class OwnAlarmsFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Created in onActivityCreated; the loader callbacks and the context menu rely on it existing
     * by then.
     */
    private AlarmAdapter alarmAdapter;
    /**
     * Row id of the last long-pressed item, read later by onContextItemSelected; values of zero or
     * below are treated as invalid and produce an error dialog.
     */
    private int alarmId;
    /**
     * Columns the loader requests; every column that bindView, bindValuesToParentView and setImage
     * read by name must be in this list.
     */
    private final String[] PROJECTION = {"_id", "HOUR", "MINUTES",
            "YEAR", "MONTH", "DAY",
            "REPEATING_DAYS", "REMINDER",
            "WEBSITE_URL", "IMAGE_PATH",
            "IMAGE_URL", "ENABLED",
            "TOKEN_NAME", "JUST_FIRED",
            "NOT_SHARED"};
    private SharedPreferences sharedPreferences;

    /**
     * Filled in bindView with the ids of rows whose JUST_FIRED column reads "JUST_FIRED", and sent
     * on in onStop.
     */
    private List<Integer> justFiredIds = new ArrayList<>();
    /**
     * Set by showHints; onPause uses both this and runnable to cancel a pending hint.
     */
    Handler handler;
    Runnable runnable;
    LruCache<String, Bitmap> memoryCache;
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Heap limit in kilobytes, so the cache is sized in the same unit that sizeOf returns; for
        // example, a 256 MB heap gives 262144 KB and a cache of 32768 KB.
        final int MAX_MEMORY = (int) (Runtime.getRuntime().maxMemory() / 1024);
        final int CACHE_SIZE = MAX_MEMORY / 8;
        memoryCache = new LruCache<String, Bitmap>(CACHE_SIZE) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Entries are weighed in kilobytes rather than counted, so the LRU limit caps
                // total bitmap memory.
                return bitmap.getByteCount() / 1024;
            }
        };

        // A cursor is queried directly so the list has rows before the loader delivers.
        // onLoadFinished then replaces and closes it.
        Cursor cursor = DbManager.getOwnAlarmsCursor(getActivity().getContentResolver());
        // Flags 0 means the adapter does not requery on its own; fresh data arrives only through
        // onLoadFinished.
        alarmAdapter = new AlarmAdapter(getActivity(), cursor);
        setListAdapter(alarmAdapter);
        getListView().setNestedScrollingEnabled(true);
        // Loader id 0 with no arguments; if a loader with this id already exists, its existing
        // cursor is delivered to onLoadFinished again.
        getLoaderManager().initLoader(0, null, this);
        // The floating button belongs to the host activity, so its icon and click action are set
        // again by this fragment.
        FloatingActionButton fab = (FloatingActionButton) getActivity().findViewById(R.id.fab);
        fab.setImageDrawable(getActivity().getDrawable(R.drawable.ic_alarm_add_white_18dp));
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent toPicker = new Intent(getActivity(), AlarmPicker.class);
                startActivity(toPicker);
            }
        });
        View emptyView = getActivity().getLayoutInflater().inflate(R.layout.empty_view_alarms_layout, null);
        ((ViewGroup) getListView().getParent()).addView(emptyView);
        getListView().setEmptyView(emptyView);
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long id) {
                // The adapter's row id is the _id column, saved here because onContextItemSelected
                // receives no row information of its own.
                alarmId = (int) id;
                // Registering and then opening the menu directly shows it only from this
                // long-press path.
                registerForContextMenu(getListView());
                getActivity().openContextMenu(getListView());
                return true;
            }
        });
        getListView().setItemsCanFocus(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (handler != null)
            handler.removeCallbacks(runnable);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Nothing is started when no just-fired rows were bound.
        if (justFiredIds.size() > 0) {
            JustFiredTask justFiredTask = new JustFiredTask(getActivity(), true);
            // Copied into an array because execute takes its arguments as varargs.
            Integer[] ids = new Integer[justFiredIds.size()];
            for (int i = 0; i < justFiredIds.size(); i++) {
                ids[i] = justFiredIds.get(i);
            }
            justFiredTask.execute(ids);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(getString(R.string.alarm_context_menu_title));
        getActivity().getMenuInflater().inflate(R.menu.alarms_context_menu, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean success = true;
        // Menu items are told apart by their title text, so the menu resource titles must match
        // these strings.
        if (item.getTitle().equals(getString(R.string.alarm_context_menu_edit))) {
            if (alarmId <= 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setIcon(getActivity().getDrawable(R.drawable.ic_error_outline_black_18dp))
                        .setTitle(getString(R.string.app_error_title))
                        .setMessage(getString(R.string.app_error_content));
                AlertDialog dialog = builder.create();
                dialog.show();
            } else {
                Intent intent = new Intent(getActivity(), AlarmEdit.class);
                intent.setAction("edit");
                intent.putExtra("_id", alarmId);
                startActivity(intent);
            }
        } else if (item.getTitle().equals(getString(R.string.alarm_context_menu_delete))) {
            if (alarmId <= 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setIcon(getActivity().getDrawable(R.drawable.ic_error_outline_black_18dp))
                        .setTitle(getString(R.string.app_error_title))
                        .setMessage(getString(R.string.app_error_content));
                AlertDialog dialog = builder.create();
                dialog.show();
            } else {
                // Deletion goes through AlarmService rather than the database directly; the list
                // updates when the loader sees the change.
                Intent intent = new Intent(getActivity(), AlarmService.class);
                intent.setAction("delete");
                intent.putExtra("_id", alarmId);
                getActivity().startService(intent);
            }
        } else {
            success = false;
        }
        return success;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // SQL gives AND higher precedence than OR, so a row matches when it has both TOKEN and
        // HOUR, or both NOT_SHARED and HOUR.
        String selection = "TOKEN IS NOT NULL AND " +
                "HOUR IS NOT NULL OR " +
                "NOT_SHARED IS NOT NULL AND " +
                "HOUR IS NOT NULL";
        // Sort order puts the latest date and time first.
        return new CursorLoader(getActivity(), ThreeAlerts.ApplicationStrings.CONTENT_URI,
                PROJECTION, selection, null,
                "YEAR DESC, " +
                        "MONTH DESC, " +
                        "DAY DESC, " +
                        "HOUR DESC, " +
                        "MINUTES DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // changeCursor also closes the previous cursor, including the one opened directly in
        // onActivityCreated.
        alarmAdapter.changeCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // swapCursor leaves the old cursor open, since the loader that owns it will close it.
        alarmAdapter.swapCursor(null);
    }

    class AlarmAdapter extends CursorAdapter {

        /**
         * Cursor position of the single expanded row, or -1 when none is expanded.
         */
        private int expandedPosition = -1;

        AlarmAdapter(Context context, Cursor cursor) {
            super(context, cursor, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
            return LayoutInflater.from(context).inflate(R.layout.main_alarms_layout,
                    viewGroup, false);
        }

        @Override
        public void bindView(View view, Context context, final Cursor cursor) {
            CardView cardView = (CardView) view.findViewById(R.id.own_alarms_cardview);
            TextView alarmDate = (TextView) view.findViewById(R.id.alarm_date);
            TextView hourView = (TextView) view.findViewById(R.id.hour_textview);
            TextView minuteView = (TextView) view.findViewById(R.id.minutes_textview);
            TextView daysView = (TextView) view.findViewById(R.id.days_text);
            TextView timetoRing = (TextView) view.findViewById(R.id.RemainTime);
            TextView tokenName = (TextView) view.findViewById(R.id.own_token_name_text);
            TextView reminderPreview = (TextView) view.findViewById(R.id.reminder_preview_text);
            final SwitchCompat alarmSwitch = (SwitchCompat) view.findViewById(R.id.alarm_switch);
            ImageView arrowsExpansion = (ImageView) view.findViewById(R.id.arrows_expansion);

            //Child's views
            final CardView childLayout = (CardView) view.findViewById(R.id.child_cardView);
            final ImageView userImage = (ImageView) view.findViewById(R.id.user_image);
            final TextView reminder = (TextView) view.findViewById(R.id.user_reminder);
            final TextView website = (TextView) view.findViewById(R.id.user_website);
            // Captured as final so the switch listener can send this row's id after the cursor has
            // moved on.
            final int id = cursor.getInt(cursor.getColumnIndex("_id"));

            boolean isEnabled = cursor.getString(cursor.getColumnIndex("ENABLED"))
                    .equals("ENABLED");
            alarmSwitch.setChecked(isEnabled);
            // A click listener is used instead of a checked-change listener, so setChecked during
            // rebinding does not send anything to the service.
            alarmSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // By the time onClick runs, the switch has already toggled, so isChecked gives
                    // the new state.
                    SwitchCompat switchCompat = (SwitchCompat) view.findViewById(R.id.alarm_switch);
                    if (switchCompat.isChecked()) {
                        Intent alarmService = new Intent(getActivity(), AlarmService.class);
                        alarmService.setAction("ENABLED");
                        alarmService.putExtra("_id", id);
                        getActivity().startService(alarmService);
                        Toast.makeText(getActivity(), getString(R.string.alarm_enabled), Toast.LENGTH_SHORT).show();
                    } else {
                        Intent alarmService = new Intent(getActivity(), AlarmService.class);
                        alarmService.setAction("disabled");
                        alarmService.putExtra("_id", id);
                        getActivity().startService(alarmService);
                        Toast.makeText(getActivity(), getString(R.string.alarm_disabled), Toast.LENGTH_SHORT).show();
                    }
                }
            });

            bindValuesToParentView(alarmDate, hourView, minuteView, daysView, tokenName,
                    reminderPreview, cursor, timetoRing);
            // Because views are recycled, expansion state is computed from the cursor position
            // every time a row is bound.
            final boolean isExpanded = (cursor.getPosition() == expandedPosition);
            childLayout.setVisibility(isExpanded ? View.VISIBLE : View.GONE);
            arrowsExpansion.setImageDrawable(
                    isExpanded ? getActivity().getDrawable(R.drawable.ic_expand_less_black_36dp) :
                            getActivity().getDrawable(R.drawable.ic_expand_more_black_36dp));
            // A view last bound to another row still holds that row's details (or none), so an
            // expanded row's details are bound here.
            if (isExpanded && !Integer.valueOf(cursor.getPosition()).equals(arrowsExpansion.getTag())) {
                reminder.setText(cursor.getString(cursor.getColumnIndex("REMINDER")));
                website.setText(cursor.getString(cursor.getColumnIndex("WEBSITE_URL")));
                setImage(cursor, userImage);
            }
            // The tag records which position this view was bound for, and the click handler reads
            // the position back from it.
            arrowsExpansion.setTag(cursor.getPosition());
            arrowsExpansion.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = (int) view.getTag();
                    // Clicking an expanded row collapses it (-1); clicking any other row makes it
                    // the only expanded one.
                    expandedPosition = isExpanded ? -1 : position;
                    // Starting the transition before the changes animates the expand or collapse.
                    TransitionManager.beginDelayedTransition(getListView());
                    if (!isExpanded) {
                        // The shared cursor has moved since binding, so it is moved back to the
                        // clicked row before reading its details.
                        cursor.moveToPosition(position);
                        reminder.setText(cursor.getString(cursor.getColumnIndex("REMINDER")));
                        website.setText(cursor.getString(cursor.getColumnIndex("WEBSITE_URL")));
                        setImage(cursor, userImage);
                    } else {
                        // Cancels any pending image load and clears the image of the row being
                        // collapsed.
                        Glide.clear(userImage);
                    }
                    // Rebinding every row applies the new expandedPosition to all of them, which
                    // also collapses any row expanded earlier.
                    notifyDataSetChanged();
                    getListView().smoothScrollToPosition(position);
                }
            });

            // A null value gives the plain green background; other values besides "JUST_FIRED"
            // leave the background unchanged.
            String justFired = cursor.getString(cursor.getColumnIndex("JUST_FIRED"));
            if (justFired == null) {
                cardView.setBackground(new ColorDrawable(Color.parseColor("#e8f5e9")));
            } else if (justFired.equals("JUST_FIRED")) {
                justFiredIds.add(id);
                cardView.setBackground(getActivity().getDrawable(R.drawable.justfired_gradient));
            }

            sharedPreferences = getActivity().getSharedPreferences(getString(R.string.user_id), Context.MODE_PRIVATE);
            // The hint appears only when the stored flag is true; a missing key counts as false.
            boolean isFirstTime = sharedPreferences.getBoolean("FirstTime", false);
            if (isFirstTime) {
                showHints(view);
            }
        }

        private String getCurrentTime() {
            // Builds the current wall-clock time without zero padding; for example 9:05:03 becomes
            // "9:5:3".
            Calendar calendar = Calendar.getInstance();
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(calendar.get(Calendar.HOUR_OF_DAY)).append(":")
                    .append(calendar.get(Calendar.MINUTE)).append(":")
                    .append(calendar.get(Calendar.SECOND));
            return stringBuilder.toString();
        }

        private void bindValuesToParentView(TextView alarmDate, TextView hourView, TextView minuteView,
                                            TextView daysView, TextView tokenName,
                                            TextView reminderPreview, Cursor cursor, TextView timetoRing) {
            int hour = cursor.getInt(cursor.getColumnIndex("HOUR"));
            // Pads one-digit values with a zero; for example, hour 7 becomes "07" and minutes 30
            // stay "30".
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
            timetoRing.setText(getCurrentTime());
            String tknName = cursor.getString(cursor.getColumnIndex("TOKEN_NAME"));
            // Rows without a token name fall back to the not-shared label.
            if (tknName == null) {
                tknName = getString(R.string.not_shared_token_name);
            }
            reminderPreview.setText(cursor.getString(cursor.getColumnIndex("REMINDER")));
            Calendar calendar = Calendar.getInstance();
            // Calendar.set treats month as zero-based, so the stored MONTH value is passed
            // directly as a Calendar month.
            calendar.set(year, month, day);
            DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
            alarmDate.setText(dateFormat.format(calendar.getTime()));
            String repeatingDays = cursor.getString(cursor.getColumnIndex("REPEATING_DAYS"));
            // REPEATING_DAYS must have at least seven colon-separated flags, Monday first; for
            // example, "1:0:1:0:0:0:0" gives the Monday and Wednesday labels, each followed by a
            // space.
            String[] repeatingDaysArray = repeatingDays.split(":");
            StringBuilder repeatingDaysText = new StringBuilder();
            repeatingDaysText.append(repeatingDaysArray[0].equals("1") ? getString(R.string.monday) + " " : "")
                    .append(repeatingDaysArray[1].equals("1") ? getString(R.string.tuesday) + " " : "")
                    .append(repeatingDaysArray[2].equals("1") ? getString(R.string.wednesday) + " " : "")
                    .append(repeatingDaysArray[3].equals("1") ? getString(R.string.thursday) + " " : "")
                    .append(repeatingDaysArray[4].equals("1") ? getString(R.string.friday) + " " : "")
                    .append(repeatingDaysArray[5].equals("1") ? getString(R.string.saturday) + " " : "")
                    .append(repeatingDaysArray[6].equals("1") ? getString(R.string.sunday) + " " : "");
            daysView.setText(repeatingDaysText.toString());
            tokenName.setText(tknName);
        }

        private void showHints(final View view) {
            // The handler and runnable are stored in fields so that onPause can remove the
            // callback before it runs.
            handler = new Handler();
            runnable = new Runnable() {
                @Override
                public void run() {
                    new MaterialShowcaseView.Builder(getActivity())
                            .setTarget(view.findViewById(R.id.showcase_text))
                            .setShapePadding(96)
                            .setDismissText(getString(R.string.no_file_manager_dialog_neutral_button))
                            .setContentText(getString(R.string.alarm_hint_message))
                            .setTitleText(getString(R.string.alarm_hint_title))
                            .setMaskColour(getResources().getColor(R.color.colorPrimary))
                            .show();
                }
            };
            // The showcase is shown three seconds later, targeting a view inside this row.
            handler.postDelayed(runnable, 3000);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // Clearing the flag right away means later binds do not schedule the hint again.
            editor.putBoolean("FirstTime", false);
            editor.apply();
        }

        private void setImage(Cursor cursor, ImageView imageView) {
            // A local IMAGE_PATH takes priority; IMAGE_URL is used only when the path is null.
            String imagePath = cursor.getString(cursor.getColumnIndex("IMAGE_PATH"));
            if (imagePath == null) {
                imagePath = cursor.getString(cursor.getColumnIndex("IMAGE_URL"));
                if (imagePath != null) {
                    // A progress dialog covers the remote download and is dismissed on both
                    // success and failure.
                    final ProgressDialog progressDialog = new ProgressDialog(getActivity());
                    progressDialog.setMessage(getString(R.string.downloading_picture));
                    progressDialog.show();
                    Glide.with(getActivity()).load(imagePath).listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                            if (progressDialog.isShowing())
                                progressDialog.dismiss();
                            // Returning false lets Glide carry on with its normal error handling
                            // for the target.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable glideDrawable, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            if (progressDialog.isShowing())
                                progressDialog.dismiss();
                            // Returning false lets Glide put the loaded drawable into the
                            // ImageView itself.
                            return false;
                        }
                    }).centerCrop().into(imageView);
                }
            } else if (!imagePath.equals("")) {
                // An empty path loads nothing, so the view keeps whatever image it had before.
                Glide.with(getActivity()).load(imagePath).centerCrop().into(imageView);
            }
        }
    }
}
