/*
 * Turns a database cursor into one page of display strings and posts it to the fragment's
 * CursorViewHandler. On MSG_RUN_QUERY it can run a new query from msg.obj first. It puts the
 * column names under key 0 and reads up to arg2 rows from position arg1, showing Date columns as
 * date-time text. Rows are keyed by cursor position plus one. SQLite errors become a VIEW_MESSAGE,
 * and any other failure is only logged.
 */
package oliver.ehrenmueller.dbadmin.result;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.Date;

import oliver.ehrenmueller.dbadmin.utils.SQLUtils;

@SuppressLint("HandlerLeak")
class CursorHandler extends Handler {
	private static final String TAG = CursorHandler.class.getSimpleName();
	public static final int MSG_RUN_QUERY = 1;
	/**
	 * Once the weak reference is cleared, get() yields null and the main path ends in the generic
	 * catch.
	 */
	WeakReference<SQLResultFragment> mFragment;
	/**
	 * Display format per column index; columns with no entry count as ColumnFormat.Default.
	 */
	SparseArray<ColumnFormat> mFormats = new SparseArray<ColumnFormat>();

	@SuppressWarnings("deprecation")
	@Override
	public void handleMessage(Message msg) {
		try {
			switch (msg.what) {
			case MSG_RUN_QUERY:
				Cursor cursor = mFragment.get().getCursor();
				// A query string replaces the cursor; a null obj re-reads a page of the existing
				// cursor.
				if (msg.obj != null){
					cursor = mFragment.get().query((String) msg.obj);
					mFragment.get().setColumnFormatFromCursor();
				}
				if (cursor != null && !cursor.isClosed()) {
					SparseArray<String[]> data = new SparseArray<String[]>();
					String[] columns = new String[cursor.getColumnCount()];
	
					// get column headers
					for (int columnIndex = 0; columnIndex < columns.length; columnIndex++){
						columns[columnIndex] = cursor.getColumnName(columnIndex);
					}
					data.put(0, columns);
					
					// A page size of zero, or a start the cursor cannot reach, sends only the
					// header row.
					if (msg.arg2 != 0 && cursor.moveToPosition(msg.arg1)) {
						int counter = 1;
						// the cursor ends one row past the last row read (or at the end)
						do {
							String[] values = new String[columns.length];
							for (int i = 0; i < values.length; i++) {
								values[i] = SQLUtils.getViewValue(cursor, i);
								switch (mFormats.get(i, ColumnFormat.Default)) {
								case Date:
									// All-digit values are read as epoch milliseconds, and zero
									// becomes "0". A digit string too long for a long throws into
									// the generic catch.
									if (values[i] != null && values[i].matches("\\d+")){
										long time = Long.parseLong(values[i]);
										values[i] = time > 0 
												? DateFormat.getDateTimeInstance().format(new Date(time)) 
												: "0";
									}
									break;
								default:
									break;
								}
							}
							data.put(cursor.getPosition() + 1, values);
						} while (cursor.moveToNext() && counter++ < msg.arg2);
						Message msgView = new Message();
						msgView.what = CursorViewHandler.VIEW_DATA;
						msgView.obj = data;
						msgView.arg1 = msg.arg1;
						msgView.arg2 = cursor.getPosition();
						mFragment.get().mCursorViewHandler.sendMessage(msgView);
					} else {
						// what keeps its default 0, which equals VIEW_DATA, so the header-only
						// page is shown as data.
						Message msgView = new Message();
						msgView.obj = data;
						msgView.arg1 = 0;
						msgView.arg2 = 0;
						mFragment.get().mCursorViewHandler.sendMessage(msgView);
					}
				}
				break;
			default:
				break;
			}
		} catch (SQLiteException e) {
			Log.e(TAG, e.getLocalizedMessage());
			Message msgView = new Message();
			msgView.what = CursorViewHandler.VIEW_MESSAGE;
			msgView.obj = e.getLocalizedMessage();
			SQLResultFragment fragment = mFragment.get();
			if (fragment != null){
				fragment.mCursorViewHandler.sendMessage(msgView);
			}
		} catch (Exception e) {
			Log.w(TAG, e);
		}
	}
	

}
