/*
 * Names the five SQLite storage classes, from NULL through BLOB.
 */
package oliver.ehrenmueller.dbadmin.utils;

public enum SQLiteDataType
{
	NULL,
	INTEGER,
	REAL,
	TEXT,
	BLOB,
	; 
}
