/*
 * Loads bills through worker 0, whose methodId 10 is DaHongRen.bills(page, size, type), in pages
 * of five. setType resets the list, page and pull mode and starts a load; pulling down reloads
 * from page 1 and pulling up asks for the next page. comeResult adds each page and decides whether
 * pulling up stays possible.
 */
package org.melneren.dahongren.activities;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

import org.melneren.dahongren.BillInfo;
import org.melneren.dahongren.DHRRsp;
import org.melneren.dahongren.IntObj;
import org.melneren.dahongren.R;
import org.melneren.dahongren.widgets.ActivityTitle;
import org.melneren.dahongren.widgets.BillListAdapter;

import priv.tb.magi.UIInject;
import priv.tb.magi.ViewInject;
import priv.tb.magi.WorkerInject;
import priv.tb.magi.task.Task;
import priv.tb.magi.task.TaskWorker;

/**
 * Income records (type 1) or withdrawal records (type 0), five a page. The title's right text
 * switches between the two.
 */
@UIInject(layout = R.layout.activity_bills)
public class ActivityBills extends FragmentActivityBase implements OnRefreshListener2<ListView>
{
	@WorkerInject(id = 0, methodId = 10)
	TaskWorker<DHRRsp> bills;

	@ViewInject(R.id.pull_list)
	PullToRefreshListView pullList;

	@ViewInject(R.id.activity_title)
	ActivityTitle title;

	private BillListAdapter adapter;

	/**
	 * Next page to request; it starts at 1 and grows only after a full page arrives with more left
	 * on the server.
	 */
	private int page;
	private int type = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		int markSize = getResources().getDimensionPixelSize(R.dimen.content_ver_space);
		pullList.getRefreshableView().setDividerHeight(markSize);
		pullList.setOnRefreshListener(this);

		adapter = new BillListAdapter(getLayoutInflater());
		pullList.setAdapter(adapter);
		setType(type);
	}

	private void setType(int type)
	{
		this.type = type;
		// The title shows the current type and the right text shows the other one, which a click
		// on it switches to.
		title.setTitle(String.format("%s(%s)", getString(R.string.bills), type == 1 ? "收入" : "提现"));
		((TextView) findViewById(R.id.title_right_txt)).setText(type == 1 ? "提现" : "收入");
		adapter.setType(type);
		adapter.clear();
		adapter.notifyDataSetChanged();
		// The pending load is stopped so that a page of the old type cannot land in the cleared
		// list.
		bills.stop();
		page = 1;
		// When a refresh indicator is already showing, the load starts directly instead of through
		// setRefreshing.
		if (pullList.isRefreshing())
		{
			onPullUpToRefresh(null);
		}
		else
		{
			// setRefreshing shows the indicator and starts the first load through the refresh
			// listener.
			pullList.setMode(Mode.PULL_FROM_START);
			pullList.setRefreshing();
		}
	}

	@Override
	protected void onTitleClick(int id)
	{
		super.onTitleClick(id);
		if (id == R.id.title_right_txt)
		{
			setType(type == 1 ? 0 : 1);
		}
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView)
	{
		bills.workOn(page, (byte) 5, type);
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView)
	{
		page = 1;
		onPullUpToRefresh(refreshView);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void comeResult(Task<?> task, Object result)
	{
		pullList.onRefreshComplete();

		DHRRsp rsp = (DHRRsp) result;
		if (rsp.code == 0)
		{
			IntObj<ArrayList<BillInfo>> list = (IntObj<ArrayList<BillInfo>>) rsp.data();
			// Page 1 replaces what is shown; later pages append.
			if (page == 1)
			{
				adapter.clear();
			}

			adapter.addItems(list.obj);
			adapter.notifyDataSetChanged();

			if (adapter.getCount() == 0)
			{
				toast(type == 1 ? "还没有收入记录" : "还没有提现记录");
			}

			// Example: total Int 12. Page 1 brings 5, and 5 >= 5 with 12 > 5, so page becomes 2
			// and Mode.BOTH allows pulling up; page 3 brings 2, so only pulling down stays.
			if (list.obj.size() >= 5 && list.Int > adapter.getCount())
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
			toast(rsp.info);
		}
	}

	@Override
	public void comeException(Task<?> task, Throwable t)
	{
		// The indicator is ended before the base class handles the error.
		pullList.onRefreshComplete();

		super.comeException(task, t);
	}

	@Override
	protected void onDestroy()
	{
		if (bills != null)
		{
			bills.stop();
		}

		super.onDestroy();
	}
}
