/*
 * Gives fragments access to the database through the hosting DatabaseActivity's service, and reads
 * the database path and name from that activity's intent data. query(String) keeps one managed
 * cursor per fragment, closing the previous one before replacing it and the last one in onDestroy.
 * The resource-id query formats a string resource with parameters and returns an unmanaged cursor
 * that the caller must close, as queryStringColumn and queryFull do after reading every row.
 */
package oliver.ehrenmueller.dbadmin;

import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractDatabaseFragment extends Fragment {

    private static final String TAG = AbstractDatabaseFragment.class.getSimpleName();

    /**
     * Universal method to retrieve current database path.
     */
    public String getOriginalDatabasePath() {
        return getActivity().getIntent().getData().getPath();
    }

    /**
     * Universal method to retrieve the current database name.
     */
    public String getDatabaseName() {
        return getActivity().getIntent().getData().getLastPathSegment();
    }

    /**
     * Universal method to retrieve the {@link DatabaseActivity}.
     */
    public DatabaseActivity getDatabaseActivity() {
        // Throws ClassCastException if the fragment sits in any other activity.
        return (DatabaseActivity) getActivity();
    }

    private Cursor mCursor = null;

    public Cursor getCursor() {
        return mCursor;
    }

    /**
     * sql is a string resource id; params fill its format placeholders before the statement is
     * run.
     */
    public Cursor query(int sql, String... params) {
        final String s = getString(sql, (Object[]) params);
        Log.d(TAG, "gui query: " + s);
        return getDatabaseActivity().mDatabaseService.executeUnmanagedQuery(s);
    }

    public Cursor query(String s) {
        if (mCursor != null && !mCursor.isClosed()) {
            Log.d(TAG, "close cursor");
            mCursor.close();
        }
        Log.d(TAG, "query: " + s);
        mCursor = getDatabaseActivity().mDatabaseService.executeQuery(s);
        return mCursor;
    }

    public List<String> queryStringColumn(int columnIndex, int sql, String... params) {
        List<String> results = new ArrayList<String>();
        final Cursor cursor = query(sql, params);
        while (cursor.moveToNext()) {
            results.add(cursor.getString(columnIndex));
        }
        cursor.close();
        return results;
    }

    public List<String[]> queryFull(int sql, String... params) {
        List<String[]> results = new ArrayList<String[]>();
        final Cursor cursor = query(sql, params);
        while (cursor.moveToNext()) {
            final List<String> list = new ArrayList<String>();
            // Every column is read as a string, so each row becomes an array as long as the column
            // count.
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                list.add(cursor.getString(i));
            }
            results.add(list.toArray(new String[list.size()]));
        }
        cursor.close();
        return results;
    }

    protected List<String> getAvailableTables() {
        // Collects column index 1 of each row returned by the select_tables statement.
        return queryStringColumn(1, R.string.select_tables);
    }

    @Override
    public void onDestroy() {
        // Closes the managed cursor before the fragment is torn down; unmanaged cursors from
        // query(int, ...) are not tracked here.
        if (mCursor != null) {
            mCursor.close();
            Log.d(TAG, "cursor closed");
        }
        super.onDestroy();
    }
}
