package oliver.ehrenmueller.dbadmin.utils;

import android.annotation.TargetApi;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;

public class SQLUtils
{
	private static final String TAG = SQLUtils.class.getSimpleName() ;

	public static String[] NEWLINE_TOKENS = { "AFTER", "BEFORE", "BEGIN", "END", "SELECT", "INSERT", "UPDATE", "DELETE" } ;
	public static String VALUE_EMPTY = "<EMPTY>" ;
	public static String VALUE_NULL = "<NULL>" ;
	public static String VALUE_ERROR = "<ERROR>" ;
	public static String VALUE_BLOB = "<BLOB>" ;

	/**
	 * Formats the given (compliant) SQL-statement as follows:
	 * <ul>
	 * <li>new line before AFTER, BEFORE, BEGIN, END, SELECT, INSERT, UPDATE, DELETE
	 * <li>new line after , and ;
	 * <li>new line before WHERE, AND, OR
	 * <li>pull closing brackets together
	 * </ul>
	 * and returns the result.
	 *
	 * @param sql
	 * @return The pretty printed version of the given SQL statement.
	 */

	public static String prettyPrint( String sql )
	{
		// Every run of whitespace is collapsed to one space first, so the later patterns only have
		// to handle single spaces. Each ";" then ends a line.
		String string = sql
				.replaceAll( "\\s+", " " )
				.replaceAll( ";\\s*", ";\n" ) ;

		for (String token : NEWLINE_TOKENS)
		{
			// A token moves to a new line only when a word character comes before it, so "x
			// SELECT" is split but "(SELECT" is not. The \b stops "SELECTED" from matching, and $2
			// keeps the token's original case.
			string = string.replaceAll( "(?i)(\\w)\\s+?(" + token + "\\b)", "$1\n$2" ) ;
		}

		// $0 keeps the keyword's case, and \b keeps "ORDER" from matching OR. The bracket rule
		// needs the text to end in ")", as in "CREATE TABLE t (a, b)". It breaks after the first
		// "(" whose remainder contains a comma. The last rule joins each ")" to the end of the
		// preceding line, undoing the breaks inserted before it.
		string = string
				.replaceAll( ",\\s*","," + "\n\t" )
				// "case insensitive" works with java regex if the flag is part of the regex
				.replaceAll( "(?i)\\b(WHERE|AND|OR)\\b", "\n\t$0" )
				.replaceAll( "(?s)\\((.*,.*\\))$", "(\n\t$1" )
				.replaceAll( "\\s+\\)", ")" )
		;

		return string ;
	}

	/**
	 * Returns the string representation of the value stored in the given column. In case of error,
	 * or for for columns of type <code>blob</code>, null, or empty string, it returns a predefined
	 * value.
	 *
	 * @param cursor
	 *            The cursor to navigate into.
	 * @param columnIndex
	 *            The index of the column whose value is to be translated into a string.
	 * @return The string representation of the value stored in the given column.
	 */

	public static String getViewValue( Cursor cursor, int columnIndex, TextPaint textPaint, float maxWidth )
	{
		// Text that does not fit into maxWidth, measured with textPaint, is cut at the end.
		return TextUtils.ellipsize( getViewValue( cursor, columnIndex ), textPaint, maxWidth, TextUtils.TruncateAt.END ).toString() ;
	}

	@TargetApi( Build.VERSION_CODES.HONEYCOMB )
	public static String getViewValue( Cursor cursor, int columnIndex )
	{
		String value ;

		// Cursor.getType exists only from API 11. @TargetApi just silences lint, and this runtime
		// check keeps the call off older devices.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			int type = cursor.getType( columnIndex ) ;
			switch (type)
			{
			case Cursor.FIELD_TYPE_NULL: // == 0
				value = VALUE_NULL ;
				break ;

			case Cursor.FIELD_TYPE_BLOB: // == 4
				value = VALUE_BLOB ;
				break ;

			default:
				value = cursor.getString( columnIndex ) ;
				// The remaining types come back as text through getString. An empty string gets a
				// placeholder so it is not shown as a blank cell.
				value = value.isEmpty() ? VALUE_EMPTY : value ;
				break ;
			}
		}
		else
		{
			// before version 11, the cursor only supports getString()

			try
			{
				value = cursor.getString( columnIndex ) ;
				// getString returns null for SQL NULL. An SQLiteException raised while converting
				// the value is shown as VALUE_ERROR.
				value = value == null ? VALUE_NULL : value.length() == 0 ? VALUE_EMPTY : value ;
			}
			catch (SQLiteException e)
			{
				Log.w( TAG, e.getLocalizedMessage() ) ;
				value = VALUE_ERROR ;
			}
		}
		return value ;
	}
}
