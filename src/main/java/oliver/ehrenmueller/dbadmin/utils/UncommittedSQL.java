/*
 * Holds one pending SQL statement with its mode keyword, text, affected row count and inserted id,
 * and builds summary labels for lists of them. getString counts statements per keyword and labels
 * them with Keyword.expressionLabel. getCountString sums row counts and picks a singular or plural
 * string resource from the two label maps, falling back to the statement label when no rows were
 * counted. Both join their parts with a comma and a space.
 */
package oliver.ehrenmueller.dbadmin.utils;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oliver.ehrenmueller.dbadmin.R;
import oliver.ehrenmueller.dbadmin.sql.Keyword;

public class UncommittedSQL
{
	/**
	 * An anonymous HashMap subclass fills itself in its instance initializer, hence its
	 * serialVersionUID, and is then wrapped read-only.
	 */
	public static final Map<Keyword, Integer> LABELS_COUNT_SINGLE = Collections.unmodifiableMap( new HashMap<Keyword, Integer>()
	{
		private static final long serialVersionUID = 7127726940066903583L;
		{
			put( Keyword.insertInto, R.string.label_commit_info_inserts_single ) ;
			put( Keyword.update, R.string.label_commit_info_updates_single ) ;
			put( Keyword.delete, R.string.label_commit_info_deletes_single ) ;
		}
	}
	) ;
	public static final Map<Keyword, Integer> LABELS_COUNT_PLURAL = Collections.unmodifiableMap( new HashMap<Keyword, Integer>()
	{
		private static final long serialVersionUID = 2046662147139472786L;
		{
			put( Keyword.insertInto, R.string.label_commit_info_inserts_plural ) ;
			put( Keyword.update, R.string.label_commit_info_updates_plural ) ;
			put( Keyword.delete, R.string.label_commit_info_deletes_plural ) ;
		}
	}
	) ;

	public static final String getString( Context context, List<UncommittedSQL> list, Keyword keyword )
	{
		int sqls = 0 ;
		for (UncommittedSQL sql : list)
		{
			// count the sql statements rather than the affected rows
			
			if (sql.getMode() == keyword)
			{
				++sqls ;
			}
		}
		// A keyword with no matching statement yields the empty string, which the list overload
		// filters out.
		return sqls > 0 ? keyword.expressionLabel( sqls ) : "" ;
	}

	public static final String getString( Context context, List<UncommittedSQL> list )
	{
		List<String> result = new ArrayList<String>() ;
		// Output order follows Keyword.MODES, not the order of the list.
		for (Keyword keyword : Keyword.MODES)
		{
			String string = getString( context, list, keyword ) ;
			if (string.length() > 0)
			{
				result.add( string ) ;
			}
		}
		return TextUtils.join( ", ", result ) ;
	}

	public static final String getCountString( Context context, List<UncommittedSQL> list, Keyword ... keywords )
	{
		List<String> result = new ArrayList<String>() ;
		for (Keyword keyword : keywords)
		{
			int count = 0 ;
			int sqls = 0 ;
			for (UncommittedSQL sql : list)
			{
				if (sql.getMode() == keyword)
				{
					count += sql.getCount() ;
					++sqls ;
				}
			}
			// Example: two update statements with counts 3 and 0 sum to 3, giving the plural
			// update label formatted with 3; if both counts were 0, the statement label for 2 is
			// used instead.
			if (count == 1)
			{
				// A keyword reaching the single or plural branch must be one of the three keys in
				// the label maps.
				result.add( context.getString( LABELS_COUNT_SINGLE.get( keyword ) ) ) ;
			}
			else if (count > 1)
			{
				result.add( context.getString( LABELS_COUNT_PLURAL.get( keyword ), count ) ) ;
			}
			else if (sqls > 0)
			{
				result.add( keyword.expressionLabel( sqls ) );
			}
		}
		return TextUtils.join( ", ", result ) ;
	}

	// instance declarations

	private Keyword mode ;
	private String sql ;
	private int count ;
	private long insertedId ;

	public Keyword getMode()
	{
		return mode ;
	}

	public void setMode( Keyword mode )
	{
		this.mode = mode ;
	}

	public String getSql()
	{
		return sql ;
	}

	public void setSql( String sql )
	{
		this.sql = sql ;
	}

	public int getCount()
	{
		return count ;
	}

	public void setCount( int count )
	{
		this.count = count ;
	}

	public long getInsertedId()
	{
		return insertedId ;
	}

	public void setInsertedId( long insertedId )
	{
		this.insertedId = insertedId ;
	}

	/**
	 * Returns a text describing this uncommitted SQL statement. Depending on the rows affected, its text may be
	 * singular or plural.
	 * 
	 * @param context
	 *            The context for looking up the label to describe this uncommitted SQL statement.
	 * @return A text describing this statement.
	 */

	public String toString( Context context )
	{
		// Same choice as getCountString for one statement: a count of 1 or more picks a row label,
		// and anything else labels one statement.
		return count == 1 ? context.getString( LABELS_COUNT_SINGLE.get( mode ) ) : 
			count > 1 ? context.getString( LABELS_COUNT_PLURAL.get( mode ), count ) :
		mode.expressionLabel( 1 ) ;
		
	}
}
