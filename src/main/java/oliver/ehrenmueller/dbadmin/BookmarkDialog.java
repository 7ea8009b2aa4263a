/*
 * Lists the bookmarked statements of one database from DataProvider, after first inserting the
 * passed statement as a new bookmark when it is non-empty and not yet stored for that database.
 * Tapping a row moves the cursor there, and the buttons act on that row: positive broadcasts a
 * run-query intent and updates the row, negative removes it before Honeycomb or opens
 * SQLManagerActivity from Honeycomb on, neutral opens ShortCutDialog. onDismiss deletes the
 * freshly inserted bookmark when a different row was acted on, and closes the cursor.
 */
package oliver.ehrenmueller.dbadmin;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import oliver.ehrenmueller.dbadmin.data.DataProvider;
import oliver.ehrenmueller.dbadmin.sql.SQL;
import oliver.ehrenmueller.dbadmin.sql.manager.SQLManagerActivity;

/**
 * Dialog to edit SQL bookmarks.
 */
public class BookmarkDialog extends DialogFragment implements Dialog.OnClickListener {

    /**
     * Required argument; may be blank, in which case no bookmark is inserted.
     */
    public static final String ARG_SQL = "sql";
    public static final String ARG_DATABASE_NAME = "databaseName";
    /**
     * Backs the dialog's list; its position marks the chosen row and it is closed in onDismiss.
     */
    private Cursor mCursor;
    private Uri mNewSQL, mSelectedSQL;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Both arguments are required; a missing key raises NullPointerException carrying the key
        // name.
        if (!getArguments().containsKey(ARG_DATABASE_NAME)) {
            throw new NullPointerException(ARG_DATABASE_NAME);
        }
        if (!getArguments().containsKey(ARG_SQL)) {
            throw new NullPointerException(ARG_SQL);
        }
        final String database = getArguments().getString(ARG_DATABASE_NAME);
        // Trimmed so leading or trailing whitespace neither creates a duplicate bookmark nor
        // counts as a statement.
        final String sql = getArguments().getString(ARG_SQL).trim();
        if (sql.length() > 0) {
            // check if already bookmarked
            Cursor c = getActivity().getContentResolver().query(DataProvider.URI_STATEMENT, null, "database=? and statement=?", new String[] { database, sql }, null);
            // No row with this database and statement yet, so one is inserted and its URI kept in
            // mNewSQL for onDismiss.
            if (!c.moveToFirst()) {
                // not bookmarked yet, add new row
                final ContentValues values = new ContentValues();
                values.put("database", database);
                values.put("statement", sql);
                mNewSQL = getActivity().getContentResolver().insert(DataProvider.URI_STATEMENT, values);
            }
            c.close();
        }
        // Queried after the insert, so a new bookmark already appears in the list.
        mCursor = getActivity().getContentResolver().query(DataProvider.URI_STATEMENT, null, "database=?",
                new String[] { getArguments().getString(ARG_DATABASE_NAME) }, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.title_saved_queries);
        // -1 preselects nothing, leaving the cursor before the first row until one is tapped.
        builder.setSingleChoiceItems(mCursor, -1, "statement", this);
        builder.setPositiveButton(R.string.button_run_sql, this);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            builder.setNegativeButton(R.string.button_remove_bookmark, this);
        } else {
            builder.setNegativeButton(R.string.button_more, this);
        }

        // add shortcut button on home screen
        builder.setNeutralButton(R.string.button_shortcut_create, this);
        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // From Honeycomb on, the negative button opens the manager for the same database URI
        // whether or not a row is chosen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && which == Dialog.BUTTON_NEGATIVE) {
            // show manager
            final Intent intent = new Intent(getActivity(), SQLManagerActivity.class);
            intent.setData(getActivity().getIntent().getData());
            getActivity().startActivity(intent);
        } else if (which >= 0) {
            // move selection
            mCursor.moveToPosition(which);
        } else {
            // Button codes are negative; with no row tapped the cursor is still before the first
            // row and the button does nothing.
            if (!mCursor.isBeforeFirst()) {
                DatabaseUtils.dumpCurrentRow(mCursor);
                final ContentValues values = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(mCursor, values);
                // Built from the row's _id so onDismiss can compare it with the URI of the new
                // bookmark.
                mSelectedSQL = ContentUris.withAppendedId(DataProvider.URI_STATEMENT, values.getAsLong("_id"));
                switch (which) {
                case Dialog.BUTTON_NEUTRAL:
                    final ShortCutDialog dialogFragment = new ShortCutDialog();
                    final Bundle params = new Bundle();
                    String databasePath = getActivity().getIntent().getData().toString();
                    params.putString(ShortCutDialog.ARG_DATABASE_PATH, databasePath);
                    params.putParcelable(ShortCutDialog.ARG_STATEMENT, ContentUris.withAppendedId(DataProvider.URI_STATEMENT, mCursor.getLong(mCursor.getColumnIndex("_id"))));
                    params.putString(ShortCutDialog.ARG_SQL, values.getAsString("statement"));
                    params.putBoolean(ShortCutDialog.ARG_SEND_BROADCAST, true);
                    dialogFragment.setArguments(params);
                    dialogFragment.show(getFragmentManager(), "shortcut_dialog");
                    break;
                // Reached only before Honeycomb, since later versions handle the negative button
                // above.
                case Dialog.BUTTON_NEGATIVE:
                    // remove chosen statement
                    getActivity().getContentResolver().delete(mSelectedSQL, null, null);
                    break;
                case Dialog.BUTTON_POSITIVE:
                    // run query
                    final SQL sql = new SQL(values.getAsString("statement"));
                    getActivity().sendBroadcast(DatabaseActivity.getRunQueryIntent(sql));
                    // Writes the row's own current values back through the provider.
                    getActivity().getContentResolver().update(mSelectedSQL, values, null, null);
                    break;
                }
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // If no row was acted on, mSelectedSQL is null and the new bookmark is kept.
        if (mNewSQL != null && mSelectedSQL != null && !mNewSQL.equals(mSelectedSQL)) {
            // remove sql from bookmarks, if not saved yet
            getActivity().getContentResolver().delete(mNewSQL, null, null);
        }
        if (mCursor != null) {
            // release resources
            mCursor.close();
        }
        super.onDismiss(dialog);
    }

}
