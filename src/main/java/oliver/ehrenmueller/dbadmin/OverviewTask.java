package oliver.ehrenmueller.dbadmin;

import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oliver.ehrenmueller.dbadmin.data.DataProvider;
import oliver.ehrenmueller.dbadmin.su.Utils;
import oliver.ehrenmueller.dbadmin.utils.App;
import oliver.ehrenmueller.dbadmin.utils.DataSet;
import oliver.ehrenmueller.dbadmin.utils.DataSetAdapter;
import oliver.ehrenmueller.dbadmin.utils.Type;

import static oliver.ehrenmueller.dbadmin.utils.Type.DELETE;
import static oliver.ehrenmueller.dbadmin.utils.Type.EXPORT;
import static oliver.ehrenmueller.dbadmin.utils.Type.INDEXES;
import static oliver.ehrenmueller.dbadmin.utils.Type.OPTIONS;
import static oliver.ehrenmueller.dbadmin.utils.Type.RESTORE;
import static oliver.ehrenmueller.dbadmin.utils.Type.RESTORE_BACKUP;
import static oliver.ehrenmueller.dbadmin.utils.Type.SCAN;
import static oliver.ehrenmueller.dbadmin.utils.Type.TABLE;
import static oliver.ehrenmueller.dbadmin.utils.Type.TABLE_ERROR;
import static oliver.ehrenmueller.dbadmin.utils.Type.TRIGGERS;
import static oliver.ehrenmueller.dbadmin.utils.Type.VIEW;
import static oliver.ehrenmueller.dbadmin.utils.Type.VIEW_ERROR;

public class OverviewTask extends AsyncTask<Void, DataSet, Boolean> implements DialogInterface.OnCancelListener {
    private static final String TAG = OverviewTask.class.getSimpleName();

    private DataSetAdapter mAdapter;
    private OverviewFragment mFragment;
    private DatabaseActivity mActivity;
    /**
     * Table and view entries whose column count was read, revisited at the end for row counts.
     * These are the same objects already published, so changing them and publishing again updates
     * the shown entries.
     */
    private List<DataSet> mObjectsForRowCounts = new ArrayList<DataSet>();

    OverviewTask(OverviewFragment fragment, DatabaseActivity activity, DataSetAdapter adapter) {
        mFragment = fragment;
        mActivity = activity;
        mAdapter = adapter;
    }

    @Override
    public Boolean doInBackground(Void... aVoid) {
        try {
            if (mFragment.isDetached()) {
                // ignore in case fragment was detached
                Log.w(TAG, "OverviewFragment is detached!");
                return false;
            }
            // function is running in a background thread
            // database has to be ready via #mDatabaseService
            if (!mActivity.mDatabaseService.isDatabaseReady()) {
                Log.e(TAG, "database not ready for dataloader!!!");
                return false;
            }

            // add all tables
            for (String tableName : mFragment.queryStringColumn(1, R.string.select_tables)) {
                addTable(TABLE, tableName);
            }

            // add all views
            for (String viewName : mFragment.queryStringColumn(1, R.string.select_views)) {
                addTable(VIEW, viewName);
            }
            // add indexes with number of columns in index
            for (String[] index : mFragment.queryFull(R.string.select_indexes)) {
                try {
                    DataSet elem = new DataSet(INDEXES, index[1]);
                    Cursor cursor = mFragment.query(R.string.pragma_index_info, index[1]);
                    int columns = cursor.getCount();
                    cursor.close();
                    elem.setText2(mFragment.getString(R.string.label_index_info, columns, index[2]));
                    publishProgress(elem);
                } catch (SQLiteException e) {
                    // index info could not be read; skip this index
                    Log.w(TAG, e.getLocalizedMessage());
                }
            }
            // add triggers
            Pattern p = Pattern.compile("CREATE TRIGGER .+? ([\\w\\s_.]+?)\\s+(WHEN|BEGIN).*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
            for (String[] trigger : mFragment.queryFull(R.string.select_triggers)) {
                // Column 4 is expected to hold the trigger's CREATE statement, which is the text
                // the pattern matches.
                Matcher matcher = p.matcher(trigger[4]);
                DataSet dataSet = new DataSet(TRIGGERS, trigger[1]);
                if (matcher.matches())
                    dataSet.setText2(matcher.group(1).trim());
                publishProgress(dataSet);
            }
            // add options
            addOption(R.string.pragma_user_version, R.string.option_user_version);
            addOption(R.string.pragma_schema_version, R.string.option_schema_version);
            addOption(R.string.pragma_encoding, R.string.option_encoding);
            addIntegrityCheck();
            addBackups();

            // ... and then lets do row counts on tables & views
            mActivity.dismissLoadingDialog();
            for (DataSet elem : mObjectsForRowCounts) {
                Cursor cursor = null;
                try {
                    cursor = mFragment.query(R.string.select_count_from_table, elem.getText1());
                    // -1 marks "no row returned", which falls back to the label that shows only
                    // the column count.
                    long count = -1;
                    if (cursor.moveToFirst())
                        count = cursor.getLong(0);
                    cursor.close();
                    if (count < 0)
                        elem.setText2(mFragment.getString(R.string.label_table_info_unkown_rows, elem.getArg1()));
                    else
                        elem.setText2(mFragment.getString(R.string.label_table_info, elem.getArg1(), count));
                } catch (SQLiteException e) {
                    // in order to show damaged tables / views we need to ignore exceptions from row count query, but make it transparent
                    // which is not able to be read.
                    Log.w(TAG, e.getLocalizedMessage());
                    if (cursor != null)
                        cursor.close();
                    // A failed count turns the entry into its error type, and text2 shows the
                    // SQLite message instead of the row count.
                    if (elem.getType() == TABLE)
                        elem.setType(TABLE_ERROR);
                    else if (elem.getType() == VIEW)
                        elem.setType(VIEW_ERROR);
                    elem.setText2(e.getLocalizedMessage());
                }
                // This object is already in the adapter, so onProgressUpdate finds it and only
                // refreshes.
                publishProgress(elem);
            }

            return true;
        } catch (Exception e) {
            Log.w(TAG, e);
        }

        return false;
    }

    private void addTable(Type type, String tableName) {
        Cursor cursor = null;
        try {
            DataSet elem = new DataSet(type, tableName);
            cursor = mFragment.query(R.string.pragma_table_info, tableName);
            elem.setArg1(cursor.getCount());
            cursor.close();

            elem.setText2(mFragment.getString(R.string.label_table_info_unkown_rows, elem.getArg1()));
            mObjectsForRowCounts.add(elem);
            publishProgress(elem);
        } catch (SQLiteException e) {
            // in order to show damaged tables / views we need to ignore exceptions from pragma query, but make it transparent
            // which is not able to be read.
            Log.w(TAG, e.getLocalizedMessage());
            if (cursor != null)
                cursor.close();
            if (type == TABLE)
                type = TABLE_ERROR;
            else if (type == VIEW)
                type = VIEW_ERROR;
            DataSet elem = new DataSet(type, tableName);
            elem.setText2(e.getLocalizedMessage());
            publishProgress(elem);
        }
    }

    private void addOption(int labelId, int label2Id) {
        Cursor c = mFragment.query(labelId);
        if (c.moveToFirst()) {
            String version = c.getString(0);
            DataSet elem = new DataSet(OPTIONS, version);
            elem.setText2(mFragment.getString(label2Id));
            publishProgress(elem);
        }
        c.close();
    }

    /**
     * Only the first result row is used; the appended newline is removed by trim, so text1 is
     * exactly that row, or "" when there are no rows.
     */
    private void addIntegrityCheck() {
        Cursor c = mFragment.query(R.string.pragma_integrity_check);
        StringBuilder sb = new StringBuilder();
        if (c.moveToFirst()) {
            sb.append(c.getString(0));
            sb.append("\n");
        }
        c.close();
        DataSet elem = new DataSet(OPTIONS, sb.toString().trim());
        elem.setText2(mActivity.getString(R.string.option_integrity_check));
        publishProgress(elem);
    }

    private void addBackups() {
        // When no app is found for the original path, there are no backup entries and no restore,
        // export or delete entries either.
        App app = Utils.getApp(mActivity, mFragment.getOriginalDatabasePath());
        // locate automatic database backups on external storage
        if (app != null) {
            String externalStorageState = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
                // The app's package name is used as the subdirectory type of this app's external
                // files directory.
                File externalFilesDir = mActivity.getExternalFilesDir(app.packageName);
                if (externalFilesDir.exists()) {
                    // found - directory created
                    for (File file : externalFilesDir.listFiles()) {
                        addBackup(file);
                    }
                }
            }
            // locate (manually triggered) database backups on internal storage
            String dbname = mFragment.getOriginalDatabasePath().replaceAll(".*/", "");
            // Reads the backups recorded in DataProvider for this package and database file name.
            Cursor c = mActivity.getContentResolver().query(DataProvider.URI_BACKUP, new String[]{"path"}, "app=? and database=?", new String[]{app.packageName, dbname}, null);
            while (c.moveToNext()) {
                File file = new File(c.getString(c.getColumnIndex("path")));
                // skip backups that were already listed from the external files directory
                if (!file.getParentFile().equals(mActivity.getExternalFilesDir(app.packageName))) {
                    addBackup(file);
                }
            }
            c.close();
            // create restore menu
            DataSet elem = new DataSet(RESTORE, mFragment.getString(R.string.label_restore_database));
            elem.setText2(mFragment.getString(R.string.label_from_file));
            publishProgress(elem);

            // create export menu
            DataSet exportElem = new DataSet(EXPORT, mFragment.getString(R.string.title_create_backup));
            exportElem.setText2(mFragment.getString(R.string.label_on_sdcard));
            publishProgress(exportElem);

            // create delete database menu
            DataSet deleteElem = new DataSet(DELETE, mFragment.getString(R.string.label_delete_database));
            deleteElem.setText2(mFragment.getString(R.string.label_from_internal_storage));
            publishProgress(deleteElem);
        }
    }

    private void addBackup(File file) {
        // Turns a name with an 8-digit group and a 4-digit group after dashes into "YYYY-MM-DD
        // HH:MM", taking the last such pair in the name. Names without that pattern keep their
        // full name as the label.
        String label = file.getName().replaceAll(".*-(\\d{4})(\\d{2})(\\d{2})-(\\d{2})(\\d{2}).*", "$1-$2-$3 $4:$5");
        DataSet elem = new DataSet(RESTORE_BACKUP, label);
        elem.setText2(mFragment.getString(R.string.label_restore_backup));
        elem.setObject(file);
        publishProgress(elem);
    }

    @Override
    protected void onProgressUpdate(DataSet... values) {
        // Runs on the UI thread. A value already in the adapter, such as a row-count update, only
        // triggers a refresh; any other value is appended.
        int index = mAdapter.getPosition(values[0]);
        if (index >= 0)
            // already in adapter: only refresh its view
            mAdapter.notifyDataSetChanged();
        else
            mAdapter.add(values[0]);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        cancel(true);
        DataSet elem = new DataSet(SCAN, mFragment.getString(R.string.label_scan_db));
        elem.setText2(mFragment.getString(R.string.label_scan_cancelled));
        mAdapter.add(elem);
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // Dismisses again because the earlier dismiss before row counting is skipped when the scan
        // returns early or throws.
        mActivity.dismissLoadingDialog();
        if (!success)
            Toast.makeText(mActivity, R.string.msg_error_on_database_read, Toast.LENGTH_LONG).show();
    }
}
