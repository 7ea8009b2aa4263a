/*
 * Exposes the app's own database of opened databases, saved statements, column formats and backups
 * as a content provider. Each URI is mapped to a code by mMatcher: a bare table path addresses the
 * collection, a trailing number one row, and statement/grouped a read-only view. query fills in a
 * default projection and a newest-first sort order, insert and update stamp the modified column
 * with the current time, and every write calls notifyChange. Cursors from query register for
 * change notification on their URI, so those writes refresh them.
 */
package oliver.ehrenmueller.dbadmin.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * This class allows access to the data tables for databases, statements,
 * formats and backups.
 */
public class DataProvider extends ContentProvider {

    private final static String TAG = DataProvider.class.getSimpleName();
    private DataSQLHelper mHelper;

    /**
     * Column names for each table; BaseColumns adds _ID.
     */
    public interface DatabaseColumns extends BaseColumns {
        public final static String PATH = "path";
        public final static String MODIFIED = "modified";
    }

    public interface StatementColumns extends BaseColumns {
        public final static String DATABASE = "database";
        public final static String STATEMENT = "statement";
        public final static String NAME = "name";
        public final static String MODIFIED = "modified";
    }

    /**
     * Columns of the grouped_statements view, which only query can read.
     */
    public interface GroupedStatementColumns extends BaseColumns {
        public final static String DATABASE = "database";
        public final static String STATEMENT = "statement";
        public final static String MODIFIED = "modified";
        public final static String DBMODIFIED = "dbmodified";
    }

    public interface FormatColumns extends BaseColumns {
        public final static String DATABASE = "database";
        public final static String COLUMN = "column";
        public final static String FORMAT = "format";
        public final static String MODIFIED = "modified";
    }

    public interface BackupColumns extends BaseColumns {
        public final static String DATABASE = "database";
        public final static String PATH = "path";
        public final static String APP = "app";
        public final static String MODIFIED = "modified";
    }

    private static final String AUTHORITY = "oliver.ehrenmueller.dbadmin.data.DataProvider";
    private static final String TABLE_DATABASE = "database";
    private static final String TABLE_STATEMENT = "statement";
    private static final String TABLE_FORMAT = "format";
    private static final String TABLE_BACKUP = "backup";
    /**
     * Used only by query, for the grouped URI; no write method accepts that URI.
     */
    private static final String VIEW_GROUPED_STATEMENTS = "grouped_statements";

    public static final Uri URI_DATABASE = Uri.parse("content://" + AUTHORITY + "/" + TABLE_DATABASE);
    public static final Uri URI_STATEMENT = Uri.parse("content://" + AUTHORITY + "/" + TABLE_STATEMENT);
    /**
     * Sits below the statement path, which the grouped cursor watches instead of this URI.
     */
    public static final Uri URI_GROUPED_STATEMENTS = Uri.parse("content://" + AUTHORITY + "/" + TABLE_STATEMENT + "/grouped");
    public static final Uri URI_FORMAT = Uri.parse("content://" + AUTHORITY + "/" + TABLE_FORMAT);
    public static final Uri URI_BACKUP = Uri.parse("content://" + AUTHORITY + "/" + TABLE_BACKUP);

    /**
     * Codes returned by mMatcher; only their distinctness matters.
     */
    private static final int DATABASE = 1;
    private static final int DATABASE_SINGLE = 2;
    private static final int STATEMENT = 3;
    private static final int STATEMENT_SINGLE = 4;
    private static final int STATEMENT_GROUPED = 9;
    private static final int FORMAT = 5;
    private static final int FORMAT_SINGLE = 6;
    private static final int BACKUP = 7;
    private static final int BACKUP_SINGLE = 8;

    /**
     * Only collection URIs get a MIME type.
     */
    private static final String CONTENT_TYPE_DATABASE
            = "vnd.android.cursor.dir/oliver.ehrenmueller.dbadmin.database";
    private static final String CONTENT_TYPE_STATEMENT
            = "vnd.android.cursor.dir/oliver.ehrenmueller.dbadmin.statement";
    private static final String CONTENT_TYPE_FORMAT
            = "vnd.android.cursor.dir/oliver.ehrenmueller.dbadmin.format";
    private static final String CONTENT_TYPE_BACKUP
            = "vnd.android.cursor.dir/oliver.ehrenmueller.dbadmin.backup";

    /**
     * Unmatched URIs yield NO_MATCH and reach the default branch of each switch, which throws.
     */
    private UriMatcher mMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private Map<Uri, String> mContentTypes;

    /**
     * "#" matches only a numeric segment, so statement/grouped does not collide with statement/#.
     */
    public DataProvider() {
        super();
        mMatcher.addURI(AUTHORITY, TABLE_DATABASE, DATABASE);
        mMatcher.addURI(AUTHORITY, TABLE_DATABASE + "/#", DATABASE_SINGLE);
        mMatcher.addURI(AUTHORITY, TABLE_STATEMENT, STATEMENT);
        mMatcher.addURI(AUTHORITY, TABLE_STATEMENT + "/#", STATEMENT_SINGLE);
        mMatcher.addURI(AUTHORITY, TABLE_STATEMENT + "/grouped", STATEMENT_GROUPED);
        mMatcher.addURI(AUTHORITY, TABLE_FORMAT, FORMAT);
        mMatcher.addURI(AUTHORITY, TABLE_FORMAT + "/#", FORMAT_SINGLE);
        mMatcher.addURI(AUTHORITY, TABLE_BACKUP, BACKUP);
        mMatcher.addURI(AUTHORITY, TABLE_BACKUP + "/#", BACKUP_SINGLE);
        mContentTypes = new HashMap<>();
        mContentTypes.put(URI_DATABASE, CONTENT_TYPE_DATABASE);
        mContentTypes.put(URI_STATEMENT, CONTENT_TYPE_STATEMENT);
        mContentTypes.put(URI_FORMAT, CONTENT_TYPE_FORMAT);
        mContentTypes.put(URI_BACKUP, CONTENT_TYPE_BACKUP);
    }

    /**
     * Looks up by exact Uri equality, so single-row and grouped URIs return null.
     */
    @Override
    public String getType(Uri uri) {
        return mContentTypes.get(uri);
    }

    @Override
    public boolean onCreate() {
        // Only builds the helper; the database file is opened on the first getReadableDatabase or
        // getWritableDatabase call.
        mHelper = new DataSQLHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection,
                        String selection, String[] args, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();

        switch (mMatcher.match(uri)) {
            case DATABASE:
                builder.setTables(TABLE_DATABASE);
                if (projection == null) // default
                    projection = new String[] { DatabaseColumns._ID, DatabaseColumns.PATH };
                if (sortOrder == null)
                    sortOrder = DatabaseColumns.MODIFIED + " DESC";
                break;
            // The caller's selection and arguments are replaced by an _ID match on the last path
            // segment, while projection and sort order pass through, so a null projection returns
            // all columns.
            case DATABASE_SINGLE:
                builder.setTables(TABLE_DATABASE);
                selection = DatabaseColumns._ID + " = ?";
                args = new String[] { uri.getLastPathSegment() };
                break;
            case STATEMENT:
                builder.setTables(TABLE_STATEMENT);
                if (projection == null) // default
                    projection = new String[] {
                            StatementColumns._ID, StatementColumns.DATABASE, StatementColumns.STATEMENT };
                if (sortOrder == null)
                    sortOrder = StatementColumns.MODIFIED + " DESC";
                break;
            // Projection, selection and sort order are passed through unchanged, with no defaults.
            case STATEMENT_GROUPED:
                builder.setTables(VIEW_GROUPED_STATEMENTS);
                // The cursor watches the statement collection, so an insert, update or delete on
                // statement URIs refreshes grouped views too.
                uri = URI_STATEMENT;
                break;
            case STATEMENT_SINGLE:
                builder.setTables(TABLE_STATEMENT);
                selection = StatementColumns._ID + " = ?";
                args = new String[] { uri.getLastPathSegment() };
                break;
            case FORMAT:
                builder.setTables(TABLE_FORMAT);
                if (projection == null) // default
                    projection = new String[] {
                            FormatColumns._ID,
                            FormatColumns.DATABASE,
                            FormatColumns.COLUMN,
                            FormatColumns.FORMAT };
                if (sortOrder == null)
                    sortOrder = FormatColumns.MODIFIED + " DESC";
                break;
            case BACKUP:
                builder.setTables(TABLE_BACKUP);
                if (projection == null) // default
                    projection = new String[] {
                            BackupColumns._ID,
                            BackupColumns.DATABASE,
                            BackupColumns.PATH,
                    };
                if (sortOrder == null)
                    sortOrder = BackupColumns.MODIFIED + " DESC";
                break;
            // Any code not listed, including FORMAT_SINGLE and BACKUP_SINGLE, ends here.
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        SQLiteDatabase db = mHelper.getReadableDatabase();
        Cursor cursor = builder.query(db,
                projection, selection, args, null, null, sortOrder);
        // Registers the cursor for changes on this URI and its descendants, which notifyChange in
        // the write methods triggers.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    /**
     * Only collection URIs are accepted; the caller's ContentValues is changed by adding a
     * modified timestamp, which overwrites any value the caller put.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table;

        switch (mMatcher.match(uri)) {
            case DATABASE:
                table = TABLE_DATABASE;
                values.put(DatabaseColumns.MODIFIED, System.currentTimeMillis());
                break;
            case STATEMENT:
                table = TABLE_STATEMENT;
                values.put(StatementColumns.MODIFIED, System.currentTimeMillis());
                break;
            case FORMAT:
                table = TABLE_FORMAT;
                values.put(FormatColumns.MODIFIED, System.currentTimeMillis());
                break;
            case BACKUP:
                table = TABLE_BACKUP;
                values.put(BackupColumns.MODIFIED, System.currentTimeMillis());
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        SQLiteDatabase db = mHelper.getWritableDatabase();
        // SQLiteDatabase.insert returns -1 on failure, which the check below turns into an
        // SQLException.
        long rowId = db.insert(table, null, values);
        if (rowId > 0) {
            uri = ContentUris.withAppendedId(uri, rowId);
            Log.d(TAG, "inserted: " + uri);
            // cursors watch the collection URI and its descendants
            getContext().getContentResolver().notifyChange(uri, null);
            return uri;
        } else {
            throw new SQLException("Failed to insert row into " + uri);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values,
                      String where, String[] whereArgs) {
        String table;
        SQLiteDatabase db;
        switch (mMatcher.match(uri)) {
            case DATABASE_SINGLE:
                where = DatabaseColumns._ID + "=?";
                whereArgs = new String[] { uri.getLastPathSegment() };
            case DATABASE:
                table = TABLE_DATABASE;
                values.put(DatabaseColumns.MODIFIED, System.currentTimeMillis());
                break;
            case STATEMENT_SINGLE:
                where = StatementColumns._ID + "=?";
                whereArgs = new String[] { uri.getLastPathSegment() };
            case STATEMENT:
                table = TABLE_STATEMENT;
                values.put(StatementColumns.MODIFIED, System.currentTimeMillis());
                break;
            case BACKUP_SINGLE:
                where = BackupColumns._ID + "=?";
                whereArgs = new String[] { uri.getLastPathSegment() };
            case BACKUP:
                table = TABLE_BACKUP;
                values.put(BackupColumns.MODIFIED, System.currentTimeMillis());
                break;
            // FORMAT and FORMAT_SINGLE are not accepted here and throw.
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        db = mHelper.getWritableDatabase();
        int count = db.update(table, values, where, whereArgs);
        Log.d(TAG, "updated: " + uri + ", " + count);
        // Notifies on the URI as given, so a single-row URI keeps its id in the notification.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String table;
        SQLiteDatabase db;
        switch (mMatcher.match(uri)) {
            case DATABASE_SINGLE:
                // The id from parseId is put into the SQL as a number, so selectionArgs is
                // cleared; the case then falls through to set the table.
                selection = DatabaseColumns._ID + "=" + ContentUris.parseId(uri);
                selectionArgs = null;
            case DATABASE:
                table = TABLE_DATABASE;
                break;
            case STATEMENT_SINGLE:
                selection = StatementColumns._ID + "=" + ContentUris.parseId(uri);
                selectionArgs = null;
            case STATEMENT:
                table = TABLE_STATEMENT;
                break;
            case FORMAT_SINGLE:
                selection = FormatColumns._ID + "=" + ContentUris.parseId(uri);
                selectionArgs = null;
            case FORMAT:
                table = TABLE_FORMAT;
                break;
            case BACKUP_SINGLE:
                selection = BackupColumns._ID + "=" + ContentUris.parseId(uri);
                selectionArgs = null;
            case BACKUP:
                table = TABLE_BACKUP;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        db = mHelper.getWritableDatabase();
        // On a collection URI with a null selection, SQLiteDatabase.delete removes every row of
        // the table.
        int count = db.delete(table, selection, selectionArgs);
        Log.d(TAG, "deleted: " + uri + ", " + count);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
