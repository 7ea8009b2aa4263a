package oliver.ehrenmueller.dbadmin.result;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

import oliver.ehrenmueller.dbadmin.DatabaseActivity;
import oliver.ehrenmueller.dbadmin.sql.Condition;
import oliver.ehrenmueller.dbadmin.sql.SQL;

/**
 * Main functionality for the dialogs if you long-press on a table cell.
 * You need to specify:
 * <ul>
 * <li>condition(s) / possible SQL WHERE clauses to choose among,</li>
 * <li>handle the clicked item maybe specific to the column type.</li>
 * </ul>
 *
 * @see BLOBValueDialog
 */
abstract class AbstractValueDialog extends DialogFragment implements DialogInterface.OnClickListener {

    public static final String BACKSTACK = "VALUE_DIALOG";

    /**
     * For the filter conditions which work with the column and the selected cell.
     */
    int mColumnIndex;

    /**
     * The value of the cell.
     */
    String mValue = null;

    /**
     * Maps from index of the options list in {@link #mOptions} to the condition as which to
     * filter on.
     */
    SparseArray<Condition> mConditions = new SparseArray<Condition>();

    /**
     * The options for which the user might want to write a filter condition.
     * This is used for the dialog view itself and maps from the list index
     * (see the indices used in {@link #onClick(int)}) to the strings describing the action.
     */
    List<String> mOptions = new ArrayList<String>();

    /**
     * Must be set before the dialog is built or clicked, because both read its cursor.
     */
    SQLResultFragment mFragment;


    /**
     * Dismiss the dialog as soon as the fragment is paused, so it doesn't stay stacked
     * over other views.
     */
    @Override
    public void onPause() {
        super.onPause();
        dismiss();
    }

    /**
     * Override this to handle your custom click types (above filter conditions) in your subclass.
     *
     * @param index the index of the item in the options list (you added to the list in the
     *              subclass), not the one of a (system) filter condition.
     */
    protected void onClick(int index) {
    }

    /**
     * Triggered when the user clicked on the filter (condition) options.
     *
     * @param dialog
     * @param index  the index of the clicked item (position in the options list starting with
     *               0), to distinguish normal filter conditions from the ones you add to handle
     *               column / type specific conditions.
     */
    @Override
    public final void onClick(DialogInterface dialog, int index) {
        // Options a subclass added itself have no entry in mConditions and go to onClick(int).
        Condition condition = mConditions.get(index);
        if (condition == null) {
            // if we didn't know it as a condition, it must be something else
            onClick(index);
        } else {
            // The condition is added to the activity's current SQL, using the column name and the
            // cell value.
            SQL sql = mFragment.getDatabaseActivity().getSQL(false);
            sql.add().column(mFragment.getCursor().getColumnName(mColumnIndex)).
                    condition(condition).value(mValue).create();
            // re-execute the query
            // Needs the dialog still attached, since getActivity() is used directly.
            getActivity().sendBroadcast(DatabaseActivity.getRunQueryIntent(sql, true));
        }
    }

    /**
     * Prepare / fill the dialog with default values (filter conditions), so
     * callers only need to add their options using {@link #add(Condition...)}.
     *
     * @return the dialog
     */
    protected AlertDialog createDialog() {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(mFragment.getCursor().getColumnName(mColumnIndex));
        // The position of each item in mOptions is the index later passed to onClick.
        builder.setItems(mOptions.toArray(new String[mOptions.size()]), this);
        return builder.create();
    }

    /**
     * Add the options (with the labels from the Condition enum). You might override
     * {@link #clipValue(String)} before where you have more information about what the content
     * type looks like (e.g. to indicate that only the start of the BLOB content is shown).
     *
     * @param conditions
     */
    protected void add(Condition... conditions) {
        for (Condition condition : conditions) {
            // don't use index of array as it might have holes
            mConditions.put(mOptions.size(), condition);
            // The label text takes the clipped cell value as a format argument.
            mOptions.add(getString(condition.getValueTextId(), clipValue(mValue)));
        }
    }

    /**
     * Shorten long String values if you show it in the options button.
     *
     * @param str
     * @return inline representation / short form of the String
     */
    protected String clipValue(String str) {
        // A 20-character value shows as its first 18 characters plus an ellipsis. An empty value
        // shows as '' so it stays visible, and null passes through unchanged.
        return str == null ? null :
                str.length() > 18 ? str.substring(0, 18) + "\u2026" :
                        str.length() == 0 ? "''" :
                                str;
    }
}
