/*
 * Offers the choices for a tapped text or NULL cell. A NULL value gets IS NULL and IS NOT NULL
 * conditions, while any other value gets an update entry plus comparison conditions. Picking the
 * update entry opens UpdateValueDialog with this dialog's column and value.
 */
package oliver.ehrenmueller.dbadmin.result;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;

import oliver.ehrenmueller.dbadmin.R;
import oliver.ehrenmueller.dbadmin.sql.Condition;

public class StringValueDialog extends AbstractValueDialog {

    public static final int TEXT_MAX_LENGTH = 1000;
    /**
     * Position of the update entry in mOptions; it is 0 unless the value itself is listed first.
     */
    private int mIndexUpdate = 0;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog dialog = null;

        if (mValue == null) {

            add(Condition.isnull, Condition.isnotnull);
            dialog = createDialog();

        } else {

            // The value gets its own leading option only when clipValue changes it. That moves
            // "update" to index 1. Over 1000 characters, only the shown text is shortened; the
            // update dialog receives the whole value.
            if (!mValue.equals(clipValue(mValue)) && !TextUtils.isEmpty(mValue)) {
                String text = mValue;
                if (mValue.length() > TEXT_MAX_LENGTH) {
                    text = mValue.substring(0, TEXT_MAX_LENGTH) + getString(R.string.label_value_length_suffix, mValue.length());
                }
                mOptions.add(text);
                mIndexUpdate = 1;
            }

            mOptions.add(getString(R.string.button_update_value));


            add(Condition.equals, Condition.equalsNot, Condition.like);
            if (!TextUtils.isEmpty(mValue)) {
                // Greater and lower comparisons are offered only for non-empty text.
                add(Condition.greater, Condition.lower);
            }

            dialog = createDialog();
        }

        return dialog;

    }

    @Override
    protected void onClick(int which) {
        // Only the update entry is handled in this method; other positions do nothing here.
        if (which == mIndexUpdate) {
            UpdateValueDialog updateDialog = new UpdateValueDialog();
            updateDialog.init(this);
            updateDialog.show(getFragmentManager(), BACKSTACK);
        }

    }
}
