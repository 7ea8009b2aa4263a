/*
 * Builds the WHERE part of an UPDATE that writes one cell's value, letting the user tick
 * conditions taken from the selected row. onCreate collects candidate conditions from any WHERE
 * clause of a current UPDATE statement, and one condition per column built from the name and value
 * in the result cursor's current row. It preselects some of them and may finish the update at once
 * without showing a choice. updateSQL then sets the column to the kept value, replaces the WHERE
 * conditions with the ticked ones in list order, and broadcasts the statement to run.
 */
package oliver.ehrenmueller.dbadmin.result;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.SparseBooleanArray;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import oliver.ehrenmueller.dbadmin.DatabaseActivity;
import oliver.ehrenmueller.dbadmin.R;
import oliver.ehrenmueller.dbadmin.sql.Keyword;
import oliver.ehrenmueller.dbadmin.sql.SQL;
import oliver.ehrenmueller.dbadmin.utils.SQLUtils;

public class UpdateValueDialog extends DialogFragment implements DialogInterface.OnClickListener, DialogInterface.OnMultiChoiceClickListener {


    int mColumnIndex;
    private SQLResultFragment mFragment;
    /**
     * Ticked state keyed by index into mTokens; onCreateDialog treats missing keys as unticked.
     */
    SparseBooleanArray mSelectedTokens;
    List<String> mTokens;
    String mValue;

    void init(AbstractValueDialog dialog) {

        mFragment = dialog.mFragment;
        mColumnIndex = dialog.mColumnIndex;
        mValue = dialog.mValue;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mTokens = new ArrayList<String>();
        Cursor cursor = mFragment.getCursor();
        // Conditions of an UPDATE already under edit come first, so their indices run from 0 to
        // countSelected-1.
        SQL sql = mFragment.getDatabaseActivity().getSQL(false);
        if (sql.getMode() == Keyword.update) {
            mTokens.addAll(sql.getTokens(Keyword.where));
        }
        // countSelected is the number of existing conditions; count drops by one for each of them
        // that the current row reproduces.
        int countSelected = mTokens.size();
        int count = countSelected;
        mSelectedTokens = new SparseBooleanArray(mTokens.size());
        int i;
        boolean skipped = false;

        for (i = 0; i < cursor.getColumnCount(); i++) {

            String value = SQLUtils.getViewValue(cursor, i);
            // Values longer than the 1000 character limit get no condition; the toast below may
            // report this.
            if (value.length() > StringValueDialog.TEXT_MAX_LENGTH) {
                skipped = true;
            } else {
                String token = sql.add().column(cursor.getColumnName(i)).value(value).toString();
                if (mTokens.contains(token)) {
                    mSelectedTokens.put(mTokens.indexOf(token), true);
                    count--;
                } else {
                    mTokens.add(token);
                }
            }
        }

        // Every existing condition reappeared from the row's columns. For example, if WHERE holds
        // two tokens and both are rebuilt from the row, the update runs with them and no dialog is
        // shown.
        if (countSelected > 0 && count == 0) {
            updateSQL();
            dismiss();
        } else {

            for (i = 0; i < countSelected; i++) {
                mSelectedTokens.put(i, true);
            }

            // Without existing conditions, every condition whose text starts with the word _id is
            // ticked; if that gives exactly one tick, the update runs directly.
            if (countSelected <= 0) {

                for (i = 0; i < mTokens.size(); i++) {
                    if (mTokens.get(i).matches("_id\\b.*")) {
                        mSelectedTokens.put(i, true);
                    }
                }

                if (mSelectedTokens.size() == 1 && mTokens.get(mSelectedTokens.keyAt(0)).matches("_id\\b.*")) {
                    updateSQL();
                    dismiss();
                } else if (skipped) {
                    Toast.makeText(getActivity(), R.string.msg_large_values_skipped, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.title_update_rows_where);

        boolean[] array = new boolean[mTokens.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = mSelectedTokens.get(i, false);
        }

        builder.setMultiChoiceItems(mTokens.toArray(new String[mTokens.size()]), array, UpdateValueDialog.this);

        builder.setPositiveButton(android.R.string.ok, this);
        builder.setNegativeButton(android.R.string.cancel, this);

        return builder.create();
    }


    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        switch (which) {

            case AlertDialog.BUTTON_POSITIVE:
                // Only OK runs the update; cancel just closes.
                updateSQL();
                break;

            case AlertDialog.BUTTON_NEUTRAL:
                break;

            case AlertDialog.BUTTON_NEGATIVE:
                break;
        }
    }

    private void updateSQL() {
        SQL sql = mFragment.getDatabaseActivity().getSQL(false);
        List<String> tables = sql.getTables();

        // Falls back to the tables of this result's own SQL when the current statement names none.
        if (tables.isEmpty()) {
            sql = new SQL(mFragment.getArguments().getString(SQLResultFragment.ARG_SQL));
            tables = sql.getTables();
        }

        if (tables.isEmpty()) {
            // No table could be found, so an empty statement is broadcast instead of an UPDATE.
            getActivity().sendBroadcast(DatabaseActivity.getRunQueryIntent(new SQL(null), true));
        } else {
            String table = tables.get(0);
            String column = mFragment.getCursor().getColumnName(mColumnIndex);
            // A qualified name splits into table and column; for example, orders.total gives table
            // orders and column total. The table part is used only when a new UPDATE is built
            // below.
            if (column.contains(".")) {
                String[] array = column.split("\\.");
                table = array[0];
                column = array[1];
            }
            if (sql.getMode() != Keyword.update) {
                sql = new SQL(Keyword.update, table);
            }

            sql.add().keyword(Keyword.set).column(column).value(mValue).editValue().create();
            // Earlier WHERE conditions are replaced, not merged; only ticked tokens are added
            // back, in list order.
            sql.getTokens(Keyword.where).clear();
            for (int i = 0; i < mTokens.size(); i++) {
                if (mSelectedTokens.get(i)) {
                    sql.getTokens(Keyword.where).add(mTokens.get(i));
                }
            }
            getActivity().sendBroadcast(DatabaseActivity.getRunQueryIntent(sql, true));
        }
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which, boolean isChecked) {
        // which is the item index in mTokens, matching the keys set in onCreate.
        mSelectedTokens.put(which, isChecked);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismisses on every pause; init is the only source of mFragment, and the fields are not
        // saved in the bundle.
        dismiss();
    }

}
