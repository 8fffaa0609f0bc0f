/*
 * Shows a dialog with one text field for a token and hands the accepted text to an
 * AddTokenListener. After each edit the watcher strips any prefix up to a colon found before
 * position 36, trims the text, and shows an error when fewer than 36 characters remain. The
 * positive button is wired once the dialog is shown and calls the listener only while no error is
 * shown and the field is not empty; otherwise the dialog stays open. setListener must be called
 * before a valid submit.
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

public class AddTokensDialog extends DialogFragment implements TextWatcher{

    private TextInputLayout addedToken;
    /**
     * Holds the trimmed text from the last edit; null until the first edit.
     */
    private String token;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Build a dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.add_token_dialog_title));
        // Inflate the added token container
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.add_token_dialog, null);
        addedToken = dialogView.findViewById(R.id.added_token_text);

        // Add a listener to detect the input
        try {
            // Without an EditText in the layout, getEditText() gives null, the watcher is skipped
            // and no edit updates token.
            addedToken.getEditText().addTextChangedListener(AddTokensDialog.this);
        }catch (NullPointerException e){
        }

        // Add action buttons
        //noinspection ConstantConditions
        builder.setPositiveButton(getString(R.string.add_token_button), null)
                .setNegativeButton(getString(R.string.back_button), null);
        // Set the layout
        builder.setView(dialogView);

        // Create and return the alert dialog
        final AlertDialog dialog = builder.create();

        // Change the behavior of the positive button
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialogInterface) {

                Button b = ((AlertDialog)dialogInterface).getButton(DialogInterface.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Both checks must pass before dismissing; because this handler replaces
                        // the default one, a failed check leaves the dialog open with its error
                        // shown.
                        if(!addedToken.isErrorEnabled()) {
                            // Covers pressing the button before typing, when afterTextChanged has
                            // not run yet and no error is set.
                            if (!isEmpty()) {
                                InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                                inputMethodManager.hideSoftInputFromWindow(addedToken.getWindowToken(), 0);
                                listener.onTokenAdded(token);
                                dialogInterface.dismiss();
                            }

                        }
                    }
                });
            }
        });


        return dialog;
    }

    private boolean isEmpty(){
        boolean empty = false;
        try {
            // Compares the raw text, so a field of only spaces is not empty here; the watcher
            // flags that case instead, since its trimmed length is 0.
            if(addedToken.getEditText().getText().toString().equals("")){
                empty = true;
                addedToken.setErrorEnabled(true);
                addedToken.setError(getString(R.string.no_token_inserted_error));
            }
        }catch (NullPointerException e){

        }

        return empty;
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
            token = addedToken.getEditText().getText().toString();
            if(addedToken.isErrorEnabled()){
                addedToken.setErrorEnabled(false);
            }

            // Only the first colon counts. Example: "alarm:" followed by 36 characters has its
            // colon at 5, so the field is rewritten to the 36 characters after it.
            boolean containsColon = token.contains(":");
            if(containsColon){
                int colonIndex = token.indexOf(":");

                // Only rewrite the text when it changed, so the watcher does not loop
                if(colonIndex < 36) {
                    token = token.substring(colonIndex + 1);
                    // setText re-enters afterTextChanged with the shortened text, which repeats
                    // the colon check on what remains before this call goes on.
                    addedToken.getEditText().setText(token);
                }
            }

            // Trimming changes only the stored value passed to the listener; the field keeps any
            // surrounding spaces.
            token = token.trim();

            // Example: 35 characters after trimming show the error and block the submit; 36 or
            // more clear it.
            if(token.length() < 36){
                throw new Exception();
            }else {
                addedToken.setErrorEnabled(false);
            }

        } catch (Exception e) {
            // Reached by the short-length throw and by any failure reading the field.
            addedToken.setErrorEnabled(true);
            addedToken.setError(getString(R.string.no_token_inserted_error));
        }
    }

    public void setListener(AddTokenListener listener) {
        this.listener = listener;
    }

    public AddTokenListener listener;

    public interface AddTokenListener{
        void onTokenAdded(String token);
    }
}
