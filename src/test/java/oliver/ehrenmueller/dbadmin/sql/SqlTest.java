/*
 * Covers how SQL parses a statement into a mode and a token list per keyword, and how it writes
 * the statement back out. toString returns the text as given until the statement is changed; after
 * that it is rebuilt with upper-case keywords and ", " and " AND " separators, and the regenerated
 * helper forces that rebuild. The builder from add() forms single expressions, escaping and
 * quoting as needed. The state survives a Parcel round trip, including which value the editor
 * should select. Keyword supplies the display names, match patterns and dialogs.
 */
package oliver.ehrenmueller.dbadmin.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.widget.EditText;

import java.util.List;

import oliver.ehrenmueller.dbadmin.utils.SQLUtils;
import oliver.ehrenmueller.dbadmin.utils.SQLiteDataType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of SQL parsing and re-generation, and of Keyword. */
@RunWith(RobolectricTestRunner.class)
public class SqlTest {

    private static String regenerated(String statement) {
        SQL sql = new SQL(statement);
        sql.markAsModified();
        return sql.toString();
    }

    @Test
    public void parsesEachModeIntoTokens() {
        // " from " inside a quoted literal must not end the column list. AND splits the WHERE into
        // tokens.
        SQL select = new SQL("select a, b from t1, t2 where a = 'x from y' and b > 2 group by a having b order by a desc");
        assertEquals(Keyword.select, select.getMode());
        assertEquals(List.of("a", "b"), select.getTokens(Keyword.select));
        assertEquals(List.of("t1", "t2"), select.getTables());
        assertEquals(List.of("a = 'x from y'", "b > 2"), select.getTokens(Keyword.where));
        assertEquals(List.of("a desc"), select.getTokens(Keyword.orderBy));
        // Only keywords are upper-cased: "desc" inside the ORDER BY token stays as typed.
        assertEquals("SELECT a, b FROM t1, t2 WHERE a = 'x from y' AND b > 2 GROUP BY a HAVING b ORDER BY a desc",
                regenerated(select.toString()));

        // "a = 1,b" is rebuilt as "a = 1, b".
        assertEquals("UPDATE t SET a = 1, b = 'z' WHERE c = 3", regenerated("update t set a = 1,b = 'z' where c = 3"));
        SQL empty = new SQL("UPDATE t SET a = '' WHERE b = 'x'");
        // An empty literal '' still parses as a complete SET token.
        assertEquals(List.of("a = ''"), empty.getTokens(Keyword.set));
        assertEquals(List.of("b = 'x'"), empty.getTokens(Keyword.where));
        // Quotes around a name that needs none are dropped.
        assertEquals("DELETE FROM t WHERE a = 1", regenerated("delete from \"t\" where a = 1"));
        assertEquals(Keyword.insertInto, new SQL("INSERT INTO t (a) VALUES (1)").getMode());
        SQL drop = new SQL("DROP TABLE t");
        assertEquals(Keyword.drop, drop.getMode());
        assertEquals("DROP TABLE t", drop.toString());
        // unmodified statements are returned as given
        assertEquals("select  *  from t", new SQL("select  *  from t").toString());
        assertNull(new SQL((String) null).toString());
    }

    @Test
    public void quotesNamesWithSpacesAndReservedWords() {
        // A space or a reserved word such as "order" makes a name quoted.
        assertEquals("SELECT * FROM \"my table\"", new SQL(Keyword.select, "my table").toString());
        assertEquals("SELECT * FROM \"order\"", new SQL(Keyword.select, "order").toString());
        SQL sql = new SQL(Keyword.select, "t");
        sql.getTokens(Keyword.select).set(0, "group");
        sql.getTokens(Keyword.select).add("first name");
        sql.add().column("t.first name").value("Ann").create();
        // In a qualified name only the column part is quoted: t."first name". In select mode,
        // create adds the term to WHERE.
        assertEquals("SELECT \"group\", \"first name\" FROM t WHERE t.\"first name\" = 'Ann'", sql.toString());
        // DISTINCT and aliases are no names
        assertEquals("SELECT DISTINCT name FROM t", regenerated("SELECT DISTINCT name FROM t"));
        assertEquals("SELECT name AS n, price FROM t", regenerated("SELECT name AS n, price FROM t"));
    }

    @Test
    public void expressionsEscapeTheirValues() {
        SQL sql = new SQL(Keyword.select, "t");
        // Numbers stay bare and text is quoted with doubled single quotes. TEXT forces quotes on
        // 12, and INTEGER leaves x bare.
        assertEquals("a = 12", sql.add().column("a").value("12").toString());
        assertEquals("a = 'O''Neil'", sql.add().column("a").value("O'Neil").toString());
        assertEquals("a = '12'", sql.add().column("a").value("12").type(SQLiteDataType.TEXT).toString());
        assertEquals("a = x", sql.add().column("a").value("x").type(SQLiteDataType.INTEGER).toString());
        assertEquals("a = ''", sql.add().column("a").value(SQLUtils.VALUE_EMPTY).toString());
        assertEquals("a LIKE '%b%'", sql.add().column("a").condition(Condition.like).value("b").toString());
        // VALUE_NULL turns "=" into "is null"; an isnotnull condition ignores its value.
        assertEquals("a is null", sql.add().column("a").value(SQLUtils.VALUE_NULL).toString());
        assertEquals("a is not null", sql.add().column("a").condition("isnotnull").value("5").toString());
        // In SET, omitIsNull keeps "= null", as an assignment needs.
        assertEquals("a = null", sql.add().keyword(Keyword.set).column("a").omitIsNull().toString());
        // With no column, the expression is just the value.
        assertEquals("42", sql.add().value("42").toString());
    }

    @Test
    public void editedValueIsSelectedEvenAfterAParcelRoundTrip() {
        SQL sql = new SQL(Keyword.update, "t");
        // editValue marks this value as the one to select in the editor later.
        sql.add().keyword(Keyword.set).column("a").value("xyz").editValue().create();
        sql.add().column("b").value("1").create();
        assertEquals("UPDATE t SET a = 'xyz' WHERE b = 1", sql.toString());

        Parcel parcel = Parcel.obtain();
        sql.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        SQL copy = SQL.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(sql.toString(), copy.toString());
        // The WHERE token survives the round trip alongside the text.
        assertEquals(List.of("b = 1"), copy.getTokens(Keyword.where));

        EditText editText = new EditText(RuntimeEnvironment.getApplication());
        editText.setText(copy.toString());
        assertTrue(copy.setSelection(editText));
        // The selection covers xyz without its quotes; a statement with no marked value returns
        // false.
        assertEquals("xyz", editText.getText().subSequence(editText.getSelectionStart(), editText.getSelectionEnd()).toString());
        assertFalse(new SQL("SELECT 1").setSelection(editText));
    }

    @Test
    public void setModeCarriesASingleTableOnly() {
        assertEquals("DELETE FROM t", new SQL(Keyword.delete, "t").toString());
        SQL one = new SQL("SELECT * FROM t WHERE a = 1");
        // Changing the mode keeps the single table and the WHERE.
        one.setMode(Keyword.delete);
        assertEquals("DELETE FROM t WHERE a = 1", one.toString());
        one.setMode(Keyword.update);
        // UPDATE has no SET yet, and isDefault is false because the table was kept.
        assertEquals("UPDATE t WHERE a = 1", one.toString());
        assertFalse(one.isDefault(Keyword.update));

        SQL two = new SQL("SELECT * FROM t, u");
        two.setMode(Keyword.update);
        // With two tables nothing is carried over: isDefault is true and the table list holds "*".
        assertTrue(two.isDefault(Keyword.update));
        assertTrue(two.getTables().contains("*"));
    }

    @Test
    public void keywordsNameAndCountThemselves() {
        assertEquals("ORDER BY", Keyword.orderBy.expression());
        assertEquals("INSERT INTO", Keyword.insertInto.expression());
        assertEquals("1 INSERT", Keyword.insertInto.expressionLabel(1));
        // Labels use the first word of the keyword, plural for 3.
        assertEquals("3 ORDERs", Keyword.orderBy.expressionLabel(3));
        assertTrue("x GROUP BY y".matches("(?i)" + Keyword.groupBy.pattern()));
        // The pattern needs a space between GROUP and BY.
        assertFalse("x GROUPBY y".matches("(?i)" + Keyword.groupBy.pattern()));
        assertTrue(Keyword.select.newDialog() instanceof SelectDialog);
        // A keyword without a dialog returns null.
        assertNull(Keyword.pragma.newDialog());
    }
}
