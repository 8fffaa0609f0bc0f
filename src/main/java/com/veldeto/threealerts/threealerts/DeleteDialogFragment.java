/*
 * Lets the user choose which alarm groups to delete, then asks again in a second dialog. Only the
 * second dialog's positive button passes both checkbox states to the listener. The checkboxes are
 * kept in fields so the nested click handlers read their state when the user confirms, not when
 * the dialog is built. setListener has to be called before that button is pressed, because the
 * handler calls the listener directly.
 */
package com.veldeto.threealerts.threealerts;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

public class DeleteDialogFragment extends DialogFragment {
    private CheckBox myAlarms;
    private CheckBox downloadedAlarms;

    private DeleteDialogListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        View dialogLayout = layoutInflater.inflate(R.layout.delete_layout, null);
        myAlarms = (CheckBox) dialogLayout.findViewById(R.id.my_alarms_checkbox);
        downloadedAlarms = (CheckBox) dialogLayout.findViewById(R.id.downloaded_alarms_checkbox);

        builder.setTitle(getString(R.string.delete_dialog_title))
                .setIcon(
                        getActivity().getDrawable(R.drawable.ic_delete_black_18dp)
                );

        builder.setView(dialogLayout);
        builder.setPositiveButton(getString(R.string.delete_dialog_positive), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                AlertDialog.Builder confirm = new AlertDialog.Builder(getActivity());
                confirm.setIcon(getActivity().getDrawable(R.drawable.ic_delete_black_18dp))
                        .setTitle(getString(R.string.delete_confirmation_title))
                        .setMessage(getString(R.string.delete_confirmation_message));
                confirm.setPositiveButton(getString(R.string.delete_confirmation_positive), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The order is fixed: the own-alarms state comes first and the
                        // downloaded-alarms state second, so the receiver finds them at index 0
                        // and 1.
                        listener.onOkClicked(myAlarms.isChecked(), downloadedAlarms.isChecked());
                    }
                });
                // A null listener on this button just closes the confirmation, so nothing reaches
                // the delete listener.
                confirm.setNegativeButton(getString(R.string.delete_confirmation_negative), null);
                confirm.show();
            }
        });
        builder.setNegativeButton(getString(R.string.back_button), null);

        // show() displays the dialog and also returns it, which satisfies onCreateDialog's return
        // type.
        return builder.show();
    }

    public void setListener(DeleteDialogListener listener) { this.listener = listener; }

    public interface DeleteDialogListener {
        /**
         * Receivers read the flags by position, and the only call shown passes exactly two.
         */
        void onOkClicked(boolean... checkedOptions);
    }
}
