/*
 * Hosts SQLListFragment as the whole content view, titled as the saved-query list. When the
 * launching intent carries a data URI, its last path segment goes to the fragment as the database
 * name and the up button is enabled. The action bar also shows that name and the app icon when the
 * path maps to an app. Pressing up finishes the activity.
 */
package oliver.ehrenmueller.dbadmin.sql.manager;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;

import oliver.ehrenmueller.dbadmin.R;
import oliver.ehrenmueller.dbadmin.su.Utils;
import oliver.ehrenmueller.dbadmin.utils.App;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SQLManagerActivity extends FragmentActivity {

	@Override
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.title_saved_queries);
	    SQLListFragment fragment = new SQLListFragment();

		// Without data the fragment gets no arguments and lists the statements of all databases.
		if(getIntent().getData() != null) {
			App app = Utils.getApp(this, getIntent().getData().getPath());
			if(app != null) {
				// The title names only the last path segment, which is the same value passed to
				// the fragment below.
				getActionBar().setTitle(getString(R.string.title_saved_queries_for_db, getIntent().getData().getLastPathSegment()));
				// setIcon and setHomeButtonEnabled are called only on Ice Cream Sandwich or later.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
					getActionBar().setIcon(app.icon);
			}
			getActionBar().setDisplayHomeAsUpEnabled(true);
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				getActionBar().setHomeButtonEnabled(true);

			Bundle args = new Bundle();
			args.putString(SQLListFragment.ARG_DATABASE, getIntent().getData().getLastPathSegment());
			fragment.setArguments(args);
		}
			
		getSupportFragmentManager().beginTransaction()
				.replace(android.R.id.content, fragment).commit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}
}
