/*
 * Binds timeline rows, where each item is a String array whose first two entries are the upper and
 * lower text. The connector lines are hidden at the ends of the list.
 */
package org.melneren.dahongren.widgets;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.melneren.dahongren.R;

public class RecordAdapter extends ListAdapter<String[]> {
	private static class ViewHolder {
		TextView txtUpper, txtLower;
		View lineUpper;
		View lineLower;
	}

	private LayoutInflater inflater;
	private boolean beContinue;

	public RecordAdapter(LayoutInflater inflater) {
		this.inflater = inflater;
		beContinue = true;
	}

	public void setContinue(boolean c) {
		beContinue = c;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder;
		if (view == null) {
			view = inflater.inflate(R.layout.layout_record_item, parent, false);
			holder = new ViewHolder();
			view.setTag(holder);
			holder.txtUpper = (TextView) view.findViewById(R.id.txt_upper);
			holder.txtLower = (TextView) view.findViewById(R.id.txt_lower);
			holder.lineUpper = view.findViewById(R.id.view_upper_line);
			holder.lineLower = view.findViewById(R.id.view_lower_line);
		} else
			holder = (ViewHolder) view.getTag();

		String[] txt = getItem(position);
		holder.txtUpper.setText(txt[0]);
		holder.txtLower.setText(txt[1]);
		// INVISIBLE keeps the line's space so the texts stay aligned; the first row has no upper
		// line.
		holder.lineUpper.setVisibility(position == 0 ? View.INVISIBLE
				: View.VISIBLE);

		// The last row keeps its lower line while beContinue is true. setContinue does not notify
		// the list, so callers must refresh it.
		if (position == (getCount() - 1) && !beContinue)
			holder.lineLower.setVisibility(View.INVISIBLE);
		else
			holder.lineLower.setVisibility(View.VISIBLE);
		return view;
	}
}
