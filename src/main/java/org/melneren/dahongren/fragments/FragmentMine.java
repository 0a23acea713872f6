/*
 * Shows the logged-in user's account page: avatar, nickname, invitation code, available and locked
 * points, task and message counts, and entries that open other screens. A pull-to-refresh runs
 * worker 0 (infos). Its result reaches comeResult, which fills the counters and keeps the
 * FragmentMineInfo used later when opening the cash screen, and comeLast ends the spinner. A
 * receiver registered in onCreateView and removed in onDestroyView lowers the message count on
 * each read broadcast. When the user's StepTask is 3 or 4, onResume shows a highlight guide.
 * Tapping it runs worker 1, whose success advances StepTask, saves the user and opens the matching
 * screen.
 */
package org.melneren.dahongren.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.squareup.picasso.Picasso;

import java.net.URLEncoder;
import java.text.DecimalFormat;

import org.melneren.dahongren.DHRRsp;
import org.melneren.dahongren.DHRUser;
import org.melneren.dahongren.DaHongRen;
import org.melneren.dahongren.FragmentMineInfo;
import org.melneren.dahongren.R;
import org.melneren.dahongren.activities.ActivityBills;
import org.melneren.dahongren.activities.ActivityDrawCash;
import org.melneren.dahongren.activities.ActivityInvitationCode;
import org.melneren.dahongren.activities.ActivityMain;
import org.melneren.dahongren.activities.ActivityMessages;
import org.melneren.dahongren.activities.ActivityMyMissions;
import org.melneren.dahongren.activities.ActivitySettings;
import org.melneren.dahongren.activities.ActivityUserInfo;
import org.melneren.dahongren.widgets.HighLightView;
import org.melneren.dahongren.widgets.SharePopuWindow;

import priv.tb.magi.UIEvent;
import priv.tb.magi.UIInject;
import priv.tb.magi.ViewInject;
import priv.tb.magi.WorkerInject;
import priv.tb.magi.task.Task;
import priv.tb.magi.task.TaskWorker;

@UIInject(layout = R.layout.fragment_mine,
		events = @UIEvent(views = {R.id.layout_my_missions, R.id.txt_personal_info, R.id.txt_bill_inquiry, R.id.txt_draw_cash, R.id.layout_system_info, R.id.txt_settings, R.id.txt_share_profit, R.id.txt_invitacode
		}))
public class FragmentMine extends FragmentBase implements View.OnClickListener,PullToRefreshBase.OnRefreshListener<ScrollView>{
	
	// Registered in onCreateView and unregistered in onDestroyView, so the same instance must
	// survive between the two calls.
	private BroadcastReceiver msgReadReceiver;
	// Last successful account response from task 0. It stays null until a load succeeds, and the
	// cash entry then opens without the available-amount extra.
	private FragmentMineInfo info;
	@ViewInject(R.id.pull_scroll_view)
	PullToRefreshScrollView pullScroll;
	@ViewInject(R.id.img_user_face)
	ImageView face; //头像 
	@ViewInject(R.id.txt_user_nick)
	TextView nick; //用户昵称
	@ViewInject(R.id.txt_jifen_available)
	TextView jifenAvailable; //可提现与用用积分
	@ViewInject(R.id.txt_jifen_used)
	TextView jifenUsed; //锁定积分
	@ViewInject(R.id.txt_my_missions)
	TextView missionCount; //我的任务个数
	@ViewInject(R.id.txt_system_info)
	TextView msgCount; //系统消息个数
	@ViewInject(R.id.txt_invitacode)
	TextView invitacode;//邀请码
	@ViewInject(R.id.layout_my_missions)
	RelativeLayout mymissions;
	@ViewInject(R.id.txt_draw_cash)
	TextView cash;
	// Its id 0 is the value comeResult and comeException test with task.id() to recognise the
	// account-info load.
	@WorkerInject(id = 0, methodId = 8)
	TaskWorker<DHRRsp> infos;
	private SharePopuWindow popuWindow;
	// True until task 0 succeeds. Failure or logout sets it back to true, so the next
	// updateUserInfo with a user starts a reload.
	private boolean needRefresh = true;
	private DHRUser user;
	// Created anew by each showGuid call and closed in comeResult once the step update for task 1
	// succeeds.
	private HighLightView hlv; 
	
	@WorkerInject(id = 1, methodId = 23)
	TaskWorker<DHRRsp> updatetaskstep;
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		pullScroll.setOnRefreshListener(this);
		// May be null when nobody is logged in. updateUserInfo then shows the logged-out state.
		user = DaHongRen.get(getActivity()).getLoginUser();
		updateUserInfo(user);
		msgReadReceiver = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				try{
					// Reads the count back from the label. If setFailedInfos left "?" there,
					// parsing throws and is caught, so the label is left unchanged. For example,
					// "5" becomes "4".
					int count = Integer.parseInt(msgCount.getText().toString());
					msgCount.setText(Integer.toString(count - 1));
				}catch(Throwable t){
					t.printStackTrace();
				}
			}
			
		};
		getActivity().registerReceiver(msgReadReceiver, new IntentFilter(DaHongRen.ACTION_MSG_READ));
		return v;
	}
	
	// Step 3 highlights the missions row and step 4 the cash entry. Tapping the highlight sends
	// the next step value (4 or 10000) through worker 1. Any other step creates the view but shows
	// nothing.
	public void showGuid(int step){
		hlv=new HighLightView(getActivity());
		if(step==3){
			hlv.showTipForView(mymissions, "", new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					updatetaskstep.workOn(4);
					
				}
			},R.drawable.img_guid_missions);
		}else if(step==4){
			hlv.showTipForView(cash, "", new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					updatetaskstep.workOn(10000);
				}
			},R.drawable.img_guid_bind);
		}
	}
	public void onResume() {
		if(user != null && user.StepTask==3){
			// Posting waits until the view has been laid out, and the height check keeps the
			// highlight from being placed over a view that has no size yet.
			mymissions.post(new Runnable(){
				@Override
				public void run() {
					if(mymissions.getHeight()>0){
						onStop();
						showGuid(3);
					}
					
				}
			});
		}
		if(user != null && user.StepTask==4){
			cash.post(new Runnable(){
				@Override
				public void run() {
					if(mymissions.getHeight()>0){
						onStop();
						showGuid(4);
					}
					
				}
			});
		}
		
		super.onResume();
	}
	// Puts the list into its refreshing state, which leads to onRefresh and a new task 0 load.
	public void refresh(){
		pullScroll.setRefreshing();
	}

	public void onDestroyView() {
		getActivity().unregisterReceiver(msgReadReceiver);
		super.onDestroyView();
	}
	
	// Receives taps for every view id listed in the UIInject events.
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.layout_my_missions:
			startActivity(new Intent(getActivity(), ActivityMyMissions.class));
			break;
		case R.id.txt_share_profit:
			// The share link needs the user's token, so nothing is shown when logged out.
			if(user == null)
				break;
			String encode_token = null;
			try{
				// The token is URL-encoded because it is appended to the share URL.
				encode_token = URLEncoder.encode(user.token,"UTF-8");
			}catch(Exception e){}
			
			final String token = encode_token;
			// Cancel closes the popup. Each share button calls ActivityMain.share with the same
			// title, text and URL but a different last argument: 1, 2 or 3.
			popuWindow = new SharePopuWindow(getActivity(), new View.OnClickListener() {
				public void onClick(View v) {
					final int vid = v.getId();
					if(vid == R.id.txt_cancle){
						popuWindow.dismiss();
					}else if(vid == R.id.txt_wechatcircle){
						((ActivityMain) getActivity()).share("我的收益", "我的大红人收益",
								null, FragmentHomeSlidingUp.SHARE_URL + token,1);
					}else if(vid == R.id.txt_wechatfriend){
						((ActivityMain) getActivity()).share("我的收益", "我的大红人收益",
								null, FragmentHomeSlidingUp.SHARE_URL + token,2);
					}else if(vid == R.id.txt_qq){
						((ActivityMain) getActivity()).share("我的收益", "我的大红人收益",
								null, FragmentHomeSlidingUp.SHARE_URL + token,3);
					}
				}
			}, false);
			popuWindow.showAtLocation((View) getActivity().findViewById(R.id.layout_root), Gravity.CENTER, 0, 0);
			break;
		case R.id.txt_personal_info:
			startActivity(new Intent(getActivity(), ActivityUserInfo.class));
			break;
		case R.id.txt_bill_inquiry:
			startActivity(new Intent(getActivity(), ActivityBills.class));
			break;
		case R.id.txt_draw_cash:
			// Request code 321 lets onActivityResult reload the balances when the cash screen
			// returns RESULT_OK.
			Intent i = new Intent(getActivity(), ActivityDrawCash.class);
			if(this.info != null){
				i.putExtra(ActivityDrawCash.EXTRA_AVAILABLE, this.info.CanCarry);
			}
			startActivityForResult(i, 321);
			break;
		case R.id.txt_invitacode:
			startActivity(new Intent(getActivity(), ActivityInvitationCode.class));
			break;
		case R.id.layout_system_info:
			startActivity(new Intent(getActivity(), ActivityMessages.class));
			break;
		case R.id.txt_settings:
			startActivity(new Intent(getActivity(), ActivitySettings.class));
			break;
		}
		
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == 321 && resultCode == Activity.RESULT_OK){
			pullScroll.setRefreshing();
		}
	}

	// Fills the counters with "?" placeholders and marks the data as stale, so a later
	// updateUserInfo will reload it.
	private void setFailedInfos(){
		missionCount.setText("?");
		msgCount.setText("?");
		String unknow = "????";
		jifenAvailable.setText(unknow);
		jifenUsed.setText(unknow);
		needRefresh = true;
	}
	// A null user gives the logged-out state. Otherwise the avatar is loaded with the logo as
	// placeholder and error image, and a reload starts only while needRefresh is true.
	public void updateUserInfo(DHRUser user){
		this.user = user;
		if(user == null){
			nick.setText(R.string.unlogin);
			face.setImageResource(R.drawable.img_logo);
			setFailedInfos();
		}else{
			Picasso.with(getActivity()).load(user.HeadImgUrl).placeholder(R.drawable.img_logo).error(R.drawable.img_logo).into(face);
			nick.setText(user.NickName);
			if(needRefresh){
				pullScroll.setRefreshing();
			}
			invitacode.setText(String.format("邀请码(%s)",user.InviteCode));
		}
	}

	public void comeResult(Task<?> task, Object result) {
		DHRRsp r = (DHRRsp)result;
		// Task 0 holds the account figures.
		if(task.id() == 0){
			if(r.code == 0){
				needRefresh = false;
				info = (FragmentMineInfo)r.data();
				DecimalFormat format = new DecimalFormat("0.00");
				float canuse = info.CanCarry;
				// Amounts arrive in hundredths and are shown with two decimals. For example,
				// CanCarry 12345 is shown as "123.45".
				jifenAvailable.setText(format.format(canuse/100.0F));
				jifenUsed.setText(format.format(info.NotCarry/100.0F));
				missionCount.setText(Integer.toString(info.MyTaskCount));
				msgCount.setText(Integer.toString(info.MyMessageCount));
			}else{
				toast(r.info);
				needRefresh = true;
			}
		}else if(task.id() == 1){
			if(r.code == 0){
				if(user.StepTask == 3){
					user.StepTask = 4;
					hlv.closeHLV();
					startActivity(new Intent(getActivity(), ActivityMyMissions.class));
				}else if(user.StepTask == 4){
					user.StepTask = 10000;
					hlv.closeHLV();
					Intent i = new Intent(getActivity(), ActivityDrawCash.class);
					if(this.info != null){
						i.putExtra(ActivityDrawCash.EXTRA_AVAILABLE, this.info.CanCarry);
					}
					startActivityForResult(i, 321);
				}else{
					user.StepTask = 0;
				}
				DaHongRen.get(getActivity()).setLoginUser(user);
				
			}
		}
	}
	
	// Only a failed account load resets the counters to placeholders. The base class handles the
	// rest.
	public void comeException(Task<?> task, Throwable t) {
		if(task.id() == 0)
			setFailedInfos();
		super.comeException(task, t);
	}

	// Runs after either task, so the spinner also stops after a step update.
	public void comeLast(Task<?> task) {
		pullScroll.onRefreshComplete();
	}

	public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
		infos.workOn();
	}
}
