/*
 * Lists the user's own tokens, one row per distinct TOKEN, with a creation date and a share
 * button. As with the alarms list, a cursor from a direct DbManager query fills the list at once,
 * and the CursorLoader's result then replaces and closes it. TokenAdapter binds each row's name
 * and date and builds a plain-text share intent with the token name followed by the token.
 */
package com.veldeto.threealerts.threealerts;

import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.veldeto.threealerts.threealerts.databaseclasses.DbManager;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

public class OwnTokensFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private TokenAdapter tokenAdapter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A cursor is queried directly so rows appear before the loader replaces and closes it.
        Cursor cursor = DbManager.getOwnTokens(getActivity().getContentResolver());
        tokenAdapter = new TokenAdapter(getActivity(), cursor);
        setListAdapter(tokenAdapter);
        // Loader id 0 with no arguments; onLoadFinished swaps in each new result.
        getLoaderManager().initLoader(0, null, this);
        setEmptyText(getString(R.string.no_tokens_found));
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // Closing and reopening parentheses lets the selection carry a GROUP BY clause
        String selection = "TOKEN IS NOT NULL) GROUP BY (TOKEN";
        // Only the columns read by bindView are requested, plus _id, which CursorAdapter requires.
        return new CursorLoader(getActivity(), ThreeAlerts.ApplicationStrings.CONTENT_URI,
                new String[]{"_id", "TOKEN",
                        "ADDED_ON", "TOKEN_NAME"},
                selection, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        tokenAdapter.changeCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        tokenAdapter.swapCursor(null);
    }

    class TokenAdapter extends CursorAdapter {

        /**
         * Held as fields but reassigned on every bind, so they refer only to the most recently
         * bound row.
         */
        private TextView createdOnView;
        private TextView tokenView;

        TokenAdapter(Context context, Cursor cursor) {
            super(context, cursor, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
            return LayoutInflater.from(context).inflate(R.layout.own_tokens_layout, viewGroup, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            createdOnView = (TextView) view.findViewById(R.id.token_created_text);
            tokenView = (TextView) view.findViewById(R.id.token_text);
            final String token = cursor.getString(cursor.getColumnIndex("TOKEN"));
            final String tokenName = cursor.getString(cursor.getColumnIndex("TOKEN_NAME"));
            String created = cursor.getString(cursor.getColumnIndex("ADDED_ON"));
            Date date;
            // ADDED_ON is expected in the default locale's SHORT date-time format. If parsing fails,
            // the stored text is shown as it is.
            DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
            try {
                date = dateFormat.parse(created);
                // Reformatted as a date only in the default medium style, dropping the time part.
                DateFormat df = DateFormat.getDateInstance();
                createdOnView.setText(df.format(date));
            } catch (ParseException | NullPointerException e) {
                e.printStackTrace();
                createdOnView.setText(created);
            }
            tokenView.setText(tokenName);
            Button share = (Button) view.findViewById(R.id.share_button);
            share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    // Shared text is the token name, a colon and a newline, then the token, e.g.
                    // "Home:\n<token>".
                    intent.putExtra(android.content.Intent.EXTRA_TEXT, tokenName + ":\n" + token);
                    // createChooser asks the user to pick an app every time, rather than using a
                    // remembered default.
                    startActivity(Intent.createChooser(intent, getString(R.string.share_chooser_title)));
                }
            });
        }
    }
}
