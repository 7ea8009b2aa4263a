package oliver.ehrenmueller.dbadmin.utils;

/**
 * One entry of the overview or of a table's details, shown by {@link DataSetAdapter}.
 */
public class DataSet {

    Type type;
    String text1;
    String text2;
    /** the column count of a table or view */
    private int arg1;
    /** the backup file of a RESTORE_BACKUP entry */
    private Object object;

    public DataSet(Type type, String text1) {
	this.type = type;
	this.text1 = text1;
    }

    public String getText1() {
	return text1;
    }

    public String getText2() {
	return text2;
    }

    public void setText2(String text2) {
	this.text2 = text2;
    }

    public Type getType() {
	return type;
    }

    public void setType(Type type) {
	this.type = type;
    }

    public int getArg1() {
	return arg1;
    }

    public void setArg1(int arg1) {
	this.arg1 = arg1;
    }

    public Object getObject() {
	return object;
    }

    public void setObject(Object object) {
	this.object = object;
    }
}
