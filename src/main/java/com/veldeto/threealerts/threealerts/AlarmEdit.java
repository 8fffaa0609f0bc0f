/*
 * Screen for editing a stored alarm. onCreate loads the alarm's row by the "_id" extra through a
 * background query, fills the date, time, weekday toggles, reminder, website, image and priority
 * views from it, and from then on keeps the picked values in fields. The date and time pickers,
 * image picker, URL dialog and priority spinner all call back into this activity to update those
 * fields. Saving builds a new Alarms from the fields and sends it, with the alarm id and token, to
 * AlarmService under the "edit" action, either from the set button or from the token picker's OK
 * callback. The picked date, time, priority and image path survive recreation through the
 * saved-state bundle.
 */
package com.veldeto.threealerts.threealerts;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.veldeto.threealerts.threealerts.databaseclasses.DbManager;

import java.io.File;
import java.text.DateFormat;
import java.util.Calendar;

import org.joda.time.DateTime;

/**
 * The activity is itself the listener for the date and time dialogs, the URL and token dialogs,
 * the website field and the priority spinner, so each callback writes straight into the fields
 * below.
 */
public class AlarmEdit extends AppCompatActivity implements DatePickerDialog.OnDateSetListener,
        TimePickerDialog.OnTimeSetListener, AddImageUrlDialog.AddImageUrlListener, TextWatcher,
        TokenPickerDialog.TokenPickerListener, AdapterView.OnItemSelectedListener {

    /**
     * Holds the Alarm date info
     */
    private int yearPicked = -1;
    /**
     * Zero-based as in Calendar, so 0 is January and 11 is December; onTimeSet subtracts one from
     * the Joda month to keep this rule.
     */
    private int monthPicked = -1;
    private int dayOfMonthPicked = -1;
    private int hourPicked = -1;
    private int minutesPicked = -1;

    /**
     * True when the loaded row's NOT_SHARED column is null. Only the set button forwards it, under
     * "NOT_SHARED".
     */
    private boolean isShared;

    private TextView datePickedTV;
    private TextView hourPickedTV;
    /**
     * AppCompat Views
     */
    private EditText reminderView;
    private TextInputLayout websiteLayout;
    /**
     * Row loaded in onCreate. It seeds the views, but saving builds a new Alarms from the fields
     * instead of changing this one.
     */
    Alarms alarmRetrieved;

    /**
     * Contentpicker
     */
    private ImageView imageView;
    /**
     * Index 0 is Monday through index 6 Sunday, the order in which onCreate fills the array before
     * passing it to the Alarms conversions.
     */
    private ToggleButton[] toggleButtons = new ToggleButton[7];

    /**
     * User's input
     */
    private String textWeb = "";
    /**
     * Holds either a file path resolved from the content picker or a raw URL from the URL dialog,
     * and is passed unchanged into the saved Alarms.
     */
    private String imagePath = "";

    /**
     * Request code shared by both image-picking paths and checked in onActivityResult.
     */
    static final int REQUEST_IMAGE_GET = 1;

    private SharedPreferences sharedPreferences;
    /**
     * Read from preferences; defaults to true when the key is missing.
     */
    private boolean wantsPriorityDialog;
    /**
     * Stays 0 until the spinner reports a label or saved state restores it. The labels map to 1
     * low, 2 medium and 3 high.
     */
    private int priority = 0;
    private Button setButton;
    private static final String WANTS_PRIORITY_DIALOG = "wants priority dialog";
    /**
     * Set to -1 when the launching intent carries no "_id" extra.
     */
    int alarmId;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_alarm_picker_test);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_picker);
        Window window = getWindow();
        window.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
        setSupportActionBar(toolbar);
        // Runs after setSupportActionBar so the toolbar is the bar that receives the up arrow.
        setupActionBar();

        final ProgressDialog progressDialog = new ProgressDialog(this);

        Cursor result = null;
        /**
         * Retrieve the alarm by its id and save it into this class fields *
         */
        Intent intent = getIntent();
        alarmId = intent.getIntExtra("_id", -1);
        FetchAlarm fetchAlarm = new FetchAlarm();

        try {
            // get() waits on the main thread until the background query hands back its cursor. A
            // null cursor fails at moveToFirst, and any exception from the query or from building
            // Alarms is caught below.
            result = fetchAlarm.execute(alarmId).get();
            result.moveToFirst();
            alarmRetrieved = new Alarms(result);
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

        } catch (Exception e) {
            e.printStackTrace();
            if (result != null) {
                result.close();
            }
            // On failure, a non-cancellable error dialog with a single button closes the activity.
            // The return skips all view setup, so no field below is touched.
            final AlertDialog.Builder b = new AlertDialog.Builder(this);
            b.setIcon(getDrawable(R.drawable.ic_error_outline_black_18dp))
                    .setTitle(getString(R.string.app_error_title))
                    .setCancelable(false)
                    .setMessage(getString(R.string.app_error_content));
            b.setNeutralButton(getString(R.string.back_button), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });
            b.create().show();
            return;
        }

        sharedPreferences = getSharedPreferences(getString(R.string.user_id), MODE_PRIVATE);
        wantsPriorityDialog = sharedPreferences.getBoolean(WANTS_PRIORITY_DIALOG, true);

        // The cursor stays open past the creation of Alarms because NOT_SHARED, TOKEN_NAME and
        // TOKEN are read from it directly.
        String notSharedContent = result.getString(result.getColumnIndex("NOT_SHARED"));
        isShared = notSharedContent == null;

        /**
         * Find views
         */
        datePickedTV = (TextView) findViewById(R.id.date_picked_textview);
        hourPickedTV = (TextView) findViewById(R.id.timePickerTV);
        toggleButtons[0] = (ToggleButton) findViewById(R.id.mon_toggle);
        toggleButtons[1] = (ToggleButton) findViewById(R.id.tue_toggle);
        toggleButtons[2] = (ToggleButton) findViewById(R.id.wed_toggle);
        toggleButtons[3] = (ToggleButton) findViewById(R.id.thu_toggle);
        toggleButtons[4] = (ToggleButton) findViewById(R.id.fri_toggle);
        toggleButtons[5] = (ToggleButton) findViewById(R.id.sat_toggle);
        toggleButtons[6] = (ToggleButton) findViewById(R.id.sun_toggle);
        ImageButton datePickerButton = (ImageButton) findViewById(R.id.datePickerButton);
        ImageButton timePickerButton = (ImageButton) findViewById(R.id.time_picker);
        final Spinner prioritySpinner = (Spinner) findViewById(R.id.priority_spinner);

       reminderView = (EditText) findViewById(R.id.reminder_edit_text);
        websiteLayout = (TextInputLayout) findViewById(R.id.website_input_layout);
        imageView = (ImageView) findViewById(R.id.contentPicker_image);
        ImageButton searchImage = (ImageButton) findViewById(R.id.search_image_button);
        setButton = (Button) findViewById(R.id.action_set_alarm);
        Button cancelButton = (Button) findViewById(R.id.cancel_alarm_picker);

        // c only builds the display text. Its seconds and milliseconds keep the current values,
        // which the short formats do not show.
        Calendar c = Calendar.getInstance();
        final DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
        final DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
        /*
        Get data from Bundle instance or Alarms onCreate
         */

        if (savedInstanceState != null) {
            yearPicked = savedInstanceState.getInt("year");
            monthPicked = savedInstanceState.getInt("month");
            dayOfMonthPicked = savedInstanceState.getInt("day");
            hourPicked = savedInstanceState.getInt("hour");
            minutesPicked = savedInstanceState.getInt("minute");
            priority = savedInstanceState.getInt("priority");
            imagePath = savedInstanceState.getString("image");
        }else {
            /* Get data from Alarms */
            yearPicked = alarmRetrieved.getYear();
            monthPicked = alarmRetrieved.getMonth();
            dayOfMonthPicked = alarmRetrieved.getDay();
            hourPicked = alarmRetrieved.getHour();
            minutesPicked = alarmRetrieved.getMinutes();
            imagePath = alarmRetrieved.getImage();
        }

        // Month follows the zero-based rule, so monthPicked 11 is formatted as December.
        c.set(yearPicked, monthPicked, dayOfMonthPicked, hourPicked, minutesPicked);

        /*
         Set pick TextViews to stetted values
         */
        datePickedTV.setText(dateFormat.format(c.getTime()));
        hourPickedTV.setText(timeFormat.format(c.getTime()));
        /*
        Set app compat EditTexts
         */
        reminderView.setText(alarmRetrieved.getReminder());
        websiteLayout.getEditText().setText(alarmRetrieved.getWebsite());



        // A stored image is either a local file path or a URL. isImageByUrl chooses between
        // loading a File directly and loading the string with a progress dialog shown while it
        // downloads.
        if (alarmRetrieved.hasImage()) {

            if (!alarmRetrieved.isImageByUrl()) {
                // This has a picture
                File f = new File(alarmRetrieved.getImage());
                Glide.with(this).load(f).into(imageView);

            } else {
                //By URL
                final ProgressDialog pDialog = new ProgressDialog(this);
                pDialog.setMessage(getString(R.string.downloading_picture));
                pDialog.show();

                // Both listener methods only dismiss the dialog and return false, so Glide still
                // handles placing the result or the error into imageView.
                Glide.with(this).load(alarmRetrieved.getImage()).listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        if (pDialog.isShowing()) {
                            pDialog.dismiss();
                        }
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        if (pDialog.isShowing()) {
                            pDialog.dismiss();
                        }
                        return false;
                    }
                }).into(imageView);
            }
        }
        // The returned array replaces the field, so later togglesToBoolean calls read whatever
        // this call hands back.
        toggleButtons = alarmRetrieved.booleanToToggles(toggleButtons);

        /*
        Create @OnClickListeners
         */
        datePickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /* Start the picker with the picked date */
                DialogFragment datePickerFragment = new DatePickerFragment();
                // The picker opens on the currently picked date rather than today, because
                // DatePickerFragment reads these arguments.
                Bundle args = new Bundle();
                args.putInt("year", yearPicked);
                args.putInt("month", monthPicked);
                args.putInt("day", dayOfMonthPicked);
                datePickerFragment.setArguments(args);
                datePickerFragment.show(getFragmentManager(), "datePicker");
            }
        });
        timePickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /* Start the new DialogFragment */
                DialogFragment timePickerFragment = new TimePickerFragment();
                // Likewise, the time dialog opens on the picked hour and minute.
                Bundle args = new Bundle();
                args.putInt("hour", hourPicked);
                args.putInt("minute", minutesPicked);
                timePickerFragment.setArguments(args);
                timePickerFragment.show(getFragmentManager(), "timePicker");
            }
        });
        /*
        Open the image picker when the image is clicked
         */
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike the popup menu path, nothing happens here when no app can pick an image.
                Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
                pickIntent.setType("image/*");
                if (pickIntent.resolveActivity(getPackageManager()) != null) {
                    startActivityForResult(pickIntent, REQUEST_IMAGE_GET);
                }
            }
        });
        searchImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMenu(view);
            }
        });
        /*
        Add listener optionnaly
         */
        try {
            // The try covers a layout whose TextInputLayout has no EditText; in that case the
            // website is never auto-prefixed.
            websiteLayout.getEditText().addTextChangedListener(this);
        } catch (NullPointerException nPE) {
        }

       // Token name and token come from the loaded row, not from the form, so editing through this
       // button keeps the alarm's existing token values.
       final String tokenName = result.getString(result.getColumnIndex("TOKEN_NAME"));
        final String token = result.getString(result.getColumnIndex("TOKEN"));
        setButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Every form value is read at click time, so changes made after onCreate,
                // including the tomorrow shift in onTimeSet, are included.
                boolean[] togglesAsBoolean = Alarms.togglesToBoolean(toggleButtons);
                String web = "";
                try {
                    web = websiteLayout.getEditText().getText().toString();
                } catch (Exception none) {
                }
                // imagePath starts as the alarm's own image, so it is kept unless onActivityResult
                // or onImageAdded picked a new one.
                final Alarms a = new Alarms(togglesAsBoolean,hourPicked,minutesPicked, yearPicked, monthPicked, dayOfMonthPicked, reminderView.getText().toString(), web, imagePath,tokenName,priority);

                // NOT_SHARED and TOKEN travel alongside the new Alarms and the id. The token
                // picker path sends UPLOADED instead of NOT_SHARED.
                Intent i = new Intent(AlarmEdit.this, AlarmService.class);
                i.setAction("edit");

                i.putExtra("NOT_SHARED", isShared);
                i.putExtra("_id",alarmId);
                i.putExtra("alarmclass", a);
                i.putExtra("TOKEN",token);

                startService(i);

                // The screen closes right after starting the service, without waiting for it.
                a.showSleepingTime(AlarmEdit.this);
                finish();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        final ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.priority_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        prioritySpinner.setAdapter(adapter);
        prioritySpinner.setOnItemSelectedListener(this);
        // The spinner starts at the stored alarm's priority, converted to a list index by Alarms.
        int priorityPosition = alarmRetrieved.getPriorityForSpinnerSelection();
        prioritySpinner.setSelection(priorityPosition,true);

        // On the success path the cursor is closed here, after every column it feeds has been
        // read.
        result.close();
    }

    /**
     * Shows the up arrow only when an action bar is present.
     */
    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }

    /**
     * Offers two sources for the image: a content picker, with an explanatory dialog when no app
     * can handle it, or the URL dialog, whose result arrives through onImageAdded.
     */
    public void showMenu(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.contentpicker_context_menu, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.my_picture:
                        Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
                        pickIntent.setType("image/*");
                        if (pickIntent.resolveActivity(getPackageManager()) != null) {
                            startActivityForResult(pickIntent, REQUEST_IMAGE_GET);
                        } else {
                            // No app can pick the image: tell the user
                            AlertDialog.Builder b = new AlertDialog.Builder(AlarmEdit.this);
                            b.setTitle(R.string.no_file_manager_dialog_title);
                            b.setMessage(R.string.no_file_manager_dialog_content);
                            b.setNeutralButton(R.string.no_file_manager_dialog_neutral_button, null);
                            b.show();
                        }
                        break;
                    case R.id.picture_link:
                        FragmentManager fm = getFragmentManager();
                        AddImageUrlDialog im = new AddImageUrlDialog();
                        im.setListener(AlarmEdit.this);
                        im.show(fm, "AddImageDialog");
                        break;
                }
                return true;
            }
        });
        popup.show();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        //put all variables in Bundle data
        outState.putInt("year", yearPicked);
        outState.putInt("month", monthPicked);
        outState.putInt("day", dayOfMonthPicked);
        outState.putInt("hour", hourPicked);
        outState.putInt("minute", minutesPicked);
        outState.putInt("priority", priority);
        outState.putString("image", imagePath);
    }

    /**
     * Opens on the hour and minute passed by the activity, or on the current time when started
     * without arguments, and reports back through onTimeSet. The cast means it only works when
     * hosted by AlarmEdit.
     */
    public static class TimePickerFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current time as the default values for the picker
            final Calendar c = Calendar.getInstance();
            int hour;
            int minute;

            Bundle args = getArguments();
            if (args != null) {
                hour = args.getInt("hour");
                minute = args.getInt("minute");
            } else {
                hour = c.get(Calendar.HOUR_OF_DAY);
                minute = c.get(Calendar.MINUTE);
            }

            // Create a new instance of TimePickerDialog and return it
            return new TimePickerDialog(getActivity(), TimePickerDialog.THEME_DEVICE_DEFAULT_DARK, (AlarmEdit) getActivity(), hour, minute,
                    android.text.format.DateFormat.is24HourFormat(getActivity()));
        }
    }

    /**
     * Opens on the picked date, or on today when started without arguments, and reports back
     * through onDateSet; like the time picker, it needs AlarmEdit as host.
     */
    public static class DatePickerFragment extends DialogFragment {


        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();
            int year;
            int month;
            int day;
            Bundle args = getArguments();
            if (args != null) {
                year = args.getInt("year");
                month = args.getInt("month");
                day = args.getInt("day");
            }
            else {
                 year = c.get(Calendar.YEAR);
                 month = c.get(Calendar.MONTH);
                 day = c.get(Calendar.DAY_OF_MONTH);
            }

            // Create a new instance of DatePickerDialog and return it
            DatePickerDialog d =  new DatePickerDialog(getActivity(), (AlarmEdit) getActivity(), year, month, day);
            // The minimum is now minus one second, so today stays selectable while earlier days
            // are blocked.
            d.getDatePicker().setMinDate(System.currentTimeMillis() - DateUtils.SECOND_IN_MILLIS);
            return d;
        }
    }

    /**
     * Only the date fields change here; the check for an alarm in the past runs in onTimeSet.
     */
    public void onDateSet(DatePicker view, int year, int month, int day) {
        /*
        Set app data from user selection
         */
        yearPicked = year;
        monthPicked = month;
        dayOfMonthPicked = day;

        /*
        Set views data
         */
        Calendar c = Calendar.getInstance();
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
        // c keeps the current time of day, which the short date format does not show.
        c.set(yearPicked,monthPicked,dayOfMonthPicked);
        datePickedTV.setText(dateFormat.format(c.getTime()));
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        hourPicked = hourOfDay;
        minutesPicked = minute;

        /*
        Set views data
         */
        Calendar c = Calendar.getInstance();
        // The zero year, month and day do not matter, since only the short time text is taken from
        // c; for example, hour 7 and minute 5 are shown as the locale's form of 7:05.
        c.set(0, 0, 0, hourPicked, minutesPicked);
        DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
        hourPickedTV.setText(timeFormat.format(c.getTime()));
        Calendar today = Calendar.getInstance();
        Calendar alarm = Calendar.getInstance();
        // alarm combines the picked date with the new time and is compared against now. For
        // instance, picking 07:00 on today's date after 07:00 has passed brings up the Snackbar.
        alarm.set(yearPicked,monthPicked,dayOfMonthPicked,hourPicked,minutesPicked);
        if (alarm.before(today)){
            // Offer to move the alarm to the next day and save it
            Snackbar.make(hourPickedTV,getString(R.string.alarm_in_past),Snackbar.LENGTH_LONG).setAction(getString(R.string.set_tomorrow), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Joda months run 1 to 12 while Calendar uses 0 to 11, hence the minus one
                    // below. An alarm on the last day of month 11 moves to day 1 of the next year
                    // with monthOfYear 1, stored as monthPicked 0.
                    DateTime tomorrow = new DateTime(alarm).plusDays(1);

                        yearPicked = tomorrow.getYear();
                        monthPicked = tomorrow.getMonthOfYear() - 1;
                        dayOfMonthPicked = tomorrow.getDayOfMonth();
                        hourPicked = tomorrow.getHourOfDay();
                        minutesPicked = tomorrow.getMinuteOfHour();

                        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
                        datePickedTV.setText(dateFormat.format(tomorrow.toDate()));
                        // Clicking the button in code runs the set button's listener, so accepting
                        // the offer saves the shifted alarm and closes the screen at once. The
                        // time text needs no update because only the date moves.
                        setButton.performClick();
                }
            }).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code, or a cancelled pick, leaves imagePath unchanged.
        if (requestCode == REQUEST_IMAGE_GET && resultCode == RESULT_OK) {
                Uri fullPhotoUri = data.getData();
            // imagePath stores the path resolved from the content URI, not the URI itself.
            imagePath = GetPathFromUri.getRealPathFromURI(this,fullPhotoUri);
            Glide.with(this).load(imagePath).into(imageView);
            }
        }

    @Override
    public void onImageAdded(String url) {
        // The URL itself becomes imagePath, so a later save sends the URL instead of a file path.
        imagePath = url;
        final ProgressDialog progressDialog = new ProgressDialog(AlarmEdit.this);
        progressDialog.setMessage(getString(R.string.downloading_picture));
        progressDialog.show();

        // As in onCreate, the listener only dismisses the dialog and lets Glide place the image.
        Glide.with(this).load(url).listener(new RequestListener<String, GlideDrawable>() {
            @Override
            public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                if (progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
                return false;
            }

            @Override
            public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                if (progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
                return false;
            }
        }).into(imageView);
    }

    @Override
    public void onOkClicked(String token, Boolean shouldUpload, String tokenName) {

        boolean[] togglesAsBoolean = Alarms.togglesToBoolean(toggleButtons);
        String web = "";
        try {
            web = websiteLayout.getEditText().getText().toString();
        } catch (Exception none) {
        }
        final Alarms a = new Alarms(togglesAsBoolean,hourPicked,minutesPicked, yearPicked, monthPicked, dayOfMonthPicked, reminderView.getText().toString(), web, imagePath,tokenName,priority);

        Intent i = new Intent(AlarmEdit.this, AlarmService.class);
        i.setAction("edit");

        i.putExtra("_id",alarmId);
        i.putExtra("alarmclass", a);
        // shouldUpload is unboxed here, so a null value throws NullPointerException.
        if (!shouldUpload) {
            i.putExtra("UPLOADED", false);

        }
        else {
            i.putExtra("UPLOADED", true);
        }

        i.putExtra("TOKEN",token);
        startService(i);
        a.showSleepingTime(AlarmEdit.this);
        finish();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
    }

    @Override
    public void onTextChanged(CharSequence s, int i, int i1, int i2) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        /*
        Prefix the website with http:// when it has no scheme
         */
        try {
            textWeb = websiteLayout.getEditText().getText().toString();
            if (textWeb.length() >= 4 && !textWeb.contains("http")) {
                textWeb = "http://" + textWeb;
                // setText runs afterTextChanged again, but the new text contains "http", so it
                // stops after one round. setSelection then puts the cursor back at the end.
                websiteLayout.getEditText().setText(textWeb);
                websiteLayout.getEditText().setSelection(textWeb.length());
            }
        } catch (NullPointerException ne) {
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
        // A label that matches none of the three leaves priority as it was.
        String priorityString = (String) adapterView.getItemAtPosition(pos);
        if (priorityString.equalsIgnoreCase(getString(R.string.high_priority))) {
            priority = 3;
        } else if (priorityString.equalsIgnoreCase(getString(R.string.medium_priority))) {
            priority = 2;
        } else if (priorityString.equalsIgnoreCase(getString(R.string.low_priority))) {
            priority = 1;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    /**
     * Runs DbManager.getOneAlarm off the main thread, using the first argument as the id. onCreate
     * blocks on its result with get().
     */
    private class FetchAlarm extends AsyncTask<Integer,Void,Cursor>{

        @Override
        protected Cursor doInBackground(Integer... inputs) {
            int alarmId = inputs[0];
            return DbManager.getOneAlarm(getContentResolver(),alarmId);
        }
    }
}
