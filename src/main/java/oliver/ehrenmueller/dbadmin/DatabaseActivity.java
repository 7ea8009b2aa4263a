package oliver.ehrenmueller.dbadmin;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import oliver.ehrenmueller.dbadmin.result.SQLResultFragment;
import oliver.ehrenmueller.dbadmin.sql.Keyword;
import oliver.ehrenmueller.dbadmin.sql.SQL;
import oliver.ehrenmueller.dbadmin.su.Utils;
import oliver.ehrenmueller.dbadmin.utils.App;
import oliver.ehrenmueller.dbadmin.utils.UncommittedSQL;

/**
 * Activity to edit a database. One fragment always shows the SQL expression to be edited (SQLFragment). The second
 * fragment is the result fragment (result of an SQL expression, or table details of the concrete database).
 */
public class DatabaseActivity extends AbstractDatabaseActivity {
	private static final String TAG = DatabaseActivity.class.getSimpleName();
	/**
	 * show information about the database & recent sql commands
	 */
	public static final String ACTION_SHOW_OVERVIEW = "oliver.ehrenmueller.dbadmin.ACTION_SHOW_OVERVIEW";
	/**
	 * details of a table - mandantory extras: <tt>name</tt>
	 */
	public static final String ACTION_SHOW_TABLE = "oliver.ehrenmueller.dbadmin.ACTION_SHOW_TABLE";
	/** run a general SQL query */
	public static final String ACTION_RUN_QUERY = "oliver.ehrenmueller.dbadmin.ACTION_RUN_QUERY";
	/** held by this app alone; senders of ACTION_RUN_QUERY and ACTION_SHOW_TABLE need it */
	public static final String PERMISSION_RUN_QUERY = "oliver.ehrenmueller.dbadmin.permission.RUN_QUERY";

	/** contains the SQL object containing the query that will be executed */
	public static final String EXTRA_SQL = "sql";
	/** should the home button be shown as back button? */
	public static final String EXTRA_HOME_BACK_BUTTON = "backButton";
	public static final String EXTRA_TABLE_DETAILS = "tableDetails";
	/** should the query being put on the back stack? */
	public static final String EXTRA_ADD_TO_BACKSTACK = "addToBackStack";
	/** should the query be executed or just selected? */
	public static final String EXTRA_EXECUTE_ONLY_SELECTS = "executeOnlySelects";
			
	
	private ProgressDialog mLoadingDialog;
	private SQL mSQL = null;

	@Override
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	protected void onCreate(Bundle savedInstanceState) {
		IntentFilter readyFilter = new IntentFilter();
		readyFilter.addAction(DatabaseService.ACTION_DATABASE_READY);
		readyFilter.addAction(DatabaseService.ACTION_OPEN_DATABASE_FAILED);
		registerReceiver(mDatabaseReadyReceiver, readyFilter);
		IntentFilter runQueryFilter = new IntentFilter();
		runQueryFilter.addAction(ACTION_RUN_QUERY);
		// only this app (signature permission) may send statements or open tables here
		registerReceiver(mRunQueryReceiver, runQueryFilter, PERMISSION_RUN_QUERY, null);
		IntentFilter showTableFilter = new IntentFilter();
		showTableFilter.addAction(ACTION_SHOW_TABLE);
		registerReceiver(mOpenFragmentReceiver, showTableFilter, PERMISSION_RUN_QUERY, null);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_database);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && getIntent().getData() != null) {
			App app = Utils.getApp(this, getIntent().getData().getPath());
			if (app != null) {
				getActionBar().setTitle(getIntent().getData().getLastPathSegment());
				getActionBar().setIcon(app.icon);
			}
			if (getIntent().getBooleanExtra(EXTRA_HOME_BACK_BUTTON, false)) {
				getActionBar().setDisplayHomeAsUpEnabled(true);
				getActionBar().setHomeButtonEnabled(true);
			}
		}

		if (savedInstanceState == null)
			showLoadingDialog(null);
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (mDatabaseService != null) {
			Thread t = new Thread() {
				public void run() {
					boolean has = mDatabaseService.hasDatabaseBeenUpdated();
					Log.d(TAG, "database has been updated: " + has);
					if (has) runOnUiThread(new Runnable() { public void run() {
						App app = Utils.getApp(DatabaseActivity.this, getIntent().getData().getPath());
						AlertDialog.Builder b = new AlertDialog.Builder(DatabaseActivity.this);
						b.setTitle(R.string.title_database_changed);
						b.setMessage(getString(R.string.msg_database_changed, app.title));
						
						OnClickListener l = new OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case AlertDialog.BUTTON_POSITIVE:
									reloadDatabase();
									break;
								}
							};
						};
						b.setPositiveButton(R.string.button_reload, l);
						b.setNegativeButton(R.string.button_ignore, l);
						b.create().show();
					}});
				};
			};
			t.start();
		}
	}

	private BroadcastReceiver mDatabaseReadyReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "mDatabaseReadyReceiver.onReceive="+intent);

			if (intent.getAction().equals(DatabaseService.ACTION_DATABASE_READY)) {
				updateCommitView();
				if (getIntent().hasExtra(EXTRA_SQL)) {
					SQL sql = getIntent().getParcelableExtra(EXTRA_SQL);
					sendBroadcast(getRunQueryIntent(sql, false, false));
					
				} else {
					showFragmentWithQuery(new OverviewFragment(), null, false);
				}
				DatabaseActivity.this.setResult(RESULT_OK, getIntent());
				
			} else { // ACTION_OPEN_DATABASE_FAILED
				dismissLoadingDialog();
				boolean noSQLiteFile = intent.getBooleanExtra(DatabaseService.EXTRA_FILE_NOT_SQLITE_DATABASE, false);
				if (getIntent().getBooleanExtra(EXTRA_SHOW_MESSAGE_WHEN_OPEN_FAILED, false)) {
					int messageId = noSQLiteFile? R.string.msg_file_no_sqlite_db : R.string.msg_file_not_readable;
					Toast.makeText(DatabaseActivity.this, getString(messageId, getIntent().getDataString()), Toast.LENGTH_LONG).show();
				}
				DatabaseActivity.this.setResult(noSQLiteFile? RESULT_NO_SQLITE_FILE : RESULT_OPEN_FAILED, getIntent());
				finish();
			}
		}
	};
	
	/**
	 * receives intents with either an SQL object (<tt>EXTRA_SQL</tt>). The sql is either executed (if it is a non-select
	 * statement), or shown in the SQL fragment.
	 */
	private BroadcastReceiver mRunQueryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "mRunQueryReceiver.onReceive="+intent);

			// either a sql object to be run
			if (intent.hasExtra(EXTRA_SQL)) {
				boolean addToBackStack = intent.getBooleanExtra(EXTRA_ADD_TO_BACKSTACK, true);
				SQL sql = intent.getParcelableExtra(EXTRA_SQL);
				if (sql != null) {
					switch (sql.getMode()) {
						case select:
							SQLResultFragment frag = new SQLResultFragment();
							Bundle args = new Bundle();
							args.putString(EXTRA_SQL, sql.toString());
							frag.setArguments(args);
							showFragmentWithQuery(frag, sql, addToBackStack);
							
							break;
						default:
							if (intent.getBooleanExtra(EXTRA_EXECUTE_ONLY_SELECTS, false)) {
								showFragmentWithQuery(null, sql, addToBackStack);
							} else {
								UncommittedSQL usql = executeQuery(sql, true);
								if (usql != null) {
									Toast.makeText(context, usql.toString(context), Toast.LENGTH_SHORT).show();
									if (sql.getMode() == Keyword.update) {
										sql.setMode(Keyword.select);
										sendBroadcast(DatabaseActivity.getRunQueryIntent(sql));
									} else {
										showFragmentWithQuery(null, sql, addToBackStack);
									}
									sendBroadcast(new Intent(DatabaseService.ACTION_LOAD_OVERVIEW));
								}
								updateCommitView();
							}
					}
				}
			} 
		}
	};
	
	/**
	 * Receives <tt>ACTION_SHOW_TABLE</tt> intents, right now just detailed table info  
	 */
	private BroadcastReceiver mOpenFragmentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "mOpenFragmentReceiver.onReceive="+intent);

			if (intent.getAction().equals(ACTION_SHOW_TABLE)) {
				Fragment newFragment = new TableFragment();
				newFragment.setArguments(intent.getExtras());
				SQL sql = new SQL(Keyword.select, intent.getStringExtra(TableFragment.ARG_NAME));
				showFragmentWithQuery(newFragment, sql, true);
			}
		}
	};

	/**
	 * Shows an SQLFragment below, and the fragment <tt>fragment</tt> above (in case it's not null).
	 * @param fragment the fragment to show on top (if <tt>!= null</tt>)
	 * @param sql the SQL string to be executed
	 * @param addToBackStack store the content being shown on the back stack?
	 */
	private void showFragmentWithQuery(Fragment fragment, SQL sql, boolean addToBackStack) {
		SQLFragment sqlFragment = new SQLFragment();
		Bundle extras = new Bundle();
		extras.putParcelable(EXTRA_SQL, sql);
		sqlFragment.setArguments(extras);
		
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		if (fragment != null)
			transaction.replace(R.id.fragmentDatabaseContent, fragment);
		transaction.replace(R.id.fragmentSQL, sqlFragment);
		if (addToBackStack && sql != null)
			transaction.addToBackStack(sql.toString());
		Log.d(TAG, "showFragment: fragment="+(fragment != null? fragment.getClass().getSimpleName() : null)
				+", backstack="+(addToBackStack && sql != null)+", sql="+sql);
		transaction.commitAllowingStateLoss();
	}
	
	/** returns the SQL of the sql view fragment */
	public SQL getSQL(boolean recreate) {
		if (recreate || mSQL == null) {
			SQLFragment sql = (SQLFragment)getSupportFragmentManager().findFragmentById(R.id.fragmentSQL);
			mSQL = sql.getSQL();
		}
		
		return mSQL;
	}
	
	private void updateCommitView() {
		if (!hasUncommittedSQLs()) {
			findViewById(R.id.layout_uncommitted_changes).setVisibility(View.GONE);
		} else {
			TextView textInfos = ((TextView) findViewById(R.id.textview_commit_infos));
			textInfos.setText(UncommittedSQL.getString(this, getUncommittedSQLs()));
			findViewById(R.id.layout_uncommitted_changes).setVisibility(View.VISIBLE);
		}
	}

	/** commit/changes button pressed.*/
	public void commit(View view) {
		showCommitDialog();
	}
	
	public void commitDatabase(boolean restartApp) {
		updateDatabase(restartApp);
		updateCommitView();
		sendBroadcast(new Intent(DatabaseService.ACTION_LOAD_OVERVIEW));
	}
	
	public void reloadDatabase() {
		loadDatabase();
	}

	/** shows the loading dialog */
	public void showLoadingDialog(OnCancelListener cancelListener) {
		if (mLoadingDialog != null) {
			if (cancelListener != null) {
				mLoadingDialog.setCancelable(true);
				mLoadingDialog.setOnCancelListener(cancelListener);
			}
		} else {
			if (cancelListener != null) {
				mLoadingDialog = ProgressDialog.show(this, getIntent().getData().getLastPathSegment(), 
						getString(R.string.progress_loading_database), true, true, cancelListener
						);
			} else {
				mLoadingDialog = ProgressDialog.show(this, getIntent().getData().getLastPathSegment(), 
						getString(R.string.progress_loading_database));
			}
		}
	}
	
	/** dismisses the loading dialog */
	public void dismissLoadingDialog() {
		if (mLoadingDialog != null) {
			mLoadingDialog.dismiss();
			mLoadingDialog = null;
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		switch (keyCode) {
		/** pressing the back button shows a history of recent SQLs, with which the view can be restored */
		case KeyEvent.KEYCODE_BACK:
			SparseArray<String> backstackEntries = new SparseArray<String>();
			List<String> backstackSql = new ArrayList<String>();
			for (int i=0; i<getSupportFragmentManager().getBackStackEntryCount(); i++) {
				String sql = getSupportFragmentManager().getBackStackEntryAt(i).getName();
				backstackEntries.append(getSupportFragmentManager().getBackStackEntryAt(i).getId(), sql);
				backstackSql.add(sql);
			}
			AlertDialog.Builder b = new AlertDialog.Builder(this);
			OnClickListener l = new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case AlertDialog.BUTTON_POSITIVE:
						finish();
						break;
					case AlertDialog.BUTTON_NEGATIVE:
						break;
					case AlertDialog.BUTTON_NEUTRAL:
						// restart the activity
						Intent i = new Intent(getIntent());
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(i);
						break;
					default:
						getSupportFragmentManager().popBackStack(backstackEntries.keyAt(which), 0);
					}
					}
				};
			b.setItems(backstackSql.toArray(new String[backstackSql.size()]),  l);
			b.setTitle(R.string.title_recent_queries);
			b.setIcon(R.drawable.ic_action_undo);
			b.setNeutralButton(R.string.button_reload,  l);
			b.setPositiveButton(R.string.button_close,  l);
			b.setNegativeButton(android.R.string.cancel,  l);
			b.create().show();

			return true;
		}
		return super.onKeyLongPress(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mDatabaseReadyReceiver);
		unregisterReceiver(mRunQueryReceiver);
		unregisterReceiver(mOpenFragmentReceiver);
	}
	
	/**
	 * Returns an intent to run an SQL by the <tt>DatabaseActivity</tt>. Depending on <tt>sql.mode</tt>, either
	 * a <tt>SQLResultFragment</tt> is opened (select), or changes are executed or a toast is displayed 
	 */
	static public Intent getRunQueryIntent(SQL sql) {
		Intent i = new Intent(ACTION_RUN_QUERY);
		i.putExtra(EXTRA_SQL, sql);
		return i;
	}

	public static Intent getRunQueryIntent(SQL sql, boolean executeOnlySelects) {
		Intent i = getRunQueryIntent(sql);
		i.putExtra(EXTRA_EXECUTE_ONLY_SELECTS, executeOnlySelects);
		return i;
	}

	public static Intent getRunQueryIntent(SQL sql, boolean executeOnlySelects, boolean addToBackStack) {
		Intent i = getRunQueryIntent(sql, executeOnlySelects);
		i.putExtra(EXTRA_ADD_TO_BACKSTACK, addToBackStack);
		return i;
	}
}
