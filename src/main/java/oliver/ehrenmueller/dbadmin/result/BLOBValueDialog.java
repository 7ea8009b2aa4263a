/*
 * Offers, for a BLOB cell, viewing it as an image, saving it to a file, and filtering on null or
 * not null. Its own two options are added first, so they take indices 0 and 1 and arrive in
 * onClick(int). The two conditions land at 2 and 3 and are handled by the base class. Saving goes
 * through SaveFileDialog, which calls back onFileSave with the chosen file.
 */
package oliver.ehrenmueller.dbadmin.result;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import oliver.ehrenmueller.dbadmin.R;
import oliver.ehrenmueller.dbadmin.sql.Condition;
import oliver.ehrenmueller.dbadmin.utils.SaveFileDialog;

/**
 * Handles BLOB column value clicks.
 */
public class BLOBValueDialog extends AbstractValueDialog implements SaveFileDialog.OnFileSaveListener {

    private static final String TAG = BLOBValueDialog.class.getSimpleName();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // These must come before add(...), which maps conditions to the next free indices.
        mOptions.add(getString(R.string.button_view_as_image));
        mOptions.add(getString(R.string.button_save_to_file));
        add(Condition.isnull, Condition.isnotnull);
        return createDialog();
    }

    /**
     * Indices according to {@link #mOptions}.
     *
     * @param which
     */
    @Override
    public void onClick(int which) {
        switch (which) {
            case 0:
                try {
                    ImageView imageView = new ImageView(getActivity());
                    // Reads the cell from the cursor's current row; a null value fails on
                    // blob.length and is caught below as not an image.
                    byte[] blob = mFragment.getCursor().getBlob(mColumnIndex);
                    Bitmap bitmap = BitmapFactory.decodeByteArray(blob, 0, blob.length);
                    // decodeByteArray returns null for bytes it cannot decode; the toast is shown,
                    // but the dialog still opens with an empty image view.
                    if (bitmap == null) {
                        Toast.makeText(getActivity(), R.string.msg_no_image, Toast.LENGTH_LONG).show();
                    }
                    imageView.setImageBitmap(bitmap);

                    // Use the Builder class for convenient dialog construction
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(mFragment.getCursor().getColumnName(mColumnIndex));
                    builder.setView(imageView);

                    // Create the AlertDialog object and show it
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                } catch (Exception error) {
                    Toast.makeText(getActivity(), R.string.msg_no_image, Toast.LENGTH_LONG).show();
                }
                break;

            case 1:
                SaveFileDialog saveFileDialog = new SaveFileDialog();
                saveFileDialog.setOnFileSaveListener(this);
                saveFileDialog.show(getFragmentManager(), SaveFileDialog.DIALOG_TAG);
                break;
        }
    }

    /**
     * Reads the cell bytes from the cursor again and writes them into the chosen file, replacing
     * its contents. A toast reports success or the IOException message.
     */
    @Override
    public void onFileSave(Context context, File name) {
        // actual saving to the filesystem
        byte[] bytes = mFragment.getCursor().getBlob(mColumnIndex);
        try {
            FileOutputStream output = new FileOutputStream(name);
            output.write(bytes);
            output.close();
            Toast.makeText(context, context.getString(R.string.msg_save_file_ok, name), Toast.LENGTH_LONG).show();
        } catch (IOException error) {
            Log.w(TAG, error);
            Toast.makeText(
                    context,
                    context.getString(R.string.msg_save_file_failed, name, error.getLocalizedMessage()),
                    Toast.LENGTH_LONG).show();
        }
    }
}
