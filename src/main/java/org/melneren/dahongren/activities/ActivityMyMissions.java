/*
 * Lists the user's missions in pages, optionally filtered by the text in the search box, and opens
 * ActivityMyMissionND for a tapped item. A pull-down, or a search from the keyboard, resets page
 * to 1 and captures the key, then issues the same request as a pull-up. comeResult clears the
 * adapter for page 1, appends the returned items and decides whether another page may be pulled.
 * The worker is stopped in onDestroy.
 */
package org.melneren.dahongren.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

import org.melneren.dahongren.DHRRsp;
import org.melneren.dahongren.IntObj;
import org.melneren.dahongren.MissionBrief;
import org.melneren.dahongren.MyMission;
import org.melneren.dahongren.R;
import org.melneren.dahongren.widgets.MyMissionAdapter;

import priv.tb.magi.UIInject;
import priv.tb.magi.ViewInject;
import priv.tb.magi.WorkerInject;
import priv.tb.magi.task.Task;
import priv.tb.magi.task.TaskWorker;

@UIInject(layout = R.layout.activity_my_missions)
public class ActivityMyMissions extends FragmentActivityBase implements
		OnRefreshListener2<ListView>, OnEditorActionListener, OnItemClickListener
{
	/**
	 * Injected worker whose answers arrive in comeResult and comeException.
	 */
	@WorkerInject(id = 0, methodId = 12)
	TaskWorker<DHRRsp> missions;
	
	@ViewInject(R.id.pull_list)
	PullToRefreshListView pullList;
	
	@ViewInject(R.id.edit_search)
	EditText search;
	
	private MyMissionAdapter adapter;
	
	/**
	 * Next page to request. A pull-down sets it to 1 and it is raised only after a full page
	 * arrives, so page == 1 in comeResult means a fresh first load.
	 */
	private int page;
	/**
	 * Search text captured at pull-down; pull-ups reuse it even if the box has changed since.
	 */
	private String key;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		search.setOnEditorActionListener(this);
		
		int markSize = getResources().getDimensionPixelSize(R.dimen.content_ver_space);
		
		pullList.getRefreshableView().setDividerHeight(markSize);
		pullList.setOnRefreshListener(this);
		pullList.setOnItemClickListener(this);
		
		adapter = new MyMissionAdapter(getLayoutInflater(), this);
		pullList.setAdapter(adapter);		
		// Starts the first load through onPullDownToRefresh.
		pullList.setRefreshing();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) 
	{
		Intent i = new Intent(this, ActivityMyMissionND.class);
		// position is offset by the pull-to-refresh header
		MyMission mission = (MyMission)adapter.getItem(position-1);
		// ActivityMyMissionND reads this back under the same key and finishes itself if the extra
		// is missing.
		i.putExtra(ActivityMyMissionND.EXTRA_MISSION, mission);
		startActivity(i);
	}
	
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
	{
		if (actionId == EditorInfo.IME_ACTION_SEARCH
				|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) 
		{
			// A search made while a load is running is ignored but still consumed.
			if (!pullList.isRefreshing())
			{
				// Switching to pull-from-start before refreshing makes the refresh a pull-down, so
				// page and key are reset.
				pullList.setMode(Mode.PULL_FROM_START);
				pullList.setRefreshing();
				
				hideInput(search);
			}
			
			return true;
		}
		return false;
	}
	
	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) 
	{
		// The 5 matches the full-page size checked in comeResult.
		missions.workOn(page, (byte)5, key);
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) 
	{
		page = 1;
		key = search.getText().toString();
		onPullUpToRefresh(refreshView);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void comeResult(Task<?> task, Object result) 
	{
		pullList.onRefreshComplete();
		
		DHRRsp rsp = (DHRRsp)result;
		if (rsp.code == 0)
		{
			IntObj<ArrayList<MissionBrief>> list = (IntObj<ArrayList<MissionBrief>>)rsp.data();
			if (page == 1) 
			{
				// Only a first-page answer replaces the rows; later pages are appended.
				adapter.clear();
			}
			
			adapter.addItems(list.obj);
			adapter.notifyDataSetChanged();
			
			if(adapter.getCount() == 0)
			{
				toast("没有相关任务");
			}
			
			// Another page is offered when this one was full and the reported total exceeds what
			// is loaded. With Int 12 and pages of 5, 5 and 2, page goes to 2 and then 3, and the
			// last short page turns pull-up off.
			if(list.obj.size() >= 5 && list.Int > adapter.getCount())
			{
				page++;
				pullList.setMode(Mode.BOTH);
			}
			else
			{
				pullList.setMode(Mode.PULL_FROM_START);
			}
		}
		else
		{
			// A failed response keeps the current rows and shows the response's info text.
			toast(rsp.info);
		}
	}
	
	@Override
	public void comeException(Task<?> task, Throwable t) 
	{
		pullList.onRefreshComplete();
		
		super.comeException(task, t);
	}
		
	@Override
	protected void onDestroy() 
	{
		if (missions != null)
		{
			missions.stop();
		}
		
		super.onDestroy();
	}
}
