/*
 * Shows a paged list of system messages with pull-to-refresh. Pull-down reloads page 1, pull-up
 * asks for the current page, and comeResult fills the adapter and decides whether more pages
 * exist. Tapping a message opens it in ActivityWebView; if the message is unread, a mark-read
 * request is sent, and its reply flags the item locally.
 */
package org.melneren.dahongren.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

import org.melneren.dahongren.DHRRsp;
import org.melneren.dahongren.IntObj;
import org.melneren.dahongren.MessageItem;
import org.melneren.dahongren.R;
import org.melneren.dahongren.widgets.ActivityTitle;
import org.melneren.dahongren.widgets.MessageAdapter;

import priv.tb.magi.UIInject;
import priv.tb.magi.ViewInject;
import priv.tb.magi.WorkerInject;
import priv.tb.magi.task.Task;
import priv.tb.magi.task.TaskWorker;

@UIInject(layout = R.layout.activity_simple_pull_list)
public class ActivityMessages
        extends FragmentActivityBase
        implements PullToRefreshBase.OnRefreshListener2<ListView>, AdapterView.OnItemClickListener
{
    @ViewInject(R.id.pull_list)
    PullToRefreshListView pullList;
    private MessageAdapter adapter;
    /**
     * Next page to request, counted from 1; it advances only after a full page arrives.
     */
    private int page = 1;

    @WorkerInject(id=0, methodId = 17)
    TaskWorker<DHRRsp> message;

    /**
     * id 1 tells comeResult that a reply is the mark-read answer.
     */
    @WorkerInject(id=1, methodId = 18, type = 3)
    TaskWorker<DHRRsp> setRead;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((ActivityTitle) findViewById(R.id.activity_title)).setTitle(R.string.system_info);
        pullList.setOnRefreshListener(this);
        pullList.setOnItemClickListener(this);
        adapter = new MessageAdapter(getLayoutInflater());
        pullList.setAdapter(adapter);
        // Triggers the first pull-down, so page 1 loads when the screen opens.
        pullList.setRefreshing();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter index is position minus one, matching the list's leading header row.
        MessageItem msg = adapter.getItem(position - 1);
        Intent i = new Intent(this, ActivityWebView.class);
        i.putExtra("title", msg.Title);
        i.putExtra("data", msg.Content);
        startActivity(i);
        // Messages already read send no request.
        if (msg.IsRead != 1)
            setRead.workOn(msg);
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView)
    {
        page = 1;
        // Pages hold 5 items, the same size the more-pages check in comeResult tests against.
        message.workOn(page, (byte) 5);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView)
    {
        message.workOn(page, (byte) 5);
    }

    @Override
    public void comeResult(Task<?> task, Object result) {
        DHRRsp rsp = (DHRRsp) result;
        if (task.id() == 1) {
            if (rsp.code == 0) {
                // The message is recovered from the task's own parameters rather than from the
                // list.
                MessageItem item = (MessageItem) setRead.getParamsFromTask(task)[0];
                if (item.IsRead != 1) {
                    item.IsRead = 1;
                    adapter.notifyDataSetChanged();
                }
            }
        }
        else {
            pullList.onRefreshComplete();
            if (rsp.code == 0) {
                IntObj<ArrayList<MessageItem>> data = (IntObj<ArrayList<MessageItem>>) rsp.data();
                // Page 1 replaces the list; later pages append to it.
                if (page == 1) {
                    adapter.clear();
                }
                adapter.addItems(data.obj);
                adapter.notifyDataSetChanged();
                if (adapter.getCount() == 0)
                    toast("还没有可以看的消息哦");
                // More pages exist only when a full page came back and the total exceeds what is
                // shown. Example: with a total of 12, pages bring 5, 5 and 2 items; after the
                // second page the count is 10 and page becomes 3, and the third page's 2 items
                // turn pull-up off.
                if ((data.obj.size() >= 5) && (data.Int > adapter.getCount())) {
                    page++;
                    pullList.setMode(PullToRefreshBase.Mode.BOTH);
                } else {
                    pullList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                }
            } else {
                toast(rsp.info);
            }
        }
    }

    @Override
    public void comeException(Task<?> task, Throwable t) {
        // Only the list load stops the spinner; mark-read failures get just the base handling.
        if (task.id() == 0)
            pullList.onRefreshComplete();
        super.comeException(task, t);
    }
}
