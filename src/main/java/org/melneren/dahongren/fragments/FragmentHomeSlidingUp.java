/*
 * Drives the lower half of the home screen: a sliding-up panel holding a pull-to-refresh list of
 * hot missions, the user's face and nick, three profit figures, and a four-row notification
 * ticker. Three task workers feed it, and their results and failures come back through comeResult,
 * comeException and comeLast, switched on task id 0 (hot list), 1 (profit) and 2 (newbie step).
 * The needRefreshHot and needRefreshProfit flags make updateUserInfo and onRefresh request only
 * data not yet loaded. Notifications from the profit result are stored in a shared list that
 * AnimHandler rotates through the ticker rows.
 */
package org.melneren.dahongren.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Scroller;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;
import com.squareup.picasso.Picasso;

import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.melneren.dahongren.DHRRsp;
import org.melneren.dahongren.DHRUser;
import org.melneren.dahongren.DaHongRen;
import org.melneren.dahongren.FragmentHomeInfo;
import org.melneren.dahongren.MissionBrief;
import org.melneren.dahongren.R;
import org.melneren.dahongren.activities.ActivityMain;
import org.melneren.dahongren.activities.ActivityMissionDetail;
import org.melneren.dahongren.activities.ActivityUserInfo;
import org.melneren.dahongren.widgets.BriefMissionAdapter;
import org.melneren.dahongren.widgets.SharePopuWindow;

import priv.tb.magi.UIEvent;
import priv.tb.magi.UIInject;
import priv.tb.magi.ViewInject;
import priv.tb.magi.WorkerInject;
import priv.tb.magi.task.Task;
import priv.tb.magi.task.TaskWorker;

/**
 * 首页底下的布局
 */
@UIInject(layout = R.layout.fragment_home_slidingup, events = { @UIEvent(handler = "share", views = { R.id.txt_share_profit }),@UIEvent(views = { R.id.img_user_face }) })
public class FragmentHomeSlidingUp extends FragmentBase implements
		OnRefreshListener<ListView>, OnItemClickListener,
		OnClickListener, OnGestureListener, OnTouchListener {
	public static final String SHARE_URL = "http://share.example/t/share?uid=";

	@ViewInject(R.id.img_user_face)
	ImageView face;
	@ViewInject(R.id.txt_user_nick)
	TextView nick;
	@ViewInject(R.id.pull_list)
	PullToRefreshListView pullList;
	@ViewInject(R.id.sliding_layout)
	SlidingUpPanelLayout mLayout;

	@ViewInject(R.id.txt_total_profit)
	TextView totalProfit;
	@ViewInject(R.id.txt_yesterday_profit)
	TextView ydProfit;
	@ViewInject(R.id.txt_yesterday_flow)
	TextView ydFlow;
	@ViewInject(R.id.txt_scroll_four)
	TextView scrollFour;
	@ViewInject(R.id.txt_scroll_three)
	TextView scrollThree;
	@ViewInject(R.id.txt_scroll_two)
	TextView scrollTwo;
	@ViewInject(R.id.txt_scroll_one)
	TextView scrollOne;

	@ViewInject(R.id.layout_scroll)
	View layoutScroll;

	// 热门任务
	@WorkerInject(id = 0, methodId = 5)
	TaskWorker<DHRRsp> hotList;
	// 更新新手任务
	@WorkerInject(id = 2, methodId = 23)
	TaskWorker<DHRRsp> updatetaskstep;
	// 获取收益信息
	@WorkerInject(id = 1, methodId = 7)
	TaskWorker<DHRRsp> userProfit;

	// Shared with AnimHandler, which indexes into it by the Integer tags stored on the four ticker
	// rows.
	private List<String> notifications;

	private BriefMissionAdapter adapter;

	// Collapsed panel height in pixels, worked out once in onCreateView.
	private int pheight;
	private DHRUser user;
	private GestureDetector mGesture;

	// Milliseconds the ticker rests between one-row scrolls.
	private static final int SHOW_TIME = 5000;
	private SharePopuWindow popuWindow;

	// Cleared only on a successful result and set again on any failure, so a later login or
	// refresh retries just the failed request.
	private boolean needRefreshHot = true, needRefreshProfit = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);

		// Fills the profit fields with placeholders before any profit result arrives; it needs the
		// injected views, so it comes after the super call.
		setFailProfit();
		
		adapter = new BriefMissionAdapter(inflater, getActivity());
		int size = getResources().getDimensionPixelSize(
				R.dimen.content_ver_space);
		user = DaHongRen.get(getActivity()).getLoginUser();

		pullList.getRefreshableView().setDividerHeight(size);
		pullList.setAdapter(adapter);
		pullList.setOnRefreshListener(this);
		pullList.setOnItemClickListener(this);

		// Loads the face and nick and, if someone is logged in, starts the hot-list and profit
		// requests.
		updateUserInfo(DaHongRen.get(getActivity()).getLoginUser());

		mGesture = new GestureDetector(getActivity(), this);

		// Measures the top child and the title at full screen width to learn their heights before
		// layout has run.
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int w = MeasureSpec.makeMeasureSpec(dm.widthPixels,
				MeasureSpec.EXACTLY);
		int h = MeasureSpec.makeMeasureSpec(dm.heightPixels,
				MeasureSpec.AT_MOST);
		View topView = mLayout.getChildAt(0);
		View titleView = v.findViewById(R.id.layout_title);
		topView.measure(w, h);
		titleView.measure(w, h);
		int tvheight = topView.getMeasuredHeight();
		int tabHeight = ((ActivityMain) getActivity()).tabHeight();
		int titleheight = titleView.getMeasuredHeight();

		Rect rectangle = new Rect();
		Window window = getActivity().getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
		int statusBarHeight = rectangle.top;

		// The panel fills the height left after the tab bar, title, top view and status bar, e.g.
		// 1920 - 150 - 144 - 600 - 72 = 954 px.
		pheight = dm.heightPixels - tabHeight - titleheight - tvheight
				- statusBarHeight;
		mLayout.setScrollableView(pullList.getRefreshableView());
		mLayout.setPanelHeight(pheight);
		// An anchor point of 1 lets the panel slide all the way to the top.
		mLayout.setAnchorPoint(1f);
		mLayout.setPanelState(PanelState.COLLAPSED);

		return v;
	}

	// Opens the share popup for the logged-in user; each share target calls ActivityMain.share
	// with the same title and text, the URL plus the URL-encoded token, and its own mode number.
	void share(View v) {
		if (user == null) // 未登录，没有收益可晒
			return;
		String encode_token = null;
		try {
			encode_token = URLEncoder.encode(user.token, "UTF-8");
		} catch (Exception e) {
		}

		final String token = encode_token;
		popuWindow = new SharePopuWindow(getActivity(),
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						switch (v.getId()) {
						case R.id.txt_cancle:
							popuWindow.dismiss();
							break;
						case R.id.txt_wechatcircle:
							((ActivityMain) getActivity()).share("我的收益", "我的大红人收益",
									null, SHARE_URL + token, 1);
							break;
						case R.id.txt_wechatfriend:
							((ActivityMain) getActivity()).share("我的收益", "我的大红人收益",
									null, SHARE_URL + token, 2);
							break;
						case R.id.txt_qq:
							((ActivityMain) getActivity()).share("我的收益", "我的大红人收益",
									null, SHARE_URL + token, 3);
							break;
						}

					}
				}, false);

		popuWindow.showAtLocation((View) getActivity().findViewById(R.id.layout_root),
				Gravity.CENTER, 0, 0);
	}

	@Override
	public void onDestroyView() {
		// Drops pending ticker messages so the handler never scrolls views that have been torn
		// down.
		if (handler != null)
			handler.removeCallbacksAndMessages(null);
		super.onDestroyView();
	}

	// 收益通知信息条
	private static final int MSG_START_SCROLL = 0;
	private static final int MSG_SCROLL = 1;

	private AnimHandler handler;

	@SuppressLint("HandlerLeak")
	private class AnimHandler extends Handler {
		private Scroller scroller;

		AnimHandler() {
			scroller = new Scroller(getActivity().getApplicationContext());
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_START_SCROLL: {
				// Ignores the start message while a scroll is still running, so only one animation
				// runs at a time.
				if (scroller.isFinished()) {
					int start = 0, end = scrollOne.getHeight();
					scroller.startScroll(0, start, 0, end, 500);

					sendEmptyMessageDelayed(MSG_SCROLL, 10);
				}
				break;
			}
			case MSG_SCROLL: {
				if (scroller.computeScrollOffset()) {
					layoutScroll.scrollTo(0, scroller.getCurrY());

					sendEmptyMessageDelayed(MSG_SCROLL, 10);
				} else {
					// 切换前3条text
					int index = (Integer) scrollFour.getTag();//找到从哪里开始
					int count = notifications.size();
					if (index < count) {
						if (index - 1 < 0) {
							scrollOne.setText(notifications.get(count - 2));
							scrollOne.setTag(count - 2);
						} else if (index - 2 < 0) {
							scrollOne.setText(notifications.get(count - 1));
							scrollOne.setTag(count - 1);
						} else {
							scrollOne.setText(notifications.get(index - 2));
							scrollOne.setTag(index - 2);
						}
					}
					layoutScroll.scrollTo(0, 0);

					// Shifts each lower row down the list by one, wrapping to the start; with 5
					// entries and rows showing 1,2,3,4, the bottom index goes 4 to 5, wraps to 0,
					// and the rows become 2,3,4,0.
					if (notifications.size() > 3) {
						index++;
						if (index >= notifications.size()) {
							index = 0;
						}

						if (index - 1 < 0) {
							scrollTwo.setText(notifications.get(count - 2));
							scrollTwo.setTag(count - 2);
						} else if (index - 2 < 0) {
							scrollTwo.setText(notifications.get(count - 1));
							scrollTwo.setTag(count - 1);
						} else {
							scrollTwo.setText(notifications.get(index - 2));
							scrollTwo.setTag(index - 2);
						}
						if (index - 1 < 0) {
							scrollThree.setText(notifications.get(count - 1));
							scrollThree.setTag(count - 1);
						} else {
							scrollThree.setText(notifications.get(index - 1));
							scrollThree.setTag(index - 1);
						}
						scrollFour.setText(notifications.get(index));
						scrollFour.setTag(index);

						// 等待一段时间开始切换
						sendEmptyMessageDelayed(MSG_START_SCROLL, SHOW_TIME);
					}
				}
				break;
			}
			}
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.img_user_face: // 显示用户信息
			startActivity(new Intent(getActivity(), ActivityUserInfo.class));
			break;
		default:
			break;
		}
	}

	// Marks profit as not loaded, so the next login or refresh asks for it again.
	private void setFailProfit() {
		String unknow = "????";
		totalProfit.setText(unknow);
		ydProfit.setText(unknow);
		ydFlow.setText(unknow);
		
		needRefreshProfit = true;
	}

	// Stores the user even before the views exist; the view work waits until onCreateView calls
	// this again.
	public void updateUserInfo(DHRUser user) {
		this.user = user;
		if (face == null) // 视图还没加载
			return;

		// Logged out: the logo and the unlogged text are shown, and the profit fields are reset.
		if (user == null) {
			face.setImageResource(R.drawable.img_logo);
			nick.setText(R.string.unlogin);
			
			setFailProfit();
		} else {
			Picasso.with(getActivity()).load(user.HeadImgUrl)
					.placeholder(R.drawable.img_logo).error(R.drawable.img_logo)
					.into(face);
			nick.setText(user.NickName);
			if (needRefreshHot)
				hotList.workOn();
			if (needRefreshProfit)
				userProfit.workOn();
		}
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		hotList.workOn();
		if(needRefreshProfit)
			userProfit.workOn();
	}

	@Override
	public void comeResult(Task<?> task, Object result) {
		DHRRsp rsp = (DHRRsp) result;
		if (rsp.code != 0)
			toast(rsp.info);
		
		if (task.id() == 0) { // 热门任务
			// Ends the pull animation whether or not the request succeeded.
			pullList.onRefreshComplete();
			if (rsp.code == 0) {
				needRefreshHot = false;
				ArrayList<MissionBrief> missions = (ArrayList<MissionBrief>) rsp
						.data();
				adapter.clear();
				// An empty success still clears the list and shows a toast.
				if (missions.size() == 0) {
					toast("还没有热门任务");
				} else {
					adapter.addItems(missions);
				}

				adapter.notifyDataSetChanged();
			}else{
				needRefreshHot = true;
			}
		} else if (task.id() == 1) {// 收益信息
			if(rsp.code == 0){
				needRefreshProfit = false;
				FragmentHomeInfo info = (FragmentHomeInfo) rsp.data();
				DecimalFormat format = new DecimalFormat("0.00");
				// Price arrives in hundredths and is shown with two decimals, e.g. "12345" becomes
				// 123.45.
				String s = format.format(Float.parseFloat(info.Price) / 100);
				totalProfit.setText(s);
				ydProfit.setText(info.ydProfit);
				ydFlow.setText(info.ydFlow);
	
				 // Restarts the ticker from the new notification list.
				 setNotifications(info.notifications);
			}else{
				setFailProfit();
			}
		}else if(task.id() == 2){//更新用户的新手任务进度
			if(rsp.code == 0){
				user.StepTask = 1;
				DaHongRen.get(getActivity()).setLoginUser(user);
				adapter.closeGuid();//关闭引导
				
				 Intent intent = ActivityMissionDetail.getIntent(getActivity(), adapter.getItem(0));
				   intent.putExtra("homePos", 0);
				   intent.putExtra("isGuid", true);
					getActivity().startActivityForResult(intent,
							ActivityMain.REQCODE_MISSION_DETAIL);
			}
		}
	}

	@Override
	public void comeException(Task<?> task, Throwable t) {
		// A failed hot-list request ends the pull animation and leaves the list marked for reload;
		// a failed profit request resets the figures.
		if (task.id() == 0) {
			pullList.onRefreshComplete();
			needRefreshHot = true;
		}else if(task.id() ==1){
			setFailProfit();
		}
		
		super.comeException(task, t);
	}

	@Override
	public void comeLast(Task<?> task) {
		if(task.id() == 0){
			pullList.onRefreshComplete();
			
			  // 显示轮播的新手任务
            if(user != null){
	            // StepTask 0 shows the guide in the list, and its button runs the newbie step task
	            // with argument 1, whose result is handled as task 2 in comeResult.
	            if(user.StepTask == 0){
	            	adapter.setShowGuid(true);
	            	adapter.setListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							updatetaskstep.workOn(1);//更新新手进度
						}
					});
	            	
	            	adapter.notifyDataSetChanged();
	            }else{
	            	 adapter.setShowGuid(false);
	            	
	            	 // StepTask 1 or 2 means the guide was begun, so the first mission's detail
	            	 // opens right away.
	            	 if(user.StepTask == 1 || user.StepTask == 2){
	            	 // 进入引导详情 
			            	 Intent intent = ActivityMissionDetail.getIntent(getActivity(), adapter.getItem(0));
			            	 intent.putExtra("homePos", 0);
								getActivity().startActivityForResult(intent,
										ActivityMain.REQCODE_MISSION_DETAIL);
	            	 }
	            }
            }else{
            	 adapter.setShowGuid(false);
            }
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		   Intent intent = ActivityMissionDetail.getIntent(getActivity(), adapter.getItem(position-1));
		   intent.putExtra("homePos", position-1);
		getActivity().startActivityForResult(intent,
				ActivityMain.REQCODE_MISSION_DETAIL);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Collapsed with a downward fling: false is returned; every other fling returns true.
		if (mLayout.getPanelState() == PanelState.COLLAPSED) {
			if (velocityY > 0) {
				toast(velocityY + "");
				return false;
			}
		}

		return true;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		toast("***");
		return mGesture.onTouchEvent(event);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == ActivityMain.REQCODE_MISSION_DETAIL
				&& resultCode == Activity.RESULT_OK) {
			// 从任务详情页面返回，更新收益
			userProfit.workOn();
			MissionBrief brief = (MissionBrief) data
					.getSerializableExtra(ActivityMissionDetail.EXTRA_BRIEF);
			if (brief != null) {
				int position = data.getIntExtra("homePos", -1);
				
				MissionBrief find = null;
				// homePos is tried first; if it is out of range or that row now holds another
				// TaskId, the adapter is searched by TaskId.
				if (position < 0 || position >= adapter.getCount()) {
					find = adapter.findMissionById(brief.TaskId);
				} else {
					find = adapter.getItem(position);
					
					if (find.TaskId != brief.TaskId)
						find = adapter.findMissionById(brief.TaskId);
				}

				if (find != null) {
					find.IsCanYu = 1;// 标识已经参与
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	// An empty list changes nothing and keeps the old ticker text.
	private void setNotifications(List<String> data) {
		notifications = data;
		if (data.size() != 0) {
			scrollOne.setText(data.get(0));
			scrollOne.setTag(0);
			// The ticker scrolls only with at least four entries, enough to fill all four rows.
			if (data.size() > 3) {
				scrollTwo.setText(data.get(1));
				scrollTwo.setTag(1);
				scrollThree.setText(data.get(2));
				scrollThree.setTag(2);
				scrollFour.setText(data.get(3));
				scrollFour.setTag(3);

				if (handler == null)
					handler = new AnimHandler();
				// Clears any start message still queued, so repeated profit results never stack
				// two rotation timers.
				handler.removeMessages(MSG_START_SCROLL);
				// 等待一段时间开始切换
				handler.sendEmptyMessageDelayed(MSG_START_SCROLL, SHOW_TIME);
			} else {
				// With one to three entries only the first row is set, the animation stops, and
				// the handler is dropped until a longer list arrives.
				if (handler != null)
					handler.removeCallbacksAndMessages(null);
				handler = null;

				layoutScroll.scrollTo(0, 0);
			}
		}
	}
}
