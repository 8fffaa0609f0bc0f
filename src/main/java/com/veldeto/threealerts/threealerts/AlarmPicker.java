/*
 * Collects an alarm's date, time, repeat days, reminder text, link, picture and priority, and then
 * hands it to AlarmService. onCreate fills the picked-value fields from the saved state or from
 * the current moment, shows them, and wires every listener. The date and time DialogFragments call
 * back onDateSet and onTimeSet on this activity, which update those shared fields and their
 * labels. A picture arrives either through onActivityResult from a content picker or through
 * onImageAdded from the link dialog. The set button opens TokenPickerDialog, whose onOkClicked
 * builds an Alarms object from all the fields, starts the service and finishes the activity.
 */
package com.veldeto.threealerts.threealerts;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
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

import java.text.DateFormat;
import java.util.Calendar;

import org.joda.time.DateTime;

/*
This is the Activity that shows dialogs that pick the date, time, cover image, reminder text, and
destination link so the user can create a new alarm. It then calls a dialog to ask whether to
upload the alarm and which token to push the upcoming alarm to.
 */
public class AlarmPicker extends AppCompatActivity implements DatePickerDialog.OnDateSetListener,
        TimePickerDialog.OnTimeSetListener, AddImageUrlDialog.AddImageUrlListener, TextWatcher,
        TokenPickerDialog.TokenPickerListener, AdapterView.OnItemSelectedListener{

    //required globals
    static final int REQUEST_IMAGE_GET = 1;
    //Create global objects that pick & hold the date and time the user chose
    private int yearPicked = -1, monthPicked = -1, dayOfMonthPicked = -1, hourPicked = -1,
            minutesPicked = -1;
    /**
     * Filled in onCreate in the layout's mon-to-sun order, so index 0 is the Monday toggle and
     * index 6 the Sunday one; onOkClicked turns them into the day flags in that same order.
     */
    private ToggleButton[] toggleButtons = new ToggleButton[7];
    private TextView datePickedTV, hourPickedTV;
    private EditText reminderView;
    private TextInputLayout websiteLayout;
    /**
     * imagePath holds either a local file path from the content picker or a web address from the
     * link dialog; it stays empty until one is chosen and is passed to Alarms as it is.
     */
    private String textWeb = "", imagePath = "";
    private ImageView imageView;
    private Button setButton;
    /**
     * Set to 3, 2 or 1 by onItemSelected; it stays at 0 only while no selected item has matched
     * one of the three priority strings.
     */
    private int priority = 0;
    private boolean wantsPriorityDialog;
    private SharedPreferences sharedPreferences;
    /**
     * Preference key read in onCreate; when nothing is stored the flag defaults to true.
     */
    private final static String WANTS_PRIORITY_DIALOG = "wants priority dialog";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_picker_test);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_picker);
        setSupportActionBar(toolbar);

        setupActionBar();
        Window window = getWindow();
        window.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));

        // Preferences come from a private file named by the user_id string resource, not from the
        // default preferences.
        sharedPreferences = getSharedPreferences(getString(R.string.user_id), MODE_PRIVATE);
        wantsPriorityDialog = sharedPreferences.getBoolean(WANTS_PRIORITY_DIALOG, true);

        datePickedTV = (TextView) findViewById(R.id.date_picked_textview);
        hourPickedTV = (TextView) findViewById(R.id.timePickerTV);
        toggleButtons[0] = (ToggleButton) findViewById(R.id.mon_toggle);
        toggleButtons[1] = (ToggleButton) findViewById(R.id.tue_toggle);
        toggleButtons[2] = (ToggleButton) findViewById(R.id.wed_toggle);
        toggleButtons[3] = (ToggleButton) findViewById(R.id.thu_toggle);
        toggleButtons[4] = (ToggleButton) findViewById(R.id.fri_toggle);
        toggleButtons[5] = (ToggleButton) findViewById(R.id.sat_toggle);
        toggleButtons[6] = (ToggleButton) findViewById(R.id.sun_toggle);

        final ImageButton datePickerButton = (ImageButton) findViewById(R.id.datePickerButton);
        final ImageButton timePickerButton = (ImageButton) findViewById(R.id.time_picker);
        final Spinner spinner = (Spinner) findViewById(R.id.priority_spinner);
        reminderView = (EditText) findViewById(R.id.reminder_edit_text);
        websiteLayout = (TextInputLayout) findViewById(R.id.website_input_layout);
        imageView = (ImageView) findViewById(R.id.contentPicker_image);
        ImageButton searchImage = (ImageButton) findViewById(R.id.search_image_button);
        setButton = (Button) findViewById(R.id.action_set_alarm);
        Button cancelButton = (Button) findViewById(R.id.cancel_alarm_picker);

        //Initialize current date and time
        Calendar cal = Calendar.getInstance();
        // SHORT formats follow the device's default locale, so the labels read, for example,
        // 3/14/25 and 9:05 AM in a US locale.
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
        DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);

        //Get the current or earlier set time and date
        if (savedInstanceState != null) {
            // These keys must match the ones written in onSaveInstanceState, or the restored
            // fields come back as 0.
            yearPicked = savedInstanceState.getInt("year");
            monthPicked = savedInstanceState.getInt("month");
            dayOfMonthPicked = savedInstanceState.getInt("day");
            hourPicked = savedInstanceState.getInt("hour");
            minutesPicked = savedInstanceState.getInt("minute");
            priority = savedInstanceState.getInt("priority");
            imagePath = savedInstanceState.getString("image");
            // Rebuilding the calendar from the restored values makes the two labels below show the
            // earlier pick rather than the current time.
            cal.set(yearPicked, monthPicked, dayOfMonthPicked, hourPicked, minutesPicked);
        } else {
            // On a fresh start the alarm defaults to the current date and time, and the month is
            // 0-based as in Calendar.
            yearPicked = cal.get(Calendar.YEAR);
            monthPicked = cal.get(Calendar.MONTH);
            dayOfMonthPicked = cal.get(Calendar.DAY_OF_MONTH);
            hourPicked = cal.get(Calendar.HOUR_OF_DAY);
            minutesPicked = cal.get(Calendar.MINUTE);
        }
        datePickedTV.setText(dateFormat.format(cal.getTime()));
        hourPickedTV.setText(timeFormat.format(cal.getTime()));


        //call date picker
        datePickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogFragment newFragment = new DatePickerFragment();
                // Passing the current picks makes the dialog open on them; without arguments the
                // fragment falls back to today's date.
                if ((yearPicked != -1) && (monthPicked != -1) && (dayOfMonthPicked != -1)) {
                    Bundle args = new Bundle();
                    args.putInt("year", yearPicked);
                    args.putInt("month", monthPicked);
                    args.putInt("day", dayOfMonthPicked);
                    newFragment.setArguments(args);
                }
                newFragment.show(getFragmentManager(), "datePicker");
            }
        });

        //call time picker
        timePickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogFragment timeFragment = new TimePickerFragment();
                // Same pattern as the date button: the time dialog opens on the picked hour and
                // minute, or on the current time when no arguments are passed.
                if ((hourPicked != -1) && (minutesPicked != -1)) {
                    Bundle args = new Bundle();
                    args.putInt("hour", hourPicked);
                    args.putInt("minute", minutesPicked);
                    timeFragment.setArguments(args);
                }
                timeFragment.show(getFragmentManager(), "timePicker");
            }
        });

        //Get user image
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Add image
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                // When no app can handle an image request, tapping the image does nothing; the
                // popup menu path shows a dialog in that case instead.
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivityForResult(intent, REQUEST_IMAGE_GET);
                }
            }
        });

        searchImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The popup offers a picture from the device or a picture from a web link.
                showMenu(view);
            }
        });

        //Add the listener for the website layout
        try {
            // getEditText can return null when the layout holds no EditText; the catch then leaves
            // the link field without the http-prefix watcher.
            websiteLayout.getEditText().addTextChangedListener(this);
        } catch (NullPointerException ex) {
        }

        //Set button listeners
        setButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Picking a token and confirming calls back onOkClicked, which finishes building
                // and sending the alarm.
                TokenPickerDialog tokenDialog = new TokenPickerDialog();
                tokenDialog.setListener(AlarmPicker.this);
                tokenDialog.show(getFragmentManager(), "TokenPickerDialog");
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaves without sending anything to AlarmService.
                finish();
            }
        });

        // Spinner items come from the priority_array resource; onItemSelected maps the chosen text
        // to a number by comparing it with the priority strings.
        ArrayAdapter<CharSequence> arrayAdapter = ArrayAdapter.createFromResource(this,
                R.array.priority_array, android.R.layout.simple_spinner_item);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(arrayAdapter);
        spinner.setOnItemSelectedListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels any pending Glide load into the image view once the activity is destroyed.
        Glide.clear(imageView);
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            // Shows the up arrow, which onOptionsItemSelected handles as android.R.id.home.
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
        // Returns true for every item, so each menu selection counts as handled.
        return true;
    }

    public void showMenu(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.contentpicker_context_menu, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {

                    //Add image
                    case R.id.my_picture:

                        // Same request as tapping the image, but here a missing picker app leads
                        // to an explanatory dialog.
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.setType("image/*");
                        if (intent.resolveActivity(getPackageManager()) != null) {
                            startActivityForResult(intent, REQUEST_IMAGE_GET);
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(
                                    AlarmPicker.this);
                            builder.setTitle(R.string.no_file_manager_dialog_title);
                            builder.setMessage(R.string.no_file_manager_dialog_content);
                            // A null listener makes the neutral button simply dismiss the dialog.
                            builder.setNeutralButton(R.string.no_file_manager_dialog_neutral_button,
                                    null);
                            builder.show();
                        }
                        break;

                    //Start web link dialog
                    case R.id.picture_link:
                        FragmentManager fm = getFragmentManager();
                        AddImageUrlDialog addImage = new AddImageUrlDialog();
                        // Registering the activity as listener routes the entered address to
                        // onImageAdded.
                        addImage.setListener(AlarmPicker.this);
                        addImage.show(fm, "AddImageDialog");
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
        //Save all the date and time information
        outState.putInt("year", yearPicked);
        // Month is stored 0-based, as Calendar uses it, and onCreate passes it straight back into
        // Calendar.set.
        outState.putInt("month", monthPicked);
        outState.putInt("day", dayOfMonthPicked);
        outState.putInt("hour", hourPicked);
        outState.putInt("minute", minutesPicked);
        // Priority and the picked image are restored in onCreate along with the date and time.
        outState.putInt("priority", priority);
        outState.putString("image", imagePath);
    }

    //Date Picker Fragment
    public static class DatePickerFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Builds the picker from the arguments set by the date button in onCreate; the month
            // is 0-based on both sides.
            final Calendar c = Calendar.getInstance();
            int year, month, day;

            Bundle args = getArguments();
            if (args != null) {
                year = args.getInt("year");
                month = args.getInt("month");
                day = args.getInt("day");
            } else {
                year = c.get(Calendar.YEAR);
                month = c.get(Calendar.MONTH);
                day = c.get(Calendar.DAY_OF_MONTH);
            }

            // Create a new instance of DatePickerDialog and return it
            DatePickerDialog datePicker = new DatePickerDialog(getActivity(),
                    (AlarmPicker) getActivity(), year, month, day);
            // The minimum is the current moment less one second, so days before today cannot be
            // picked.
            datePicker.getDatePicker().setMinDate(System.currentTimeMillis() - DateUtils.SECOND_IN_MILLIS);
            return datePicker;
        }
    }

    //Allows the user to set the date
    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // Only the date fields change; the hour and minute stay as they were picked.
        yearPicked = year;
        monthPicked = month;
        dayOfMonthPicked = day;
        Calendar c = Calendar.getInstance();
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
        // Setting only the date keeps the calendar's current time of day, which the short date
        // format does not show.
        c.set(yearPicked, monthPicked, dayOfMonthPicked);
        datePickedTV.setText(dateFormat.format(c.getTime()));
    }

    //Time Picker Fragment
    public static class TimePickerFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // Use the current time as the default values for the picker
            final Calendar c = Calendar.getInstance();
            // Uses the hour and minute passed by the time button, or the current time when there
            // are no arguments.
            int hour, minute;
            Bundle args = getArguments();
            if (args != null) {
                hour = args.getInt("hour");
                minute = args.getInt("minute");
            } else {
                hour = c.get(Calendar.HOUR_OF_DAY);
                minute = c.get(Calendar.MINUTE);
            }
            // Create a new instance of TimePickerDialog and return it
            return new TimePickerDialog(getActivity(),
                    android.app.AlertDialog.THEME_DEVICE_DEFAULT_DARK,
                    (AlarmPicker) getActivity(), hour, minute,
                    android.text.format.DateFormat.is24HourFormat(getActivity()));
        }
    }

    //Allows the user to set the time
    @Override
    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
        // The picked time is stored first, so the past-time check below uses the new hour and
        // minute with the already picked date.
        hourPicked = selectedHour;
        minutesPicked = selectedMinute;
        Calendar c = Calendar.getInstance();
        // The date part is irrelevant because only the time is formatted for the label.
        c.set(0, 0, 0, hourPicked, minutesPicked);
        DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
        hourPickedTV.setText(timeFormat.format(c.getTime()));
        Calendar today = Calendar.getInstance();
        final Calendar alarm = Calendar.getInstance();
        alarm.set(yearPicked, monthPicked, dayOfMonthPicked, hourPicked, minutesPicked);
        // For example, at 10:30 today, picking 9:15 with today's date puts the alarm before now
        // and shows the snackbar; picking 11:00 shows nothing.
        if (alarm.before(today)) {
            Snackbar.make(hourPickedTV, getString(R.string.alarm_in_past), Snackbar.LENGTH_LONG)
                    .setAction(
                            getString(R.string.set_tomorrow), new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Joda months run from 1 to 12, hence the minus one for the
                                    // 0-based Calendar month; for instance, Jan 31 plus one day is
                                    // Feb 1, monthOfYear 2, so monthPicked is 1.
                                    DateTime tomorrow = new DateTime(alarm).plusDays(1);
                                    yearPicked = tomorrow.getYear();
                                    monthPicked = tomorrow.getMonthOfYear() - 1;
                                    dayOfMonthPicked = tomorrow.getDayOfMonth();
                                    hourPicked = tomorrow.getHourOfDay();
                                    minutesPicked = tomorrow.getMinuteOfHour();
                                    DateFormat dateFormat = DateFormat.getDateInstance(DateFormat
                                            .SHORT);
                                    datePickedTV.setText(dateFormat.format(tomorrow.toDate()));
                                    // Accepting the snackbar action opens the token dialog at
                                    // once, as if the set button had been pressed.
                                    setButton.performClick();
                                }
                            }).show();
        }
    }

    //Sets the Image path from the abstract file manager
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQUEST_IMAGE_GET && resultCode == RESULT_OK) {
            // The returned content URI is turned into a file path by GetPathFromUri, and Glide
            // loads that path into the preview, cropped to fill it.
            Uri fullPhotoUri = data.getData();
            imagePath = GetPathFromUri.getRealPathFromURI(this, fullPhotoUri);
            Glide.with(this).load(imagePath).centerCrop().into(imageView);
        }
    }

    //Set image path from web link
    @Override
    public void onImageAdded(String image) {
        // The address is stored before the download finishes, so a failed load still leaves it in
        // imagePath.
        imagePath = image;
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.downloading_picture));
        progressDialog.show();
        // Each callback dismisses the progress dialog, and returning false lets Glide go on with
        // its own handling of the result or the error.
        Glide.with(this).load(imagePath).listener(new RequestListener<String, GlideDrawable>() {
            @Override
            public boolean onException(Exception e, String s, Target<GlideDrawable> target,
                                       boolean b) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                return false;
            }

            @Override
            public boolean onResourceReady(GlideDrawable glideDrawable, String s,
                                           Target<GlideDrawable> target,
                                           boolean b, boolean b1) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                return false;
            }
        }).centerCrop().into(imageView);
    }

    //If the user clicks YES in the token picker dialog, it sets up the alarm to be pushed.
    @Override
    public void onOkClicked(String token, Boolean shouldUpload, String tokenName) {

        // Converts the toggle states into day flags, keeping the array's Monday-first order.
        boolean[] dayBool = Alarms.togglesToBoolean(toggleButtons);

        //create the alarm to put into the intent
        String website = "";  //if website url string is empty, we will pass this value through
        // Any failure reading the field, such as a missing EditText, leaves the link as the empty
        // string.
        try {  //throws exception if no website text
            website = websiteLayout.getEditText().getText().toString();
        } catch (Exception ex) {
        }
        // Arguments are the day flags, hour, minute, year, 0-based month, day, reminder, link,
        // picture, token name and priority; this order must match the Alarms constructor.
        Alarms alarm = new Alarms(dayBool,
                hourPicked,
                minutesPicked,
                yearPicked,
                monthPicked,
                dayOfMonthPicked,
                reminderView.getText().toString(),
                website, imagePath, tokenName, priority);
        // The "create" action and the Alarms extra are what AlarmService receives; putting the
        // object as an extra requires Alarms to be Serializable or Parcelable.
        Intent intent = new Intent(this, AlarmService.class);
        intent.setAction("create");
        intent.putExtra("alarmclass", alarm);

        //Check if upload is required
        if (!shouldUpload) {
            // shouldUpload must not be null; unboxing a null Boolean throws.
            intent.putExtra("UPLOADED", false);
        } else {
            intent.putExtra("UPLOADED", true);
        }

        //Pass the token to push to
        intent.putExtra("TOKEN", token);
        // The service is started before the activity closes, so the alarm is handed over even
        // though finish follows right away.
        startService(intent);
        alarm.showSleepingTime(this);
        finish();
    }

    //Prefix the link the user adds with http:// when missing
    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        try {
            textWeb = websiteLayout.getEditText().getText().toString();
            if (textWeb.length() >= 4 && !textWeb.contains("http")) {
                textWeb = "http://" + textWeb;
                // setText fires this watcher again, but the new text now contains "http", so the
                // rewrite happens only once.
                websiteLayout.getEditText().setText(textWeb);
                // Moving the cursor to the end keeps typing in place after the text is replaced.
                websiteLayout.getEditText().setSelection(textWeb.length());
            }
        } catch (NullPointerException e) {
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // Items are the strings from priority_array; an item that matches none of the three
        // priority strings leaves priority unchanged.
        String selected = (String) adapterView.getItemAtPosition(position);
        if (selected.equalsIgnoreCase(getString(R.string.high_priority))) {
            priority = 3;
        } else if (selected.equalsIgnoreCase(getString(R.string.medium_priority))) {
            priority = 2;
        } else if (selected.equalsIgnoreCase(getString(R.string.low_priority))) {
            priority = 1;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }
}
