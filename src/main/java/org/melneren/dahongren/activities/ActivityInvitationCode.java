/*
 * Shows the logged-in user's invite code with copy and share actions, above a pull-to-refresh list
 * of invited users. A pull from the top sets page to 1 and then runs the same request as a pull
 * from the bottom. comeResult clears the adapter only when page is 1, appends the returned rows,
 * and switches the list between top-only and two-way pulling depending on whether more rows are
 * expected. The share button opens a popup whose buttons call share with a target type; share
 * configures that platform and reports success or failure by toast.
 */
package org.melneren.dahongren.activities;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

import org.melneren.dahongren.DHRRsp;
import org.melneren.dahongren.DHRUser;
import org.melneren.dahongren.DaHongRen;
import org.melneren.dahongren.IntObj;
import org.melneren.dahongren.InviteUserItem;
import org.melneren.dahongren.R;
import org.melneren.dahongren.widgets.ListAdapter;
import org.melneren.dahongren.widgets.SharePopuWindow;

import priv.tb.magi.UIInject;
import priv.tb.magi.ViewInject;
import priv.tb.magi.WorkerInject;
import priv.tb.magi.task.Task;
import priv.tb.magi.task.TaskWorker;

@UIInject(layout = R.layout.activity_invitation_code)
public class ActivityInvitationCode extends FragmentActivityBase
  implements PullToRefreshBase.OnRefreshListener2<ListView>, AdapterView.OnItemClickListener, View.OnClickListener
{

	/**
	 * Invite-list request; replies come back through comeResult and comeException, and onDestroy
	 * stops it.
	 */
	@WorkerInject(id = 0, methodId = 24)
	TaskWorker<DHRRsp> userList;
	@ViewInject(R.id.txt_code)
	TextView inviteCode;
	@ViewInject(R.id.pull_list)
	PullToRefreshListView pullList;
	/**
	 * Set to 1 by a pull-down and advanced only when a reply suggests more rows remain; it decides
	 * whether the next reply replaces the list or appends to it.
	 */
	private int page;
	private MyAdapter adapter;
	/**
	 * Read in onCreate; when it is null, the code label is left unset.
	 */
	private DHRUser user;
	
	private SharePopuWindow popuWindow;
	
	//分享的url
	private String shareUrl = "http://a.app.qq.com/o/simple.jsp?pkgname=org.melneren.dahongren"; 

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.findViewById(R.id.btn_copy).setOnClickListener(this);
		this.findViewById(R.id.btn_share).setOnClickListener(this);
		user = DaHongRen.get(this).getLoginUser();
		if (user != null)
			inviteCode.setText(user.InviteCode);
		int space = getResources()
				.getDimensionPixelSize(R.dimen.content_ver_space);
		this.pullList.getRefreshableView().setDividerHeight(space);
		this.pullList.setOnRefreshListener(this);
		this.pullList.setOnItemClickListener(this);
		this.adapter = new MyAdapter(getLayoutInflater(), this);
		this.pullList.setAdapter(this.adapter);
		// Starts the first load through the refresh listener.
		this.pullList.setRefreshing();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		if(id == R.id.btn_copy){
				ClipboardManager myClipboard; 
				myClipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
				// Copies the invite code as plain text under the label "text".
				String text = user.InviteCode;
				ClipData myClip;
				myClip = ClipData.newPlainText("text", text);
				myClipboard.setPrimaryClip(myClip);
				toast("复制成功");
		}
		else if(id == R.id.btn_share){
			// A new popup is built on every tap, and popuWindow keeps it so the cancel button can
			// dismiss it. Every share button sends the same title, invite-code text and URL; only
			// the type number differs.
			popuWindow = new SharePopuWindow(this, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int id = v.getId();

					if (id == R.id.txt_cancle) {
						popuWindow.dismiss();
					} else if (id == R.id.txt_wechatcircle) {
						share("邀请您使用大红人一起分享任务赚钱", "邀请码：" + user.InviteCode, null, shareUrl, 1);
					} else if (id == R.id.txt_wechatfriend) {
						share("邀请您使用大红人一起分享任务赚钱", "邀请码：" + user.InviteCode, null, shareUrl, 2);
					} else if (id == R.id.txt_qq) {
						  share("邀请您使用大红人一起分享任务赚钱", "邀请码：" + user.InviteCode, null, shareUrl, 3);
					}
				}
			}, false);
			// Centred over this screen's root layout.
			popuWindow.showAtLocation(
					(View) this.findViewById(R.id.layout_root), Gravity.CENTER, 0,
					0);
		}
	}
	
	/**
	 * @param type
	 *            type 1 为微信朋友圈，2为微信好友，3为QQ空间
	 */
	public void share(String title, String content, String img, String url,
			int type) {

		// The SDK is initialised on every call, before any platform is fetched.
		ShareSDK.initSDK(this);

		// All three branches fill the same fields on different platform classes, and each replaces
		// an empty or null title with the default. Only the two WeChat branches also set a
		// web-page share type.
		if (type == 1) {
			WechatMoments.ShareParams sp = new WechatMoments.ShareParams();
			if (title == null || title.length() == 0) {
				title = "大红人";
			}
			sp.setTitle(title);
			sp.setTitleUrl(url); // 标题的超链接
			sp.setText(content);
			sp.setImageUrl(img);
			sp.setUrl(url);
			sp.setShareType(Platform.SHARE_WEBPAGE);

			Platform weixin = ShareSDK
					.getPlatform(WechatMoments.NAME);
			// Success and failure show a toast; cancel does nothing.
			weixin.setPlatformActionListener(new PlatformActionListener() {
				@Override
				public void onError(Platform arg0, int arg1, Throwable arg2) {
					toast("分享失败");
				}

				@Override
				public void onComplete(Platform arg0, int arg1,
						HashMap<String, Object> arg2) {
					toast("分享成功");
				}

				@Override
				public void onCancel(Platform arg0, int arg1) {

				}
			});
			weixin.share(sp);
		}

		if (type == 2) {
			Wechat.ShareParams sp = new Wechat.ShareParams();
			if (title == null || title.length() == 0) {
				title = "大红人";
			}
			sp.setTitle(title);
			sp.setTitleUrl(url); // 标题的超链接
			sp.setText(content);
			sp.setImageUrl(img);
			sp.setUrl(url);
			sp.setShareType(Platform.SHARE_WEBPAGE);

			Platform wechat = ShareSDK.getPlatform(Wechat.NAME);
			wechat.setPlatformActionListener(new PlatformActionListener() {
				@Override
				public void onError(Platform arg0, int arg1, Throwable arg2) {
					toast("分享失败");
				}

				@Override
				public void onComplete(Platform arg0, int arg1,
						HashMap<String, Object> arg2) {
					toast("分享成功");
				}

				@Override
				public void onCancel(Platform arg0, int arg1) {

				}
			});
			wechat.share(sp);
		}

		// A type outside 1 to 3 matches no branch, so nothing is shared.
		if (type == 3) {
			QZone.ShareParams sp = new QZone.ShareParams();
			if (title == null || title.length() == 0) {
				title = "大红人";
			}
			sp.setTitle(title);
			sp.setTitleUrl(url); // 标题的超链接
			sp.setText(content);
			sp.setImageUrl(img);
			sp.setUrl(url);
			Platform qzone = ShareSDK.getPlatform(QZone.NAME);
			qzone.setPlatformActionListener(new PlatformActionListener() {
				@Override
				public void onError(Platform arg0, int arg1, Throwable arg2) {
					toast("分享失败");
				}

				@Override
				public void onComplete(Platform arg0, int arg1,
						HashMap<String, Object> arg2) {
					toast("分享成功");
				}

				@Override
				public void onCancel(Platform arg0, int arg1) {

				}
			});
			qzone.share(sp);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		// Resetting to 1 makes comeResult clear the list before adding the new rows.
		this.page = 1;
		onPullUpToRefresh(refreshView);
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		// Pull-up and pull-down send the same request with no arguments.
		userList.workOn();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void comeResult(Task<?> task, Object result) {
		// The refresh indicator stops first, on success and failure alike.
		this.pullList.onRefreshComplete();
		DHRRsp rsp = (DHRRsp) result;
		if (rsp.code == 0) {
			// The reply carries the rows in obj and, in Int, the total compared against the
			// adapter count.
			IntObj<ArrayList<InviteUserItem>> data = (IntObj<ArrayList<InviteUserItem>>) rsp
					.data();
			if (this.page == 1)
				adapter.clear();
			// With a null list nothing is added and the pull mode stays as it was.
			if (data.obj != null) {
				adapter.addItems(data.obj);
				adapter.notifyDataSetChanged();
				// Fewer than 5 rows, or an adapter already holding Int rows, ends paging and
				// leaves only pull-down. Example: 5 rows shown plus a batch of 5 gives 10, and
				// with Int 12 page advances and both directions stay on.
				if (data.obj.size() < 5 || data.Int <= adapter.getCount())
					this.pullList.setMode(Mode.PULL_FROM_START);
				else {
					this.page++;
					this.pullList.setMode(Mode.BOTH);
				}
			}
		} else {
			toast(rsp.info);
		}
	}

	@Override
	public void comeException(Task<?> task, Throwable t) {
		this.pullList.onRefreshComplete();
		super.comeException(task, t);
	}

	@Override
	protected void onDestroy() {
		// Stops the list worker, when injection has set it, before the base teardown.
		if (this.userList != null)
			this.userList.stop();
		super.onDestroy();
	}

	/**
	 * Row adapter for invited users; rows come from ListAdapter's getItem.
	 */
	private class MyAdapter extends ListAdapter<InviteUserItem> {

		protected LayoutInflater inflater;

		public MyAdapter(LayoutInflater layoutInflater, Context context) {
			this.inflater = layoutInflater;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A row is inflated only when no recycled view is passed in; the avatar, price and
			// name are refilled every time.
			if (convertView == null) {
				convertView = this.inflater.inflate(
						R.layout.layout_invitauser_item, parent, false);
			}
			InviteUserItem item = (InviteUserItem) this.getItem(position);
			ImageView face = (ImageView) convertView
					.findViewById(R.id.img_face);
			// Loads the avatar with the default logo as placeholder.
			Picasso.with(inflater.getContext()).load(item.HeadImgUrl)
					.placeholder(R.drawable.img_logo_default).into(face);
			TextView txt = (TextView) convertView.findViewById(R.id.txt_right);
			SpannableStringBuilder builder = new SpannableStringBuilder(
					String.format("获得%s元", item.Price));
			ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.RED);
			// Colours only the price red: the span starts after the two-character prefix and runs
			// for the price's length. For a price of "12.5" it covers indices 2 to 6, leaving the
			// trailing unit character uncoloured.
			builder.setSpan(redSpan, 2, item.Price.length() + 2,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			txt.setText(builder);
			TextView nickName = (TextView) convertView.findViewById(R.id.txt_center);
			nickName.setText(item.NickName);
			return convertView;
		}

	}
}
