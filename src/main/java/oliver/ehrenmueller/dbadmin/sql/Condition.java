package oliver.ehrenmueller.dbadmin.sql;

import oliver.ehrenmueller.dbadmin.R;

/**
 * Operators that can be used in WHERE conditions.
 */
public enum Condition {

	/** Normal case. */
	equals(" = ", R.string.whereValueEquals, R.string.whereColumnEquals),

	/** Inverted case. */
	equalsNot(" <> ", R.string.whereValueEqualsNot, R.string.whereColumnEqualsNot),

	/** Fuzzy comparison. */
	like(" LIKE ", R.string.whereValueLike, R.string.whereColumnLike),

	/** Grater comparison. */
	greater(" >= ", R.string.whereValueGreater, R.string.whereColumnGreater),

	/** Lower comparison. */
	lower(" <= ", R.string.whereValueLower, R.string.whereColumnLower),

	/** Nullity is tested. */
	isnull(" is null", R.string.whereValueIsNull, R.string.whereColumnIsNull), isnotnull(
			" is not null", R.string.whereValueIsNotNull, R.string.whereColumnIsNotNull);

	/**
	 * The operator includes its surrounding spaces, so it can be placed directly between two
	 * operands. The null tests carry only a leading space and take no right operand. greater and
	 * lower are inclusive (>=, <=).
	 */
	private String operator;
	private int valueTextId;
	private int columnTextId;

	Condition(String operator, int valueTextId, int columnTextId) {
		this.operator = operator;
		this.valueTextId = valueTextId;
		this.columnTextId = columnTextId;
	}

	/**
	 * @return Text resource ID of the description for value comparison.
	 */
	public int getValueTextId() {
		return valueTextId;
	}

	/**
	 * @return Text resource ID of the description for column comparison.
	 */
	public int getColumnTextId() {
		return columnTextId;
	}

	/**
	 * Getter.
	 * 
	 * @return Operator value or comparison.
	 */
	public String getOperator() {
		return operator;
	}
}
