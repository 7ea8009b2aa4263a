/*
 * Shows one table or view: its columns, its record count and its create statement, with a click on
 * a column offering that column's distinct values as a filter. onStart runs LoadTask, which reads
 * all three in the background and hands each column to the UI thread through publishProgress,
 * where it goes into mAdapter. One adapter feeds both a grid and a list, and a preference decides
 * which of them is visible. The two buttons switch between the column view and the SQL text.
 * Picking a value in the DistinctColumnValueTask dialog makes ValueListener add a column/value
 * pair to the activity's SQL and broadcast an intent to run it.
 */
package oliver.ehrenmueller.dbadmin;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import oliver.ehrenmueller.dbadmin.sql.SQL;
import oliver.ehrenmueller.dbadmin.utils.DataSet;
import oliver.ehrenmueller.dbadmin.utils.DataSetAdapter;
import oliver.ehrenmueller.dbadmin.utils.SQLUtils;
import oliver.ehrenmueller.dbadmin.utils.Type;

/**
 * This Fragment shows detailed information about the selected table or view.
 */
public class TableFragment extends AbstractDatabaseFragment
        implements AdapterView.OnItemClickListener, View.OnClickListener {

    private static final String TAG = TableFragment.class.getSimpleName();
    public static final String ARG_NAME = "name";
    public static final String ARG_TYPE = "type";
    private DataSetAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The adapter is created here so it exists when onActivityCreated binds it, and LoadTask
        // fills it later.
        mAdapter = new DataSetAdapter(getActivity(), R.layout.item_grid);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_table_definition, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Only one of grid and list is visible, chosen by the PREF_OVERVIEW_AS_GRID preference; the
        // grid is the default.
        boolean showAsGrid = PreferenceManager
                .getDefaultSharedPreferences(getActivity())
                .getBoolean(OverviewFragment.PREF_OVERVIEW_AS_GRID, true);

        // Grid and list share mAdapter, so switching which one is visible needs no reload.
        GridView grid = (GridView) getView().findViewById(R.id.tableElementsGrid);
        grid.setAdapter(mAdapter);
        grid.setOnItemClickListener(this);
        grid.setVisibility(showAsGrid ? View.VISIBLE : View.GONE);

        ListView list = (ListView) getView().findViewById(R.id.tableElementsList);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(this);
        list.setVisibility(!showAsGrid ? View.VISIBLE : View.GONE);

        Button button;
        button = (Button) getView().findViewById(R.id.buttonColumns);
        button.setOnClickListener(this);
        button = (Button) getView().findViewById(R.id.buttonSQL);
        button.setOnClickListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so coming back to the fragment re-reads the table;
        // LoadTask.onPreExecute clears the adapter first so rows are not doubled.
        String tableName = getArguments().getString(ARG_NAME);
        getActivity().setTitle(getDatabaseName() + "/" + tableName);
        LoadTask loader = new LoadTask();
        loader.execute(tableName);
    }

    /**
     * When a column is clicked, {@link DistinctColumnValueTask} is called to
     * create a list of options to modify the selected data set.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only the three column types start the distinct-value lookup; any other DataSet type is
        // ignored.
        String tableName = getArguments().getString(ARG_NAME);
        DataSet ds = mAdapter.getItem(position);
        String columnName = ds.getText1();
        switch (ds.getType()) {
            case COLUMN:
            case COLUMN_PRIMARY_KEY:
            case COLUMN_BLOB:
                DistinctColumnValueTask checker = new DistinctColumnValueTask();
                // Arguments are passed in the order doInBackground reads them: column name, table
                // name, then the text2 column description used as the dialog title.
                checker.execute(columnName, tableName, ds.getText2());
                break;
        }
    }

    /**
     * values is filled in the same order as the dialog's items, so the clicked index `which` picks
     * the raw value, without the count suffix the item label may carry.
     */
    class ValueListener implements DialogInterface.OnClickListener {
        String columnName;
        List<String> values = new ArrayList<>();
        @Override
        public void onClick(DialogInterface dialog, int which) {
            DatabaseActivity databaseActivity = (DatabaseActivity) getActivity();
            SQL sql = databaseActivity.getSQL(true);
            // Adds the chosen column and value to the activity's SQL before the broadcast that
            // runs it.
            sql.add().column(columnName).value(values.get(which)).create();
            getActivity().sendBroadcast(DatabaseActivity.getRunQueryIntent(sql, true));
        }
    }

    /**
     * Read all the distinct values of a column.
     */
    private class DistinctColumnValueTask
            extends AsyncTask<String, Void, Void>
            implements DialogInterface.OnCancelListener {

        /**
         * Display labels for the dialog, kept index-aligned with listener.values.
         */
        private List<String> columns = new ArrayList<>();
        private ProgressDialog dialog;
        private ValueListener listener = new ValueListener();
        private String columnName;
        private String columnDef;

        @Override
        protected void onPreExecute() {
            // Indeterminate and cancelable, with this task as cancel listener, so backing out of
            // the dialog stops the lookup.
            dialog = ProgressDialog.show(getActivity(),
                    null,
                    getString(R.string.progress_loading_distinct_column_values),
                    true,
                    true,
                    this);
        }

        @Override
        protected Void doInBackground(String... args) {
            columnName = args[0];
            String tableName = args[1];
            columnDef = args[2];

            // load list of distinct values
            Cursor cursor = query(R.string.select_column_values,
                    columnName, columnName, tableName, columnName);
            listener.columnName = columnName;
            // Filled on the worker thread and read only in onPostExecute, which AsyncTask runs
            // after doInBackground has returned.
            while (cursor.moveToNext()) {
                String value = SQLUtils.getViewValue(cursor, 0);
                listener.values.add(value);
                StringBuilder sb = new StringBuilder(value);
                int count = cursor.getInt(1);
                // A value seen once is shown bare; for example a value occurring 3 times gets the
                // suffix formatted with 3.
                if (count > 1)
                    sb.append(" " + getString(R.string.label_value_suffix, count));
                columns.add(sb.toString());
            }
            cursor.close();

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            dialog.dismiss();
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(columnName + ": " + columnDef);
            builder.setItems(columns.toArray(new String[columns.size()]), listener );
            builder.create().show();
        }

        /**
         * cancel(true) means AsyncTask skips onPostExecute, so no value dialog appears after the
         * user cancels.
         */
        @Override
        public void onCancel(DialogInterface dialog) {
            dialog.dismiss();
            cancel(true);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonColumns:
                // Re-reads the preference, so a changed grid/list choice takes effect when
                // switching back from the SQL view.
                boolean showAsGrid = PreferenceManager
                        .getDefaultSharedPreferences(getActivity())
                        .getBoolean(OverviewFragment.PREF_OVERVIEW_AS_GRID, true);

                getView().findViewById(R.id.tableElementsGrid)
                        .setVisibility(showAsGrid ? View.VISIBLE : View.GONE);
                getView().findViewById(R.id.tableElementsList)
                        .setVisibility(!showAsGrid ? View.VISIBLE : View.GONE);
                getView().findViewById(R.id.sqlview)
                        .setVisibility(View.GONE);
                break;
            case R.id.buttonSQL:
                // The SQL view hides both grid and list; the create statement text was already set
                // by LoadTask.
                getView().findViewById(R.id.tableElementsGrid)
                        .setVisibility(View.GONE);
                getView().findViewById(R.id.tableElementsList)
                        .setVisibility(View.GONE);
                getView().findViewById(R.id.sqlview)
                        .setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * The result array holds the number of columns in [0] and the record count in [1], or is null
     * after an error.
     */
    private class LoadTask extends AsyncTask<String, DataSet, Integer[]> {

        private String mErrorText;
        private String mCreateStatement;

        @Override
        protected void onPreExecute() {
            ((TextView) getView().findViewById(R.id.table_info))
                    .setText(R.string.progress_loading_table_data);
            // Runs on the UI thread before loading, so the adapter is emptied before new column
            // rows arrive.
            mAdapter.clear();
        }

        /**
         * Read column names and data types, the number of records and the sql
         * used to create the table / view.
         */
        @Override
        protected Integer[] doInBackground(String... params) {
            Integer[] result = new Integer[2];
            try {
                String tableName = params[0];
                // The type argument is passed to the metainfo query together with the name, and
                // column 4 of its first row is the create SQL.
                String type = getArguments().getString(ARG_TYPE);

                // load create statement
                String sql = queryStringColumn(4, R.string.select_metainfo, type, tableName).get(0);
                // shown in onPostExecute: views are only touched on the UI thread
                mCreateStatement = SQLUtils.prettyPrint(sql);

                // load and show table information
                Cursor cursor = query(R.string.pragma_table_info, tableName);
                // One row per column, so this count is the column count shown later.
                result[0] = cursor.getCount();
                while (cursor.moveToNext()) {
                    // Each column is handed to onProgressUpdate, which adds it to the adapter on
                    // the UI thread.
                    publishProgress(createColumnInfo(cursor));
                }
                cursor.close();

                // load number of records
                cursor = query(R.string.select_count_from_table, tableName);
                if (cursor.moveToFirst()) {
                    result[1] = cursor.getInt(0);
                } else {
                    // -1 marks a count query that returned no row.
                    result[1] = -1;
                }
                cursor.close();
            } catch (Exception e) {
                Log.w(TAG, e);
                mErrorText = e.getLocalizedMessage();
                if (mErrorText == null)
                    mErrorText = e.getClass().getSimpleName();
                result = null;
            }
            return result;
        }

        @Override
        protected void onProgressUpdate(DataSet... values) {
            mAdapter.add(values[0]);
        }

        /**
         * Reads one table-info row: column 1 becomes the DataSet text, and text2 joins columns 0
         * and 2 with the not-null and default flags. For example a row (0, id, INTEGER, 1, null,
         * 1) gives "0, INTEGER, NOT NULL" with type COLUMN_PRIMARY_KEY.
         */
        private DataSet createColumnInfo(Cursor cursor) {
            Type type = Type.COLUMN;
            StringBuilder buffer = new StringBuilder();
            buffer.append(cursor.getString(0));
            buffer.append(", ");
            buffer.append(cursor.getString(2));
            if (cursor.getString(2).equalsIgnoreCase("BLOB"))
                type = Type.COLUMN_BLOB;
            // Checked after the BLOB test, so a BLOB primary key is typed COLUMN_PRIMARY_KEY.
            if (cursor.getInt(5) == 1) // pk
                type = Type.COLUMN_PRIMARY_KEY;

            if (cursor.getInt(3) == 1) // not null
                buffer.append(", NOT NULL");
            String defaultValue = cursor.getString(4);
            if (defaultValue != null)
                buffer.append(", DEFAULT=" + defaultValue);

            DataSet ds = new DataSet(type, cursor.getString(1));
            ds.setText2(buffer.toString());
            return ds;
        }

        @Override
        protected void onPostExecute(Integer[] result) {
            // The view may already be gone if the fragment was torn down while loading, and then
            // nothing is updated.
            View view = getView();
            if (view != null) {
                ((TextView) view.findViewById(R.id.text_create_statement)).setText(mCreateStatement);
                TextView textView = (TextView) view.findViewById(R.id.table_info);
                // A null result with no error text leaves the loading message in place.
                if (result != null) {
                    textView.setText(getString(R.string.label_table_info_long,
                            result[0], result[1]));
                } else if (mErrorText != null) {
                    textView.setText(getString(R.string.label_error_occurred, mErrorText));
                }
            }
        }

    }

}
