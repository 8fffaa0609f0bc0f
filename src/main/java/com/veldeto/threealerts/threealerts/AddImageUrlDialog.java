/*
 * Shows a dialog with one text field for an image address and hands the typed text to an
 * AddImageUrlListener. After each edit the field's watcher copies the text into url and shows an
 * error when it lacks the "http" prefix. The positive button is wired once the dialog is shown; it
 * hides the keyboard, calls the listener and dismisses. setListener must be called before that
 * button is pressed.
 */
package com.veldeto.threealerts.threealerts;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

public class AddImageUrlDialog extends DialogFragment implements TextWatcher {

    private TextInputLayout addUrl;
    /**
     * Stays empty until the first edit, so pressing the button at once passes an empty string.
     */
    private String url = "";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Build a dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.add_image_url));
        // Inflate the added url container
        View urlContainer = getActivity().getLayoutInflater().inflate(R.layout.add_image_url_dialog, null);
        addUrl = urlContainer.findViewById(R.id.added_image_url_text);

        // Add a listener to detect the input
        try {
            // getEditText() gives null when the layout holds no EditText; the catch then leaves
            // the field without a watcher, and url keeps its empty start value.
            addUrl.getEditText().addTextChangedListener(AddImageUrlDialog.this);
        }catch (NullPointerException e){
        }

        // Add action buttons
        builder.setPositiveButton(getString(R.string.add_image_button), null)
                .setNegativeButton(getString(R.string.back_button), null);
        // Set the layout
        builder.setView(urlContainer);

        // Create and return the alert dialog
        final AlertDialog dialog = builder.create();

        // Change the behavior of the positive button
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialogInterface) {

                // The button exists only after the dialog is shown, so its click handler is
                // replaced here; this drops the default dismiss, which the new handler does
                // itself.
                Button b = ((AlertDialog)dialogInterface).getButton(DialogInterface.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                        inputMethodManager.hideSoftInputFromWindow(addUrl.getWindowToken(), 0);
                        // The prefix check only sets the error display; the value passed here is
                        // whatever afterTextChanged last stored.
                        listener.onImageAdded(url);
                        dialogInterface.dismiss();
                    }
                });
            }
        });


        return dialog;
    }



    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        try {
            url = addUrl.getEditText().getText().toString();
            if (!url.startsWith("http")) {
                addUrl.setErrorEnabled(true);
                addUrl.setError(getString(R.string.input_error));
            } else {
                addUrl.setErrorEnabled(false);
            }

        } catch (Exception e) {
            // On any failure reading the field, the captured value falls back to empty.
            url = "";
        }
    }

    public void setListener(AddImageUrlListener listener){
        this.listener = listener;
    }

    public AddImageUrlListener listener;

    public interface AddImageUrlListener{
        void onImageAdded(String imageUrl);
    }
}
