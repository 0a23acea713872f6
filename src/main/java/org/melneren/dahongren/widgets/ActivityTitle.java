/*
 * Title bar built in code as a horizontal row of three text views: a left view with a back icon, a
 * centered single-line title that takes the remaining width, and a right view. The XML constructor
 * fills text and icons from styled attributes. onMeasure widens the narrower side view to match
 * the other so the title stays centered. The setters and the click wiring address the children by
 * index 0, 1 and 2, so the child order in init must stay as it is.
 */
package org.melneren.dahongren.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.melneren.dahongren.R;

public class ActivityTitle extends LinearLayout {
	public ActivityTitle(Context context) {
		super(context);
		init(context);
	}

	public ActivityTitle(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);

		TypedArray array = context.obtainStyledAttributes(attrs,
				R.styleable.activity_title);
		// Attribute indexes are positions in the activity_title styleable array: 0 is the title
		// text, 1 the left icon, 2 the right icon, 3 the left text and 4 the right text.
		// Reordering the declared attributes changes which view each one sets.
		int id = array.getResourceId(0, 0);
		if (id != 0) {
			TextView txt = (TextView) getChildAt(1);
			txt.setText(id);
		}
		// The default here is -1 rather than 0, so an attribute that resolves to 0 is still
		// applied and removes the default back icon.
		id = array.getResourceId(1, -1);
		if (id != -1) {
			TextView txt = (TextView) getChildAt(0);
			txt.setCompoundDrawablesWithIntrinsicBounds(id, 0, 0, 0);
		}
		id = array.getResourceId(2, 0);
		if (id != 0) {
			TextView txt = (TextView) getChildAt(2);
			txt.setCompoundDrawablesWithIntrinsicBounds(0, 0, id, 0);
		}
		id = array.getResourceId(3, 0);
		if (id != 0) {
			TextView txt = (TextView) getChildAt(0);
			txt.setText(id);
		}
		id = array.getResourceId(4, 0);
		if (id != 0) {
			TextView txt = (TextView) getChildAt(2);
			txt.setText(id);
		}
		array.recycle();
	}

	private void init(Context context) {
		Resources res = context.getResources();

		this.setId(R.id.activity_title);
		setGravity(Gravity.CENTER_VERTICAL);
		setBackgroundColor(res.getColor(R.color.main_red));
		int ver = res.getDimensionPixelSize(R.dimen.content_ver_space);
		this.setPadding(ver, ver, ver, ver);

		TextView txt = new TextView(context);
		txt.setTextColor(Color.WHITE);
		txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		txt.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_back, 0, 0, 0);
		txt.setGravity(Gravity.BOTTOM);
		txt.setId(R.id.title_left_txt);
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		addView(txt, params);

		TextView txt1 = new TextView(context);
		txt1.setTextColor(Color.WHITE);
		txt1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
		txt1.setSingleLine();
		txt1.setGravity(Gravity.CENTER);
		params = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		params.weight = 1;
		addView(txt1, params);

		TextView txt2 = new TextView(context);
		txt2.setTextColor(Color.WHITE);
		txt2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		txt2.setGravity(Gravity.CENTER);
		txt2.setId(R.id.title_right_txt);
		params = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		addView(txt2, params);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		View left = getChildAt(0);
		View right = getChildAt(2);
		// keep the left and right views equally wide so the title stays centered
		if (left.getMeasuredWidth() > right.getMeasuredWidth()) {
			// The widths go into the layout params after this pass has already measured, so they
			// take effect on the next measure. For example, a left view of 96px and a right view
			// of 40px make the right view 96px wide.
			right.getLayoutParams().width = left.getMeasuredWidth();
		} else if (left.getMeasuredWidth() < right.getMeasuredWidth()) {
			left.getLayoutParams().width = right.getMeasuredWidth();
		}
	}

	public void setTitle(String title) {
		((TextView) getChildAt(1)).setText(title);
	}

	public void setTitle(int title) {
		((TextView) getChildAt(1)).setText(title);
	}

	public void setLeftIcon(int resId) {
		TextView txt = (TextView) getChildAt(0);
		txt.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
	}

	public void showRight(boolean show) {
		// INVISIBLE rather than GONE keeps the right view's width, so hiding it does not shift the
		// title.
		getChildAt(2).setVisibility(show ? View.VISIBLE : View.INVISIBLE);
	}

	public void setRightIcon(int resId) {
		TextView txt = (TextView) getChildAt(2);
		txt.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
	}

	@Override
	public void setOnClickListener(OnClickListener l) {
		// Only the left and right children get the listener, and the bar itself gets none. The
		// handler can tell the two apart by the ids title_left_txt and title_right_txt set in
		// init.
		for (int i = 0; i < getChildCount(); ++i) {
			if (i != 1) {
				getChildAt(i).setOnClickListener(l);
			}
		}
	}

}
