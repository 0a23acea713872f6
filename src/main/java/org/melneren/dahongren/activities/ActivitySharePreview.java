/*
 * Loads the intent's "url" in the web view; the button shares the intent's share fields through
 * share(). After a successful share by a user who has not joined, it shows RedBagPopuWindow, and a
 * tap on it starts the flip and the join call (worker 0, method 19). The flip loops in halves
 * while isneedrepeat is true. comeResult or comeException clears that flag; on success the amount,
 * sent in fen, appears in yuan as a back half starts.
 */
package org.melneren.dahongren.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.text.DecimalFormat;

import org.melneren.dahongren.DHRRsp;
import org.melneren.dahongren.R;
import org.melneren.dahongren.fragments.Rotate3dAnimation;
import org.melneren.dahongren.widgets.ActivityTitle;
import org.melneren.dahongren.widgets.RedBagPopuWindow;

import priv.tb.magi.UIInject;
import priv.tb.magi.ViewInject;
import priv.tb.magi.WorkerInject;
import priv.tb.magi.task.Task;
import priv.tb.magi.task.TaskWorker;

/**
 * The mission's page with its share, started by ActivityMissionDetail. As there, a share by a user
 * who has not joined brings the red packet, and opening it joins (19); a join ends the screen's
 * result as RESULT_OK.
 */
@UIInject(layout = R.layout.activity_share_preview)
public class ActivitySharePreview extends ShareActivity implements OnClickListener {
	@ViewInject(R.id.activity_title)
	ActivityTitle title;
	@ViewInject(R.id.webview)
	WebView webview;
	@WorkerInject(id = 0, methodId = 19)
	TaskWorker<DHRRsp> join;
	private String shareTitle;
	private String shareDesc;
	private String shareImg;
	private String shareUrl;
	/**
	 * Set from the "joined" extra, and true after a successful join, so later shares show no
	 * packet.
	 */
	private boolean isJoined;
	private int id;
	private RedBagPopuWindow redbag;
	/**
	 * The view that was tapped; flip measures it and animates it, and the amount is written on it.
	 */
	private TextView tv;
	/**
	 * The amount in fen, as text, from the join answer; at "0" no amount is drawn.
	 */
	private String redbagnum = "0";
	/**
	 * While true, each finished back half starts another turn.
	 */
	private boolean isneedrepeat = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		title.setTitle(R.string.mission_preview);
		shareTitle = getIntent().getStringExtra("sharetitle");
		shareDesc = getIntent().getStringExtra("sharedesc");
		shareImg = getIntent().getStringExtra("shareimg");
		shareUrl = getIntent().getStringExtra("shareurl");
		isJoined = getIntent().getBooleanExtra("joined", false);
		id = getIntent().getIntExtra("id", 0);
		webview.setWebViewClient(new WebViewClient());
		webview.loadUrl(getIntent().getStringExtra("url"));
		findViewById(R.id.btn_share).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		share(shareTitle, shareDesc, shareImg, shareUrl);
	}

	@Override
	protected void onShareSuccess() {
		super.onShareSuccess();
		if (!isJoined) {
			redbag = new RedBagPopuWindow(this, new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The flag is set again so that a second tap, after a failed join, loops
					// again.
					tv = (TextView) v;
					isneedrepeat = true;
					flip(true);
					join.workOn(id);
				}
			}, shareTitle);
			redbag.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
		}
	}

	// 红包转动：转到 90 度换面再转回来，参与的结果回来前一直转
	private void flip(final boolean firstHalf) {
		float centerX = tv.getWidth() / 2.0f;
		float centerY = tv.getHeight() / 2.0f;
		// The first half turns 0 to 90 moving away and speeding up; the second turns 90 back to 0
		// returning and slowing down. At 90 degrees the face is edge-on, so changing it is not
		// seen.
		Rotate3dAnimation rotation = firstHalf
				? new Rotate3dAnimation(0, 90, centerX, centerY, 310.0f, true)
				: new Rotate3dAnimation(90, 0, centerX, centerY, 310.0f, false);
		rotation.setDuration(500);
		rotation.setFillAfter(true);
		rotation.setInterpolator(firstHalf ? new AccelerateInterpolator()
				: new DecelerateInterpolator());
		rotation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				// Example: redbagnum "150" gives 150 / 100 = 1.5, shown as "￥1.50".
				if (!firstHalf && Float.parseFloat(redbagnum) > 0) {
					DecimalFormat format = new DecimalFormat("0.00");
					tv.setBackground(getResources().getDrawable(R.drawable.redbag_bg3));
					tv.setText("￥" + format.format(Float.parseFloat(redbagnum) / 100));
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (firstHalf) {
					// The back half is posted to the view's queue, so it starts after this end
					// callback has returned.
					tv.post(new Runnable() {
						@Override
						public void run() {
							flip(false);
						}
					});
				} else if (isneedrepeat) {
					flip(true);
				} else {
					onAnimationStart(animation);// 结果在这半圈里才到时，转完补上金额
				}
			}
		});
		tv.startAnimation(rotation);
	}

	@Override
	public void comeResult(Task<?> task, Object result) {
		DHRRsp rsp = (DHRRsp) result;
		// On success the loop ends after the current half, further taps are ignored, and RESULT_OK
		// is set with the original intent.
		if (rsp.code == 0) {
			redbagnum = (String) rsp.data();
			isneedrepeat = false;
			tv.setClickable(false);
			isJoined = true;
			toast("成功参与任务");
			setResult(Activity.RESULT_OK, getIntent());
		} else {
			// On failure the loop stops and the turn is removed at once, putting the view back to
			// its plain face; it stays tappable.
			toast(rsp.info);
			isneedrepeat = false;
			tv.clearAnimation();
		}
	}

	@Override
	public void comeException(Task<?> task, Throwable t) {
		isneedrepeat = false;
		tv.clearAnimation();
		super.comeException(task, t);
	}
}
