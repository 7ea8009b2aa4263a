package oliver.ehrenmueller.dbadmin;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import oliver.ehrenmueller.dbadmin.sql.Keyword;
import oliver.ehrenmueller.dbadmin.sql.SQL;

/**
 * display preconfigured query and provide the user with the option to make the desired changes
 */
public class ShortCutActivity extends AbstractDatabaseActivity {

	private static final String TAG = ShortCutActivity.class.getSimpleName();
	private ProgressDialog mLoadingDialog;
	private BroadcastReceiver mDatabaseReadyReceiver = null;

	/**
	 * super.onCreate is called on every path, also when finishing straight away, since an activity
	 * must call it
	 */
	@Override protected void onCreate(Bundle savedInstanceData ) {

		if( getIntent().getData() == null )
		{
			Toast.makeText(this, R.string.msg_no_database_uri_passed, Toast.LENGTH_LONG).show();
			// nothing to load, so the service is not bound: its connection would load a null path
			Bundle noBind = new Bundle();
			noBind.putBoolean(EXTRA_BIND_SERVICE, false);
			super.onCreate(noBind);
			finish();
		}
		else
		{
			SQL sql = null;
			if( getIntent().hasExtra(ShortCutDialog.ARG_SQL))
			{
				sql = new SQL(getIntent().getStringExtra(ShortCutDialog.ARG_SQL));
			}

			// without SQL, or for SELECT, the database is opened in DatabaseActivity and this
			// activity finishes; anything else runs here once the database is open
			if( sql == null || sql.getMode() == Keyword.select )
			{
				Intent intent = new Intent(this, DatabaseActivity.class);
				Uri data = getIntent().getData();
				// sqlite or missing schemes are reduced to a plain path; other schemes pass
				// through unchanged
				if (data.getScheme() == null || data.getScheme().equals("sqlite")) {
					// reduce the database URI to a plain path
					data = new Uri.Builder().path(data.getPath()).build();
				}
				intent.setData(data);
				if(sql != null) intent.putExtra(EXTRA_SQL, sql);
				intent.putExtra(EXTRA_SHOW_MESSAGE_WHEN_OPEN_FAILED,
						true);

				// savedInstanceData is replaced, not extended, by a bundle carrying
				// bindService=false
				Bundle noBind = new Bundle();
				noBind.putBoolean(EXTRA_BIND_SERVICE, false);
				super.onCreate(noBind);
				startActivity(intent);
				finish();
			}
			else
			{
				// on modifying queries, show the user a progress dialog and wait until
				// the database reports success or failure

				mLoadingDialog = ProgressDialog.show(this, getIntent().getData().getLastPathSegment(),
						getString(R.string.progress_loading_database ));

				// the receiver exists only on this path, which is why onDestroy checks it for null
				IntentFilter filter = new IntentFilter();
				filter.addAction(DatabaseService.ACTION_DATABASE_READY);
				filter.addAction(DatabaseService.ACTION_OPEN_DATABASE_FAILED);
				mDatabaseReadyReceiver = new DatabaseReadyReceiver();
				registerReceiver(mDatabaseReadyReceiver, filter);

				super.onCreate(savedInstanceData);
			}
		}
	}

	/**
	 * writes the changes with updateDatabase, then always finishes
	 */
	public void commitDatabase( boolean restartApp ) {
		updateDatabase( restartApp );
		finish();
	}

	class DatabaseReadyReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "mDatabaseReadyReceiver.onReceive="+intent);
			// dismissed for both actions, success or failure
			mLoadingDialog.dismiss();
			// the receiver belongs to this activity; the context handed in need not be it
			ShortCutActivity activity = ShortCutActivity.this;
			if(intent.getAction().equals(DatabaseService.ACTION_DATABASE_READY))
			{
				SQL sql = new SQL(activity.getIntent().getStringExtra(ShortCutDialog.ARG_SQL));
				// a null result finishes without showing the commit dialog
				if( activity.executeQuery(sql, false) == null )
				{
					// we failed to obtain write access to the database
					activity.finish();
				}
				else
				{
					// present a commit dialog
					activity.showCommitDialog();
				}
			}
			else // opening the database failed
			{
				activity.finish();
			}
		}
	}

	@Override protected void onDestroy() {
		if (mDatabaseReadyReceiver != null) {
			unregisterReceiver(mDatabaseReadyReceiver);
		}
		if (mLoadingDialog != null) {
			mLoadingDialog.dismiss();
		}
		super.onDestroy();
	}
}
