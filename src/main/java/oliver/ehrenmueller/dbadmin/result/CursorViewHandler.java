/*
 * Applies results from CursorHandler to the fragment's screen. VIEW_DATA uses the message range
 * and the cursor's count to set the page label and paging buttons, swaps the message view for the
 * table and hands it the rows. VIEW_MESSAGE shows a text instead. Both close the loading dialog,
 * and messages are dropped once the fragment is gone.
 */
package oliver.ehrenmueller.dbadmin.result;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import oliver.ehrenmueller.dbadmin.R;

@SuppressLint("HandlerLeak")
class CursorViewHandler extends Handler {
	private static final String TAG = CursorViewHandler.class.getSimpleName();
	static final int VIEW_MESSAGE = 1;
	static final int VIEW_DATA = 0;
	WeakReference<SQLResultFragment> mFragment;

	@Override
	public void handleMessage(Message msg) {
		Log.v(TAG, msg.toString());
		SQLResultFragment fragment = mFragment.get();
		if (fragment != null) {
			switch (msg.what) {
			case VIEW_DATA:
				Cursor cursor = fragment.getCursor();
				if (cursor != null && !cursor.isClosed()) {
					int count = cursor.getCount();
					// arg1 is the first position shown and arg2 the position after the last. With
					// 20, 30 and a count of 45, the label gets 21, 30 and 45 and both buttons are
					// enabled; a count of 0 makes the start 0.
					int positionFrom = msg.arg1;
					int positionTo = msg.arg2;
					fragment.mPositionFrom = positionFrom;

					View v = fragment.getView();
					// Without a view nothing is updated and the loading dialog stays open.
					if (v != null) {
						TextView pageInfo = (TextView) v
								.findViewById(R.id.sqlResultTitle);
						pageInfo.setText(fragment.getString(
								R.string.label_sql_result_page_info,
								positionFrom + (count == 0 ? 0 : 1),
								positionTo, count));
						v.findViewById(R.id.buttonGoLeft).setEnabled(
								positionFrom > 0);
						v.findViewById(R.id.buttonGoRight).setEnabled(
								positionTo < count);
						v.findViewById(R.id.sqlResultView).setVisibility(
								View.VISIBLE);
						v.findViewById(R.id.sqlMessage).setVisibility(
								View.GONE);
						@SuppressWarnings("unchecked")
						SparseArray<String[]> data = (SparseArray<String[]>) msg.obj;
						fragment.mTable.show(data);
						fragment.getDatabaseActivity().dismissLoadingDialog();
					}
				}
				break;
			case VIEW_MESSAGE:
				fragment.getDatabaseActivity().dismissLoadingDialog();
				fragment.showMessage((String) msg.obj);
				break;
			default:
				break;
			}
		}
	}
}
