/*
 * Shows the home screen: the user's face and nick, three profit figures, a pull-to-refresh list of
 * hot missions and a two-line notification ticker. The hotList worker (id 0) fills the adapter and
 * the userProfit worker (id 1) fills the profit texts and notifications. comeResult and
 * comeException dispatch on task.id() to match them. The needRefreshHot and needRefreshProfit
 * flags record whether the last load failed, so later refreshes request only what is still
 * missing. AnimHandler runs the ticker through delayed messages, which setNotifications and
 * onDestroyView cancel.
 */
package org.melneren.dahongren.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Scroller;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.squareup.picasso.Picasso;

import java.net.URLEncoder;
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

import priv.tb.magi.UIEvent;
import priv.tb.magi.UIInject;
import priv.tb.magi.ViewInject;
import priv.tb.magi.WorkerInject;
import priv.tb.magi.task.Task;
import priv.tb.magi.task.TaskWorker;

@UIInject(layout = R.layout.fragment_home, events = { @UIEvent(views = R.id.txt_share_profit, handler = "share"), @UIEvent(views = R.id.img_user_face) })
public class FragmentHome extends FragmentBase implements
		PullToRefreshBase.OnRefreshListener<ListView>, AdapterView.OnItemClickListener, View.OnClickListener {

	@ViewInject(R.id.pull_list)
	PullToRefreshListView pullList;

	@ViewInject(R.id.img_user_face)
	ImageView face;

	@ViewInject(R.id.txt_user_nick)
	TextView nick;

	@ViewInject(R.id.txt_total_profit)
	TextView totalProfit;

	@ViewInject(R.id.txt_yesterday_profit)
	TextView ydProfit;

	@ViewInject(R.id.txt_yesterday_flow)
	TextView ydFlow;

	@ViewInject(R.id.layout_scroll)
	View layoutScroll;

	@ViewInject(R.id.txt_scroll_one)
	TextView scrollOne;

	@ViewInject(R.id.txt_scroll_two)
	TextView scrollTwo;

	@WorkerInject(id = 0, methodId = 5)
	TaskWorker<DHRRsp> hotList;

	@WorkerInject(id = 1, methodId = 7)
	TaskWorker<DHRRsp> userProfit;

	private BriefMissionAdapter adapter;

	private DHRUser user;

	private AnimHandler handler;

	private List<String> notifications;

	// SHOW_TIME is passed to sendEmptyMessageDelayed, so it is the milliseconds each notification
	// stays still before scrolling.
	private static final int MSG_START_SCROLL = 0, MSG_SCROLL = 1, SHOW_TIME = 5000;

	// Both flags start true, so the first logged-in update loads both lists.
	private boolean needRefreshHot = true, needRefreshProfit = true;

	// Runs a two-state loop. MSG_START_SCROLL begins a 500 ms scroll by one line height.
	// MSG_SCROLL then steps the layout every 10 ms until the scroller finishes, then swaps the
	// texts and queues the next start.
	private class AnimHandler extends Handler {

		private Scroller scroller;

		public AnimHandler() {
			super();
			scroller = new Scroller(getActivity().getApplicationContext());
		}

		@Override
		public void handleMessage(Message msg) {
			int index;
			switch (msg.what) {
			case MSG_START_SCROLL:
				// This guard stops a duplicate start message from restarting a scroll that is
				// still running.
				if (scroller.isFinished()) {
					scroller.startScroll(0, 0, 0, scrollOne.getHeight(), 500);
					sendEmptyMessageDelayed(MSG_SCROLL, 10L);
				}
				break;
			case MSG_SCROLL:
				if (scroller.computeScrollOffset()) {
					layoutScroll.scrollTo(0, scroller.getCurrY());
					sendEmptyMessageDelayed(MSG_SCROLL, 10L);
				} else {
					// Trace with 3 notifications, tags one=0 and two=1: after the scroll, line one
					// shows 1 and line two takes 2. On the next cycle, line one shows 2 and line
					// two wraps to 0.
					index = (Integer) scrollTwo.getTag();
					// The tag can come from an earlier list if setNotifications replaced it
					// mid-scroll, so the index is checked against the current size.
					if (index < notifications.size()) {
						scrollOne.setText(notifications.get(index));
						scrollOne.setTag(index);
					}
					// Resetting the scroll right after copying the text makes the swap invisible,
					// because line one now shows what line two showed.
					layoutScroll.scrollTo(0, 0);
					if (notifications.size() > 1) {
						index++;
						if (index >= notifications.size()) {
							index = 0;
						}
						scrollTwo.setText(notifications.get(index));
						scrollTwo.setTag(index);
						sendEmptyMessageDelayed(MSG_START_SCROLL, SHOW_TIME);
					}

				}
				break;
			}
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		// The profit fields show placeholders until userProfit succeeds.
		setFailProfit();
		adapter = new BriefMissionAdapter(inflater, getActivity());
		final int space = getResources().getDimensionPixelSize(
				R.dimen.content_ver_space);
		pullList.getRefreshableView().setDividerHeight(space);
		pullList.setAdapter(adapter);
		pullList.setOnRefreshListener(this);
		pullList.setOnItemClickListener(this);
		// The user is null when nobody is logged in, which shows the logo and the unlogin text.
		user = DaHongRen.get(getActivity()).getLoginUser();
		updateUserInfo(user);
		return v;
	}

	void share(View v) {
		try {
			URLEncoder.encode(user.token, "UTF-8");
		} catch (Exception e) {
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_user_face:
			startActivity(new Intent(getActivity(), ActivityUserInfo.class));
			break;
		}
	}

	// Besides showing the placeholders, this marks the profit for another fetch.
	private void setFailProfit() {
		final String temp = "????";
		totalProfit.setText(temp);
		ydProfit.setText(temp);
		ydFlow.setText(temp);
		needRefreshProfit = true;
	}

	public void updateUserInfo(DHRUser user) {
		// Before onCreateView, face is still null, so calls made then do nothing.
		if (face != null) {
			if (user == null) {
				face.setImageResource(R.drawable.img_logo);
				nick.setText(R.string.unlogin);
				setFailProfit();
			} else {
				Picasso
						.with(getActivity())
						.load(user.HeadImgUrl)
						.placeholder(R.drawable.img_logo)
						.error(R.drawable.img_logo)
						.into(face);
				nick.setText(user.NickName);
				if (needRefreshHot) {
					pullList.setRefreshing();
				}
				if (needRefreshProfit) {
					userProfit.workOn();
				}
			}
		}
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		hotList.workOn();
		if (needRefreshProfit) {
			userProfit.workOn();
		}
	}

	@Override
	public void comeResult(Task<?> task, Object result) {
		DHRRsp rsp = (DHRRsp) result;
		// A nonzero code toasts rsp.info for either task and leaves the old data on screen.
		if (rsp.code != 0) {
			toast(rsp.info);
		}
		if (task.id() == 0) {
			// The spinner is stopped on success and failure alike.
			pullList.onRefreshComplete();
			if (rsp.code == 0) {
				needRefreshHot = false;
				ArrayList<MissionBrief> missions = (ArrayList<MissionBrief>) rsp
						.data();
				// Clearing first makes each refresh replace the list rather than append to it.
				adapter.clear();
				if (missions.size() == 0) {
					toast("还没有热门任务");
				} else {
					adapter.addItems(missions);
				}
				adapter.notifyDataSetChanged();
			} else {
				needRefreshHot = true;
			}
		} else if (task.id() == 1) {
			if (rsp.code == 0) {
				needRefreshProfit = false;
				FragmentHomeInfo info = (FragmentHomeInfo) rsp.data();
				totalProfit.setText(info.totalProfit);
				ydProfit.setText(info.ydProfit);
				ydFlow.setText(info.ydFlow);
				setNotifications(info.notifications);
			} else {
				setFailProfit();
			}
		}
	}

	@Override
	public void comeException(Task<?> task, Throwable t) {
		// The failed load is flagged for a retry, then the base class shows the error message.
		if (task.id() == 0) {
			pullList.onRefreshComplete();
			needRefreshHot = true;
		} else if (task.id() == 1) {
			setFailProfit();
		}
		super.comeException(task, t);
	}

	// Positions are shifted by one for the list header, so tapping the first mission (position 1)
	// opens adapter item 0. That index is stored as homePos so the result can find the item again.
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// 注意header
		Intent intent = ActivityMissionDetail.getIntent(getActivity(), adapter
				.getItem(position - 1));
		intent.putExtra("homePos", position - 1);
		getActivity().startActivityForResult(intent, ActivityMain.REQCODE_MISSION_DETAIL);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After a successful detail result, the profit is reloaded and the returned mission's
		// IsCanYu is set to 1 in the list.
		if (requestCode == ActivityMain.REQCODE_MISSION_DETAIL && resultCode == Activity.RESULT_OK) {
			userProfit.workOn();
			MissionBrief result = (MissionBrief) data.getSerializableExtra(ActivityMissionDetail.EXTRA_BRIEF);
			if (result != null) {
				int pos = data.getIntExtra("homePos", -1);
				MissionBrief brief = null;
				if (pos >= 0 && pos < adapter.getCount()) {
					brief = adapter.getItem(pos);
					// The list may have been refreshed since the tap, so a mismatched TaskId falls
					// back to a search by id.
					if (brief.TaskId != result.TaskId) {
						brief = adapter.findMissionById(result.TaskId);
					}
				} else {
					brief = adapter.findMissionById(result.TaskId);
				}
				if (brief != null) {
					brief.IsCanYu = 1;
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	// The data must not be null. An empty list changes nothing, and the old texts and any running
	// ticker stay. One item stops the ticker and resets the scroll; two or more restart the timer.
	private void setNotifications(List<String> data) {
		notifications = data;
		if (data.size() != 0) {
			scrollOne.setText(data.get(0));
			scrollOne.setTag(0);
			if (data.size() > 1) {
				scrollTwo.setText(data.get(1));
				scrollTwo.setTag(1);
				if (handler == null) {
					handler = new AnimHandler();
				}
				// Only the pending start is removed, so timers don't stack, and a scroll in
				// progress finishes with the new list.
				handler.removeMessages(MSG_START_SCROLL);
				handler.sendEmptyMessageDelayed(MSG_START_SCROLL, SHOW_TIME);
			} else {
				if (handler != null) {
					handler.removeCallbacksAndMessages(null);
				}
				handler = null;
				layoutScroll.scrollTo(0, 0);
			}
		}
	}

	@Override
	public void onDestroyView() {
		// Clearing the messages stops the ticker from touching views after they are destroyed.
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
		super.onDestroyView();
	}

}
