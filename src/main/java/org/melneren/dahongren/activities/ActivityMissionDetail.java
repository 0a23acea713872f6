/*
 * Shows one task's detail screen, lets the user share the task's link to WeChat Moments, WeChat
 * friends or QZone, and joins the task through a spinning red-bag popup after a successful share.
 * The screen starts from the MissionBrief passed in the intent, then a pull-to-refresh loads the
 * full detail through the detail worker. comeResult receives the results of the three workers
 * (detail, join, step update), told apart by task id, and fills the views, share fields and join
 * state. A guided mode, active while the login user's StepTask is 1 or 2, highlights the action
 * button, holds back the back key and reports a step update after the first share.
 */
package org.melneren.dahongren.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.squareup.picasso.Picasso;

import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.HashMap;

import org.melneren.dahongren.DHRRsp;
import org.melneren.dahongren.DHRUser;
import org.melneren.dahongren.DaHongRen;
import org.melneren.dahongren.MissionBrief;
import org.melneren.dahongren.MissionDetail;
import org.melneren.dahongren.MissionRankItem;
import org.melneren.dahongren.R;
import org.melneren.dahongren.fragments.Rotate3dAnimation;
import org.melneren.dahongren.widgets.ActivityTitle;
import org.melneren.dahongren.widgets.HighLightView;
import org.melneren.dahongren.widgets.ListAdapter;
import org.melneren.dahongren.widgets.RedBagPopuWindow;
import org.melneren.dahongren.widgets.SharePopuWindow;

import priv.tb.magi.UIInject;
import priv.tb.magi.ViewInject;
import priv.tb.magi.WorkerInject;
import priv.tb.magi.task.Task;
import priv.tb.magi.task.TaskWorker;

/**
 * The layout and views are injected from annotations, and the three TaskWorker fields send their
 * results back to comeResult and comeLast.
 */
@UIInject(layout = R.layout.activity_mission_detail)
public class ActivityMissionDetail extends FragmentActivityBase implements
		OnRefreshListener<ScrollView>, OnClickListener {
	/**
	 * Intent extra key under which getIntent stores the Serializable MissionBrief that onCreate
	 * reads back.
	 */
	public static final String EXTRA_BRIEF = "brief";
	private MissionBrief brief;
	/**
	 * Set from the brief, then from each detail result, and forced true after a join or an OK
	 * result from the preview screen; it decides the action button text and whether a red bag is
	 * offered.
	 */
	private boolean isJoined;
	/**
	 * Red-bag amount in cents as returned by the join task; the "0" start keeps the spin from
	 * showing an amount before that result arrives.
	 */
	private String redbagnum = "0";
	private boolean isOver;
	private DHRUser user;
	private HighLightView hlv;
	@ViewInject(R.id.pull_scrollview)
	PullToRefreshScrollView pullScroll;
	/**
	 * The worker ids 0, 1 and 2 are the task ids that comeResult and its error branch check.
	 */
	@WorkerInject(id = 0, methodId = 9)
	TaskWorker<DHRRsp> detail;
	@WorkerInject(id = 1, methodId = 19)
	TaskWorker<DHRRsp> join;
	@WorkerInject(id = 2, methodId = 23)
	TaskWorker<DHRRsp> updatetaskstep;
	@ViewInject(R.id.img_mission_logo)
	ImageView cover;
	@ViewInject(R.id.txt_mission_name)
	TextView name;
	@ViewInject(R.id.txt_mission_time)
	TextView remainPrice;
	@ViewInject(R.id.txt_jifen_left)
	TextView left;
	@ViewInject(R.id.txt_topjifen_left)
	TextView clickPrice;
	@ViewInject(R.id.txt_mission_explanation)
	TextView explanation;
	@ViewInject(R.id.btn_preview)
	Button btnPreview;
	@ViewInject(R.id.btn_action)
	Button btnAction;
	@ViewInject(R.id.activity_title)
	ActivityTitle title;
	@ViewInject(R.id.listview)
	ListView listview;
	/**
	 * The cover size is worked out once in onCreate and reused for every Picasso resize, so the
	 * brief image and the detail image crop the same way.
	 */
	private int coverHeight;
	private int coverWidth;
	/**
	 * Platform selectors passed to share; each value picks one branch there.
	 */
	public static final int TYPE_CIRCLE = 1;
	public static final int TYPE_WECHATFRIEND = 2;
	public static final int TYPE_QQFRIEND = 3;
	private int id;
	/**
	 * Keeps the red-bag spin looping; the join result clears it, so the spin stops at the end of
	 * its current turn.
	 */
	private boolean isneedrepeat = true;
	private SharePopuWindow popuWindow;
	private String shareTitle;
	private String shareDesc;
	private String shareImg;
	private String shareUrl;
	/**
	 * shareUrl is the HtmlUrl opened by the preview screen, and shareRealUrl is the link the
	 * platforms actually post.
	 */
	private String shareRealUrl;
	public static final String WEB_URL = "http://app.example/help/income";

	@Override
	protected void onTitleClick(int id) {
		super.onTitleClick(id);
		// Only the title's right text opens the help page; other title ids get just the base
		// handling.
		if (id == R.id.title_right_txt) {
			Intent a = new Intent(this, ActivityWebView.class);
			a.putExtra("title", getString(R.string.md_right));
			a.putExtra("url", WEB_URL);
			startActivity(a);
		}
	}

	private MyAdapter myAdapter;

	/**
	 * Builds the intent that starts this screen; onCreate finishes at once if the brief extra is
	 * absent.
	 */
	public static Intent getIntent(Context context, MissionBrief missionBrief) {
		Intent i = new Intent(context, ActivityMissionDetail.class);
		i.putExtra(EXTRA_BRIEF, missionBrief);
		return i;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		brief = (MissionBrief) getIntent().getSerializableExtra(EXTRA_BRIEF);
		// Without a brief there is no task id to load, so the screen closes before any view is
		// touched.
		if (brief == null) {
			finish();
		} else {
			user = DaHongRen.get(this).getLoginUser();
			myAdapter = new MyAdapter(getLayoutInflater(), this);
			listview.setAdapter(myAdapter);
			id = brief.TaskId;
			// The brief's 1/0 flags give the first button state; the detail result overwrites both
			// later.
			isOver = brief.IsOver == 1;
			isJoined = brief.IsCanYu == 1;
			LayoutParams params = cover.getLayoutParams();
			coverWidth = getResources().getDisplayMetrics().widthPixels;
			// Cover is sized to the screen width times 0.618, rounded: a 1080 px wide screen gives
			// (int)(667.44 + 0.5) = 667 px high.
			coverHeight = params.height = (int) (coverWidth * 0.618f + 0.5f);
			cover.setLayoutParams(params);
			name.setText(brief.Name);
			Picasso.with(this).load(brief.ImgUrl)
					.resize(coverWidth, coverHeight).centerCrop().into(cover);
			// Both buttons stay disabled until a detail result supplies the share fields they
			// depend on.
			btnPreview.setEnabled(false);
			btnPreview.setOnClickListener(this);
			btnAction.setEnabled(false);
			btnAction.setOnClickListener(this);
			setActionBtn();
			pullScroll.setOnRefreshListener(this);
			// Puts the scroll view into its refreshing state; the detail request itself is issued
			// from onRefresh.
			pullScroll.setRefreshing();
		}
	}

	/**
	 * Joined takes priority over over, so a joined user keeps a share-again button even on a
	 * finished task; only the over branch disables the button.
	 */
	private void setActionBtn() {
		if (isJoined) {
			btnAction.setText(R.string.share_again);
		} else if (isOver) {
			btnAction.setEnabled(false);
			btnAction.setText(R.string.no_anymore);
		} else {
			btnAction.setText(R.string.join_right_now);
		}
	}

	private RedBagPopuWindow redbag;

	/**
	 * Called from each platform's onComplete, after the share popup has been dismissed.
	 */
	protected void onShareSuccess() {
		toast("分享成功");
		// In guided mode the first share only reports step 3; the red bag is offered later, from
		// the step-update result in comeResult.
		if (user.StepTask == 1 || user.StepTask == 2) {
			updatetaskstep.workOn(3);

		} else {
			if (!isJoined) {
				redbag = new RedBagPopuWindow(ActivityMissionDetail.this,
						new OnClickListener() {

							@Override
							public void onClick(View v) {
								// The clicked red-bag view becomes the view the spin animates, and
								// the join request runs while it turns.
								tv = (TextView) v;
								applyRotation(0, 90);
								join.workOn(id);
							}
						}, brief.Name);
				redbag.showAtLocation((View) findViewById(R.id.layout_root),
						Gravity.CENTER, 0, 0);
			}
		}
	}

	/**
	 * In guided mode the back key is not passed to the default onKeyDown handling, so the guide
	 * cannot be left that way; every other key and mode falls through to super.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if ((user.StepTask == 1 || user.StepTask == 2)) {
				return false;
			} else {
				return super.onKeyDown(keyCode, event);
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_preview:
			// Preview opens only once a detail result has provided HtmlUrl; before that the click
			// does nothing.
			if (shareUrl != null) {
				Intent i = new Intent(this, ActivitySharePreview.class);
				i.putExtra("url", shareUrl);
				i.putExtra("sharetitle", shareTitle);
				i.putExtra("sharedesc", shareDesc);
				i.putExtra("shareimg", shareImg);
				i.putExtra("shareurl", shareRealUrl);
				i.putExtra("joined", isJoined);
				i.putExtra("id", id);
				// Request code 1988 is the one onActivityResult checks to mark the task joined.
				startActivityForResult(i, 1988);
			}
			break;
		case R.id.btn_action:
			// Each platform button shares the fields set by the last detail result; cancel only
			// closes the popup.
			popuWindow = new SharePopuWindow(ActivityMissionDetail.this,
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							switch (v.getId()) {
							case R.id.txt_wechatcircle:
								share(shareTitle, shareDesc, shareImg,
										shareRealUrl, TYPE_CIRCLE);
								break;
							case R.id.txt_wechatfriend:
								share(shareTitle, shareDesc, shareImg,
										shareRealUrl, TYPE_WECHATFRIEND);
								break;
							case R.id.txt_qq:
								share(shareTitle, shareDesc, shareImg,
										shareRealUrl, TYPE_QQFRIEND);
								break;
							case R.id.txt_cancle:
								popuWindow.dismiss();
								break;
							}
						}
					}, true);
			popuWindow.showAtLocation((View) findViewById(R.id.layout_root),
					Gravity.CENTER, 0, 0);
			break;
		}
	}

	// 红包转动
	private void applyRotation(float start, float end) {
		// Find the center of the container
		final float centerX = tv.getWidth() / 2.0f;
		final float centerY = tv.getHeight() / 2.0f;

		// Create a new 3D rotation with the supplied parameter
		// The animation listener is used to trigger the next animation
		final Rotate3dAnimation rotation = new Rotate3dAnimation(start, end,
				centerX, centerY, 310.0f, true);
		// Each half-turn lasts 500 ms and holds its end angle; when it ends, DisplayNextView posts
		// SwapViews to turn the view back from 90 to 0.
		rotation.setDuration(500);
		rotation.setFillAfter(true);
		rotation.setInterpolator(new AccelerateInterpolator());
		rotation.setAnimationListener(new DisplayNextView());

		tv.startAnimation(rotation);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// An OK result from the preview screen counts as joining, and the same OK result is passed
		// on to this screen's caller.
		if (requestCode == 1988 && resultCode == Activity.RESULT_OK) {
			isJoined = true;
			setActionBtn();
			setResult(Activity.RESULT_OK, getIntent());
		}
	}

	@Override
	protected void onResume() {
		// The user check guards against onCreate having finished early with no user set; in guided
		// mode the highlight tip is shown on the action button each time the screen resumes.
		if (user != null && (user.StepTask == 1 || user.StepTask == 2)) {
			hlv = new HighLightView(this);
			// Tapping the highlight closes it and opens the same share popup as the action button.
			hlv.showTipForView(btnAction, "", new OnClickListener() {

				@Override
				public void onClick(View v) {
					hlv.closeHLV();
					popuWindow = new SharePopuWindow(
							ActivityMissionDetail.this, new OnClickListener() {

								@Override
								public void onClick(View v) {
									switch (v.getId()) {
									case R.id.txt_wechatcircle:
										share(shareTitle, shareDesc, shareImg,
												shareRealUrl, TYPE_CIRCLE);
										break;
									case R.id.txt_wechatfriend:
										share(shareTitle, shareDesc, shareImg,
												shareRealUrl, TYPE_WECHATFRIEND);
										break;
									case R.id.txt_qq:
										share(shareTitle, shareDesc, shareImg,
												shareRealUrl, TYPE_QQFRIEND);
										break;
									case R.id.txt_cancle:
										popuWindow.dismiss();
										break;
									}
								}
							}, true);
					popuWindow.showAtLocation((View) findViewById(R.id.layout_root),
							Gravity.CENTER, 0, 0);
				}
			}, R.drawable.img_shareandpreview);
		}
		super.onResume();
	}

	// 执行分享操作
	public void share(String shareTitle, String shareDesc, String shareImg,
			String shareUrl, int type) {
		// Each platform branch builds its own ShareParams with the same title, link, text and
		// image, attaches a listener, and calls share; a type that matches no constant shares
		// nothing.
		ShareSDK.initSDK(this);
		Platform platform;
		if (type == TYPE_CIRCLE) {
			WechatMoments.ShareParams sp = new WechatMoments.ShareParams();
			// A null or empty title is replaced by a fixed default title; the replacement only
			// changes the local parameter.
			if (shareTitle == null || shareTitle.length() == 0) {
				shareTitle = "大红人";
			}
			sp.setTitle(shareTitle);
			sp.setTitleUrl(shareUrl); // 标题的超链接
			sp.setText(shareDesc);
			sp.setImageUrl(shareImg);
			sp.setUrl(shareUrl);
			// Both WeChat targets are shared as a web page card; the QZone branch sets no share
			// type.
			sp.setShareType(Platform.SHARE_WEBPAGE);
			platform = ShareSDK.getPlatform(WechatMoments.NAME);
			platform
					.setPlatformActionListener(new PlatformActionListener() {

						@Override
						public void onError(Platform arg0, int arg1,
								Throwable arg2) {
							toast("分享失败");
						}

						@Override
						public void onComplete(Platform arg0, int arg1,
								HashMap<String, Object> arg2) {
							// Success closes the popup before onShareSuccess may open the red-bag
							// popup over the same root; cancel does nothing, and an error only
							// shows a toast.
							popuWindow.dismiss();
							onShareSuccess();
						}

						@Override
						public void onCancel(Platform arg0, int arg1) {

						}
					});
			platform.share(sp);
		}
		if (type == TYPE_WECHATFRIEND) {
			Wechat.ShareParams sp = new Wechat.ShareParams();
			if (shareTitle == null || shareTitle.length() == 0) {
				shareTitle = "大红人";
			}
			sp.setTitle(shareTitle);
			sp.setTitleUrl(shareUrl); // 标题的超链接
			sp.setText(shareDesc);
			sp.setImageUrl(shareImg);
			sp.setUrl(shareUrl);
			sp.setShareType(Platform.SHARE_WEBPAGE);
			platform = ShareSDK.getPlatform(Wechat.NAME);
			platform
					.setPlatformActionListener(new PlatformActionListener() {

						@Override
						public void onError(Platform arg0, int arg1,
								Throwable arg2) {
							toast("分享失败");
						}

						@Override
						public void onComplete(Platform arg0, int arg1,
								HashMap<String, Object> arg2) {
							popuWindow.dismiss();
							onShareSuccess();
						}

						@Override
						public void onCancel(Platform arg0, int arg1) {

						}
					});
			platform.share(sp);
		}
		if (type == TYPE_QQFRIEND) { // QQ空间
			QZone.ShareParams sp = new QZone.ShareParams();
			if (shareTitle == null || shareTitle.length() == 0) {
				shareTitle = "大红人";
			}
			sp.setTitle(shareTitle); // 分享标题
			sp.setTitleUrl(shareUrl); // 分享标题的超链接
			sp.setText(shareDesc); // 分享的描述
			sp.setImageUrl(shareImg); // 分享的缩略图
			sp.setUrl(shareUrl);
			platform = ShareSDK.getPlatform(QZone.NAME);
			platform
					.setPlatformActionListener(new PlatformActionListener() {

						@Override
						public void onError(Platform arg0, int arg1,
								Throwable arg2) {
							toast("分享失败");
						}

						@Override
						public void onComplete(Platform arg0, int arg1,
								HashMap<String, Object> arg2) {
							popuWindow.dismiss();
							onShareSuccess();
						}

						@Override
						public void onCancel(Platform arg0, int arg1) {

						}
					});
			platform.share(sp);
		}
	}

	@Override
	protected void onDestroy() {
		// Only the detail worker is stopped here; join and step-update work are left as they are.
		if (detail != null) {
			detail.stop();
		}
		super.onDestroy();
	}

	@Override
	public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
		// Every pull reloads the detail for the task id taken from the brief.
		detail.workOn(id);
	}

	/**
	 * A code other than 0 is shown as the server's message; for a failed join, the animation
	 * attached to the red-bag view is cleared.
	 */
	@Override
	public void comeResult(Task<?> task, Object result) {
		final DHRRsp rsp = (DHRRsp) result;
		// Every price arrives as a string of cents and is shown divided by 100 with two decimals;
		// a value that is not a number makes Float.parseFloat throw.
		DecimalFormat fnum2 = new DecimalFormat("0.00");
		if (rsp.code == 0) {
			if (task.id() == 0) {
				MissionDetail info = (MissionDetail) rsp.data();
				Picasso.with(this).load(info.ImgUrl)
						.resize(coverWidth, coverHeight).centerCrop()
						.into(cover);
				name.setText(info.Name);
				// The red span starts at index 6 on the currency sign and covers the amount:
				// RemainingPrice "12345" gives "123.45" (6 characters), so the span covers 6 to
				// 13.
				remainPrice.setText(String.format("奖金池剩余 ￥%s",
						fnum2.format(Float.parseFloat(info.RemainingPrice) / 100)));
				ForegroundColorSpan redColor = new ForegroundColorSpan(
						Color.RED);
				SpannableStringBuilder ssb = new SpannableStringBuilder(
						remainPrice.getText().toString());
				ssb.setSpan(redColor, 6, 7
						+ fnum2.format(
								Float.parseFloat(info.RemainingPrice) / 100)
								.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				remainPrice.setText(ssb);
				left.setText(String.format("分享最多获得 %s~%s元 红包",
						fnum2.format(Float.parseFloat(info.SharePriceMin) / 100),
						fnum2.format(Float.parseFloat(info.SharePriceMax) / 100)));
				SpannableStringBuilder ssb1 = new SpannableStringBuilder(
						left.getText().toString());
				// Span 7 to 8 + both lengths covers "min~max" but not the unit after it: min "100"
				// and max "500" give "1.00" and "5.00", so the span covers 7 to 16.
				ssb1.setSpan(redColor, 7,
						8
								+ fnum2.format(
										Float.parseFloat(info.SharePriceMin) / 100)
										.length()
								+ fnum2.format(
										Float.parseFloat(info.SharePriceMax) / 100)
										.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				left.setText(ssb1);
				clickPrice.setText(String.format("朋友圈点击%s元/次",
						fnum2.format(Float.parseFloat(info.ClickPrice) / 100)));
				SpannableStringBuilder ssb2 = new SpannableStringBuilder(
						clickPrice.getText().toString());
				// Here the amount starts right after the five leading characters: ClickPrice "20"
				// gives "0.20", so the span covers 5 to 9.
				ssb2.setSpan(redColor, 5, 5 + fnum2.format(Float.parseFloat(info.ClickPrice) / 100).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				clickPrice.setText(ssb2);
				explanation.setText(info.Content);
				shareTitle = info.ShareTitle;
				shareDesc = info.ShareDesc;
				shareImg = info.ShareImg;
				DHRUser user = DaHongRen.get(ActivityMissionDetail.this)
						.getLoginUser();
				String encode_token = null;
				try {
					// The login user is read again here, and its token is URL-encoded in UTF-8 for
					// the share link.
					encode_token = URLEncoder.encode(user.token, "UTF-8");
					StringBuilder sd = new StringBuilder(
							"http://app.example/t/v2?");
					String[] sbp = new String[] { "uid",
							"ewt3xXpQ15UNAAyzzWZZ3M4cJ1mBXawTh380XBBgT2g=",
							"tid", Integer.toString(id) };
					for (int i = 0; i < sbp.length; i++) {
						sd.append(URLEncoder.encode(sbp[i], "UTF-8"));
						sd.append("=");
						sd.append(URLEncoder.encode(sbp[i + 1], "UTF-8"));
						sd.append("&");
						i++;
					}
					if (sbp.length > 0) {
						sd.deleteCharAt(sd.length() - 1);
					}
					shareRealUrl =sd.toString();
				} catch (Exception e) {
					e.printStackTrace();
					shareRealUrl = "http://app.example/t/v2?uid="+encode_token+"&tid="+id;
				}
				// The posted link always carries the encoded token as uid and the task id as tid.
				shareRealUrl = "http://app.example/t/v2?uid="+encode_token+"&tid="+id;
				shareUrl = info.HtmlUrl;
				isOver = info.IsOver == 1;
				isJoined = info.IsCanYu == 1;
				// The button is enabled before setActionBtn, so a task that is over and not joined
				// still ends up disabled.
				btnAction.setEnabled(true);
				if (shareUrl != null) {
					btnPreview.setEnabled(true);
				}
				setActionBtn();
				myAdapter.setItems(info.list);
				// The list sits inside the scroll view, so its height is fixed to the sum of the
				// measured rows plus the dividers between them, which shows every row without
				// inner scrolling.
				int totalHeight = 0;
				for (int i = 0; i < myAdapter.getCount(); i++) {
					View listItem = myAdapter.getView(i, null, listview);
					listItem.measure(0, 0);
					totalHeight += listItem.getMeasuredHeight();
				}
				ViewGroup.LayoutParams params = listview.getLayoutParams();
				params.height = totalHeight
						+ (listview.getDividerHeight() * (myAdapter.getCount() - 1));
				listview.setLayoutParams(params);
			} else if (task.id() == 1) {
				// The join result is the red-bag amount in cents, which the spin shows once it
				// reaches that half-turn.
				redbagnum = (String) rsp.data();
				// Clearing the repeat flag lets the spin finish its current turn and then show the
				// amount, and the view stops taking clicks so it cannot join twice.
				isneedrepeat = false;
				tv.setClickable(false);
				isJoined = true;
				toast("成功参与任务");
				setActionBtn();
				setResult(Activity.RESULT_OK, getIntent());
			} else if (task.id() == 2) {
				// The step update succeeded, so the user leaves guided mode and is saved, and
				// onKeyDown and onResume stop applying the guide.
				user.StepTask = 3;
				DaHongRen.get(this).setLoginUser(user);
				popuWindow.closeHlv();
				hlv.closeHLV();
				if (!isJoined) {
					redbag = new RedBagPopuWindow(ActivityMissionDetail.this,
							new OnClickListener() {

								@Override
								public void onClick(View v) {
									tv = (TextView) v;
									applyRotation(0, 90);
									join.workOn(id);
								}
							}, brief.Name);
					redbag.showAtLocation((View) findViewById(R.id.layout_root),
							Gravity.CENTER, 0, 0);
				}
			}
		} else {
			toast(rsp.info);// Toast显示服务器返回的错误提示
			if (task.id() == 1) {
				tv.setAnimation(null);
			}
		}
	}

	@Override
	public void comeLast(Task<?> task) {
		// Runs after every task, so a join or step update also ends any refresh indicator still
		// showing.
		pullScroll.onRefreshComplete();
	}

	/**
	 * Builds the rank rows inside the list with the invite-user item layout; the context argument
	 * is not kept.
	 */
	private class MyAdapter extends ListAdapter<MissionRankItem> {
		protected LayoutInflater inflater;

		public MyAdapter(LayoutInflater inf, Context context) {
			this.inflater = inf;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused as they are, so every field below is set again on each
			// call.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.layout_invitauser_item,
						parent, false);
			}
			convertView.findViewById(R.id.layout_bottom).setVisibility(
					View.VISIBLE);
			DecimalFormat format = new DecimalFormat("0.00");
			MissionRankItem item = (MissionRankItem) getItem(position);
			TextView txtRight = (TextView) convertView
					.findViewById(R.id.txt_right);
			txtRight.setVisibility(View.GONE);
			ForegroundColorSpan redColor = new ForegroundColorSpan(Color.RED);
			TextView txt = (TextView) convertView
					.findViewById(R.id.txt_shareredbag);
			txt.setText(String.format("首次分享获得 %s元红包", format
					.format(Float.parseFloat(item.FirstPrice) / 100)));
			int lastlength = format.format(
					Float.parseFloat(item.FirstPrice) / 100).length();
			SpannableStringBuilder ssb = new SpannableStringBuilder(txt
					.getText().toString());
			// The amount starts after the six leading characters and a space: FirstPrice "150"
			// gives "1.50", so the span covers 7 to 11.
			ssb.setSpan(redColor, 7, 7 + lastlength,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			txt.setText(ssb);

			TextView txt1 = (TextView) convertView
					.findViewById(R.id.txt_clickredbag);
			txt1.setText(String.format("点击获得 %s元",
					format.format(Float.parseFloat(item.ClickPrice) / 100)));
			int lastlength1 = format.format(
					Float.parseFloat(item.ClickPrice) / 100).length();
			SpannableStringBuilder ssb1 = new SpannableStringBuilder(txt1
					.getText().toString());
			// Four leading characters and a space put the amount at 5: ClickPrice "8" gives
			// "0.08", so the span covers 5 to 9.
			ssb1.setSpan(redColor, 5, 5 + lastlength1,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			txt1.setText(ssb1);
			TextView txt2 = (TextView) convertView
					.findViewById(R.id.txt_center);
			txt2.setText(item.NickName);
			ImageView face = (ImageView) convertView
					.findViewById(R.id.img_face);
			Picasso.with(this.inflater.getContext())
					.load(item.HeadImgUrl)
					.placeholder(R.drawable.img_logo_default).into(face);
			return convertView;
		}

	}

	/**
	 * The red-bag view that the spin animates, set by the popup's click listener before the first
	 * half-turn starts.
	 */
	private TextView tv;

	private final class DisplayNextView implements Animation.AnimationListener {

		public void onAnimationStart(Animation animation) {
		}

		public void onAnimationEnd(Animation animation) {
			// Posting to the view's queue starts the return half-turn after the current animation
			// callback has finished.
			tv.post(new SwapViews());
		}

		public void onAnimationRepeat(Animation animation) {
		}
	}

	/**
	 * Turns the view from 90 back to 0, with deceleration; together with applyRotation it makes
	 * one full turn.
	 */
	private final class SwapViews implements Runnable {
		public void run() {
			final float centerX = tv.getWidth() / 2.0f;
			final float centerY = tv.getHeight() / 2.0f;

			tv.requestFocus();
			final Rotate3dAnimation rotation = new Rotate3dAnimation(90, 0,
					centerX, centerY, 310.0f, false);
			rotation.setDuration(500);
			rotation.setFillAfter(true);
			rotation.setInterpolator(new DecelerateInterpolator());
			rotation.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationStart(Animation arg0) {
					// While redbagnum is still "0" the face stays unchanged; once the join result
					// has arrived, the face switches to the open-bag background with the amount in
					// yuan.
					if (Float.parseFloat(redbagnum) > 0) {
						DecimalFormat format = new DecimalFormat("0.00");
						tv.setBackground(getResources().getDrawable(
								R.drawable.redbag_bg3));
						tv.setText("￥"
								+ format.format(Float.parseFloat(redbagnum) / 100));
					}
				}

				@Override
				public void onAnimationRepeat(Animation arg0) {
				}

				@Override
				public void onAnimationEnd(Animation arg0) {
					// While the join response is pending, each finished turn starts another from 0
					// to 90.
					if (isneedrepeat) {
						applyRotation(0, 90);
					} else {
						onAnimationStart(arg0);// 结果在这半圈里才到时，转完补上金额
					}
				}
			});
			tv.startAnimation(rotation);
		}
	}
}
