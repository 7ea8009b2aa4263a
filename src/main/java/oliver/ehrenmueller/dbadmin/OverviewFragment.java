/*
 * Shows the open database's tables, views, indexes, triggers, options and backups as a grid or a
 * list, and turns taps on those entries into dialogs or broadcasts. A broadcast receiver clears
 * the shared adapter, cancels any running scan and starts a new OverviewTask that fills the
 * adapter. onCreate registers that receiver and also calls it directly once if the database
 * service is already ready. The grid and the list share one adapter and one pair of click
 * handlers, and a stored preference decides which of the two is visible. The scan is cancelled in
 * onStop, and the receiver is unregistered in onDestroy.
 */
package oliver.ehrenmueller.dbadmin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.List;
import java.util.Locale;

import oliver.ehrenmueller.dbadmin.sql.Keyword;
import oliver.ehrenmueller.dbadmin.sql.SQL;
import oliver.ehrenmueller.dbadmin.utils.BackupCreateDialog;
import oliver.ehrenmueller.dbadmin.utils.BackupDeleteDialog;
import oliver.ehrenmueller.dbadmin.utils.BackupRestoreDialog;
import oliver.ehrenmueller.dbadmin.utils.BrowseDialog;
import oliver.ehrenmueller.dbadmin.utils.DataSet;
import oliver.ehrenmueller.dbadmin.utils.DataSetAdapter;
import oliver.ehrenmueller.dbadmin.utils.DeleteDatabaseDialog;
import oliver.ehrenmueller.dbadmin.utils.FileUtils;
import oliver.ehrenmueller.dbadmin.utils.SQLUtils;
import oliver.ehrenmueller.dbadmin.utils.UserVersionDialog;

/**
 * Fragment that uses {@link OverviewTask} to generate {@link DataSet} elements to be shown in {@link DataSetAdapter}.
 */
public class OverviewFragment extends AbstractDatabaseFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    private static final String TAG = OverviewFragment.class.getSimpleName();
    /**
     * Broadcast action that makes mLoaderReceiver rescan; the SCAN entry sends it when clicked.
     */
    public static final String ACTION_LOAD_OVERVIEW = "oliver.ehrenmueller.dbadmin.ACTION_LOAD_OVERVIEW";
    /**
     * Preference key: true, or no stored value, shows the grid, and false shows the list.
     */
    public static final String PREF_OVERVIEW_AS_GRID = "overviewAsGrid";

    /**
     * Single adapter bound to both the grid and the list; the running task appends entries to it.
     */
    private DataSetAdapter mAdapter;
    /**
     * Most recently started scan, kept so it can be cancelled before a new one starts and in
     * onStop.
     */
    private OverviewTask mTask;
    /**
     * Receives ACTION_LOAD_OVERVIEW through the filter registered in onCreate, and is called
     * directly with ACTION_DATABASE_READY from onCreate.
     */
    private BroadcastReceiver mLoaderReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "mLoaderReceiver.onReceive: " + intent);
            // Clearing first stops entries from the previous scan from staying next to the new
            // ones, because the task only appends to the adapter.
            mAdapter.clear();
            // start a new task to get data for main list
            // cancel old task in case still running
            if (mTask != null)
                mTask.cancel(true);
            // The task runs its queries through this fragment and publishes into the same adapter
            // the views show.
            mTask = new OverviewTask(OverviewFragment.this, getDatabaseActivity(), mAdapter);
            mTask.execute();
            // Only the direct call from onCreate carries this action, so a rescan from the SCAN
            // entry keeps the title and shows no loading dialog.
            if (intent.getAction().equals(DatabaseService.ACTION_DATABASE_READY)) {
                // change title and show dialog if starting from DATABASE_READY intent
                getActivity().setTitle(getDatabaseName());
                getDatabaseActivity().showLoadingDialog(mTask);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set up list adapter
        mAdapter = new DataSetAdapter(getActivity(), R.layout.item_grid);
        // Enables the menu that toggles between the grid and the list.
        setHasOptionsMenu(true);

        // register broadcast receiver to receive empty intent to start update of dataset
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_LOAD_OVERVIEW);
        // This happens after mAdapter is created because onReceive, called just below, clears it.
        // The receiver is registered on the activity, so onDestroy must unregister it there.
        getActivity().registerReceiver(mLoaderReceiver, intentFilter);
        // initial trigger in case the database is already ready
        DatabaseService databaseService = getDatabaseActivity().mDatabaseService;
        if (databaseService != null && databaseService.isDatabaseReady()) {
            // The fragment is created once the database is ready, so its first scan takes the
            // database-ready branch: the title, and the loading dialog that can cancel the scan.
            mLoaderReceiver.onReceive(getActivity(), new Intent(DatabaseService.ACTION_DATABASE_READY));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must contain both overviewGrid and overviewList, since onActivityCreated
        // looks up both.
        return inflater.inflate(R.layout.fragment_overview, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Defaults to true, so the grid is shown when nothing is stored yet.
        boolean currentView = prefs.getBoolean(PREF_OVERVIEW_AS_GRID, true);
        // Both views get the same adapter and listeners, and only their visibility differs, so
        // switching needs no reload.
        GridView gridView = (GridView) getView().findViewById(R.id.overviewGrid);
        gridView.setAdapter(mAdapter);
        gridView.setOnItemClickListener(this);
        gridView.setOnItemLongClickListener(this);
        gridView.setVisibility(currentView ? View.VISIBLE : View.GONE);
        ListView listView = (ListView) getView().findViewById(R.id.overviewList);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        listView.setVisibility(currentView ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_overview, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean currentView = prefs.getBoolean(PREF_OVERVIEW_AS_GRID, true);
        // Only the item for the view not in use is shown: in grid mode the "list" item is visible,
        // and vice versa.
        menu.findItem(R.id.menu_overview_list).setVisible(currentView);
        menu.findItem(R.id.menu_overview_grid).setVisible(!currentView);
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Toggles visibility only, and both views stay bound to mAdapter. It needs getView() to be
     * non-null, so it can only run after onCreateView.
     */
    private void switchView(boolean grid) {
        GridView gridView = (GridView) getView().findViewById(R.id.overviewGrid);
        gridView.setVisibility(grid ? View.VISIBLE : View.GONE);
        ListView listView = (ListView) getView().findViewById(R.id.overviewList);
        listView.setVisibility(grid ? View.GONE : View.VISIBLE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean result;
        switch (item.getItemId()) {
            case R.id.menu_overview_list:
                // The choice is stored before the view switches, so the next onPrepareOptionsMenu
                // reads it and offers the other item.
                prefs.edit().putBoolean(PREF_OVERVIEW_AS_GRID, false).commit();
                switchView(false);
                result = true;
                break;
            case R.id.menu_overview_grid:
                prefs.edit().putBoolean(PREF_OVERVIEW_AS_GRID, true).commit();
                switchView(true);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onStop() {
        // cancel(true) interrupts the background scan. The receiver stays registered, so a later
        // broadcast still starts a fresh scan.
        if (mTask != null)
            mTask.cancel(true);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // unregister the broadcast receiver registered in onCreate
        if (mLoaderReceiver != null)
            getActivity().unregisterReceiver(mLoaderReceiver);
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
        // The position is the same in the grid and the list because both read from mAdapter.
        DataSet elem = mAdapter.getItem(index);
        switch (elem.getType()) {
            case TABLE:
            // TABLE and VIEW fall through into the error cases, so damaged objects open in the
            // table view just like readable ones.
            case VIEW:
                // open table view
            case TABLE_ERROR:
            case VIEW_ERROR:
                // open table when clicking on table name.
                Intent showTableIntent = new Intent(DatabaseActivity.ACTION_SHOW_TABLE);
                showTableIntent.putExtra(TableFragment.ARG_NAME, elem.getText1());
                // translate type back to "table" or "view"
                String type = elem.getType().name().toLowerCase(Locale.US);
                type = type.replace("_error", "");
                showTableIntent.putExtra(TableFragment.ARG_TYPE, type);
                getActivity().sendBroadcast(showTableIntent);
                break;
            case TRIGGERS:
                // show create statement of trigger
                AlertDialog.Builder builderT = new AlertDialog.Builder(getActivity());
                builderT.setTitle(getString(R.string.title_create_statement_of, elem.getText1()));
                TextView message = new TextView(getActivity());
                // Takes column 4 of the metainfo row for this trigger, the same column the task
                // matches as the CREATE statement, and pretty-prints the first row. At least one
                // row must come back.
                List<String> formatted = queryStringColumn(4, R.string.select_metainfo, "trigger", elem.getText1());
                message.setText(SQLUtils.prettyPrint(formatted.get(0)));
                message.setTextAppearance(getActivity(), R.style.SmallText);
                // The horizontal scroll view lets long statement lines scroll instead of wrapping.
                HorizontalScrollView horizontalScrollView = new HorizontalScrollView(getActivity());
                horizontalScrollView.addView(message);
                // Converts 4 dp to pixels; at a display density of 2.0 this gives 8 px of padding.
                int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
                horizontalScrollView.setPadding(px, px, px, px);
                builderT.setView(horizontalScrollView);
                builderT.create().show();
                break;
            case INDEXES:
                // open list of columns for index
                AlertDialog.Builder builderI = new AlertDialog.Builder(getActivity());
                builderI.setTitle(getString(R.string.title_columns_of_index, elem.getText1()));
                List<String> items = queryStringColumn(2, R.string.pragma_index_info, elem.getText1());
                builderI.setItems(items.toArray(new String[items.size()]), null);
                builderI.create().show();
                break;
            case SCAN:
                // restart loader on item click
                getActivity().sendBroadcast(new Intent(ACTION_LOAD_OVERVIEW));
                break;
            case EXPORT:
                // export to SDCard
                DatabaseService databaseService = getDatabaseActivity().mDatabaseService;
                BackupCreateDialog backupCreateDialog = new BackupCreateDialog();
                Bundle argsB = new Bundle();
                // Two paths are passed: the file the service has open, which is also measured for
                // ARG_FILE_SIZE, and the original database path.
                argsB.putString(BackupCreateDialog.ARG_SOURCE_PATH, databaseService.getDatabasePath());
                argsB.putString(BackupCreateDialog.ARG_DATABASE_PATH, getOriginalDatabasePath());
                // The user version is read from the open database and passed as a string.
                argsB.putString(BackupCreateDialog.ARG_USER_VERSION, String.valueOf(databaseService.getSQLiteDatabase().getVersion()));
                String fileSize = FileUtils.toReadableSize(new File(databaseService.getDatabasePath()).length());
                argsB.putString(BackupCreateDialog.ARG_FILE_SIZE, fileSize);
                backupCreateDialog.setArguments(argsB);
                backupCreateDialog.show(getFragmentManager(), "CREATE_BACKUP");
                break;
            case RESTORE:
                // restore from backup file which was manually chosen
                BrowseDialog browseDialog = new BrowseDialog();
                // The chosen file opens the same restore dialog that a listed backup uses,
                // targeting the original database path.
                browseDialog.setBrowseListener(new BrowseDialog.OnFileSelectedListener() {
                    @Override
                    public void onFileSelected(Activity caller, File file) {
                        BackupRestoreDialog restoreDialog = new BackupRestoreDialog();
                        Bundle argsRA = new Bundle();
                        argsRA.putSerializable(BackupRestoreDialog.ARG_BACKUP_PATH, file.getAbsolutePath());
                        argsRA.putString(BackupRestoreDialog.ARG_TARGET_PATH, getOriginalDatabasePath());
                        restoreDialog.setArguments(argsRA);
                        restoreDialog.show(getFragmentManager(), "RESTORE_BACKUP");
                    }
                });
                browseDialog.setArguments(new Bundle());
                getFragmentManager().beginTransaction().add(browseDialog, "browse").commit();
                break;
            case RESTORE_BACKUP:
                // restore from backup file from overview list
                BackupRestoreDialog restoreDialog = new BackupRestoreDialog();
                Bundle argsRB = new Bundle();
                // OverviewTask.addBackup attaches the backup File to every RESTORE_BACKUP entry,
                // which is what makes this cast valid.
                argsRB.putSerializable(BackupRestoreDialog.ARG_BACKUP_PATH, ((File) elem.getObject()).getAbsolutePath());
                argsRB.putString(BackupRestoreDialog.ARG_TARGET_PATH, getOriginalDatabasePath());
                restoreDialog.setArguments(argsRB);
                restoreDialog.show(getFragmentManager(), "RESTORE_BACKUP");
                break;
            case OPTIONS:
                // All options share the OPTIONS type, so the localized label in text2 tells them
                // apart. Schema version and encoding entries match neither branch and do nothing.
                if (elem.getText2().equals(getString(R.string.option_user_version))) {
                    // edit user version
                    UserVersionDialog dialog = new UserVersionDialog();
                    dialog.show(getFragmentManager(), "USER_VERSION");
                } else if (elem.getText2().equals(getString(R.string.option_integrity_check))) {
                    // show integrity check result in dialog
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.option_integrity_check);
                    // The integrity check entry holds its result in text1. SQLite reports exactly
                    // "ok" for a sound database; any other text gets the warning icon.
                    builder.setIcon(elem.getText1().equals("ok") ? R.drawable.ic_action_tick : R.drawable.ic_action_warning);
                    builder.setMessage(elem.getText1());
                    builder.create().show();
                }
                break;
            case DELETE:
                // delete database
                DeleteDatabaseDialog deleteDialog = new DeleteDatabaseDialog();
                Bundle argsDB = new Bundle();
                argsDB.putString(DeleteDatabaseDialog.ARG_TARGET_PATH, getOriginalDatabasePath());
                deleteDialog.setArguments(argsDB);
                deleteDialog.show(getFragmentManager(), "RESTORE_BACKUP");
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int index, long id) {
        boolean result;
        DataSet elem = mAdapter.getItem(index);
        switch (elem.getType()) {
            case TABLE:
            case VIEW:
                // table, view : write a SELECT statement
            case TABLE_ERROR:
            case VIEW_ERROR:
                // Builds a SELECT on the table or view name and broadcasts it as a run-query
                // intent, damaged objects included.
                SQL sql = new SQL(Keyword.select, elem.getText1());
                getActivity().sendBroadcast(DatabaseActivity.getRunQueryIntent(sql));
                result = true;
                break;
            case RESTORE_BACKUP:
                // delete backup file
                BackupDeleteDialog deleteDialog = new BackupDeleteDialog();
                Bundle argsD = new Bundle();
                // Unlike restore, which passes a path string, this passes the File object itself.
                argsD.putSerializable(BackupDeleteDialog.ARG_FILE, (File) elem.getObject());
                deleteDialog.setArguments(argsD);
                deleteDialog.show(getFragmentManager(), "DELETE_BACKUP");
                result = true;
                break;
            default:
                result = false;
                break;
        }

        return result;
    }


}
