/*
 * Builds a full-screen share popup whose four option views (moments, friend, QQ, cancel) all
 * report to one caller-supplied click listener. A touch listener on the root closes the popup when
 * a touch lands outside the content block, and the half-transparent background dims the screen
 * behind it. When the guide flag is set and the logged-in user is at task step 1 or 2, a highlight
 * overlay is shown over the moments option.
 */
package org.melneren.dahongren.widgets;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.melneren.dahongren.DHRUser;
import org.melneren.dahongren.DaHongRen;
import org.melneren.dahongren.R;

/**
 * 类描述  分享弹出框 ----分享到朋友圈 分享到微信好友 分享到QQ 取消
 */
public class SharePopuWindow extends PopupWindow {


    /**
     * Root of the inflated layout; the outside-touch check reads the content block's edges from it
     * on every event.
     */
    private View mMenuView;
    private TextView wechat;

    /**
     * Every option click reaches itemsOnClick, so that listener must tell the options apart by
     * view id; enableGuid controls whether the highlight overlay is created.
     */
    public SharePopuWindow(final Context context, View.OnClickListener itemsOnClick, boolean enableGuid) {

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A null parent means no layout params are generated for the root, so its size comes from
        // the popup's own width and height set below.
        mMenuView = inflater.inflate(R.layout.activity_share_editpage, null);
        wechat = (TextView) mMenuView.findViewById(R.id.txt_wechatcircle);
        //分享到朋友圈
        wechat.setOnClickListener(itemsOnClick);
        //分享到微信好友
        mMenuView.findViewById(R.id.txt_wechatfriend).setOnClickListener(itemsOnClick);
        //分享到QQ
        mMenuView.findViewById(R.id.txt_qq).setOnClickListener(itemsOnClick);
        //取消按钮
        mMenuView.findViewById(R.id.txt_cancle).setOnClickListener(itemsOnClick);
        //设置弹出窗体可点击
        this.setFocusable(true);
        //设置弹出窗体动画效果
        this.setAnimationStyle(R.style.NewPopupWindowAnimation);
        //实例化一个ColorDrawable颜色为半透明
        ColorDrawable dw = new ColorDrawable(0xb0000000);
        //设置弹出窗体的背景
        this.setBackgroundDrawable(dw);

        //点击内容区域以外时关闭弹出框
        mMenuView.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {

                // The touch y is compared with the content block's top and bottom edges, which are
                // re-read on each event so they follow layout changes.
                int height = mMenuView.findViewById(R.id.layout_content).getTop();
                int y = (int) event.getY();
                int height2 = mMenuView.findViewById(R.id.layout_content).getBottom();
                // On release, a point above the content closes the popup; on any other action, a
                // point below it does. With content spanning 800 to 1200, a press at y=1300 closes
                // at once, while a release at y=500 closes on lift.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y < height) {
                        dismiss();
                    }
                } else {
                    if (y > height2) {
                        dismiss();
                    }
                }
                // Every touch that reaches the root is consumed, whether or not it dismissed the
                // popup.
                return true;
            }
        });

        setContentView(mMenuView);
        // Matching the parent in both directions lets the dim background cover the window and lets
        // the root receive touches outside the content block.
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        if (enableGuid) {
            hlv = new HighLightView(context);
            DHRUser user = DaHongRen.get(context).getLoginUser();
            // The user's StepTask value gates the guide; itemsOnClick is passed along with the
            // moments view.
            if(user.StepTask == 1 || user.StepTask == 2)
               hlv.showTipForView(wechat, "", itemsOnClick, R.drawable.img_share_circle);
        }

    }

    /**
     * hlv is only assigned when the popup was built with enableGuid set and the highlight overlay
     * was created.
     */
    public void closeHlv() {
        hlv.closeHLV();
    }
    private HighLightView hlv;


}
