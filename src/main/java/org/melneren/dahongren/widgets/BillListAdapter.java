/*
 * Binds bill records to list rows, reusing the four text views of each row through a TextView
 * array kept in the view tag.
 */
package org.melneren.dahongren.widgets;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.DecimalFormat;

import org.melneren.dahongren.BillInfo;
import org.melneren.dahongren.R;

public class BillListAdapter extends ListAdapter<BillInfo> {

	private LayoutInflater inf;
	private int type = 1;

	public BillListAdapter(LayoutInflater inflater) {
		inf = inflater;
	}

	public void setType(int type) {
		this.type = type;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView[] holder;
		if (convertView == null) {
			convertView = inf.inflate(R.layout.layout_bill_item, parent, false);
			holder = new TextView[] {
					(TextView) convertView.findViewById(R.id.txt_bill_time),
					(TextView) convertView.findViewById(R.id.txt_bill_state),
					(TextView) convertView.findViewById(R.id.txt_bill_value),
					(TextView) convertView.findViewById(R.id.txt_bill_type) };
			convertView.setTag(holder);
		} else
			holder = (TextView[]) convertView.getTag();

		BillInfo bill = getItem(position);
		DecimalFormat df;
		// State picks which timestamp and status text appear. State 1 uses CreateTime with the
		// checking text. State 2 uses over_time with a grant status: 0 in progress, 1 success,
		// anything else failure. State 3 uses OkTime with the check-failed text.
		switch (bill.State) {
		case 1:
			holder[0].setText(bill.CreateTime);
			holder[1].setText(R.string.state_checking);
			break;
		case 2:
			holder[0].setText(bill.over_time);
			holder[1].setText(bill.status == 0 ? R.string.state_granting
					: bill.status == 1 ? R.string.state_grant_suc
							: R.string.state_grant_fal);
			break;
		case 3:
			holder[0].setText(bill.OkTime);
			holder[1].setText(R.string.state_check_fal);
		}

		df = new DecimalFormat("0.00");
		// jifen is a numeric string in hundredths; for example "1234" shows as 12.34 followed by
		// 元.
		Float jifen = Float.parseFloat(bill.jifen);
		holder[2].setText(df.format(jifen / 100) + "元");
		// Type 0 shows the status text and a fixed label. Any other type, including the default 1,
		// hides the status and shows the bill's name.
		if (type != 0) {
			holder[1].setVisibility(View.GONE);
			holder[3].setText(bill.name);
		} else {
			holder[1].setVisibility(View.VISIBLE);
			holder[3].setText("提现");
		}
		return convertView;
	}
}
