package oliver.ehrenmueller.dbadmin.sql;

import android.database.DatabaseUtils;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oliver.ehrenmueller.dbadmin.utils.SQLUtils;
import oliver.ehrenmueller.dbadmin.utils.SQLiteDataType;

/**
 * This class helps to parse, create, edit, and store SQL statements. Usage
 * should be something like this:
 * <ol>
 * <li>Parsing
 * <code>SQL query = new SQL("SELECT * FROM...");</code>.</li>
 * <li>Creating via defaults
 * <code>SQL query = new SQL(Keyword.drop, "table_name");</code>.</li>
 * <li>Editing
 * <ul>
 * <li>change mode via
 * <code>void setMode(Keyword mode)</code>.</li>
 * <li>modify keyword tokens via <code>List&lt;String&gt; getTokens(Keyword k)</code>.</li>
 * <li>add expressions via <code>Expression add()</code>.</li>
 * <li>Tables can be converted by calling <code>void setMode(Keyword mode)</code>.</li>
 * </ul>
 * </li>
 * <li>Output via <code>toString()</code></li>
 * </ol>
 *
 */
@SuppressWarnings({"SpellCheckingInspection", "unchecked"})
public class SQL implements Parcelable {

    /**
     * All elements of the SQL statement: keywords, tables names, and conditions
     */
    private Map<Keyword, List<String>> mTokens;
    /**
     * All reserved words in SQLite (for escaping of column names.)
     */
    private static final Set<String> KEYWORDS = new HashSet<>();

    /**
     * The default token which is used when SQL statements remain empty, e.g.
     * <code>SELECT * FROM</code>
     */
    public static final String DEFAULT_TOKEN = "*";

    // Static block to parse the keywords.txt file and to initialize the Parcelable CREATOR
    static {
        try {
            // keywords.txt holds one reserved word per line. If the resource is missing or
            // unreadable, the exception is only logged and KEYWORDS stays empty, so no name gets
            // quoted as a reserved word.
            InputStream is = SQL.class.getResourceAsStream("keywords.txt");
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String keyword;
            while ((keyword = br.readLine()) != null) KEYWORDS.add(keyword);
            br.close();
        } catch (Exception e) {
            Log.e("SQL", e.getLocalizedMessage(), e);
        }
        // The final CREATOR field declared further down is assigned here, exactly once, in the
        // same static block.
        CREATOR = new Parcelable.Creator<SQL>() {
            @Override
            public SQL createFromParcel(Parcel in) {
                return new SQL(in);
            }

            @Override
            public SQL[] newArray(int size) {
                return new SQL[size];
            }
        };
    }

    /**
     * A 2-token constructor. For example SQL(Keyword.delete, "tablename")
     */
    public SQL(Keyword mode, String token1) {
        // Starts empty, so mOriginSQL stays null.
        this((String) null);
        // For SELECT and DELETE the given token is a table name. setMode puts "*" under the mode,
        // and the table goes under FROM: SQL(Keyword.select, "t") holds SELECT [*] and FROM [t].
        // Other modes store the token under the mode keyword itself.
        if (mode == Keyword.select || mode == Keyword.delete) {
            setMode(mode);
            mode = Keyword.from;
        }
        getTokens(mode).add(token1);
        markAsModified();
    }

    /**
     * The original SQL statement as it came along in the constructor
     */
    private String mOriginSQL;
    /**
     * This is set to <code>true</code> as soon as any token changes, so that
     * <code>toString()</code> re-generates the statement.
     */
    private boolean mMarkedAsModified = false;

    /**
     * Bit of a hack. Needed to set the cursor insertion point to the editing
     * position in the keyboard EditText field.
     */
    private Keyword mEditKeyword;
    private String mEditToken;

    /**
     * The constructor - can be called even with a null argument.
     *
     * @param origin the SQL statement to initialize this class, can be
     *               <code>null</code> in which case the SQL statement remains empty
     */
    public SQL(String origin) {
        mTokens = new HashMap<>();
        if (origin != null) {
            mOriginSQL = origin;
            // The first branch whose keyword matches wins, and only that statement type's clauses
            // are extracted. If nothing matches, the tokens stay empty and the statement is
            // unmodified, so toString returns origin as given.
            if (extractToken(Keyword.drop, origin) || extractToken(Keyword.create, origin) || extractToken(Keyword.alter, origin)) {
                // DROP, CREATE and ALTER are kept as a single token, nothing more to extract
            } else if (extractToken(Keyword.insertInto, origin, " ")) {
                extractToken(Keyword.values, origin, " ");
            } else if (extractToken(Keyword.update, origin)) {
                extractToken(Keyword.set, origin, ",");
                extractToken(Keyword.where, origin, " and ");
            } else if (extractToken(Keyword.delete, origin)) {
                extractToken(Keyword.from, origin, ",");
                extractToken(Keyword.where, origin, " and ");
            } else if (extractToken(Keyword.select, origin, ",")) {
                extractToken(Keyword.from, origin, ",");
                extractToken(Keyword.where, origin, " and ");
                extractToken(Keyword.groupBy, origin, ",");
                extractToken(Keyword.having, origin, ",");
                extractToken(Keyword.orderBy, origin, ",");
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<SQL> CREATOR;

    @Override
    public void writeToParcel(Parcel dest, int flag) {
        // Parcel layout: edit flag, then keyword name and edit token only when the flag is 1, then
        // origin, modified flag, edit start, edit end, key count, and name/list pairs. SQL(Parcel)
        // must read in exactly this order.
        dest.writeInt(mEditKeyword == null ? 0 : 1);
        if (mEditKeyword != null) {
            dest.writeString(mEditKeyword.name());
            dest.writeString(mEditToken);
        }

        dest.writeString(mOriginSQL);
        dest.writeInt(mMarkedAsModified ? 1 : 0);
        dest.writeInt(mEditStart);
        dest.writeInt(mEditEnd);

        // Keys are written by enum name so that Keyword.valueOf can restore them.
        dest.writeInt(mTokens.keySet().size());
        for (Keyword k : mTokens.keySet()) {
            dest.writeString(k.name());
            dest.writeStringList(mTokens.get(k));
        }
    }

    // should really only be called from CREATOR ...
    private SQL(Parcel pc) {
        // These defaults are overwritten by the values read below.
        mEditStart = -1;
        mEditEnd = -1;
        mMarkedAsModified = false;

        if (pc.readInt() == 1) {
            mEditKeyword = Keyword.valueOf(pc.readString());
            mEditToken = pc.readString();
        }

        mOriginSQL = pc.readString();
        mMarkedAsModified = pc.readInt() != 0;
        mEditStart = pc.readInt();
        mEditEnd = pc.readInt();

        // now read all the tokens from the parcel
        int count = pc.readInt();
        mTokens = new HashMap<>(count);
        while (count-- > 0) {
            Keyword k = Keyword.valueOf(pc.readString());
            List<String> l = new ArrayList<>();
            pc.readStringList(l);
            mTokens.put(k, l);
        }
    }

    public boolean isDefault(Keyword k) {
        // True only when the single token is "*". Like getTokens, it leaves an empty list stored
        // for k.
        return getTokens(k).size() == 1 && getTokens(k).get(0).equals(DEFAULT_TOKEN);
    }

    /**
     * Returns an editable list of tokens for a specific keyword.
     *
     * @param k any keyword
     * @return the tokens for this SQL's expression - may be empty but never null
     */
    public List<String> getTokens(Keyword k) {
        // The list is created and stored on first access so callers can add to it directly. Even a
        // read leaves an empty entry that is later written to a parcel.
        if (!mTokens.containsKey(k)) mTokens.put(k, new ArrayList<String>());
        return mTokens.get(k);
    }

    /**
     * Replaces any String in this SQL statement to eliminate SQLite escapes. An
     * easy way to check if a keyword is inside a string.
     *
     * @param sql any SQL statement
     * @return the upper-cased SQL statement where all strings (as denoted by
     * single quotes ') have been replaced by the asterisk character *
     */
    private String maskSQL(String sql) {
        // Each quoted literal is replaced by as many asterisks as it has characters, e.g. A='FROM
        // X' becomes A=********. Offsets found in the masked text are then used on the unmasked
        // text.
        String clean = sql.toUpperCase(Locale.US);
        // SQLite escapes a quote inside a literal by doubling it, so 'it''s' is masked as two
        // adjacent literals; an empty literal '' is masked too.
        Pattern p = Pattern.compile("'[^']*'");
        Matcher m = p.matcher(clean);

        // The asterisks contain no quotes, so each pass finds the next literal. The loop ends when
        // no quoted literal remains.
        if (m.find()) do {
            clean = m.replaceFirst(m.group().replaceAll(".", "*"));
            // The matcher is re-created on the modified string, so that the next
            // search starts again at the beginning.
            m = p.matcher(clean);
        } while (m.find());
        return clean;
    }

    /**
     * Scans an SQL statement for a token and all its arguments up until the
     * next token.
     *
     * @param keyword    the token to scan for
     * @param origin     the SQL statement to scan
     * @param separators used to separate tokens, e.g. <code>FROM x,y</code>
     *                   will have <code>","</code>, and
     *                   <code>WHERE a=1 AND b=2 AND c=3</code> will have
     *                   <code>" and "</code>
     * @return true if the keyword was found
     */
    private boolean extractToken(Keyword keyword, String origin, String... separators) {
        List<String> result = new ArrayList<>();
        // The keyword pattern must match the whole masked statement (matches, not find), and group
        // 1 must mark where the keyword starts.
        Matcher m = Pattern.compile(keyword.pattern(), Pattern.CASE_INSENSITIVE).matcher(maskSQL(origin));

        boolean success;

        if (!m.matches()) {
            success = false;
        } else {
            // substring after SQL token: select from...
            String tokenString = origin.substring(m.start(1) + keyword.expression().length());
            String tmpMaskedString = maskSQL(tokenString);
            int untilEndIndex = tokenString.length();

            // now find first occurrence of any SQL keyword after this token
            for (Keyword k : Keyword.values()) {
                m = Pattern.compile(k.pattern(), Pattern.CASE_INSENSITIVE).matcher(tmpMaskedString);
                if (m.matches()) untilEndIndex = Math.min(m.start(1), untilEndIndex);
            }

            // data will contain the arguments of the keyword, e.g. "x,y,z"
            String data = tokenString.substring(0, untilEndIndex);
            // Separators become a case-insensitive alternation of quoted literals, so " and " also
            // splits on " AND ". "a=1 AND b=2" yields ["a=1", "b=2"]. Empty pieces are dropped,
            // and double quotes around a name are removed.
            if (separators != null && separators.length > 0) {
                StringBuilder sbSplit = new StringBuilder();
                for (String separator : separators) {
                    sbSplit.append("(");
                    sbSplit.append(Pattern.quote(separator));
                    sbSplit.append(")|");
                }
                sbSplit.deleteCharAt(sbSplit.length() - 1);
                Pattern p = Pattern.compile(sbSplit.toString(), Pattern.CASE_INSENSITIVE);
                for (String token : p.split(data))
                    if (token.trim().length() > 0)
                        result.add(token.trim().replaceAll("\"(.*?)\"", "$1"));
            } else {
                // there is no separator to split between
                result.add(data.trim().replaceAll("\"(.*?)\"", "$1"));
            }
            // Replaces any tokens already stored for this keyword.
            mTokens.put(keyword, result);
            success = true;
        }
        return success;
    }

    /**
     * Returns a simple object to add SQL expressions to the SQL object.
     * <p/>
     * Usage: <code>sql.add().keyword(k).column("id").value("42").type(SQLiteDataType).condition(Condition).create()</code>
     */
    public Expression add() {
        return new Expression();
    }

    /**
     * This class helps to create nicely formatted expressions to be added to an
     * SQL statement. Use only within the context of <code>SQL.add()</code>.
     * Example call using the builder pattern:
     * <p/>
     * <code>
     * SQL sql = ...<br />
     * String optional = EditText.getEditableText().toString();<br />
     * sql<br />
     * <tt>.add()</tt><br />
     * <tt>.keyword(Keyword.where)</tt><br />
     * <tt>.column("x")</tt><br />
     * <tt>.condition(Condition.equals)</tt><br />
     * <tt>.value(optional)</tt><br />
     * <tt>.type(SQLiteDataType.TEXT)</tt><br />
     * <tt>.create();</tt>
     * </code>
     */
    public class Expression {

        private Expression() {
        }

        private String columnName;
        private Condition condition;
        private String value;
        private boolean editValue = false;
        private boolean omitIsNull = false;
        private Keyword keyword;
        private SQLiteDataType type;

        /**
         * The keyword the expression is added to; defaults to WHERE.
         */
        public Expression keyword(Keyword keyword) {
            this.keyword = keyword;
            return this;
        }

        /**
         * The name of the column.
         */
        public Expression column(String column) {
            this.columnName = column;
            return this;
        }


        public Expression condition(String condition) {
            return condition(Condition.valueOf(condition));
        }

        /**
         * How the value should be compared to the column, e.g. <code>+ like '%' </code>
         */
        public Expression condition(Condition condition) {
            this.condition = condition;
            return this;
        }

        /**
         * The value that should be compared against. A null value with the
         * equals condition results in an IS NULL condition, unless
         * <code>omitIsNull()</code> is set.
         */
        public Expression value(String value) {
            this.value = value;
            return this;
        }

        /**
         * If set, TEXT and BLOB values are always escaped and all other types never.
         */
        public Expression type(SQLiteDataType type) {
            this.type = type;
            return this;
        }

        /**
         * If set, the position of the value is remembered so that it can be
         * selected for editing.
         */
        public Expression editValue() {
            this.editValue = true;
            return this;
        }

        /**
         * special operator to say: even though value=null, then keep it
         */
        public Expression omitIsNull() {
            this.omitIsNull = true;
            return this;
        }

        public void create() {
            // toString runs before the keyword default and may rewrite value and condition. The
            // exact resulting string is kept as mEditToken, because appendToken finds the edit
            // position by string equality.
            String expression = toString();
            if (keyword == null) keyword = Keyword.where;
            getTokens(keyword).add(expression);
            if (editValue) {
                mEditKeyword = keyword;
                mEditToken = expression;
            }
            markAsModified();
        }

        public String toString() {
            if (columnName == null) {
                // this is not a column expression (something without "=" or "<"
                // or "LIKE" but only a string or an integer.
                return value;
            }

            // The SQLUtils sentinels stand for the empty string and for SQL NULL.
            if (SQLUtils.VALUE_EMPTY.equals(value)) value = "";
            else if (SQLUtils.VALUE_NULL.equals(value)) value = null;

            boolean escape = false;
            if (condition == null) condition = Condition.equals;

            // An equals condition with no value becomes IS NULL, unless omitIsNull was called.
            if (condition == Condition.equals && value == null && !omitIsNull) condition = Condition.isnull;

            // enclose column names containing whitespace in double quotes
            StringBuilder sb = new StringBuilder();
            // Parts containing a space but no dot are double-quoted: "t.first name" becomes
            // t."first name".
            sb.append(columnName.replaceAll("([^.]+ [^.]+)", "\"$1\""));
            sb.append(condition.getOperator());

            // determine defaults (true if string, false if integer)
            escape = value != null && (!TextUtils.isDigitsOnly(value) || value.length() == 0);

            if (type != null) {
                switch (type) {
                    case TEXT:
                    case BLOB:
                        escape = true;
                        break;
                    default:
                        escape = false;
                        break;
                }
            }

            // handle special cases of no-value conditional
            switch (condition) {
                // IS NULL and IS NOT NULL take no value, so any value given is dropped.
                case isnull:
                case isnotnull:
                    value = "";
                    escape = false;
            }

            if (escape && value != null) {
                // LIKE values get wildcards only when escaped: "ab" gives '%ab%'.
                if (condition == Condition.like) {
                    value = "%" + value + "%";
                }
                sb.append(DatabaseUtils.sqlEscapeString(value));
            } else {
                // A null value is appended as the text null by StringBuilder.
                sb.append(value);
            }
            return sb.toString();
        }
    }

    /**
     * Sets the mode of the SQL statement to SELECT, UPDATE, DELETE, or
     * INSERT. The tables of the previous mode are kept if there is exactly one,
     * and the default token "*" is set for the new mode if it has no tokens yet.
     */
    public void setMode(Keyword mode) {
        // SELECT and DELETE keep their table under FROM. Other modes keep it under the mode
        // keyword.
        Keyword tableKeyword = mode;
        switch (mode) {
            case select:
            case delete:
                tableKeyword = Keyword.from;
                break;
        }

        // and copy any tables from the other modes
        List<String> tables = new ArrayList<>();
        // Tables from every table keyword are collected and cleared. Only a single table is
        // carried over; two or more are all dropped.
        for (Keyword k : Keyword.TABLES) {
            tables.addAll(getTokens(k));
            getTokens(k).clear();
        }
        // keep a single table for the new mode
        if (tables.size() == 1) getTokens(tableKeyword).add(tables.get(0));

        // The new mode gets "*" only if it has no tokens. Every other mode in MODES is cleared.
        for (Keyword k : Keyword.MODES) {
            List<String> tokens = getTokens(k);
            if (k == mode) {
                // make sure that there is at least ONE default token (*) set!
                if (tokens.size() == 0) tokens.add(DEFAULT_TOKEN);
            }

            // after considering default, clean tokens for non-mode tables.
            else tokens.clear();
        }
        markAsModified();
    }

    /**
     * @return all tables affected by this SQL statement - may be many (for
     * joins) but never null.
     */
    public List<String> getTables() {
        List<String> result = new ArrayList<>();
        for (Keyword k : Keyword.TABLES) result.addAll(getTokens(k));
        return result;
    }

    // The first mode in MODES order that has tokens wins. If none has, SELECT * is stored, so this
    // getter can change the tokens.
    public Keyword getMode() {
        for (Keyword k : Keyword.MODES) {
            if (getTokens(k).size() > 0) return k;
        }
        getTokens(Keyword.select).add(DEFAULT_TOKEN);
        return Keyword.select;
    }

    /**
     * This method should be called whenever the SQL statement is marked as
     * modified, to allow <code>toString()</code> to dynamically re-generate the
     * statement.
     */
    public void markAsModified() {
        mMarkedAsModified = true;
    }

    /**
     * Simplified call where you just want to append the keyword, and nothing
     * more.
     */
    private void appendToken(StringBuilder sb, Keyword k) {
        // A space goes before the keyword only when text precedes it.
        if (sb.length() > 0) sb.append(' ');
        sb.append(k.expression());
    }

    /**
     * And a call for the keyword + argument.
     */
    private void appendToken(StringBuilder sb, Keyword k, String separator) {
        // A keyword with no tokens is left out entirely, keyword included.
        if (getTokens(k).isEmpty()) return;
        appendToken(sb, k);
        sb.append(' ');

        // Offsets are taken from sb's length at the moment the token is appended, so they stay
        // valid while later text is only appended. Group 2 is the quoted content (without % for
        // WHERE), and group 4 is a trailing integer. The unmatched group reports -1, so max picks
        // the matched one. With "UPDATE t SET " (13 characters) and token a='x', the result is
        // start 16 and end 17.
        if (mEditKeyword != null && mEditKeyword == k) {
            // ok, this group contains the editing field
            for (String token : mTokens.get(k)) {
                if (token.equals(mEditToken)) {
                    // this is the flagged token for editing - let's set the
                    // mEditStart and mEditEnd values
                    Pattern p = Pattern.compile(
                            k == Keyword.where ? REGEX_SELECT_VALUE_LIKE
                                    : REGEX_SELECT_VALUE, Pattern.DOTALL);
                    Matcher m = p.matcher(token);
                    if (m.find()) {
                        // group 2 is the quoted string value, group 4 the integer value
                        mEditStart = sb.length()
                                + Math.max(m.start(2),
                                m.start(4));
                        mEditEnd = sb.length()
                                + Math.max(m.end(2),
                                m.end(4));
                    } else {
                        // With no value found, the cursor is placed at the end of the token.
                        mEditStart = sb.length() + token.length();
                        mEditEnd = sb.length() + token.length();
                    }
                }
                sb.append(token);
                sb.append(separator);
            }
            // Drops the trailing separator; the list is non-empty because of the check above.
            sb.delete(sb.length() - separator.length(), sb.length());
        } else {
            for (String token : mTokens.get(k)) {
                // Only SELECT columns and table names are quoted here. WHERE and SET expressions
                // were already formatted by Expression.
                if (k == Keyword.select || Keyword.TABLES.contains(k)) {
                    // surround table names and columns containing whitespace with double quotes; a
                    // select expression with DISTINCT, ALL or an alias is left as it is
                    if (!(k == Keyword.select && token.matches("(?i)(DISTINCT|ALL)\\s.*|.*\\sAS\\s.*")))
                        token = token.replaceAll("([^.]+ [^.]+)", "\"$1\"");

                    // quote names that are reserved keywords
                    if (KEYWORDS.contains(token.toUpperCase(Locale.US))) token = "\"" + token + "\"";
                }
                sb.append(token);
                sb.append(separator);
            }
            sb.delete(sb.length() - separator.length(), sb.length());
        }
    }

    /**
     * This method should always be used to generate an SQL statement to be used
     * put into a String. If the statement was modified, it is re-generated from
     * the tokens; otherwise the original statement is returned.
     *
     * @return the SQL statement
     */
    @Override
    public String toString() {

        // Until something is marked modified, the original text is returned as given, which is
        // null for statements built without one.
        if (!mMarkedAsModified) return mOriginSQL;

        // SQL TOKEN
        StringBuilder sb = new StringBuilder();

        // getMode may add SELECT * first. Modes without a case generate nothing and fall back to
        // origin below.
        switch (getMode()) {
            case insertInto:
                appendToken(sb, Keyword.insertInto, " ");
                appendToken(sb, Keyword.values, " ");
                break;

            case delete:
                appendToken(sb, Keyword.delete);
                appendToken(sb, Keyword.from, ", ");
                appendToken(sb, Keyword.where, " AND ");
                break;

            case update:
                appendToken(sb, Keyword.update, ", ");
                appendToken(sb, Keyword.set, ", ");
                appendToken(sb, Keyword.where, " AND ");
                break;

            case select:
                appendToken(sb, Keyword.select, ", ");
                appendToken(sb, Keyword.from, ", ");
                appendToken(sb, Keyword.where, " AND ");
                appendToken(sb, Keyword.groupBy, ", ");
                appendToken(sb, Keyword.having, ", ");
                appendToken(sb, Keyword.orderBy, ", ");
                break;
        }

        // fall back to the original SQL statement if nothing was generated
        String editedSQL = sb.toString();
        if (mOriginSQL != null && editedSQL.trim().length() == 0)
            editedSQL = mOriginSQL;

        return editedSQL;
    }

    private static final String REGEX_SELECT_VALUE = "('(.*?)')|(\\b(\\d+)\\s*$)";
    private static final String REGEX_SELECT_VALUE_LIKE = "('%?(.*?)%?')|(\\b(\\d+)\\s*$)";
    public static final String SUFFIX_ASC = " ASC";
    public static final String SUFFIX_DESC = " DESC";
    private int mEditStart = -1;
    private int mEditEnd = -1;

    /**
     * Sets the current selection in the EditText to the range from mEditStart
     * to mEditEnd.
     *
     * @return true if the selection was set
     */
    public boolean setSelection(EditText et) {
        // -1 means no edit position was computed. Positions are set only while toString generates
        // a statement containing the edit token.
        if (mEditStart > -1 && mEditEnd > -1) {
            et.setSelection(mEditStart, mEditEnd);
            return true;
        } else
            return false;
    }
}
