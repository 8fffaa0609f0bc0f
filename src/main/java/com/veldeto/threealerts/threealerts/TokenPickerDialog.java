/*
 * Shows a dialog where the user decides whether to upload, then either picks one of their stored
 * tokens or names a new one, and reports the choice through TokenPickerListener. onCreateDialog
 * starts a background FetchTokens query. Its onPostExecute fills the spinner with a create-new
 * entry followed by each stored token name, and keeps a parallel list of "id <rowId>,<token>"
 * strings. onItemSelected reads that list to set the chosen token and show its locked name, or
 * clears the name field for a new token. The positive button checks the name and passes token,
 * switch state and name to the listener.
 */
package com.veldeto.threealerts.threealerts;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;

import com.veldeto.threealerts.threealerts.databaseclasses.DbManager;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class TokenPickerDialog extends DialogFragment implements
		AdapterView.OnItemSelectedListener {
	/**
	 * Receives the result on submit; setListener must be called before the user presses the
	 * positive button.
	 */
	TokenPickerListener listener;
	private Spinner spinner;
	private Switch uploadSwitch;
	private TextInputLayout tokenNameInput;
	private ProgressDialog progressDialog;
	/**
	 * Parallel to spinner positions shifted by one: entry i belongs to spinner position i + 1,
	 * since position 0 is the create-new entry.
	 */
	private List<String> tokensRetrieved = new ArrayList<>();
	/**
	 * Spinner labels; submit checks a new token name against this list to reject duplicates.
	 */
	private List<String> spinnerArray = new LinkedList<>();
	/**
	 * Stays null until an item is selected; becomes "" for a new token, otherwise the stored token
	 * string.
	 */
	private String token;
	/**
	 * True only while the create-new entry is selected; it decides whether the name field may be
	 * edited and whether the duplicate-name check applies.
	 */
	private boolean shouldBeEnabled = false;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The query runs while the view is built, and the spinner stays empty until onPostExecute
		// attaches its adapter.
		FetchTokens fetchTokens = new FetchTokens();
		fetchTokens.execute();
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.tokenpicker_dialog, null);

		progressDialog = new ProgressDialog(view.getContext());
		tokenNameInput = (TextInputLayout) view
				.findViewById(R.id.token_name_input);
		uploadSwitch = (Switch) view.findViewById(R.id.switch_upload_token);
		spinner = (Spinner) view.findViewById(R.id.token_spinner);

		// Keep the picker disabled until uploading is switched on
		spinner.setEnabled(false);
		tokenNameInput.setEnabled(shouldBeEnabled);

		uploadSwitch
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton compoundButton,
												 boolean isChecked) {
						if (!isChecked) {
							spinner.setEnabled(false);
							tokenNameInput.setEnabled(false);
						} else {
							spinner.setEnabled(true);
							// The name field becomes editable only when a new token is being
							// created, because an existing token keeps its stored name.
							tokenNameInput.setEnabled(shouldBeEnabled);
						}
					}
				});

		spinner.setOnItemSelectedListener(this);

		builder.setTitle(getString(R.string.one_more_step))
				.setPositiveButton(getString(R.string.submit_button), null)
				.setNegativeButton(getString(R.string.back_button), null);
		builder.setView(view);
		Dialog dialog = builder.create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(final DialogInterface dialogInterface) {
				Button positiveButton = ((AlertDialog) dialogInterface)
						.getButton(AlertDialog.BUTTON_POSITIVE);
				positiveButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						String tokenName;
						try {
							tokenName = tokenNameInput.getEditText().getText().toString();
							// Returning without dismissing keeps the dialog open so the user can
							// fix a new name that is already in use.
							if (spinnerArray.contains(tokenName) && shouldBeEnabled) {
								tokenNameInput.setError(getString(R.string.token_name_exist_error));
								return;
							}
						} catch (NullPointerException npe) {
							// getEditText can return null; in that case a fixed placeholder name
							// is sent instead.
							tokenName = getString(R.string.no_token_name);
						}

						listener.onOkClicked(token, uploadSwitch.isChecked(), tokenName);
						dialogInterface.dismiss();
					}
				});
			}
		});
		return dialog;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Clears the parallel list so rows from an earlier fetch are not left in front of the next
		// fetch's rows, which would break the pos - 1 lookup.
		tokensRetrieved = new ArrayList<>();
	}

	@Override
	public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
		// First entry creates a new token
		if (pos == 0) {
			shouldBeEnabled = true;
			token = "";
			tokenNameInput.setHintEnabled(true);
			try {
				tokenNameInput.getEditText().getText().clear();
				if (uploadSwitch.isChecked()) {
					tokenNameInput.getEditText().setEnabled(true);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Pick an existing token
		else if (pos >= 1) {
			int alarmId;
			// The first three characters are "id ", so "id 7,abc" gives alarmId 7 from
			// substring(3, 4) and token "abc".
			String idToken = tokensRetrieved.get(pos - 1);
			int commaPosition = idToken.indexOf(",");
			alarmId = Integer.parseInt(idToken.substring(3, commaPosition));
			token = idToken.substring(commaPosition + 1);
			Cursor cursor = DbManager.getOwnTokenName(getActivity()
					.getContentResolver(), alarmId);
			try {
				shouldBeEnabled = false;
				cursor.moveToFirst();
				String currentTokenName = cursor.getString(cursor
						.getColumnIndex("TOKEN_NAME"));
				tokenNameInput.getEditText().setText(currentTokenName);
				tokenNameInput.setHintEnabled(false);
				tokenNameInput.getEditText().setEnabled(false);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The cursor is closed here, after the try block, so it is released even when reading
			// the name fails.
			cursor.close();
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> adapterView) {

	}

	public void setListener(TokenPickerListener listener) {
		this.listener = listener;
	}

	private class FetchTokens extends AsyncTask<Void, Void, Cursor> {
		@Override
		protected Cursor doInBackground(Void... voids) {
			return DbManager.getOwnTokens(getActivity().getContentResolver());

		}

		@Override
		protected void onPostExecute(Cursor result) {
			// Replaced on every fetch, so the create-new entry is always position 0.
			spinnerArray = new ArrayList<>();
			spinnerArray.add(getString(R.string.create_new_token_entry));
			Log.d(TokenPickerDialog.class.getSimpleName(), "Cursor count:"
					+ result.getCount());
			if (result.moveToFirst()) {
				do {
					spinnerArray.add(result.getString(result
							.getColumnIndex("TOKEN_NAME")));

					int alarmId = result.getInt(result
							.getColumnIndex("_id"));
					String token = result.getString(result
							.getColumnIndex("TOKEN"));
					String idToken = "id " + alarmId + "," + token;
					// Added in the same order as spinnerArray so both lists keep the same row
					// order.
					tokensRetrieved.add(idToken);
				} while (result.moveToNext());
			}

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(
					getActivity(), android.R.layout.simple_spinner_item,
					spinnerArray);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			result.close();
		}
	}

	public interface TokenPickerListener {
		void onOkClicked(String token, Boolean shouldUpload, String tokenName);
	}
}
