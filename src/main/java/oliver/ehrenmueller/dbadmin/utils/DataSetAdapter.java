/*
 * Renders DataSet items into item_grid cells, always showing text1, showing text2 only when it is
 * non-empty, and taking the icon and background from the item's type.
 */
package oliver.ehrenmueller.dbadmin.utils;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import oliver.ehrenmueller.dbadmin.R;

public class DataSetAdapter extends ArrayAdapter<DataSet> {

    public DataSetAdapter(Context context, int resource) {
	super(context, resource);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
	// Recycled views are reused as they are, so every field below, including text2's visibility,
	// is set again to clear the previous item's state.
	if (view == null) {
	    LayoutInflater inflater = LayoutInflater.from(getContext());
	    view = inflater.inflate(R.layout.item_grid, parent, false);
	}

	DataSet data = getItem(position);

	TextView textView1 = (TextView) view.findViewById(android.R.id.text1);
	textView1.setText(data.text1);

	TextView textView2 = (TextView) view.findViewById(android.R.id.text2);

	if (!TextUtils.isEmpty(data.text2)) {
	    textView2.setVisibility(View.VISIBLE);
	    textView2.setText(data.text2);
	}
	else {
	    textView2.setVisibility(View.GONE);
	}
	textView2.setCompoundDrawablesWithIntrinsicBounds(0, 0, data.type.iconId, 0);

	view.setBackgroundResource(data.type.backgroundId);

	return view;
    }

}
