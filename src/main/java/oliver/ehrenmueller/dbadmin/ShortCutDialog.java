package oliver.ehrenmueller.dbadmin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextPaint;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import oliver.ehrenmueller.dbadmin.su.Utils;
import oliver.ehrenmueller.dbadmin.utils.App;
import oliver.ehrenmueller.dbadmin.utils.Database;

/**
 * enter a name for this short cut and
 * get a preview of the icon you are about to get
 */
public class ShortCutDialog extends DialogFragment implements DialogInterface.OnClickListener {

	public static final String ARG_DATABASE_PATH = "databasePath";
	public static final String ARG_SQL = "sql";

	/** if specified, the activity is finished with result RESULT_OK and carrying the shortcut intent */
	public static final String ARG_FINISH_ACTIVITY = "finishActivity";

	/** if specified, the shortcut intent is broadcasted */
	public static final String ARG_SEND_BROADCAST = "sendBroadcast";

	/** URI of a saved statement whose name is preselected as short cut name */
	public static final String ARG_STATEMENT = "statement";

	private EditText mShortcutName;

	/**
	 * arguments must be set and carry ARG_DATABASE_PATH; ARG_SQL and ARG_STATEMENT are optional
	 */
	@Override public Dialog onCreateDialog(Bundle savedInstanceState) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_shortcut, null);

		Database db = new Database( getArguments().getString(ARG_DATABASE_PATH) );
		db.setIcon(new BitmapDrawable(getResources(),
				drawIcon(getActivity(),
						getArguments().getString(ARG_DATABASE_PATH),
						getArguments().getString(ARG_SQL))));
		db.updateView( view );

		// make preview show desired query
		TextView tvSql = (TextView) view.findViewById(R.id.sql);
		if( getArguments().containsKey(ARG_SQL)) tvSql.setText(getArguments().getString(ARG_SQL));

		// setup shortcut name field
		mShortcutName = (EditText) view.findViewById(R.id.shortcutName);
		if( getArguments().containsKey(ARG_STATEMENT)) {
			Uri uri = getArguments().getParcelable(ARG_STATEMENT);
			Cursor cursor = getActivity().getContentResolver().query(uri, new String[]{"name"}, null, null, null);
			// only the first row's name is used; with no row the name field stays empty
			if( cursor.moveToFirst() ) {
				mShortcutName.setText(cursor.getString(cursor.getColumnIndex("name" )));
			}
			cursor.close();
		}

		// finally set up dialog buttons
		builder.setView(view);
		builder.setTitle(R.string.title_shortcut_create);
		builder.setPositiveButton(R.string.button_shortcut_create, this);
		builder.setNegativeButton(android.R.string.cancel, this);

		builder.setInverseBackgroundForced(true);
		return builder.create();
	}

	/**
	 * the dialog window exists by onStart, so the keyboard can be forced open and focused on the
	 * name field here
	 */
	@Override public void onStart() {
		super.onStart();
		getDialog().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		mShortcutName.requestFocus();
	}

	/** return icon for current database overlayed with current query
	 * @param context context to used for resolving icon ressource
	 * @param sql if non-null, use this sql as the icon overlay
	 * @return image for current databases icon, overlayed with small font of current SQL query
	 */
	private static Bitmap drawIcon(Context context, String databasePath, String sql ) {

		// falls back to the launcher icon when Utils.getApp returns null; the bitmap takes the
		// drawable's intrinsic size
		App app = Utils.getApp(context, databasePath);
		Drawable dr = app != null ? app.icon : context.getResources().getDrawable(R.drawable.ic_launcher);
		Bitmap bitmap = Bitmap.createBitmap(dr.getIntrinsicWidth(), dr.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		dr.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		dr.draw(canvas);

		if( sql != null )
		{
			// lighten the icon and write one word per line on top of it
			canvas.drawARGB(150, 255, 255, 255);
			int y = 0;
			// whitespace before a word character becomes a line break, so "SELECT * FROM t WHERE a
			// = 1" gives the lines "SELECT *", "FROM", "t", "WHERE", "a =", "1"
			sql = sql.replaceAll("\\s+(\\w)", "\n$1");
			for (String line : sql.split("\n")) {

				TextPaint tp = new TextPaint();
				tp.setAntiAlias(true);
				tp.setTypeface(Typeface.DEFAULT_BOLD);
				// baselines fall at 11, 22, 33 and so on; lines below the bitmap's height are cut
				// off
				canvas.drawText(line, 0, y+=11, tp);
			}
		}

		Paint paint = new Paint();
		Bitmap bug = BitmapFactory.decodeResource(context.getResources(), R.drawable.bugoverlay);
		// drawn last, so the overlay sits over both the icon and the text, anchored at the top
		// left
		canvas.drawBitmap(bug, 0,0, paint );

		return bitmap;
	}

	/**
	 * builds an INSTALL_SHORTCUT broadcast whose launch intent opens ShortCutActivity with path as
	 * its data URI; without sql the shortcut just opens the database
	 */
	public static Intent createShortcutIntent(Context context, String shortcutName, String path, String sql ) {

		// create shortcut icon launching this app
		Intent launchIntent = new Intent(context, ShortCutActivity.class);
		launchIntent.setData(Uri.parse(path));
		if( sql != null ) launchIntent.putExtra(ShortCutDialog.ARG_SQL, sql);

		Intent result = new Intent();
		result.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
		result.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent );
		result.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcutName);
		result.putExtra(Intent.EXTRA_SHORTCUT_ICON, drawIcon(context, path, sql));
		return result;
	}

	/**
	 * only the positive button is handled; cancel just dismisses the dialog
	 */
	@Override public void onClick(DialogInterface dialog, int which) {
		switch( which )
		{
		case DialogInterface.BUTTON_POSITIVE:
			String shortcutName = mShortcutName.getText().toString();

			// if called with saved statement, assign that name as well
			if( getArguments().containsKey(ARG_STATEMENT))
			{
				Uri uri = getArguments().getParcelable(ARG_STATEMENT);
				ContentValues values = new ContentValues();
				values.put("name", shortcutName );
				getActivity().getContentResolver().update(uri, values, null, null);
			}

			Intent result = createShortcutIntent(getActivity(),
					shortcutName,
					getArguments().getString(ShortCutDialog.ARG_DATABASE_PATH),
					getArguments().getString(ShortCutDialog.ARG_SQL));
			// both flags may be set; finish() does not end the activity at once, so the broadcast
			// below still runs
			if( getArguments().getBoolean(ARG_FINISH_ACTIVITY, false )) {
				getActivity().setResult(Activity.RESULT_OK, result );
				getActivity().finish();
			}

			if( getArguments().getBoolean(ARG_SEND_BROADCAST, false ) ) {
				getActivity().sendBroadcast(result);
				Toast.makeText(getActivity(), R.string.msg_shortcut_created, Toast.LENGTH_SHORT)
						.show();
			}
			break;
		}
	}
}
