/*
 * Loads an SQLite file for editing and keeps it open for clients bound through
 * DatabaseServiceBinder. loadDatabase opens a readable file in place; otherwise it copies the file
 * with root into the cache dir and opens the copy. It reports the outcome by broadcast and records
 * the path in DataProvider. Writes go through a lazily begun transaction. commit makes that
 * transaction permanent and copies the file back to the original when the database was copied and
 * belongs to another app. Fields set by loadDatabase (mFile, mFileOriginal, mSQLite) are read by
 * nearly every other method, so loadDatabase has to run first.
 */
package oliver.ehrenmueller.dbadmin;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.List;

import oliver.ehrenmueller.dbadmin.data.DataProvider;
import oliver.ehrenmueller.dbadmin.su.Utils;
import oliver.ehrenmueller.dbadmin.utils.App;
import oliver.ehrenmueller.dbadmin.utils.FileUtils;

public class DatabaseService extends Service {

	public static final String ACTION_DATABASE_READY = "oliver.ehrenmueller.dbadmin.ACTION_DATABASE_READY";
	public static final String ACTION_OPEN_DATABASE_FAILED = "oliver.ehrenmueller.dbadmin.ACTION_OPEN_DATABASE_FAILED";
	public static final String EXTRA_FILE_NOT_SQLITE_DATABASE = "fileNotSqliteDatabase";
	public static final String ACTION_LOAD_OVERVIEW = OverviewFragment.ACTION_LOAD_OVERVIEW;

	private static final String TAG = DatabaseService.class.getSimpleName();

	/**
	 * The file actually opened: the same File as mFileOriginal when it is readable directly,
	 * otherwise a temp copy in the cache dir.
	 */
	private File mFile;
	private File mFileOriginal;
	private SQLiteDatabase mSQLite;
	/**
	 * The one cursor handed out by executeQuery; it is closed by the next executeQuery call or by
	 * closeDatabase.
	 */
	private Cursor mCursor;
	/**
	 * First line of the root `ls -l` output for the original, captured at load; stays null when
	 * the file was read in place or no app owns it.
	 */
	private String mSignature = null;

	private IBinder mBinder = new DatabaseServiceBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		closeDatabase();
		// Temp copies made by loadDatabase live in the cache dir. They are deleted only after
		// closeDatabase has released the open file.
		File[] files = getCacheDir().listFiles();
		if (files != null)
			for (File file : files) {
				final String path = file.getAbsolutePath();
				final boolean ok = file.delete();
				Log.d(TAG, "delete cache file: " + path
						+ (ok ? " ok" : " failed"));
			}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void loadDatabase(final String dbFile) {
		try {
			Log.d(TAG, "loadDatabase: " + dbFile);

			// Any previous database is closed first, discarding its uncommitted transaction, and
			// its signature.
			closeDatabase();
			mSignature = null;

			mFileOriginal = new File(dbFile);
			if (mFileOriginal.canRead()) {
				mFile = mFileOriginal;
			} else {
				// copy to tmp-file
				mFile = File.createTempFile("sqlite", ".db", getCacheDir());
				// This app's own uid is passed to copySU together with the source and target
				// files.
				final int uid = getPackageManager().getApplicationInfo(
						getPackageName(), PackageManager.GET_META_DATA).uid;
				if (!Utils.copySU(uid, mFileOriginal, mFile)) {
					sendBroadcast(new Intent(ACTION_OPEN_DATABASE_FAILED));
					return;
				}

				// remember the signature of the original, if an app owns the database
				App app = Utils.getApp(this, mFileOriginal.getAbsolutePath());
				if (app != null) {
					// single quotes in the path are escaped for the shell
					String command = "ls -l '"
							+ mFileOriginal.getAbsolutePath().replace("'", "'\\''") + "'";
					List<String> result = Utils.execSU(command);
					// An `ls -l` line includes size and modification time, so a later write to the
					// original makes a new listing differ from this one. An empty output throws
					// here and ends in the failure broadcast.
					mSignature = result.get(0);
					Log.d(TAG, "signature: " + mSignature);
				}

				Log.d(TAG, "temp-file: " + mFile + " (size=" + mFile.length()
						+ ")");
			}

			// The check runs on whichever file will be opened, original or copy.
			if (!FileUtils.isSQLiteDatabase(mFile)) {
				Log.d(TAG, mFile + " is no sqlite-database");
				Intent intent = new Intent(ACTION_OPEN_DATABASE_FAILED);
				intent.putExtra(EXTRA_FILE_NOT_SQLITE_DATABASE, true);
				sendBroadcast(intent);
				return;
			}

			// Not writable means read-only; localized collators are switched off in both cases.
			int flags = mFile.canWrite() ? 0
					: SQLiteDatabase.OPEN_READONLY;
			flags |= SQLiteDatabase.NO_LOCALIZED_COLLATORS;
			final String path = mFile.getAbsolutePath();
			// The overload taking an error handler exists only from Honeycomb on.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
				mSQLite = SQLiteDatabase.openDatabase(path, null, flags);
			else
				mSQLite = SQLiteDatabase.openDatabase(path, null, flags, new DatabaseErrorHandler());
			boolean isReadOnly = mSQLite.isReadOnly();
			Log.d(TAG, "db opened: " + path
					+ (isReadOnly ? " (read-only)" : " (read-write)"));
			try {
				// The integrity result is only logged, and a failure does not stop the load. Going
				// through executeQuery makes this cursor mCursor, so the next query closes it.
				Cursor cursor = executeQuery("pragma integrity_check");
				StringBuilder b = new StringBuilder();
				while (cursor.moveToNext())
					b.append(cursor.getString(0));
				Log.w(TAG, b.toString());
			} catch (SQLiteException e) {
				Log.w(TAG, e);
			}

			sendBroadcast(new Intent(ACTION_DATABASE_READY));

			// The original path dbFile is registered, not the temp copy.
			registerDatabase(getContentResolver(), dbFile);

		} catch (Exception e) {
			Log.w(TAG, e);
			sendBroadcast(new Intent(ACTION_OPEN_DATABASE_FAILED));
		}
	}

	/**
	 * The update with empty values only tests whether the path is stored. If a row matches, count
	 * is 1 and nothing is inserted. If count is 0, a new row is inserted. Observers are notified
	 * in both cases.
	 */
	public static void registerDatabase(ContentResolver cr, final String dbFile) {
		// add to content provider
		int count = cr.update(DataProvider.URI_DATABASE,
				new ContentValues(), "path=?", new String[] { dbFile });
		if (count == 0) {
			ContentValues values = new ContentValues();
			values.put("path", dbFile);
			cr.insert(DataProvider.URI_DATABASE, values);
		}
		cr.notifyChange(DataProvider.URI_DATABASE, null);
	}

	public boolean isDatabaseReady() {
		return mSQLite != null && mSQLite.isOpen();
	}

	public boolean isDatabaseReadyAndWriteable() {
		return isDatabaseReady() && !mSQLite.isReadOnly();
	}

	/**
	 * Returns true only when an owning app exists, a signature was captured, and the current
	 * listing differs. A root command failure yields false.
	 */
	public boolean hasDatabaseBeenUpdated() {
		boolean changed = false;
		App app = Utils.getApp(this, mFileOriginal.getAbsolutePath());
		if (app != null && mSignature != null)
			try {
				// single quotes in the path are escaped for the shell
				String command = "ls -l '" + mFileOriginal.getAbsolutePath().replace("'", "'\\''")
						+ "'";
				List<String> result = Utils.execSU(command);
				String signature = result.get(0);
				Log.d(TAG, "original signature: " + signature);
				Log.d(TAG, "copy signature: " + mSignature);
				changed = !signature.equals(mSignature);
			} catch (Exception e) {
				Log.w(TAG, e);
			}
		return changed;
	}

	@SuppressWarnings("deprecation")
	protected void closeDatabase() {
		Log.v(TAG, "closeDatabase");
		if (mCursor != null && !mCursor.isClosed())
			mCursor.close();
		if (mSQLite != null && mSQLite.isOpen())
			try {
				if (mSQLite.inTransaction())
					mSQLite.endTransaction();
				mSQLite.close();
				Log.d(TAG, "db closed: " + mSQLite.getPath()
						+ (mSQLite.isReadOnly() ? " (read-only)"
								: " (read-write)"));
			} catch (Exception e) {
				Log.w(TAG, "error on closeDatabase()", e);
			}
	}

	/**
	 * Pending edits are committed first. Copying back only happens for a temp copy of a file owned
	 * by another app, and the copy is given that app's uid.
	 */
	public void commit(boolean restartApp) {			
		// With no open database, nothing is committed or copied. When the file belongs to this app
		// itself, only the transaction is committed.
		if (isDatabaseReady()) {
			// clean up
			if (mSQLite.inTransaction()) {
				mSQLite.setTransactionSuccessful();
				mSQLite.endTransaction();
			}

			// if necessary: copy modified file back over original and kill target-app
			try {
				App app = Utils.getApp(this, mFileOriginal.getAbsolutePath());
				if (app != null && !app.packageName.equals(getPackageName())) {
					int uid = getPackageManager().getApplicationInfo(
							app.packageName, PackageManager.GET_META_DATA).uid;
					// a failed copy back is reported below, and the app is not killed
					if (!usingOriginalFile() && !Utils.copySU(uid, mFile, mFileOriginal))
						throw new IOException(mFileOriginal.getAbsolutePath());

					if (restartApp) {
						// killBackgroundProcesses affects only that package's background
						// processes.
						ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
				        am.killBackgroundProcesses(app.packageName);
					}
				}
			} catch (Exception e) {
				Log.w(TAG, e);
				String msg = getString(R.string.msg_commit_failed,
						e.getLocalizedMessage());
				Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public boolean isTransactionReady() {
		if (!isDatabaseReady())
			return false;
		if (!mSQLite.inTransaction())
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
				mSQLite.beginTransaction();
			else
				mSQLite.beginTransactionNonExclusive();
		return true;
	}

	/**
	 * Ends without marking success, so edits made since the transaction began are rolled back.
	 */
	public void endTransaction() {
		if (mSQLite.inTransaction())
			mSQLite.endTransaction();
	}

	/**
	 * Returns null when no database is open; otherwise it returns the new row id from
	 * SQLiteStatement, which is -1 on failure.
	 */
	public Long executeInsert(String sql) {
		if (!isTransactionReady())
			return null;
		SQLiteStatement statement = mSQLite.compileStatement(sql);
		return statement.executeInsert();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@SuppressWarnings("deprecation")
	public Integer executeUpdateDelete(String sql) {
		if (!isTransactionReady())
			return null;
		SQLiteStatement statement = mSQLite.compileStatement(sql);
		// Before Honeycomb no affected-row count is available, so -1 is returned instead.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			statement.execute();
			return -1;
		} else {
			return statement.executeUpdateDelete();
		}
	}

	/**
	 * Only one managed cursor exists, so a second call invalidates the first result.
	 * executeUnmanagedQuery leaves closing to the caller.
	 */
	public Cursor executeQuery(String query) {
		if (mCursor != null)
			mCursor.close();
		mCursor = mSQLite.rawQuery(query, null);
		return mCursor;
	}

	public Cursor executeUnmanagedQuery(String query) {
		return mSQLite.rawQuery(query, null);
	}

	/**
	 * Does not call isTransactionReady, so it joins a transaction only if one is already open.
	 */
	public void executeRawQuery(String query) {
		mSQLite.execSQL(query);
	}

	public SQLiteDatabase getSQLiteDatabase() {
		return mSQLite;
	}

	/**
	 * Path of the opened file, which is the temp copy when the database was copied.
	 */
	public String getDatabasePath() {
		return mFile.getAbsolutePath();
	}

	/**
	 * true, if the original and the copy the database points to are identical
	 */
	public boolean usingOriginalFile() {
		// File.equals compares path names; it is true only when loadDatabase used the original in
		// place.
		return mFile.equals(mFileOriginal);
	}

	/**
	 * Lets clients in the same process call the service instance directly.
	 */
	public class DatabaseServiceBinder extends Binder {
		public DatabaseService getService() {
			return DatabaseService.this;
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	class DatabaseErrorHandler implements android.database.DatabaseErrorHandler {
		@Override
		public void onCorruption(SQLiteDatabase dbObj) {
			Log.w(TAG, "database corrupt");
			mSQLite = null;
		}
	}

}
