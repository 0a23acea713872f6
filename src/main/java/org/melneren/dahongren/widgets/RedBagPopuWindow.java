/*
 * Full-screen popup over a translucent dark background that shows a mission name. Taps on the open
 * text go to the caller's listener, and the close text dismisses the popup.
 */
package org.melneren.dahongren.widgets;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.melneren.dahongren.R;

public class RedBagPopuWindow extends PopupWindow {

	private View mMenuView;
	private TextView open;

	/**
	 * itemsOnClick receives only taps on the open text; misName fills the mission-name view.
	 */
	public RedBagPopuWindow(Context context, View.OnClickListener itemsOnClick,
			String misName) {
		super();

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent, so the layout's root params are not applied; the width and
		// height set below decide the popup's size.
		mMenuView = inflater.inflate(R.layout.activity_redbag, null);
		open = (TextView) mMenuView.findViewById(R.id.txt_openbag);
		// 设置按钮监听
		open.setOnClickListener(itemsOnClick);

		((TextView) mMenuView.findViewById(R.id.txt_missionname))
				.setText(misName);

		// 取消按钮
		mMenuView.findViewById(R.id.txt_close).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						dismiss();
					}
				});
		// 设置弹出窗体的View
		this.setContentView(mMenuView);
		// 设置弹出窗体的宽
		this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		// 设置弹出窗体的高
		this.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		// 设置弹出窗体可点击
		this.setFocusable(true);
		// 设置弹出窗体动画效果
		this.setAnimationStyle(R.style.NewPopupWindowAnimation);
		// 实例化一个ColorDrawable颜色为半透明
		ColorDrawable dw = new ColorDrawable(0xb0000000);
		// 设置弹出窗体的背景
		this.setBackgroundDrawable(dw);
	}
}
