/*
 * Shows one of the user's shared missions. onCreate reads the MyMission passed in the intent,
 * fills the header views from it, then triggers a pull-down refresh. That refresh asks the
 * profitList worker for per-day profit records keyed by the mission's UserShareId. Results arrive
 * in comeResult and feed DayAdapter, where each row builds a nested HourAdapter list sized to show
 * every hourly record. The share button opens a SharePopuWindow whose choices call share with a
 * platform code, posting through ShareSDK the mission's title, description, image and a link built
 * from the login token and task id.
 */
package org.melneren.dahongren.activities;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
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
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.squareup.picasso.Picasso;

import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.melneren.dahongren.DHRRsp;
import org.melneren.dahongren.DHRUser;
import org.melneren.dahongren.DaHongRen;
import org.melneren.dahongren.MissionNDDayItem;
import org.melneren.dahongren.MissionNDHourItem;
import org.melneren.dahongren.MyMission;
import org.melneren.dahongren.R;
import org.melneren.dahongren.widgets.ListAdapter;
import org.melneren.dahongren.widgets.SharePopuWindow;

import priv.tb.magi.UIInject;
import priv.tb.magi.ViewInject;
import priv.tb.magi.WorkerInject;
import priv.tb.magi.task.Task;
import priv.tb.magi.task.TaskWorker;

@UIInject(layout = R.layout.activity_my_mission_nd)
public class ActivityMyMissionND extends FragmentActivityBase implements
		OnClickListener, OnRefreshListener2<ListView>
{	
	/**
	 * Intent extra key under which callers put the Serializable MyMission; onCreate finishes the
	 * screen when it is missing.
	 */
	public static final String EXTRA_MISSION = "myMission";
	
	/**
	 * Injected worker whose answers come back to comeResult and comeException with task id 0; it
	 * is started only from onPullDownToRefresh.
	 */
	@WorkerInject(id = 0, methodId = 25)
	TaskWorker<DHRRsp> profitList;
	/**
	 * Every header view and the share fields are filled from this mission, so it must be read
	 * before anything else in onCreate.
	 */
	private MyMission mission;
	
	@ViewInject(R.id.pull_list)
	PullToRefreshListView pullList;
	private DayAdapter adapter;
	
	/**
	 * Share text, image and link are copied from the mission and the login user in onCreate and
	 * reused by every share choice.
	 */
	private String shareTitle;
	private String shareDesc;
	private String shareImg;
	/**
	 * Rebuilt on each share button click; the popup's cancel handler dismisses whichever instance
	 * is current.
	 */
	private SharePopuWindow popuWindow;
	private String shareUrl;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		mission = (MyMission)getIntent().getSerializableExtra(EXTRA_MISSION);
		// Without a mission there is nothing to show or load, so the screen closes before any view
		// is touched.
		if (mission == null)
		{
			finish();
			return;
		}
		
		int markSize = getResources().getDimensionPixelSize(R.dimen.content_ver_space);
		
		adapter = new DayAdapter(getLayoutInflater(), this);
		
		pullList.getRefreshableView().setDividerHeight(markSize);
		pullList.setOnRefreshListener(this);
		// Only pull-down is enabled because the profit list comes from a single request without
		// paging, and onPullUpToRefresh does nothing.
		pullList.setMode(Mode.PULL_FROM_START);
		pullList.setAdapter(adapter);
		
		shareTitle = mission.ShareTitle;
		shareDesc = mission.ShareDesc;
		shareImg = mission.ShareImg;
		
		DHRUser user = DaHongRen.get(this).getLoginUser();
		String token = null;
		try {
			// The token is URL-encoded because it is placed into a query parameter of the share
			// link.
			token = URLEncoder.encode(user.token, "UTF-8");
		} catch (Exception e) {}
		
		// The link carries the encoded user token as uid and the mission's TaskId as tid.
		shareUrl = "http://dhr.example/t/v2?uid="+token+"&tid="+mission.TaskId;
		
		int size = getResources().getDimensionPixelSize(R.dimen.mession_logo_size);
		Picasso.with(this)
		.load(mission.ImgUrl)
		.resize(size, size)
		.centerCrop()
		.placeholder(R.drawable.img_logo_default)
		.error(R.drawable.img_logo_default)
		.into((ImageView)findViewById(R.id.img_mission_logo));
		
		TextView txt = (TextView) findViewById(R.id.txt_mission_name);
		txt.setText(mission.Name);
		
		txt = (TextView) findViewById(R.id.txt_mission_jifen);
		txt.setText(String.format(getString(R.string.share_get_format), mission.ClickPrice));
		
		txt = (TextView) findViewById(R.id.txt_mission_time);
		txt.setText(String.format("%s至%s", mission.StartTime, mission.EndTime));
		
		findViewById(R.id.img_is_hot).setVisibility(mission.IsHot == 1 ? View.VISIBLE : View.GONE);
		
		String format = "%s:%s";
		txt = (TextView) findViewById(R.id.txt_yd_profit);
		// Prices arrive as strings in hundredths and are shown with two decimals: a DayPrice of
		// "1234" divides to 12.34, while "5" shows as 0.05. Float.parseFloat throws on a null or
		// non-numeric value.
		DecimalFormat myformat = new DecimalFormat("0.00");
		txt.setText(String.format(format, getString(R.string.yesterday_profit), 
				myformat.format(Float.parseFloat(mission.DayPrice)/100)));
		SpannableStringBuilder stringBuilder = new SpannableStringBuilder(txt.getText().toString());
		ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.RED);
		// The red span starts at offset 5, so it lines up with the amount only when the label plus
		// colon take five characters. With a four-character label and amount 12.34, it covers
		// offsets 5 to 10.
		stringBuilder.setSpan(redSpan, 5, 5+myformat.format(Float.parseFloat(mission.DayPrice)/100).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		txt.setText(stringBuilder);
		
		txt = (TextView) findViewById(R.id.txt_total_flow);
		txt.setText(String.format(format, getString(R.string.total_flow), mission.ClickCount));
		
		txt = (TextView) findViewById(R.id.txt_total_profit);
		txt.setText(String.format(format, getString(R.string.total_profit), 
				myformat.format(Float.parseFloat(mission.LeiJiPrice)/100)));
		
		txt = (TextView) findViewById(R.id.redbag_status);
		// The values 0 and 1 select the two named states; every other value falls through to the
		// failed/expired text.
		if (mission.HongBaoState == 0) {
			txt.setText("状态:冻结");
		} else if (mission.HongBaoState == 1){
			txt.setText("状态:到账");
		} else {
			txt.setText("状态:失败(过期)");
		}
		
		txt = (TextView) findViewById(R.id.redbag_num);
		Float redbagprice = Float.parseFloat(mission.HongBaoPrice)/100;
		
		txt.setText("首次分享红包:"+myformat.format(redbagprice)+"元");
		
		findViewById(R.id.btn_mission_share).setOnClickListener(this);
		
		// Starting a refresh in code makes the library call onPullDownToRefresh, which performs
		// the first load.
		pullList.setRefreshing();
	}
	
	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) 
	{
		// Only the mission's UserShareId is sent, and the whole day list replaces the adapter's
		// items when the answer arrives.
		profitList.workOn(mission.UserShareId);
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) 
	{
		
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void comeResult(Task<?> task, Object result) 
	{
		DHRRsp rsp = (DHRRsp)result;
		
		// The refresh indicator is stopped before the response is checked, so it also ends when
		// the code is non-zero.
		pullList.onRefreshComplete();
		
		// A non-zero code or a null list leaves the current rows as they are, and no message is
		// shown.
		if (task.id() == 0 && rsp.code == 0) {
			ArrayList<MissionNDDayItem> list = (ArrayList<MissionNDDayItem>) rsp.data();
			if (list != null) 
			{
				adapter.setItems(list);
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	@Override
	public void comeException(Task<?> task, Throwable t) 
	{
		// Ending the refresh first keeps the list from staying in its loading state when the
		// request fails.
		pullList.onRefreshComplete();
		super.comeException(task, t);
	}

	@Override
	public void onClick(View v) 
	{
		if(v.getId() == R.id.btn_mission_share){
			// Choosing a platform shares but leaves the popup open; only cancel dismisses it.
			popuWindow=new SharePopuWindow(ActivityMyMissionND.this, new OnClickListener(){
				@Override
				public void onClick(View v){
					if(v.getId()==R.id.txt_cancle){
						popuWindow.dismiss();
					}else if(v.getId()==R.id.txt_wechatcircle){
						share(shareTitle, shareDesc, shareImg, shareUrl, 1);
					}else if(v.getId()==R.id.txt_wechatfriend){
						share(shareTitle, shareDesc, shareImg, shareUrl, 2);
					}else if(v.getId()==R.id.txt_qq){
						share(shareTitle, shareDesc, shareImg, shareUrl, 3);
					}
				}
				
			}, false);
			popuWindow.showAtLocation((View) findViewById(R.id.layout_root), Gravity.CENTER, 0, 0);
		}
	}
	
	// frompart: 1 = WeChat moments, 2 = WeChat friend, 3 = QZone
	public void share(String title, String content, String img, String url, int frompart){
		// The SDK is initialised on every share so that the platform objects below can be looked
		// up.
		ShareSDK.initSDK(this);
		
		// The three branches are independent ifs, so a code other than 1, 2 or 3 shares nothing.
		if(frompart == 1){
			WechatMoments.ShareParams sp = new WechatMoments.ShareParams();
			// An empty or null title is replaced by the app name, so the post never has an empty
			// heading.
			sp.setTitle(title == null || title.length() == 0 ? "大红人" : title);
			sp.setTitleUrl(url);
			sp.setText(content);
			sp.setImageUrl(img);
			
			sp.setUrl(url);
			// The post is shared as a web page, with url as its target.
			sp.setShareType(Platform.SHARE_WEBPAGE);
			Platform wechatMoments = ShareSDK.getPlatform(WechatMoments.NAME); //获取平台对象的方法
			// Only success and failure are reported with a toast; cancelling is silent.
			wechatMoments.setPlatformActionListener(new PlatformActionListener(){
				@Override
				public void onComplete(Platform platform, int action, HashMap<String, Object> res){
					toast("分享成功");
					//分享成功的回调
				}

				@Override
				public void onError(Platform platform, int action,Throwable t){
					//失败的回调，arg:平台对象，arg1:表示当前的动作，arg2:异常信息
					toast("分享失败");
				}

				@Override
				public void onCancel(Platform platform, int action){
					//分享取消的回调
				}
			});//设置分享事件回调
			//执行图文分享
			wechatMoments.share(sp);
		}
		if(frompart == 2){
			Wechat.ShareParams sp = new Wechat.ShareParams();
			sp.setTitle(title == null || title.length() == 0 ? "大红人" : title);
			sp.setTitleUrl(url);
			sp.setText(content);
			sp.setImageUrl(img);
			sp.setUrl(url);
			sp.setShareType(Platform.SHARE_WEBPAGE);
			Platform wechatFriends = ShareSDK.getPlatform(Wechat.NAME); //获取平台对象的方法
			wechatFriends.setPlatformActionListener(new PlatformActionListener(){
				@Override
				public void onComplete(Platform platform, int action, HashMap<String, Object> res){
					toast("分享成功");
				}

				@Override
				public void onError(Platform platform, int action,Throwable t){
					toast("分享失败");
				}

				@Override
				public void onCancel(Platform platform, int action){
					//分享取消的回调
				}
			});//设置分享事件回调
			//执行图文分享
			wechatFriends.share(sp);
		}
		if(frompart == 3){
			// QZone takes the same fields, but no share type is set for it.
			QZone.ShareParams sp3 = new QZone.ShareParams();
			
			sp3.setTitle(title == null || title.length() == 0 ? "大红人" : title);
			sp3.setTitleUrl(url);
			sp3.setText(content);
			sp3.setImageUrl(img);
			sp3.setUrl(url);
			Platform qzone = ShareSDK.getPlatform(QZone.NAME); //QQ空间平台对象
			qzone.setPlatformActionListener(new PlatformActionListener(){
				@Override
				public void onComplete(Platform platform, int action, HashMap<String, Object> res){
					toast("分享成功");
				}

				@Override
				public void onError(Platform platform, int action,Throwable t){
					toast("分享失败");
				}

				@Override
				public void onCancel(Platform platform, int action){
					//分享取消的回调
				}
			});//设置分享事件回调
			qzone.share(sp3);
		}
	}
	
	/**
	 * Binds one hourly record per row and is used only as the nested list inside a DayAdapter row.
	 */
	private class HourAdapter extends ListAdapter<MissionNDHourItem>
	{
		protected LayoutInflater inflater;
		
		public HourAdapter(LayoutInflater inf, Context context)
		{
			super();
			inflater = inf;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			// Recycled rows are reused, and only their texts are reset.
			if (convertView == null)
			{
				convertView = inflater.inflate(R.layout.layout_missionnd_houritem, 
						parent, false);
				
			}
			
			MissionNDHourItem item = (MissionNDHourItem)getItem(position);
			
			TextView txt = (TextView)convertView.findViewById(R.id.txt_hour);
			txt.setText(item.date+"时");
			
			txt = (TextView)convertView.findViewById(R.id.txt_count);
			txt.setText(String.format("点击量:%s", item.click));
			
			txt = (TextView)convertView.findViewById(R.id.txt_profit);
			DecimalFormat format = new DecimalFormat("0.00");
			float profit = Float.parseFloat(item.price);
			// The price is in hundredths, so "250" shows as 2.50.
			txt.setText(String.format("收益:%s元", format.format(profit/100)));
			
			txt = (TextView)convertView.findViewById(R.id.txt_status);
			String status;
			// The values 0 and 1 have their own labels; any other value is shown as invalid.
			if (item.isprice == 0) {
				status = "冻结";
			} else if (item.isprice == 1) {
				status = "有效";
			} else {
				status = "无效";
			}
			txt.setText(String.format("状态:%s", status));
						
			return convertView;
		}		
	}
	
	/**
	 * Binds one day per row and fills that row's nested ListView with the day's hourly records.
	 */
	private class DayAdapter extends ListAdapter<MissionNDDayItem>
	{
		/**
		 * This field is replaced on every getView, so it only refers to the adapter of the row
		 * bound last.
		 */
		private HourAdapter hourAdapter;
		private LayoutInflater inflater;
		private Context context;
		
		public DayAdapter(LayoutInflater inf, Context context) 
		{
			super();
			this.inflater = inf;
			this.context = context;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			if (convertView == null)
			{
				convertView = inflater.inflate(R.layout.layout_missionnd_dayitem, 
						parent, false);
			}
			
			MissionNDDayItem item = (MissionNDDayItem)getItem(position);
			
			TextView txt = (TextView)convertView.findViewById(R.id.txt_day);
			txt.setText(item.date);
			
			ListView list = (ListView) convertView.findViewById(R.id.detail_list);
			
			// A new hour adapter is made on each bind because a recycled row may have shown
			// another day.
			hourAdapter = new HourAdapter(inflater, context);
			list.setAdapter(hourAdapter);
			
			// A missing hour list is replaced by an empty one and stored back on the item, so
			// later binds see the same list.
			if (item.list == null) {
				item.list = new ArrayList<MissionNDHourItem>();
			}
			
			hourAdapter.setItems(item.list);
			
			// Size the nested list so that all hour rows are shown
			int totalHeight = 0;
		    // Each row is inflated fresh and measured with an unspecified size, because a ListView
		    // nested in another list does not otherwise report its full content height.
		    for (int i = 0; i < hourAdapter.getCount(); i++) {
		        View listItem = hourAdapter.getView(i, null, list);
		        listItem.measure(0, 0);
		        totalHeight += listItem.getMeasuredHeight(); 
		    }

		    ViewGroup.LayoutParams params = list.getLayoutParams();
		    // The height is the sum of the rows plus one divider between each pair: three rows of
		    // 40 px with a 2 px divider give 120 + 2*2 = 124 px.
		    params.height = totalHeight 
		    		+ (list.getDividerHeight() 
		    		* (hourAdapter.getCount() - 1));
		    list.setLayoutParams(params);

			return convertView;
		}		
	}
}
