package oliver.ehrenmueller.dbadmin.result;

/**
 * Values in a column (can) need a specific format, e.g. timestamp might be better
 * presented as a date.
 */
enum ColumnFormat {Default, Date}
