/*
 * Mission list variant that replaces the amount lines with cumulative earnings in a larger font,
 * reusing the parent's row layout and binding. Its items must be MyMission instances.
 */
package org.melneren.dahongren.widgets;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.text.DecimalFormat;

import org.melneren.dahongren.MissionBrief;
import org.melneren.dahongren.MyMission;

public class MyMissionAdapter extends BriefMissionAdapter {
	public MyMissionAdapter(LayoutInflater inf, Context context) {
		super(inf, context);
	}

	@Override
	protected void setTextContent(ViewHolder holder, MissionBrief mission) {
		MyMission m = (MyMission) mission;
		DecimalFormat df = new DecimalFormat("0.00");
		// LeiJiPrice is a numeric string in hundredths; for example "250" shows as 2.50.
		holder.time.setText("累计收益："
				+ df.format(Float.parseFloat(m.LeiJiPrice) / 100));

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);
		// Only freshly inflated rows need the 16sp size; recycled rows already have it.
		if (convertView == null) {
			BriefMissionAdapter.ViewHolder holder = (BriefMissionAdapter.ViewHolder) v
					.getTag();
			holder.time.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		}

		return v;
	}
}
