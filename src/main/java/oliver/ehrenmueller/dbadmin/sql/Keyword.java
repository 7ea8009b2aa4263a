package oliver.ehrenmueller.dbadmin.sql;

import android.util.Log;

import java.util.EnumSet;
import java.util.Locale;

/** Keywords used in SQL statements. */
public enum Keyword {

	/**
	 * Keywords built with null have no dialog, and newDialog() returns null for them.
	 */
	pragma(null), drop(null), create(null), alter(null), insertInto(
			InsertDialog.class), values(null), update(UpdateDialog.class), set(
			UpdateSetDialog.class),
	delete(DeleteDialog.class), union(null), select(SelectDialog.class), from(
			FromDialog.class), where(WhereDialog.class), groupBy(null), having(
			null), orderBy(OrderByDialog.class);

	/** Collection of SQL keywords provide an action on/for a database or table. */
	public static final EnumSet<Keyword> MODES = EnumSet.of(pragma, drop,
			create, alter, select, insertInto, update, delete);

	/** Collection of SQL keywords that operate on a table. */
	public static final EnumSet<Keyword> TABLES = EnumSet.of(drop, create,
			alter, from, update, insertInto);

	private Class<? extends AbstractSQLDialog> dialog;

	Keyword(Class<? extends AbstractSQLDialog> dialog) {
		this.dialog = dialog;
	}

	/**
	 * Create regular expression to match this SQL keyword even if unexpectedly
	 * escaped with double quotes.
	 * 
	 * @return Regular expression to match for this SQL keyword.
	 */
	public String pattern() {
		// For groupBy this gives ".*?\\b(GROUP BY)\\b.*". That pattern matches a whole statement
		// containing GROUP BY as separate words.
		return ".*?\\b(" + expression() + ")\\b.*";
	}

	/**
	 * @return String representation of this keyword with spaces and uppercase
	 *         letters.
	 */
	public String expression() {
		// Each uppercase letter gets a leading space, for example insertInto becomes "INSERT INTO"
		// and orderBy becomes "ORDER BY". Locale.US keeps the upper-casing independent of the
		// device locale.
		return name().replaceAll("[A-Z]", " $0").toUpperCase(Locale.US);
	}

	/**
	 * Create a label with number and plural popup for this keyword.
	 * 
	 * @param number
	 *            Number of keywords to be marked.
	 * @return Text representation for this number and keyword.
	 */
	public String expressionLabel(int number) {
		// sub-sequence before first space (replaced val. and uppercase letters)
		String expression = this.expression().replaceAll("\\s.*", "");
		// For orderBy, 1 gives "1 ORDER" and 3 gives "3 ORDERs". Zero also takes the plural form.
		return number == 1 ? String.format("1 %s", expression) : String.format(
				"%s %ss", number, expression);
	}

	/**
	 * Create a dialog associated with this keyword which allows to change this
	 * keyword's values.
	 * 
	 * @return Newly created keyword dialog.
	 */
	public AbstractSQLDialog newDialog() {
		AbstractSQLDialog dialogFragment = null;
		if (dialog == null) {
			Log.w(Keyword.class.getSimpleName(), "no dialog for " + name());
		} else {
			try {
				// Each dialog class needs an accessible no-argument constructor. If instantiation
				// fails, the error is logged and null is returned.
				dialogFragment = dialog.newInstance();
			} catch (InstantiationException e) {
				Log.w(Keyword.class.getSimpleName(), e);
			} catch (IllegalAccessException e) {
				Log.w(Keyword.class.getSimpleName(), e);
			}
		}
		return dialogFragment;
	}
}
