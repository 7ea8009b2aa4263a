/*
 * Pairs each constant with an icon and a background drawable resource id. It also splits tags
 * shaped like {KIND}name into a constant and a name.
 */
package oliver.ehrenmueller.dbadmin.utils;

import oliver.ehrenmueller.dbadmin.R;

public enum Type
{
	TABLE( R.drawable.ic_action_database, R.drawable.bg_content_cell_blue ),
	TABLE_ERROR( R.drawable.ic_action_warning, R.drawable.bg_content_cell_blue ),
	VIEW( R.drawable.ic_action_show, R.drawable.bg_content_cell_green ),
	VIEW_ERROR( R.drawable.ic_action_warning, R.drawable.bg_content_cell_green ),
	INDEXES( R.drawable.ic_action_sort_1, R.drawable.bg_content_cell_yellow ),
	TRIGGERS( R.drawable.ic_action_wizard, R.drawable.bg_content_cell_red ),
	/**
	 * Some constants pass 0 for one of the two ids.
	 */
	OPTIONS( R.drawable.ic_action_gear, 0 ),
	COLUMN( 0, R.drawable.bg_content_cell_blue ),
	COLUMN_PRIMARY_KEY( R.drawable.ic_action_key, R.drawable.bg_content_cell_yellow ),
	COLUMN_BLOB( 0, R.drawable.bg_content_cell_red ),
	SCAN( R.drawable.ic_action_search, 0 ),

	RESTORE_BACKUP( R.drawable.ic_action_import, R.drawable.bg_content_cell_grey ),
	RESTORE( R.drawable.ic_action_import, 0 ),
	EXPORT( R.drawable.ic_action_export, 0 ),
	DELETE( R.drawable.ic_action_trash, 0 ),
	;

	int iconId ;
	int backgroundId ;

	static Type fromTag( Object tag )
	{
		// Keeps the text inside the braces, e.g. {TABLE}users gives TABLE; text that is not a
		// constant name makes valueOf throw IllegalArgumentException.
		return Type.valueOf( tag.toString().replaceAll( "\\{(.*)\\}.*", "$1" ) ) ;
	}

	static String getName( Object tag )
	{
		// Drops everything up to the last closing brace, so {TABLE}users gives users.
		return tag.toString().replaceAll( ".*\\}"  , "" ) ;
	}

	Type( int iconId, int backgroundId )
	{
		this.iconId = iconId ;
		this.backgroundId = backgroundId ;
	}

	public int getIconId()
	{
		return iconId ;
	}

	public int getBackgroundId()
	{
		return backgroundId ;
	}
}
