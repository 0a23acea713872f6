/*
 * Shows a paged mission list that can be filtered by type 1–3 (all, not_join, high_price). Worker
 * 0 fetches one page per call with (byte)5, the page and the type. comeResult clears the list on
 * page 1, appends the items and decides whether more pages exist, switching between
 * pull-from-start only and both directions and adding an end footer. A drop-down popup built on
 * first use picks the type and restarts from page 1. Item taps open the mission detail through the
 * activity. A brief sent back from the detail screen marks the matching item with IsCanYu = 1.
 */
package org.melneren.dahongren.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

import org.melneren.dahongren.DHRRsp;
import org.melneren.dahongren.DHRUser;
import org.melneren.dahongren.DaHongRen;
import org.melneren.dahongren.IntObj;
import org.melneren.dahongren.MissionBrief;
import org.melneren.dahongren.R;
import org.melneren.dahongren.activities.ActivityMain;
import org.melneren.dahongren.activities.ActivityMissionDetail;
import org.melneren.dahongren.widgets.ActivityTitle;
import org.melneren.dahongren.widgets.BriefMissionAdapter;

import priv.tb.magi.UIInject;
import priv.tb.magi.ViewInject;
import priv.tb.magi.WorkerInject;
import priv.tb.magi.task.Task;
import priv.tb.magi.task.TaskWorker;

@UIInject(layout = R.layout.fragment_missions)
public class FragmentMissions extends FragmentBase implements PullToRefreshBase.OnRefreshListener2<ListView>,AdapterView.OnItemClickListener,View.OnClickListener{
	
	@WorkerInject(id = 0, methodId = 6)
	TaskWorker<DHRRsp> getMissions;
	/**
	 * Appended to the list once no further page exists.
	 */
	private View footview;
	@ViewInject(R.id.pull_list)
	PullToRefreshListView pullList;
	@ViewInject(R.id.txt_search_type)
	TextView searchType;
	@ViewInject(R.id.layout_search_type)
	View typeLayout;
	@ViewInject(R.id.img_arrow)
	View arrow;
	private PopupWindow typeWindow = null;
	private BriefMissionAdapter adapter;
	/**
	 * Next page to request, counting from 1. A pull-down resets it, and it goes up only after a
	 * page that shows more may follow.
	 */
	private int page = 1;
	/**
	 * Current filter, 1 to 3, used as strsid[type - 1]. It starts at 1 to match the "all" label
	 * set in onCreateView.
	 */
	private int type = 1;
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		footview = LayoutInflater.from(getActivity()).inflate(R.layout.layout_listview_foot, null);
		ActivityTitle title = (ActivityTitle)v.findViewById(R.id.activity_title);
		title.setLeftIcon(0);
		typeLayout.setOnClickListener(this);
		// The arrow's tag is a Boolean for whether the popup is open. onClick and the dismiss
		// listener both read it.
		arrow.setTag(false);
		searchType.setText(R.string.all);
		int size = getResources().getDimensionPixelSize(R.dimen.content_ver_space);
		pullList.getRefreshableView().setDividerHeight(size);
		adapter = new BriefMissionAdapter(inflater, getActivity());
		pullList.setAdapter(adapter);
		pullList.setOnRefreshListener(this);
		pullList.setOnItemClickListener(this);
		updateUserInfo(DaHongRen.get(getActivity()).getLoginUser());
		return v;
	}

	public void onClick(View v) {
		RotateAnimation anim;
		// Open state: close the popup and rotate the arrow from 180 back to 360.
		if((Boolean) arrow.getTag()){//展示中
			if(typeWindow != null && typeWindow.isShowing()){
				typeWindow.dismiss();
			}
			anim = new RotateAnimation(180, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
			arrow.setTag(false);
		}else{//隐藏中
			// The popup is built only once. Row heights copy typeLayout's height, so it must
			// already be laid out.
			if(typeWindow == null){
				Context context = getActivity().getApplicationContext();
				Resources res = context.getResources();
				int padding = res.getDimensionPixelSize(R.dimen.content_hor_space);
				int color = res.getColor(R.color.font_gray);
				int size = res.getDimensionPixelSize(R.dimen.txt_normal_size);
				LinearLayout layout = new LinearLayout(context);
				layout.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Tapping the dimmed area outside the rows closes the popup.
						typeWindow.dismiss();
					}
				});
				layout.setOrientation(LinearLayout.VERTICAL);
				View.OnClickListener listener = new View.OnClickListener() {
					public void onClick(View v) {
						// Tags 1–3 index strsid as select - 1. After a pick, the two rows are
						// rewritten with the two types not chosen. For example, picking 3 turns
						// the rows into tags 1 and 2 (all, not_join).
						int[] strsid = new int[]{R.string.all,R.string.not_join,R.string.high_price};
						int select = (Integer)v.getTag();
						searchType.setText(strsid[select - 1]);
						typeWindow.dismiss();
						LinearLayout layout = (LinearLayout) typeWindow.getContentView();
						int childrenIndex = 0;
						for(int i=1;i<=3;i++){
							if(i != select){
								TextView txt = (TextView) layout.getChildAt(childrenIndex++);
								txt.setTag(i);
								txt.setText(strsid[i - 1]);
							}
						}
						type = select;
						// Stops any running fetch before the list is reloaded with the new type.
						getMissions.stop();
						// If the list is already refreshing, page 1 is requested directly.
						// Otherwise pull-from-start mode plus setRefreshing starts a fresh
						// pull-down.
						if(pullList.isRefreshing()){
							onPullDownToRefresh(null);
						}else{
							pullList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
							pullList.setRefreshing();
						}
					}
				};
				// Only two rows, tagged 2 and 3, because type 1 is selected at start.
				for(int i = 0;i<2;i++){
					TextView txt = new TextView(context);
					txt.setTag(i + 2);
					txt.setText(i == 0 ? R.string.not_join : R.string.high_price);
					txt.setPadding(padding, padding, padding, padding);
					txt.setGravity(Gravity.CENTER);
					txt.setTextColor(color);
					txt.setBackgroundResource(R.drawable.white_bg_gray_line);
					txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
					txt.setOnClickListener(listener);
					layout.addView(txt, ViewGroup.LayoutParams.MATCH_PARENT, typeLayout.getHeight());
				}
				typeWindow = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				typeWindow.setFocusable(true);
				typeWindow.setOutsideTouchable(true);
				typeWindow.setBackgroundDrawable(new ColorDrawable(0xb0000000));
				typeWindow.setAnimationStyle(R.style.dropDownStyle);
				
				// If the popup closes while the tag is still true, for example from an outside
				// touch or back, onClick runs its close branch so the arrow rotates back and the
				// tag is cleared.
				typeWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
					
					public void onDismiss() {
						if((Boolean)arrow.getTag()){
							onClick(arrow);
						}
					}
				});
				
			}
			typeWindow.showAsDropDown(typeLayout);
			anim = new RotateAnimation(0, 180, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
			arrow.setTag(true);
		}
		// Fill before and after keep the arrow at the animation's end angle, since the view's own
		// rotation never changes.
		anim.setFillBefore(true);
		anim.setFillAfter(true);
		anim.setDuration(300);
		arrow.startAnimation(anim);
	}

	/**
	 * Logging out empties the list. A logged-in user with an empty list gets a first load, and a
	 * non-empty list is kept.
	 */
	public void updateUserInfo(DHRUser user) {
		if(user == null){
			if(adapter.getCount() != 0){
				adapter.clear();
				adapter.notifyDataSetChanged();
			}
		}else{
			if(adapter.getCount() == 0){
				pullList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
				pullList.setRefreshing();
			}
		}
		
	}

	/**
	 * Resets to page 1 and then uses the same request path as pull-up.
	 */
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		page = 1;
		onPullUpToRefresh(refreshView);
	}

	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		getMissions.workOn((byte)5,page,type);
	}

	public void comeResult(Task<?> task, Object result) {
		// The spinner is stopped before the response is checked, so it also stops on an error
		// code.
		pullList.onRefreshComplete();
		DHRRsp r = (DHRRsp) result;
		if(r.code == 0){
			@SuppressWarnings("unchecked")
			IntObj<ArrayList<MissionBrief>> data = (IntObj<ArrayList<MissionBrief>>) r.data();
			if(page == 1)adapter.clear();
			adapter.addItems(data.obj);
			adapter.notifyDataSetChanged();
			if(adapter.getCount() == 0){
				toast("没有相关任务");
			}
			// No more pages when a page brings fewer than 5 items or the total in data.Int is
			// reached. For example, with a total of 12, page 3 returning 2 items ends paging. The
			// footer is removed before being added so it never appears twice.
			if(data.obj.size() < 5 || data.Int <= adapter.getCount()){
				pullList.getRefreshableView().removeFooterView(footview);
				pullList.getRefreshableView().addFooterView(footview);
				pullList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
			}else{
				if(pullList.getRefreshableView().getFooterViewsCount() > 0){
					pullList.getRefreshableView().removeFooterView(footview);
				}
				// More pages remain: the next pull-up asks for the following page.
				page++;
				pullList.setMode(PullToRefreshBase.Mode.BOTH);
			}
		}else{
			toast(r.info);
		}
	}

	public void comeException(Task<?> task, Throwable t) {
		pullList.onRefreshComplete();
		super.comeException(task, t);
	}
	
	/**
	 * Closes the popup and stops the fetch when the views are torn down.
	 */
	public void onDestroyView() {
		if(typeWindow != null){
			typeWindow.dismiss();
		}
		getMissions.stop();
		super.onDestroyView();
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Pull-to-refresh positions include the header row at index 0, hence position - 1. The
		// index goes along as centerPos, and the activity starts the detail screen, so it gets the
		// result first.
		Intent i = ActivityMissionDetail.getIntent(getActivity(),adapter.getItem(position - 1));
		i.putExtra("centerPos",position - 1);
		getActivity().startActivityForResult(i, ActivityMain.REQCODE_MISSION_DETAIL);
	}
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The returned centerPos is tried first. If it is out of range or holds a different
		// TaskId, for example after a reload, the item is looked up by id. The found item is
		// marked as joined.
		if(requestCode == ActivityMain.REQCODE_MISSION_DETAIL && resultCode == Activity.RESULT_OK){
			MissionBrief brief = (MissionBrief) data.getSerializableExtra(ActivityMissionDetail.EXTRA_BRIEF);
			if(brief != null){
				MissionBrief find = null;
				int posCenter = data.getIntExtra("centerPos", -1);
				if(posCenter >= 0 && posCenter < adapter.getCount()){
					find = adapter.getItem(posCenter);
					if(find.TaskId != brief.TaskId){
						find = adapter.findMissionById(brief.TaskId);
					}
				}else{
					find = adapter.findMissionById(brief.TaskId);
				}
				if(find != null){
					find.IsCanYu = 1;
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
