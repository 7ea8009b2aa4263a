/*
 * Draws a page of query results as a text table, the entry at index 0 being a bold, upper-cased
 * header row. onMeasure sizes each column to its widest ellipsized cell and stores the widths that
 * onDraw and determineCell read, so data must arrive through show() before layout. Row height
 * follows text size and padding, and the number of data rows that fit on a page is derived from
 * it. Taps are mapped to a cell and reported as a result-set position and a column index.
 */
package oliver.ehrenmueller.dbadmin.result;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.Locale;

import oliver.ehrenmueller.dbadmin.utils.SQLUtils;

public class CursorTableView extends View {
	private static final String TAG = CursorTableView.class.getSimpleName();

	/**
	 * Pixel limit for a cell's text; longer text is cut with an ellipsis.
	 */
	public static final int MAX_CELL_WIDTH = 1_500;

	/**
	 * Ordered by key: key 0 holds column names, other keys are cursor position plus one.
	 */
	private SparseArray<String[]> mData;
	private int mMaxRowsPerPage;

	/**
	 * Space on each side of the text; it stays zero until setTextSize runs.
	 */
	private float mCellPadding;
	private float[] mColumnWidths;
	private float mTextHeight;
	private float mRowHeight;
	private TextPaint mTextPaint;
	private Rect mRect = new Rect();
	/**
	 * Per-column colour overrides, read on every draw; columns without an entry use mDefaultColor.
	 */
	private SparseIntArray mColumnColors = new SparseIntArray();
	private int mDefaultColor;

	// listener
	private CursorTableListener mListener;

	public interface CursorTableListener {
		void onSizeChanged();

		void onValueSelected(int rowInResultSet, int column);
	}

	public CursorTableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		// In the layout editor there are no preferences or data, so the view uses sample rows and
		// a fixed text size.
		if (isInEditMode()) {
			mDefaultColor = Color.WHITE;
			// dummy data
			mData = new SparseArray<String[]>();
			mData.append(0, new String[] { "eins", "1", "2001-01-01" });
			mData.append(1, new String[] { "zwei", "2", "2002-02-02" });
			mData.append(2, new String[] { "drei", "3", "2003-03-03" });
			mTextPaint.setTextSize(50);
		} else {
			final SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(getContext());
			// The stored size is applied in raw pixels here, whereas setTextSize converts from sp.
			mTextPaint.setTextSize(pref.getFloat(SQLResultFragment.PREF_TEXTSIZE, 14));
			mDefaultColor = context.getResources().getColor(android.R.color.primary_text_dark);
		}
	}

	public void setListener(CursorTableListener listener) {
		mListener = listener;
	}

	private void calculateMaxRowsPerPage(int height) {
		// A sample string's height sets the row height, and one row is kept for the header: height
		// 500 and row height 25 give 19 rows.
		mTextPaint.getTextBounds("test", 0, 4, mRect);
		mTextHeight = mRect.height();
		mRowHeight = mTextHeight + 2 * mCellPadding;
		int maxRows = (int) (height / mRowHeight) - 1;

		// Layout is requested only on a change, so the call from onMeasure does not request layout
		// on every pass.
		if (maxRows != mMaxRowsPerPage) {
			Log.d(TAG, "calculateMaxRowsPerPage: max-rows=" + mMaxRowsPerPage);
			mMaxRowsPerPage = maxRows;

			// invalidate view
			requestLayout();
			invalidate();
		}
	}

	// PUBLIC INTERFACE

	public int getMaxRowsPerPage() {
		return mMaxRowsPerPage;
	}

	/**
	 * Builds a fresh paint. Padding is a fifth of the text size, so 14 sp gives 2.8 sp, and the
	 * page size is then recomputed for the current height.
	 */
	public void setTextSize(float textSize) {
		TextPaint p = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		p.setColor(Color.WHITE);
		p.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
				textSize, getResources().getDisplayMetrics()));
		mTextPaint = p;
		mCellPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
				textSize / 5f, getResources().getDisplayMetrics());
		calculateMaxRowsPerPage(getHeight());
	}

	/**
	 * New data changes the column widths, so the view is measured again before drawing.
	 */
	public void show(SparseArray<String[]> data) {
		mData = data;
		requestLayout();
		invalidate();
	}

	/**
	 * Called once the size of the view is known and once again whenever it
	 * changes.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		Log.d(TAG, "w=" + w + ", h=" + h);
		// The page size is recomputed before the listener is told, so it sees the new value.
		calculateMaxRowsPerPage(h);

		if (mListener != null) {
			mListener.onSizeChanged();
		}
	}

	/**
	 * Called on layout setup and when data changes.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int height = MeasureSpec.getSize(heightMeasureSpec);
		calculateMaxRowsPerPage(height);

		// With no data the view takes no space.
		if (mData == null || mData.size() == 0) {
			setMeasuredDimension(0, 0);
		} else {
			float hSize = 0;
			hSize += mCellPadding;

			// Each column is as wide as its widest cell plus padding on both sides. The view's
			// width is the sum of the columns, because the padding added before the loop is taken
			// off after it, and its height comes from the parent.
			mColumnWidths = new float[mData.get(0).length];
			for (int columnIndex = 0; columnIndex < mColumnWidths.length; columnIndex++) {
				int rowIndex = 0;
				// The header is measured bold and upper-cased, just as it is drawn.
				mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
				String value = getEllipsizedText(rowIndex, columnIndex, true);
				mTextPaint.getTextBounds(value, 0, value.length(), mRect);
				int max = mRect.width();

				mTextPaint.setTypeface(Typeface.DEFAULT);
				for (rowIndex = 1; rowIndex < mData.size(); rowIndex++) {
					value = getEllipsizedText(rowIndex, columnIndex, false);

					mTextPaint.getTextBounds(value, 0, value.length(), mRect);
					max = Math.max(max, mRect.width());
				}
				mColumnWidths[columnIndex] = max + 2 * mCellPadding;
				hSize += mColumnWidths[columnIndex];
			}
			hSize -= mCellPadding;

			setMeasuredDimension((int) hSize, height);
		}
	}

	/**
	 * Besides returning the text, this sets the paint's colour and alpha for the cell, so it must
	 * be called right before that cell is measured or drawn. Error markers are red, and empty or
	 * NULL markers are half transparent.
	 */
	private String getEllipsizedText(int rowIndex, int columnIndex, boolean upperCase) {
		// set cell text color
		String value = mData.valueAt(rowIndex)[columnIndex];
		mTextPaint.setColor(value.equals(SQLUtils.VALUE_ERROR)
				? Color.RED
				: mColumnColors.get(columnIndex, mDefaultColor));
		mTextPaint.setAlpha(value.equals(SQLUtils.VALUE_EMPTY)
			|| value.equals(SQLUtils.VALUE_NULL)
			? 128
			: 255);

		// ellipsize long texts
		if (upperCase){
			value = value.toUpperCase(Locale.getDefault());
		}
		// Truncation measures with the current paint, so the typeface must already be set.
		value = TextUtils.ellipsize(value,
				mTextPaint, MAX_CELL_WIDTH, TextUtils.TruncateAt.END).toString();
		return value;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// *** draw column headers, first row
		float left = mCellPadding;
		int rowIndex = 0;

		// paint header font
		mTextPaint.setColor(mDefaultColor);
		mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);

		// draw header cells
		float top = mRowHeight;
		// drawText takes the baseline as y, so the header row ends one row height down.
		for (int columnIndex = 0; columnIndex < mData.valueAt(rowIndex).length; columnIndex++) {

			String value = getEllipsizedText(rowIndex, columnIndex, true);

			canvas.drawText(value, left, top, mTextPaint);
			left += mColumnWidths[columnIndex];
		}

		// standard font for following rows
		mTextPaint.setTypeface(Typeface.DEFAULT);

		// draw data rows
		for (rowIndex = 1; rowIndex < mData.size(); rowIndex++) {
			left = mCellPadding;
			top += mRowHeight;

			// loop over columns columns (drawing the cells)
			for (int columnIndex = 0; columnIndex < mColumnWidths.length; columnIndex++) {

				String value = getEllipsizedText(rowIndex, columnIndex, false);

				canvas.drawText(value, left, top, mTextPaint);
				left += mColumnWidths[columnIndex];
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Accepting the down event is what makes the matching up event arrive.
			return true;
		case MotionEvent.ACTION_UP:
			int[] cell = determineCell(event);

			// notify listener
			if (cell != null && mListener != null){
				// Subtracting one from the key gives the result-set position, so a tap on the
				// header gives -1. On a page starting at 20, the first data row has key 21 and is
				// reported as 20.
				int row = mData.keyAt(cell[0]) - 1;
				mListener.onValueSelected(row, cell[1]);
			}
			return true;
		default:
			return super.onTouchEvent(event);
		}
	}

	/**
	 * @param event
	 * @return null or [row, column]
	 */
	private int[] determineCell(MotionEvent event) {
		// determine column
		float x = event.getX();
		int column = 0;
		// Column widths are subtracted until x lies inside one; a tap right of the last column
		// gives a column equal to the column count.
		while (column < mColumnWidths.length && x >= mColumnWidths[column]) {
			x -= mColumnWidths[column];
			column++;
		}

		// determine row
		int row = (int) (event.getY() / mRowHeight);
		if (row >= 0 && row < mData.size()){
			return new int[]{row, column};
		}
		return null;
	}

	/**
	 * The live array is returned, so changes made by callers show on the next draw.
	 */
	public SparseIntArray getColumnColors() {
		return mColumnColors;
	}

}
