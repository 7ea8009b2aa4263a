/*
 * Shows a list whose first header row opens a file browser and whose second header, which ignores
 * clicks, titles the recently opened databases listed below it. The adapter is rebuilt on every
 * resume, so a database opened meanwhile in DatabaseActivity appears on return. Clicking a
 * database row or calling openDatabase starts DatabaseActivity with the path as the intent's data.
 * The options menu starts the SQL manager or donation screen, or finishes the activity.
 */
package oliver.ehrenmueller.dbadmin;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import oliver.ehrenmueller.dbadmin.sql.manager.SQLManagerActivity;
import oliver.ehrenmueller.dbadmin.utils.BrowseDialog;
import oliver.ehrenmueller.dbadmin.utils.Database;
import oliver.ehrenmueller.dbadmin.utils.DatabaseAdapter;

/**
 * Start screen: a row to select a database file, then the recently opened databases.
 */
public class MainActivity extends FragmentActivity implements AdapterView.OnItemClickListener {

	private ListView mList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mList = (ListView) findViewById(android.R.id.list);
		mList.addHeaderView(getLayoutInflater().inflate(R.layout.header_main_select_file, mList, false));
		// The null data and false isSelectable make this title row ignore clicks, though it still
		// takes position 1 in the list.
		mList.addHeaderView(getLayoutInflater().inflate(R.layout.header_main_title_recently, mList, false), null, false);
		mList.setOnItemClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// read again, as every opened database is recorded
		mList.setAdapter(DatabaseAdapter.create(this));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Position 0 is the select-file header; any other clickable position is a database,
		// because getItemAtPosition skips the header rows when it asks the adapter.
		if (position == 0) {
			BrowseDialog browseDialog = new BrowseDialog();
			browseDialog.setArguments(new Bundle());
			browseDialog.show(getSupportFragmentManager(), "browse");
		} else {
			openDatabase(((Database) parent.getItemAtPosition(position)).getFullPath());
		}
	}

	public void openDatabase(String path) {
		Intent intent = new Intent(this, DatabaseActivity.class);
		// The path travels as the data Uri's path; the tests read it back with
		// getData().getPath().
		intent.setData(new Uri.Builder().path(path).build());
		// Both flags are set on every open from this screen: a home-back button, and a message if
		// the database fails to open.
		intent.putExtra(DatabaseActivity.EXTRA_HOME_BACK_BUTTON, true);
		intent.putExtra(AbstractDatabaseActivity.EXTRA_SHOW_MESSAGE_WHEN_OPEN_FAILED, true);
		startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_sql_manager:
			startActivity(new Intent(this, SQLManagerActivity.class));
			return true;
		case R.id.menu_donate:
			startActivity(new Intent(this, DonateActivity.class));
			return true;
		case R.id.menu_quit:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
