/*
 * Builds a home-screen shortcut in two steps: choose a database from DatabaseAdapter, then one of
 * its bookmarked statements from DataProvider. A database with no bookmarks goes straight to
 * ShortCutDialog with only its path; otherwise the user picks a statement, or the positive button
 * for a shortcut without SQL. Every ShortCutDialog opened here carries ARG_FINISH_ACTIVITY.
 * Cancelling the database list finishes the activity; cancelling the statement list returns to it,
 * and mCursor and mCurrentDatabase carry the last choice into the listeners.
 */
package oliver.ehrenmueller.dbadmin;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.Adapter;

import oliver.ehrenmueller.dbadmin.data.DataProvider;
import oliver.ehrenmueller.dbadmin.utils.Database;
import oliver.ehrenmueller.dbadmin.utils.DatabaseAdapter;

/**
 * Very lightweight activity to create a shortcut on the home screen.
 */
public class CreateShortCutActivity extends FragmentActivity {

    /**
     * Statements of the database chosen last; closed when another database is chosen, and in
     * onDestroy.
     */
    private Cursor mCursor;
    /**
     * reference to selected database.
     */
    private Database mCurrentDatabase;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // show dialog to choose database to shortcut
        showDatabases();
    }

    /**
     * Opened from onCreate and again whenever the statement list is cancelled.
     */
    private void showDatabases() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.title_select_database);
        builder.setAdapter(DatabaseAdapter.create(this), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The listener reaches the chosen item through the dialog's list view; the cast
                // requires that adapter to be the DatabaseAdapter set above.
                final Adapter adapter = ((AlertDialog) dialog).getListView().getAdapter();
                final Database database = ((DatabaseAdapter) adapter).getItem(which);
                showSQLs(database);
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void showSQLs(Database database) {
        // A database can be chosen again after going back, so the previous statement cursor is
        // closed first.
        if (mCursor != null)
            mCursor.close();
        // Bookmarks are matched by file name, while shortcuts receive the full path.
        mCursor = getContentResolver().query(DataProvider.URI_STATEMENT, null, "database=?", new String[] { database.getFileName() }, null);
        // Example: a database with 0 bookmarks opens ShortCutDialog at once with no statement.
        if (mCursor.getCount() == 0) {
            final ShortCutDialog dialogFragment = new ShortCutDialog();
            final Bundle params = new Bundle();
            params.putString(ShortCutDialog.ARG_DATABASE_PATH, database.getFullPath());
            params.putBoolean(ShortCutDialog.ARG_FINISH_ACTIVITY, true);
            dialogFragment.setArguments(params);
            dialogFragment.show(getSupportFragmentManager(), "shortcut_dialog");
        } else {
            // Kept in a field because the listeners below run after this method has returned.
            mCurrentDatabase = database;
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.title_select_sql);
            builder.setSingleChoiceItems(mCursor, -1, "statement", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    final ShortCutDialog dialogFragment = new ShortCutDialog();
                    final Bundle params = new Bundle();
                    params.putString(ShortCutDialog.ARG_DATABASE_PATH, mCurrentDatabase.getFullPath());
                    // The list position equals the cursor row, so moving there reads the tapped
                    // statement.
                    mCursor.moveToPosition(which);
                    params.putString(ShortCutDialog.ARG_SQL, mCursor.getString(mCursor.getColumnIndex("statement")));
                    params.putBoolean(ShortCutDialog.ARG_FINISH_ACTIVITY, true);
                    dialogFragment.setArguments(params);
                    dialogFragment.show(getSupportFragmentManager(), "shortcut_dialog");
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    // go back to previous dialog
                    showDatabases();
                }
            });
            // Creates a shortcut for the chosen database without any statement.
            builder.setPositiveButton(R.string.label_shortcut_no_sql, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    final ShortCutDialog dialogFragment = new ShortCutDialog();
                    final Bundle params = new Bundle();
                    params.putString(ShortCutDialog.ARG_DATABASE_PATH, mCurrentDatabase.getFullPath());
                    params.putBoolean(ShortCutDialog.ARG_FINISH_ACTIVITY, true);
                    dialogFragment.setArguments(params);
                    dialogFragment.show(getSupportFragmentManager(), "shortcut_dialog");
                }
            });

            final AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    @Override
    protected void onDestroy() {
        // The statement list may still show the cursor until the activity ends.
        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
        }
        super.onDestroy();
    }

}
