/*
 * Shows saved SQL statements from DataProvider in a multi-select list: either all of them through
 * the grouped URI, or only those of one database named in the ARG_DATABASE argument. A
 * CursorLoader feeds a SimpleCursorAdapter whose ViewBinder is this fragment. Rows with _id -1 are
 * disabled and drawn as database rows with the owning app's label and icon; all other rows are
 * drawn as statements. Row checkboxes and the ListView's modal multi-choice state are kept in step
 * through onCheckedChanged and onItemCheckedStateChanged, and the action mode exports, links or
 * deletes the checked statement ids.
 */
package oliver.ehrenmueller.dbadmin.sql.manager;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import oliver.ehrenmueller.dbadmin.R;
import oliver.ehrenmueller.dbadmin.data.DataProvider;
import oliver.ehrenmueller.dbadmin.su.Utils;
import oliver.ehrenmueller.dbadmin.utils.App;
import oliver.ehrenmueller.dbadmin.utils.SaveFileDialog;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SQLListFragment extends ListFragment implements
        LoaderManager.LoaderCallbacks<Cursor>, SimpleCursorAdapter.ViewBinder,
		AbsListView.MultiChoiceModeListener, CompoundButton.OnCheckedChangeListener {

	/**
	 * Argument key for a database name; when it is present, the list is limited to statements
	 * whose database column equals it.
	 */
	public static final String ARG_DATABASE = "packageName";

	/**
	 * _id must be included because CursorAdapter requires it and getItemId reads it.
	 */
	private static final String[] PROJECTION = new String[] { "_id",
            "statement", "database",
			"name" };
	
	/**
	 * FROM and TO pair up by index: statement feeds both the checkbox and text1, database feeds
	 * both text2 and the icon, and name feeds primary.
	 */
	private static final String[] FROM = new String[] {"statement", "statement", "database", "database", "name"};

	private static final int[] TO = new int[] {android.R.id.checkbox, android.R.id.text1, android.R.id.text2, android.R.id.icon, android.R.id.primary };
	
	private SimpleCursorAdapter mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);	
    	// Rows whose id is -1 report themselves as disabled, and setViewValue uses the same test
    	// to decide whether a row is drawn as a database row or a statement row.
    	mAdapter = new SimpleCursorAdapter(getActivity(), R.layout.item_sql, null, FROM, TO,0) {
    		@Override
    		public boolean isEnabled(int position) {
    			return getItemId(position) != -1;
    		};
    	};
    	
    	mAdapter.setViewBinder(this);
        setListAdapter(mAdapter);
        
        // A long press starts an action mode, which is handled by this fragment's
        // MultiChoiceModeListener methods.
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        getListView().setMultiChoiceModeListener(this);
        getListView().setDivider(null);
        getListView().setDividerHeight(0);
        getListView().setFastScrollEnabled(true);
        getListView().setFastScrollAlwaysVisible(true);

        // A fresh bundle is always passed, so onCreateLoader never sees null args; it carries
        // ARG_DATABASE only when the caller supplied one.
        Bundle bundle = new Bundle();
        if(getArguments() != null && getArguments().containsKey(ARG_DATABASE))
        	bundle.putString(ARG_DATABASE, getArguments().getString(ARG_DATABASE));
        getLoaderManager().initLoader(0, bundle, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    	CursorLoader loader = null;
   		// Without a database name the grouped URI is queried; with one, the plain statement URI is
   		// filtered by database=?.
   		if(!args.containsKey(ARG_DATABASE)) {
   			loader = new CursorLoader(getActivity(),
					DataProvider.URI_GROUPED_STATEMENTS, PROJECTION, null, null,
					null);
   		} else {
   			loader = new CursorLoader(getActivity(),
					DataProvider.URI_STATEMENT, PROJECTION, null, null,
					null);
   			loader.setSelection("database=?");
   			loader.setSelectionArgs(new String[] { String.valueOf(args.getString(ARG_DATABASE)) });
   		}
    	return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
   		mAdapter.swapCursor(data);
        // The list is animated in only once the fragment is resumed; before that it is shown at
        // once.
        if (isResumed()) {
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    	// Drops the adapter's reference to the cursor that the loader is about to release.
    	mAdapter.swapCursor(null);
    }
    
    /**
     * Resolves a name to a full path by matching stored paths that end in "/" plus the name,
     * newest modified first; for example "notes.db" matches "/data/data/x/databases/notes.db". If
     * nothing matches, the name itself is returned, and the cursor is closed on every path out.
     */
    private String getDatabasePath(String database) {
    	Cursor c = null;
    	try {
    		c = getActivity().getContentResolver().query(DataProvider.URI_DATABASE,
    					new String[] { "path" }, "path LIKE '%/' || ?", new String[] { database }, "modified DESC");
    		return c.moveToFirst() ? c.getString(0) : database;
    	} finally {
    		if(c != null)
    			c.close();
    	}
    }

	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		// Returning false lets SimpleCursorAdapter do its default text binding; true means the
		// view was fully handled here.
		boolean handled = false;
		
		switch(view.getId()) {
			// The checkbox is made unfocusable so that row clicks still reach the ListView. This
			// case has no break and continues into the text case, so the checkbox is hidden on
			// database rows just like the statement text.
			case android.R.id.checkbox:
		        CheckBox checkBox = (CheckBox) view;
		        checkBox.setFocusable(false);

				int position = cursor.getPosition();
		        // The tag is set before setChecked, so a listener left over from a recycled row
		        // reports the new position.
		        checkBox.setTag(position);
		        checkBox.setChecked(getListView().isItemChecked(position));
		        checkBox.setOnCheckedChangeListener(this);
			case android.R.id.text1:
			case android.R.id.primary:
				// On statement rows the view is left to default binding and hidden when its column
				// is null; for example, a statement with no name hides primary.
				if(!mAdapter.isEnabled(cursor.getPosition())) {
					((TextView) view).setText(null);
					view.setVisibility(View.GONE);
					handled = true;
				} else
					view.setVisibility(cursor.getString(columnIndex) != null  ? View.VISIBLE : View.GONE);
				break;
			// This is the inverse of the text case: text2 is shown only on database rows.
			case android.R.id.text2:
				if(mAdapter.isEnabled(cursor.getPosition())) {
					((TextView) view).setText(null);
					view.setVisibility(View.GONE);
					handled = true;
				} else {
					String db = cursor.getString(columnIndex);
					// When the path belongs to a known app, the label becomes the app title (or
					// the package name if it has no title) plus the file name after the last
					// slash, e.g. "Notes: notes.db"; otherwise the raw database value is shown.
					App app = Utils.getApp(getActivity(), getDatabasePath(db));
					if(app != null) {
						if(app.title == null)
							app.title = app.packageName;
						db = app.title + ": "+db.replaceAll(".*/", "");
					}

					view.setVisibility(View.VISIBLE);
					((TextView) view).setText(db);
					handled = true;
				}
				break;
			// Database rows show the owning app's icon, or an empty image when no app is found.
			case android.R.id.icon:
				if(mAdapter.isEnabled(cursor.getPosition())) {
					((ImageView) view).setImageDrawable(null);
					view.setVisibility(View.GONE);
					handled = true;
				} else {
					App app = Utils.getApp(getActivity(), getDatabasePath(cursor.getString(columnIndex)));
					view.setVisibility(View.VISIBLE);
					((ImageView) view).setImageDrawable(app != null ? app.icon : null);
					handled = true;
				}
				break;
		}
		
		return handled;
	}

	@Override
	public void onItemCheckedStateChanged(ActionMode mode, int position,
			long id, boolean checked) {
		int count = getListView().getCheckedItemCount();
		
		// also update the checkbox belonging to the item
		View view = getListView().getChildAt(position-getListView().getFirstVisiblePosition());
		// getChildAt indexes only visible children, so a row scrolled off screen gives null and is
		// synced later when setViewValue rebinds it.
		if(view != null) {
			CheckBox checkbox = (CheckBox) view.findViewById(android.R.id.checkbox);
			// CompoundButton notifies listeners only on a real change, so when the click came from
			// this checkbox, which is already in that state, no second onCheckedChanged loop
			// follows.
			checkbox.setChecked(checked);
		}
		
		switch(count) {
		case 0:
			mode.setTitle(null);
			break;
		case 1:
			mode.setTitle(getString(R.string.title_one_query_selected));
			break;
		default:
			// The plural title receives the checked count as its format argument.
			mode.setTitle(getString(R.string.title_more_queries_selected, count));
			break;
		}
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		boolean handled = true;
		switch(item.getItemId()) {
			case R.id.menu_export:
				SaveFileDialog dlg = new SaveFileDialog();
				dlg.setOnFileSaveListener(new SaveFileDialog.OnFileSaveListener(){

					@Override
					public void onFileSave(Context context, File file) {
						// The export runs only after a file is picked, and the ids are read at
						// that moment.
						ExportQueriesTask exportSQLTask = new ExportQueriesTask(getActivity(), file);
						exportSQLTask.execute(getSelectedStatementIds());
					}
					
				});
				dlg.show(getFragmentManager(), SaveFileDialog.DIALOG_TAG);
				break;
			case R.id.menu_link:
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(R.string.menu_create_shortcuts);
				builder.setIcon(R.drawable.ic_action_link);
				// Shortcut creation needs confirmation first; the message includes the number of
				// checked items.
				builder.setMessage(getString(R.string.label_create_shortcuts, getListView().getCheckedItemCount()));
				builder.setNegativeButton(android.R.string.cancel, null);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						CreateShortCutsTask createShortCutsTask = new CreateShortCutsTask(getActivity());
						createShortCutsTask.execute(getSelectedStatementIds());	
					}
				});
				builder.create().show();
				break;
			
			case R.id.menu_delete:
				// Each checked id is deleted through its own item URI; count is the number of ids
				// sent, not the rows the provider reports as deleted.
				long[] checkedIds = getListView().getCheckedItemIds();
				
				int count = 0;
				for(long id : checkedIds) {
					Uri uri = ContentUris.withAppendedId(DataProvider.URI_STATEMENT, id);
					getActivity().getContentResolver().delete(uri, null, null);
					count++;
				}
				// A single notification after the loop makes the loader re-query once.
				getActivity().getContentResolver().notifyChange(DataProvider.URI_STATEMENT, null);
				// Ending the mode clears the visible checkboxes through onDestroyActionMode.
				mode.finish();
				// finally, show a message
				Toast.makeText(getActivity(), getString(R.string.msg_deleted_sqls, count), Toast.LENGTH_SHORT).show();
				break;
			default:
				handled = false;
				break;
		}
		return handled;
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		getActivity().getMenuInflater().inflate(R.menu.context_menu_sql_manager, menu);
		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// The menu is not changed after creation, so this returns false.
		return false;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {		
		// Only visible rows hold checkbox views; rows off screen take the list's cleared state
		// when they are rebound.
		for(int i = 0; i < getListView().getChildCount(); i++) {
			((CheckBox) getListView().getChildAt(i).findViewById(android.R.id.checkbox)).setChecked(false);
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		SQLEditDialog dlg = new SQLEditDialog();
		// The edit dialog is addressed by the clicked row's id appended to the statement URI.
		dlg.setUriSQL(ContentUris.withAppendedId(DataProvider.URI_STATEMENT, id));
		dlg.show(getFragmentManager(), "editSQL");
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_sql_manager, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch(item.getItemId()) {
		case R.id.menu_import:
			SQLImportFragment fragment = new SQLImportFragment();
			// The transaction is added to the back stack so that Back returns to this list.
			getFragmentManager().beginTransaction().addToBackStack("import").replace(android.R.id.content, fragment).commit();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The tag is the cursor position stored in setViewValue; in multiple-modal mode,
		// setItemChecked starts or updates the action mode, which calls onItemCheckedStateChanged.
		int position = (Integer) buttonView.getTag();
		getListView().setItemChecked(position, isChecked);
	}
	
	/**
	 * Boxes the list's checked ids into a Long array, the form passed to the export and shortcut
	 * tasks' execute.
	 */
	private Long[] getSelectedStatementIds() {
		List<Long> statementIds = new ArrayList<Long>();
		for(long id : getListView().getCheckedItemIds())
			statementIds.add(id);
		return statementIds.toArray(new Long[statementIds.size()]);
	}
}
