/*
 * Binds to DatabaseService, opens the database at the intent's data path once the binding arrives,
 * and runs user statements through the service while recording each one that changed or may have
 * changed data. onCreate binds, onServiceConnected stores the service and starts loading, and
 * onDestroy unbinds only if this instance bound. executeQuery appends to mUncommittedSQLs;
 * updateDatabase, loadDatabase and any SQLite error clear it, so it holds statements since the
 * last commit, reload or failure. showCommitDialog hands that same list to CommitDialog for
 * review.
 */
package oliver.ehrenmueller.dbadmin;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import oliver.ehrenmueller.dbadmin.result.SQLResultFragment;
import oliver.ehrenmueller.dbadmin.sql.SQL;
import oliver.ehrenmueller.dbadmin.utils.CommitDialog;
import oliver.ehrenmueller.dbadmin.utils.UncommittedSQL;

public abstract class AbstractDatabaseActivity extends FragmentActivity implements ServiceConnection {

    private static final String TAG = AbstractDatabaseActivity.class.getSimpleName();
    /**
     * Set only when onCreate actually bound, so onDestroy never unbinds a connection this instance
     * did not make.
     */
    private boolean mUnbindService = false;
    /**
     * Saved-state key read in onCreate; a missing key counts as true, so binding is skipped only
     * when a restored bundle stores false.
     */
    protected static final String EXTRA_BIND_SERVICE = "bindService";
    /**
     * result code to be returned as result, if the database couldn't be opened because of an exception.
     */
    public static final int RESULT_OPEN_FAILED = RESULT_FIRST_USER;
    /**
     * result code to be returned as result, if not a SQLite database file.
     */
    public static final int RESULT_NO_SQLITE_FILE = RESULT_FIRST_USER + 1;
    /**
     * Use {@link Intent#getData()} to determine the database URI.
     */
    public static final String EXTRA_SQL = "sql";
    public static final String EXTRA_SHOW_MESSAGE_WHEN_OPEN_FAILED = "showMessageWhenOpenFailed";
    /**
     * Null until onServiceConnected and again after onServiceDisconnected; loadDatabase,
     * updateDatabase and executeQuery dereference it unchecked, so they must run only while bound.
     */
    protected DatabaseService mDatabaseService;
    /**
     * Pending statements in execution order; getUncommittedSQLs and showCommitDialog pass out this
     * same list object.
     */
    protected List<UncommittedSQL> mUncommittedSQLs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUncommittedSQLs = new ArrayList<UncommittedSQL>();
        // A first start has no saved state and so binds; a recreated activity binds unless the
        // flag was saved as false.
        if (savedInstanceState == null || savedInstanceState.getBoolean(EXTRA_BIND_SERVICE, true)) {
            bindService(new Intent(this, DatabaseService.class), this, Context.BIND_AUTO_CREATE);
            mUnbindService = true;
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The cast requires the binder to be DatabaseService's own binder; loading starts here
        // because it needs the service reference.
        mDatabaseService = ((DatabaseService.DatabaseServiceBinder) service).getService();
        loadDatabase();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        mDatabaseService = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mUnbindService) {
            unbindService(this);
        }
    }

    /**
     * Drops pending statements, then opens the file on a new thread so the UI thread is not
     * blocked; nothing here waits for or reports the load's outcome.
     */
    protected void loadDatabase() {
        // TODO: improve error handling
        mUncommittedSQLs.clear();
        // Pending statements are rolled back on the thread whose transaction holds them; the
        // worker below could not end it, and queries of other threads would wait for it forever.
        if (mDatabaseService.isDatabaseReady())
            mDatabaseService.endTransaction();
        Thread t = new Thread() {
            public void run() {
                // Requires an intent data URI; its path is the database file handed to the
                // service.
                String path = getIntent().getData().getPath();
                // TODO: error handling
                mDatabaseService.loadDatabase(path);
            }
        };
        t.start();
    }

    /**
     * Commits through the service and empties the pending list; refresh is passed through
     * unchanged.
     */
    protected void updateDatabase(boolean refresh) {
        mUncommittedSQLs.clear();
        mDatabaseService.commit(refresh);
    }

    /**
     * Returns the recorded statement, or null when nothing was kept: database not writeable, an
     * update or delete that touched no row, or a SQLiteException. Inserts record count 1 and the
     * new row id, updates and deletes the affected row count, other modes run as raw queries with
     * no count. Example: a DELETE matching 3 rows returns a record with count 3 and appends it to
     * the pending list.
     */
    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected UncommittedSQL executeQuery(SQL sql, boolean logErrorInResult) {
        String sqlSentence = sql.toString();
        UncommittedSQL uncommittedSQL = new UncommittedSQL();
        uncommittedSQL.setMode(sql.getMode());
        uncommittedSQL.setSql(sqlSentence);
        if (!mDatabaseService.isDatabaseReadyAndWriteable()) {
            Toast.makeText(AbstractDatabaseActivity.this, R.string.msg_database_not_available_for_updates, Toast.LENGTH_LONG).show();
            uncommittedSQL = null;
        } else {
            try {
                switch (sql.getMode()) {
                case insertInto:
                    long rowId = mDatabaseService.executeInsert(sqlSentence);
                    uncommittedSQL.setCount(1);
                    uncommittedSQL.setInsertedId(rowId);
                    mUncommittedSQLs.add(uncommittedSQL);
                    break;
                case update:
                case delete:
                    int rowCount = mDatabaseService.executeUpdateDelete(sqlSentence);
                    // No changed row means nothing to commit, so the statement is dropped and the
                    // caller gets null.
                    if (rowCount == 0) {
                        Toast.makeText(AbstractDatabaseActivity.this, R.string.msg_sql_no_effect, Toast.LENGTH_SHORT).show();
                        uncommittedSQL = null;
                    } else {
                        uncommittedSQL.setCount(rowCount);
                        mUncommittedSQLs.add(uncommittedSQL);
                    }
                    break;

                default:
                    mDatabaseService.executeRawQuery(sqlSentence);
                    mUncommittedSQLs.add(uncommittedSQL);
                }
            } catch (SQLiteException e) {
                // close current transaction: its pending statements are rolled back, so none is
                // left to commit
                Log.w(TAG, e);
                mDatabaseService.endTransaction();
                mUncommittedSQLs.clear();
                // The error text replaces the content pane in a result fragment put on the back
                // stack, so Back returns to the previous content; otherwise a long toast shows it.
                if (logErrorInResult) {
                    // show error message in result fragment
                    SQLResultFragment resultFragment = new SQLResultFragment();
                    Bundle params = new Bundle();
                    params.putString(SQLResultFragment.ARG_MESSAGE, e.getLocalizedMessage());
                    resultFragment.setArguments(params);
                    getSupportFragmentManager().beginTransaction().replace(R.id.fragmentDatabaseContent, resultFragment)
                            .addToBackStack(e.getLocalizedMessage()).commit();
                } else {
                    Toast.makeText(this, getString(R.string.label_error_occurred, e.getLocalizedMessage()), Toast.LENGTH_LONG).show();
                }
                uncommittedSQL = null;
            }
        }
        return uncommittedSQL;
    }

    public boolean hasUncommittedSQLs() {
        return !mUncommittedSQLs.isEmpty();
    }

    public List<UncommittedSQL> getUncommittedSQLs() {
        return mUncommittedSQLs;
    }

    public DatabaseService getDatabaseService() {
        return mDatabaseService;
    }

    protected void showCommitDialog() {
        // before commiting changes to sqlite, show a dialog, so the user may review
        // the sql sentences to be commited.
        CommitDialog dialog = new CommitDialog();
        dialog.setSqls(mUncommittedSQLs);
        // The dialog is labelled with the last segment of the data URI, the database file name.
        dialog.setDatabaseName(getIntent().getData().getLastPathSegment());
        dialog.show(getSupportFragmentManager(), "COMMIT");
    }

}
