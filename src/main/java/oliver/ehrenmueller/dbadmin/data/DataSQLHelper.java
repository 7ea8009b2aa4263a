/*
 * Creates and upgrades the provider's database data.db using SQL kept in string resources. On
 * first creation it builds the tables and the grouped-statements view, then copies old data from
 * the default shared preferences: a ";"-separated history of database paths, newline-separated
 * statements per file name, and "column=format" lines per file name. onUpgrade applies every step
 * whose version threshold lies above the old version.
 */
package oliver.ehrenmueller.dbadmin.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

import oliver.ehrenmueller.dbadmin.R;
import oliver.ehrenmueller.dbadmin.data.DataProvider.DatabaseColumns;
import oliver.ehrenmueller.dbadmin.data.DataProvider.FormatColumns;
import oliver.ehrenmueller.dbadmin.data.DataProvider.StatementColumns;

public class DataSQLHelper extends SQLiteOpenHelper {

    private static final String TAG = DataSQLHelper.class.getSimpleName();
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs.
     */
    private final static int DB_VERSION = 6;
    private final static String DB_NAME = "data.db";
    private static final String LEGACY_KEY_HISTORY = "history";
    private Context mContext;

    public DataSQLHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.i(TAG, "create database");
        // The tables are created before the grouped-statements view.
        db.execSQL(mContext.getString(R.string.sql_create_table_database));
        db.execSQL(mContext.getString(R.string.sql_create_table_statement));
        db.execSQL(mContext.getString(R.string.sql_create_table_format));
        db.execSQL(mContext.getString(R.string.sql_create_table_backup));
        db.execSQL(mContext.getString(R.string.sql_create_view_grouped_statements));

        // migrate data from legacy preferences
        long time = System.currentTimeMillis();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        String dbs = prefs.getString(LEGACY_KEY_HISTORY, "");
        if (dbs.trim().length() != 0) {
            Set<String> all = new HashSet<>();
            for (String path : dbs.split(";")) {
                ContentValues databaseValues = new ContentValues();
                databaseValues.put(DatabaseColumns.MODIFIED, time--);
                databaseValues.put(DatabaseColumns.PATH, path);
                // Every path in the history is inserted, even when its file name repeats.
                db.insert("database", null, databaseValues);

                // Keeps only the text after the last "/", so "/sdcard/a/b.db" becomes "b.db";
                // statements and formats are keyed by this name.
                String database = path.replaceAll(".*/", "");
                // Paths sharing a file name share one set of statements and formats, which are
                // migrated only for the first such path.
                if (all.contains(database))
                    continue;
                all.add(database);

                String statements = prefs.getString(database, "");
                if (statements.trim().length() > 0) {
                    for (String statement : statements.split("\n")) {
                        ContentValues sql = new ContentValues();
                        sql.put(StatementColumns.MODIFIED, time--);
                        sql.put(StatementColumns.DATABASE, database);
                        sql.put(StatementColumns.STATEMENT, statement);
                        db.insert("statement", null, sql);
                    }
                }

                statements = prefs.getString(database + "-formats", "");
                if (statements.trim().length() > 0) {
                    for (String format : statements.split("\n")) {
                        ContentValues sql = new ContentValues();
                        sql.put(FormatColumns.MODIFIED, time--);
                        sql.put(FormatColumns.DATABASE, database);
                        // The greedy patterns split at the first and last "=", so "price=%.2f"
                        // gives column "price" and format "%.2f", while "a=b=c" gives column "a"
                        // and format "c".
                        sql.put(FormatColumns.COLUMN, format.replaceAll("=.*", ""));
                        sql.put(FormatColumns.FORMAT, format.replaceAll(".*=", ""));
                        db.insert("format", null, sql);
                    }
                }
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Steps run in order, so an install at version 3 gets the backup table, the view and the
        // version 6 statements; the legacy migration runs only in onCreate, never on upgrade.
        if (oldVersion < 4 && newVersion > oldVersion) {
            db.execSQL(mContext.getString(R.string.sql_create_table_backup));
        }
        if (oldVersion < 5 && newVersion > oldVersion) {
            db.execSQL(mContext.getString(R.string.sql_create_view_grouped_statements));
        }
        if (oldVersion < 6 && newVersion > oldVersion) {
            for (String sql : mContext.getResources().getStringArray(R.array.sql_update_6))
                db.execSQL(sql);
            // The grouped-statements view is executed again after the version 6 statements.
            db.execSQL(mContext.getString(R.string.sql_create_view_grouped_statements));
        }
    }

}
