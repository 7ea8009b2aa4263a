/*
 * Shows the rows of one SQL query, or an error text, in a paged table whose pages are fetched off
 * the UI thread. onActivityCreated starts a looper thread that holds a CursorHandler. Every page
 * request goes through loadData as a MSG_RUN_QUERY message carrying an offset and a page size,
 * whether it comes from the arrow buttons, a text size change or a table resize. Per-column
 * display formats are stored in the DataProvider format table, keyed by database and column name.
 * They are mirrored in the handler's format map and in the table's yellow column marks. Tapping a
 * cell opens a value dialog chosen by the cell's SQLite type.
 */
package oliver.ehrenmueller.dbadmin.result;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import oliver.ehrenmueller.dbadmin.AbstractDatabaseFragment;
import oliver.ehrenmueller.dbadmin.R;
import oliver.ehrenmueller.dbadmin.data.DataProvider;
import oliver.ehrenmueller.dbadmin.utils.SQLUtils;

public class SQLResultFragment extends AbstractDatabaseFragment implements View.OnClickListener, View.OnLongClickListener, CursorTableView.CursorTableListener, SeekBar.OnSeekBarChangeListener {

    public static final String ARG_SQL = "sql";
    public static final String ARG_MESSAGE = "message";
    public static final String PREF_TEXTSIZE = "textsize";
    /**
     * Lives on the looper thread started in onActivityCreated and also owns the per-column format
     * map that setColumnFormat and setColumnFormatFromCursor edit.
     */
    CursorHandler mCursorHandler;
    /**
     * Created in onCreate, so it is bound to the thread that runs onCreate, and holds the fragment
     * only weakly, so pending messages do not keep the fragment reachable.
     */
    CursorViewHandler mCursorViewHandler;

    /**
     * Offset of the first row of the current page, read by the paging buttons, reloadData and the
     * text size handler; this file never writes it.
     */
    int mPositionFrom;
    float mTextSize;
    /**
     * Seekbar progress 0 maps to this text size; stored sizes are shifted by it in both
     * directions.
     */
    int mTextSizeOffset;
    CursorTableView mTable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mTextSizeOffset = getResources().getInteger(R.integer.sql_result_fontsize_offset);
        getActivity().setTitle(getDatabaseName());

        mCursorViewHandler = new CursorViewHandler();
        mCursorViewHandler.mFragment = new WeakReference<SQLResultFragment>(this);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_sql_result, container, false);

        view.findViewById(R.id.buttonGoLeft).setOnClickListener(this);
        view.findViewById(R.id.buttonGoLeft).setOnLongClickListener(this);
        view.findViewById(R.id.buttonGoRight).setOnClickListener(this);
        view.findViewById(R.id.buttonGoRight).setOnLongClickListener(this);
        view.findViewById(R.id.buttonExportResult).setOnClickListener(this);

        ((SeekBar) view.findViewById(R.id.sqlResultSize)).setOnSeekBarChangeListener(this);

        // Defaults to 14 when no size was saved. The seekbar holds size minus offset; with an
        // offset of 8, for example, a size of 14 shows as progress 6, and onStopTrackingTouch adds
        // the offset back.
        mTextSize = PreferenceManager.getDefaultSharedPreferences(getActivity()).getFloat(PREF_TEXTSIZE, 14);
        SeekBar seekbar = (SeekBar) view.findViewById(R.id.sqlResultSize);
        seekbar.setProgress((int) (mTextSize - mTextSizeOffset));

        mTable = (CursorTableView) view.findViewById(R.id.sqlCursorTable);
        mTable.setListener(this);
        mTable.setTextSize(mTextSize);

        return view;

    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // A caller-supplied message takes precedence over running any SQL.
        if (getArguments().containsKey(ARG_MESSAGE)) {
            showMessage(getArguments().getString(ARG_MESSAGE));
        } else {

            String sql = getArguments().getString(ARG_SQL);
            // Checks run in order: an empty query, then uncommitted statements while the service
            // uses the original file, then uncommitted statements below API 11. The first match
            // shows its message and no query runs.
            if (TextUtils.isEmpty(sql)) {
                showMessage(getString(R.string.msg_no_query_to_execute));
            } else if (getDatabaseActivity().hasUncommittedSQLs() &&
                    getDatabaseActivity().getDatabaseService().usingOriginalFile()) {
                showMessage(getString(R.string.msg_uncommitted_sqls_on_sdcard));
            } else if (getDatabaseActivity().hasUncommittedSQLs() && Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                showMessage(getString(R.string.msg_uncommitted_sqls_on_api_lower_11));
            } else {

                // A new looper thread is started only when there is no handler or no load (MSG_RUN_QUERY)
                // is pending. Until the new thread assigns mCursorHandler, loadData calls are
                // dropped.
                if (mCursorHandler == null || !mCursorHandler.hasMessages(CursorHandler.MSG_RUN_QUERY)) {

                    // runs the cursor handler on its own looper thread
                    new Thread() {
                        public void run() {

                            // Must run before the handler is built, since a Handler created
                            // without a looper argument binds to the current thread's looper and
                            // throws if there is none.
                            Looper.prepare();
                            if (mCursorHandler != null) {
                                // Stops the earlier handler's thread before the handler is
                                // replaced.
                                mCursorHandler.getLooper().quit();
                                mCursorHandler = null;
                            }
                            mCursorHandler = new CursorHandler();
                            mCursorHandler.mFragment = new WeakReference<SQLResultFragment>(SQLResultFragment.this);

                            // The first page starts at row 0 and carries the SQL text; the paging,
                            // resize and text size requests send no SQL.
                            loadData(0, getArguments().getString(ARG_SQL));

                            // Blocks here processing messages until quit() is called from
                            // onDestroy or from a later restart.
                            Looper.loop();
                        }

                    }.start();

                } else {
                    // A load is still queued on the live handler, so this query is queued behind
                    // it on the same thread.
                    loadData(0, getArguments().getString(ARG_SQL));
                }
            }
        }
    }

    void showMessage(String message) {

        // Does nothing when there is no view, so a message sent then is lost.
        if (getView() != null) {
            ((TextView) getView().findViewById(R.id.sqlResultTitle)).setText(R.string.title_error);
            getView().findViewById(R.id.sqlResultView).setVisibility(View.GONE);
            getView().findViewById(R.id.sqlMessage).setVisibility(View.VISIBLE);
            ((TextView) getView().findViewById(R.id.sqlMessage)).setText(message);
        }
    }


    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.buttonExportResult:
                CSVExportDialog exportCSV = new CSVExportDialog(this);
                exportCSV.show(getActivity().getSupportFragmentManager(), "EXPORT");
                break;

            case R.id.buttonGoLeft:
                // Steps one page back; for example, page size 20 at offset 10 gives -10, which
                // loadData raises to 0.
                loadData(mPositionFrom - mTable.getMaxRowsPerPage());
                break;

            case R.id.buttonGoRight:
                // Advances by the table's current page size; for example, offset 40 with 20 rows
                // per page asks for 60.
                loadData(mPositionFrom + mTable.getMaxRowsPerPage());
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onLongClick(View view) {

        boolean processed = true;

        switch (view.getId()) {

            case R.id.buttonGoLeft:
                loadData(0);
                break;

            case R.id.buttonGoRight:
                // Jumps to the last full page: 95 rows at 20 per page gives offset 75. With fewer
                // rows than one page, the negative result becomes 0 in loadData.
                loadData(getCursor().getCount() - mTable.getMaxRowsPerPage());
                break;

            default:
                // Returning false reports the long press as not handled for views not listed
                // above.
                processed = false;
                break;
        }

        return processed;
    }

    /**
     * Refetches the current offset with the page size the table reports now.
     */
    void reloadData() {
        loadData(mPositionFrom);
    }

    /**
     * Sends MSG_RUN_QUERY with arg1 as the offset (never below 0), arg2 as the page size and obj as the
     * optional SQL. Without a handler the request is silently lost.
     */
    private void loadData(int offset, String... sql) {

        Message msg = new Message();
        msg.what = CursorHandler.MSG_RUN_QUERY;
        msg.arg1 = Math.max(0, offset);
        msg.arg2 = mTable.getMaxRowsPerPage();
        if (sql.length > 0) msg.obj = sql[0];
        if (mCursorHandler != null) mCursorHandler.sendMessage(msg);

    }


    /**
     * Intermediate drag positions are ignored; the size is applied once the touch ends.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

        // Converts progress back to a point size by adding the offset, the reverse of the mapping
        // in onCreateView.
        mTextSize = seekBar.getProgress() + mTextSizeOffset;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // commit() writes synchronously, so the new size is stored before the reload is sent.
        pref.edit().putFloat(PREF_TEXTSIZE, mTextSize).commit();

        mTable.setTextSize(mTextSize);
        // Refetches the same offset; loadData reads the page size from the table after its text
        // size has changed.
        loadData(mPositionFrom);

    }

    /**
     * Rebuilds the formats and marks for the current cursor's columns from the stored entries.
     * Keep the Color.YELLOW mark in step with setColumnFormat.
     */
    void setColumnFormatFromCursor() {
        // Both maps are cleared first, so columns without a stored format lose any mark left from
        // a previous cursor.
        mCursorHandler.mFormats.clear();
        mTable.getColumnColors().clear();
        for (String columnName : getCursor().getColumnNames()) {
            // One provider query per column, matched on this database's name and the column name.
            Cursor cursor = getActivity().getContentResolver().query(DataProvider.URI_FORMAT, new String[]{"format"}, "database=? and column=?", new String[]{getDatabaseName(), columnName}, null);
            // Only the first stored row is used; with none, the column keeps no format.
            if (cursor.moveToFirst()) {
                int columnIndex = getCursor().getColumnIndex(columnName);
                mCursorHandler.mFormats.put(columnIndex, ColumnFormat.valueOf(cursor.getString(0)));
                mTable.getColumnColors().put(columnIndex, Color.YELLOW);
            }
            cursor.close();
        }

    }

    /**
     * Stores or removes one column's format. The provider entry for this database and column name
     * is deleted first, so repeated calls leave one entry from this method at most. A null format
     * only clears; any other format is recorded in the handler, marked yellow and inserted.
     */
    void setColumnFormat(int columnIndex, ColumnFormat format) {
        getActivity().getContentResolver().delete(DataProvider.URI_FORMAT, "database=? and column=?", new String[]{getDatabaseName(), getCursor().getColumnName(columnIndex)});
        if (format == null) {
            mCursorHandler.mFormats.delete(columnIndex);
            mTable.getColumnColors().delete(columnIndex);
        } else {
            mCursorHandler.mFormats.put(columnIndex, format);
            mTable.getColumnColors().put(columnIndex, Color.YELLOW);
            ContentValues values = new ContentValues();
            values.put("database", getDatabaseName());
            values.put("column", getCursor().getColumnName(columnIndex));
            values.put("format", format.name());
            getActivity().getContentResolver().insert(DataProvider.URI_FORMAT, values);
        }
    }

    /**
     * Cursor.getType needs API 11, hence the runtime check; on older devices selecting a cell does
     * nothing.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onValueSelected(final int rowIndex, final int columnIndex) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Moves the fragment's cursor to the tapped row, and UpdateValueDialog later reads
            // every column from this same position; a row outside the cursor opens nothing.
            if (getCursor().moveToPosition(rowIndex)) {
                if (columnIndex >= 0 && columnIndex < getCursor().getColumnCount()) {

                    AbstractValueDialog dialog = null;
                    switch (getCursor().getType(columnIndex)) {

                        // BLOB cells get no text value.
                        case Cursor.FIELD_TYPE_BLOB:
                            dialog = new BLOBValueDialog();
                            break;

                        // NULL cells set no mValue.
                        case Cursor.FIELD_TYPE_NULL:
                            dialog = new StringValueDialog();
                            break;

                        case Cursor.FIELD_TYPE_STRING:
                            dialog = new StringValueDialog();
                            dialog.mValue = SQLUtils.getViewValue(getCursor(), columnIndex);
                            break;

                        case Cursor.FIELD_TYPE_FLOAT:
                        case Cursor.FIELD_TYPE_INTEGER:
                            dialog = new NumberValueDialog();
                            dialog.mValue = SQLUtils.getViewValue(getCursor(), columnIndex);
                            break;

                    }

                    if (dialog != null) {
                        dialog.mFragment = SQLResultFragment.this;
                        dialog.mColumnIndex = columnIndex;
                        dialog.show(getFragmentManager(), AbstractValueDialog.BACKSTACK);
                    }
                }
            }
        }
    }


    @Override
    public void onSizeChanged() {
        // Refetches the current offset with whatever page size the table now reports.
        reloadData();
    }

    @Override
    public void onDestroy() {
        // Ends the handler's looper thread and drops the handler, so any later loadData call does
        // nothing.
        if (mCursorHandler != null) {
            mCursorHandler.getLooper().quit();
            mCursorHandler = null;
        }
        super.onDestroy();
    }
}
