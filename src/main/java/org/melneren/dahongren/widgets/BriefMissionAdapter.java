/*
 * Binds mission summaries to list rows with a view holder, loads each logo through Picasso, and on
 * the first row can overlay a highlighted guide tip. Text filling goes through the protected
 * setTextContent hook, so subclasses can replace the amount lines while keeping the logo, status
 * badge and background logic. Money fields are in hundredths and shown with two decimals.
 */
package org.melneren.dahongren.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;

import org.melneren.dahongren.MissionBrief;
import org.melneren.dahongren.R;

public class BriefMissionAdapter extends ListAdapter<MissionBrief> {
	static class ViewHolder {
		TextView name, jifen, time;
		ImageView logo, status;
		View isHot;
	}

	protected LayoutInflater inflater;
	private int logoSize;
	private String shareGetFormat;
	private boolean ismain = false;
	/**
	 * Guide overlay, shown on the first row while ismain is true and closed by closeGuid.
	 */
	private HighLightView hlv;

	public BriefMissionAdapter(LayoutInflater inf, Context context) {
		inflater = inf;
		Resources res = inf.getContext().getResources();
		logoSize = res.getDimensionPixelSize(R.dimen.mession_logo_size);
		shareGetFormat = res.getString(R.string.share_get_format);
		hlv = new HighLightView(context);
	}

	private View.OnClickListener listener;

	public void setListener(View.OnClickListener listener) {
		this.listener = listener;
	}

	public void setShowGuid(boolean b) {
		ismain = b;
	}

	public void closeGuid() {
		ismain = false;
		hlv.closeHLV();
	}

	protected void setTextContent(ViewHolder holder, MissionBrief mission) {
		DecimalFormat df = new DecimalFormat("0.00");
		// Amounts are divided by 100; for example SharePriceMax 1500 shows as 15.00.
		String price = df.format(mission.SharePriceMax / 100f);
		String clickPrice = df.format(mission.ClickPrice / 100f);
		String remain = df.format(mission.RemainingPrice / 100f);
		holder.jifen.setText(String.format("分享最多可获得%s元红包\n朋友圈点击%s元/次",
				price, clickPrice));

		holder.time.setText(String.format("奖金池剩余 ￥%s", remain));
		SpannableStringBuilder style = new SpannableStringBuilder(
				holder.time.getText().toString());
		ForegroundColorSpan red = new ForegroundColorSpan(0xffff0000);
		// The prefix before the amount is six characters long, so the span from 6 to 7 plus the
		// amount length colours the currency sign and the amount. For example, remain "12.50"
		// colours characters 6 to 11. Any change to the format text above must move these indexes
		// too.
		style.setSpan(red, 6, 7 + (remain.length()), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);// 设置指定位置的文字颜色
		holder.time.setText(style);
	}

	/**
	 * Linear scan that returns the first mission with the given TaskId, or null when none matches.
	 */
	public MissionBrief findMissionById(int id) {
		if (data == null)
			return null;
		for (MissionBrief m : data) {
			if (m.TaskId == id)
				return m;
		}
		return null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.layout_mission_hot, parent,
					false);
			holder = new ViewHolder();
			convertView.setTag(holder);
			holder.isHot = convertView.findViewById(R.id.img_is_hot);
			holder.logo = (ImageView) convertView
					.findViewById(R.id.img_mission_logo);
			holder.name = (TextView) convertView
					.findViewById(R.id.txt_mission_name);
			holder.jifen = (TextView) convertView
					.findViewById(R.id.txt_mission_jifen);
			holder.time = (TextView) convertView
					.findViewById(R.id.txt_mission_time);
			holder.status = (ImageView) convertView
					.findViewById(R.id.img_mission_status);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		MissionBrief mission = getItem(position);
		holder.name.setText(mission.Name);
		holder.isHot.setVisibility(mission.IsHot == 1 ? View.VISIBLE
				: View.GONE);
		// Picasso cancels the earlier request for a reused ImageView, so a recycled row does not
		// receive the previous mission's logo. The placeholder shows until the resized,
		// centre-cropped image arrives.
		Picasso.with(inflater.getContext()).load(mission.ImgUrl)
				.resize(logoSize, logoSize).centerCrop()
				.placeholder(R.drawable.img_logo_default).into(holder.logo);

		// Joined takes precedence over finished: a mission with both flags shows the joined badge.
		if (mission.IsCanYu == 1) {
			holder.status.setVisibility(View.VISIBLE);
			holder.status.setImageResource(R.drawable.img_joined);
		} else if (mission.IsOver == 1) {
			holder.status.setVisibility(View.VISIBLE);
			holder.status.setImageResource(R.drawable.img_no_more);
		} else {
			holder.status.setVisibility(View.GONE);
		}

		convertView
				.setBackgroundResource(mission.IsOver == 1 ? R.drawable.mission_dark_item_bg
						: R.drawable.mission_item_bg);
		setTextContent(holder, mission);
		//首页
		if (ismain & position == 0) {
			// getView can run for position 0 many times, so the tip is requested again on each
			// bind until closeGuid clears ismain.
			hlv.showTipForView(convertView, "", listener,
					R.drawable.img_top_mession);
		}

		return convertView;
	}
}
