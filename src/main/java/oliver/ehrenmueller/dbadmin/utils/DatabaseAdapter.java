/*
 * Fills an ArrayAdapter once from the provider's recorded databases, in the cursor's order. Each
 * path is paired with the icon of the installed app whose data directory holds it, and paths owned
 * by no app get no icon. Views are recycled and filled by each Database's updateView, and
 * drop-down rows reuse the same view.
 */
package oliver.ehrenmueller.dbadmin.utils;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import oliver.ehrenmueller.dbadmin.R;
import oliver.ehrenmueller.dbadmin.data.DataProvider;
import oliver.ehrenmueller.dbadmin.su.Utils;

/**
 * The recently opened databases, newest first, each with the icon of the app owning it.
 */
public class DatabaseAdapter extends ArrayAdapter<Database> {

    private DatabaseAdapter(Context context) {
	super(context, R.layout.item_list);
    }

    /**
     * Reads every row at construction; MainActivity calls this on each resume so that newly
     * recorded databases appear.
     */
    public static DatabaseAdapter create(Context context) {
	DatabaseAdapter adapter = new DatabaseAdapter(context);
	// the provider's default projection and order: _id, path, newest first
	Cursor cursor = context.getContentResolver().query(DataProvider.URI_DATABASE, null, null, null, null);
	while (cursor.moveToNext()) {
	    String path = cursor.getString(cursor.getColumnIndex(DataProvider.DatabaseColumns.PATH));
	    Database database = new Database(path);
	    // Utils.getApp scans all installed apps for each row, matching by data directory prefix.
	    App app = Utils.getApp(context, path);
	    if (app != null) {
		database.setIcon(app.icon);
	    }
	    adapter.add(database);
	}
	cursor.close();
	return adapter;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
	// A view is inflated only when none is offered for recycling.
	if (view == null) {
	    view = LayoutInflater.from(getContext()).inflate(R.layout.item_list, parent, false);
	}
	getItem(position).updateView(view);
	return view;
    }

    @Override
    public View getDropDownView(int position, View view, ViewGroup parent) {
	return getView(position, view, parent);
    }
}
