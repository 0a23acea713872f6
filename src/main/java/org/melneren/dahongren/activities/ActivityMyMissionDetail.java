/*
 * Shows the details of one shared mission passed in the intent, plus a line chart of its week or
 * month data that the user switches between. onCreate fills the text and image views, builds the
 * chart with a loading shape, then selects the week view. setChartType either draws data cached in
 * the tab view's tag or starts the matching worker. Results arrive in comeResult or comeException,
 * where they are cached and drawn only if their worker id still equals the selected chart type.
 * All drawing goes through animateChartData, which moves the single shared Line toward new points.
 */
package org.melneren.dahongren.activities;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import lecho.lib.hellocharts.gesture.ZoomType;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.view.LineChartView;

import org.melneren.dahongren.DHRRsp;
import org.melneren.dahongren.DHRUser;
import org.melneren.dahongren.DaHongRen;
import org.melneren.dahongren.MyMission;
import org.melneren.dahongren.R;

import priv.tb.magi.UIInject;
import priv.tb.magi.ViewInject;
import priv.tb.magi.WorkerInject;
import priv.tb.magi.task.Task;
import priv.tb.magi.task.TaskWorker;

@UIInject(layout = R.layout.activity_my_mission_detail)
public class ActivityMyMissionDetail extends ShareActivity implements View.OnClickListener {

	public static final String EXTRA_MISSION = "myMission";

	private MyMission mission;
	
	/**
	 * Worker id 1 equals chart type 1, which lets comeResult and comeException tell whether a
	 * result belongs to the tab now shown.
	 */
	@WorkerInject(id = 1, methodId = 20)
	TaskWorker<DHRRsp> weekData;
	
	@ViewInject(R.id.txt_a_week)
	TextView aWeek;
	
	/**
	 * Worker id 2 matches chart type 2, the month tab.
	 */
	@WorkerInject(id = 2, methodId = 20)
	TaskWorker<DHRRsp> monthData;
	
	@ViewInject(R.id.txt_a_month)
	TextView  aMonth;
	
	private int redColor;
	private int grayColor;
	
	@ViewInject(R.id.chart)
	LineChartView chart;
	/**
	 * Starts at -1 so the first setChartType(1) call always passes its inequality check and loads
	 * the week data.
	 */
	private byte chartType = -1;
	private Line line = null;
	/**
	 * True while the loading shape is shown; setLoadingChart checks it so the loading animation is
	 * not restarted.
	 */
	private boolean isLoading;
	private List<float[]> loading = null;  
	/**
	 * Built on the first null result in setFinalChart and reused after that.
	 */
	private List<float[]> emptyData = null;  
	private String shareTitle;
	private String shareDesc;
	private String shareImg;
	private String shareUrl;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mission = (MyMission) this.getIntent().getSerializableExtra(EXTRA_MISSION);
		// Without a mission nothing can be shown, so the activity ends before touching any view.
		if (mission == null) {
			finish();
			return;
		}
		shareTitle = mission.ShareTitle;
		shareDesc = mission.ShareDesc;
		shareImg = mission.ShareImg;
		DHRUser user = DaHongRen.get(this).getLoginUser();
		String tokenAfter = null;
        // On an encoding error the exception is swallowed and tokenAfter stays null.
        try {
        	tokenAfter = URLEncoder.encode(user.token, "UTF-8");
        } catch (Exception e) {  
        }
        shareUrl = "http://share.example/t/v2?uid="+tokenAfter+"&tid="+mission.TaskId;
		Resources res = getResources();
		redColor = res.getColor(R.color.main_red);
		grayColor = res.getColor(R.color.font_gray);
		int s=res.getDimensionPixelSize(R.dimen.mession_logo_size);
		Picasso.with(this).load(mission.ImgUrl).resize(s, s).centerCrop().placeholder(R.drawable.img_logo_default).error(R.drawable.img_logo_default).into((ImageView)findViewById(R.id.img_mission_logo));
		TextView txt=(TextView) findViewById(R.id.txt_mission_name);
		txt.setText(mission.Name);
		
		txt=(TextView) findViewById(R.id.txt_mission_jifen);
		txt.setText(String.format(getString(R.string.share_get_format), mission.ClickPrice));
		
		txt=(TextView) findViewById(R.id.txt_mission_time);
		txt.setText(String.format("%s" + "至" + "%s", mission.StartTime, mission.EndTime));
		
		findViewById(R.id.img_is_hot).setVisibility(mission.IsHot == 1 ? View.VISIBLE : View.GONE);
		
		String format = "%s:%s";
		txt = (TextView) findViewById(R.id.txt_yd_profit);
		DecimalFormat decimalFormat = new DecimalFormat("0.00");
		// DayPrice is parsed and divided by 100 with two decimals kept, e.g. "1234" gives "12.34".
		txt.setText(String.format(format, getString(R.string.yesterday_profit), decimalFormat.format(Float.parseFloat(mission.DayPrice) / 100)));
		
		// highlight the amount part of the yesterday profit text in red
		SpannableStringBuilder style = new SpannableStringBuilder(txt.getText().toString());
		// The span starts at offset 5, so it covers exactly the amount only when the label plus
		// ":" is five characters long; for "12.34" it spans 5 to 10.
		style.setSpan(new ForegroundColorSpan(Color.RED), 5,5+decimalFormat.format(Float.parseFloat(mission.DayPrice) / 100).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		txt.setText(style);
		
		txt = (TextView) findViewById(R.id.txt_total_flow);
		txt.setText(String.format(format, getString(R.string.total_flow), mission.ClickCount));
		
		txt = (TextView) findViewById(R.id.txt_total_profit);
		txt.setText(String.format(format, getString(R.string.total_profit), decimalFormat.format(Float.parseFloat(mission.LeiJiPrice) / 100)));
		
		findViewById(R.id.btn_mission_share).setOnClickListener(this);
		aWeek.setOnClickListener(this);
		aMonth.setOnClickListener(this);
		// initChart must run before setChartType, because every drawing path uses the line it
		// creates.
		initChart();
		setChartType((byte) 1);
	}
	
	private void initChart() {
		loading = new ArrayList<float[]>(7);
		loading.add(new float[]{0,0});
		loading.add(new float[]{1,-1});
		loading.add(new float[]{3,1});
		loading.add(new float[]{4,0});
		loading.add(new float[]{3,-1});
		loading.add(new float[]{1,1});
		loading.add(new float[]{0,0});
		List<PointValue> values = new ArrayList<PointValue>(loading.size());
		for (float[] xy : loading) {
			values.add(new PointValue(xy[0], xy[1]));
		}
		line = new Line(values);
		line.setColor(0xff33b5e5);
		
		isLoading = true;
		List<Line> lines = new ArrayList<Line>(1);  
		lines.add(line);
		LineChartData data = new LineChartData(lines);  
		
		Axis axisX = new Axis().setLineColor(grayColor).setTextColor(grayColor);  
        axisX.setAutoGenerated(false);
        ArrayList<AxisValue> xs = new ArrayList<AxisValue>(32);  
        for (int i = 0; i < 32; ++i) {  
            AxisValue axis = new AxisValue(i).setLabel(Integer.toString(i));  
            xs.add(axis);  
        }  
        axisX.setValues(xs);  
        data.setAxisXBottom(axisX);  
        
        data.setAxisYLeft(new Axis().setHasLines(true).setLineColor(grayColor).setTextColor(grayColor));
        chart.setZoomType(ZoomType.HORIZONTAL);
        chart.setLineChartData(data);  
        // Viewport arguments are left, top, right, bottom, so this frames x 0..4 and y -1..1, the
        // range of the loading points.
        Viewport v = new Viewport(0, 1, 4, -1); 
        chart.setMaximumViewport(v);
		chart.setCurrentViewport(v);
		// Turning off automatic calculation keeps the viewports that this code and
		// animateChartData set by hand.
		chart.setViewportCalculationEnabled(false);
	}
	
	private void setLoadingChart() {
		line.setColor(0xff33b5e5);
		line.setHasLabelsOnlyForSelected(false);
		// Touch, selection and zoom stay off while no real data is shown.
		chart.setValueTouchEnabled(false);
		chart.setValueSelectionEnabled(false);
		chart.setZoomEnabled(false);
		if (!isLoading) {
			isLoading = true;
			animateChartData(loading, 200);
		}
	}
	
	private void setChartType(byte chartType) {
		// Selecting the tab that is already shown does nothing, so repeated clicks neither refetch
		// nor restart the animation.
		if (this.chartType != chartType) {
			this.chartType = chartType;
			@SuppressWarnings("unchecked")
			List<float[]> ys = null;
			if (chartType == 1) {
				aWeek.setBackgroundResource(R.drawable.red_roundcorner_frame);
				aWeek.setTextColor(redColor);
				aMonth.setBackgroundResource(R.drawable.gray_roundcorner_frame);
				aMonth.setTextColor(Color.BLACK);
				// The tag holds the list cached by comeResult; a failed fetch leaves it null, so
				// selecting this tab again fetches again.
				ys = (List<float[]>) aWeek.getTag();
				if (ys == null) {
					weekData.workOn(mission.UserShareId, chartType);
				}
			} else {
				aWeek.setBackgroundResource(R.drawable.gray_roundcorner_frame);
				aWeek.setTextColor(Color.BLACK);
				aMonth.setBackgroundResource(R.drawable.red_roundcorner_frame);
				aMonth.setTextColor(redColor);
				ys = (List<float[]>) aMonth.getTag();
				if (ys == null) {
					monthData.workOn(mission.UserShareId, chartType);
				}
			}
			if (ys == null) {
				setLoadingChart();
			} else {
				setFinalChart(ys);
			}
		}
	}
	
	/**
	 * Reuses the line's existing points by giving each one a target, so the chart animates from
	 * the old shape to the new one while the viewport is widened to fit the new points.
	 */
	private void animateChartData(List<float[]> ys, long duration) {
        List<PointValue> oldValues = line.getValues();  
        float x1, y1, x2, y2;
        x1 = x2 = y1 = y2 = 0;
        int oldSize = oldValues.size(), newSize = ys.size();  
        int maxSize = oldSize < newSize ? newSize : oldSize;
        Viewport v = chart.getCurrentViewport(); 
        v.bottom = -1;
        v.top = 1;
        v.left = 0;
        // Right starts at -1 so the first x of 0 or more becomes the right edge; bottom and top
        // start at -1 and 1 so the frame is never flatter than that.
        v.right = -1;
        for (int i = 0; i < maxSize; ++i) {
        	if (i < newSize) {
        		float[] point = ys.get(i);
        		x1 = point[0];
        		if (x1 < v.left) {
        			v.left = x1;
        		} else if (x1 > v.right) {
        			v.right = x1;
        		}
        		y1 = point[1];
        		if (y1 < v.bottom) {
        			v.bottom = y1;
        		} else if (y1 > v.top) {
        			v.top = y1;
        		}
        	}
        	// Old points beyond the new list keep the last new x1, y1 as their target, so surplus
        	// points collapse onto the final point.
        	if (i < oldSize) {
        		PointValue pv = oldValues.get(i);
        		pv.setTarget(x1, y1);
        		x2 = pv.getX();
        		y2 = pv.getY();
        	} else {
        		PointValue pv = new PointValue(x2, y2);
        		pv.setTarget(x1, y1);
        		oldValues.add(pv);
        		x2 = x1;
        		y2 = y1;
        	}
        }
        // Adds one unit of room on the right; new x values 0 to 6 give a right edge of 7.
        ++v.right;
        
		chart.setMaximumViewport(v);
		chart.setCurrentViewport(v);
		chart.startDataAnimation(duration);
	}
	
	private void setFinalChart(List<float[]> ys) {
		// Cleared on both paths, so a later setLoadingChart will animate the loading shape again.
		isLoading = false;
		if (ys != null) {
			line.setColor(redColor);
			line.setHasLabelsOnlyForSelected(true);
			chart.setValueTouchEnabled(true);
			chart.setValueSelectionEnabled(true);
			chart.setZoomEnabled(true);
		} else {
			// placeholder shape shown when no data is available
			ys = emptyData;
			if (ys == null) {
				ys = new ArrayList<float[]>(8);
				emptyData = ys;
				ys.add(new float[]{0,-1});
				ys.add(new float[]{2,1});
				ys.add(new float[]{3,-1});
				ys.add(new float[]{5,1});
				ys.add(new float[]{9,1});
				ys.add(new float[]{7,-1});
				ys.add(new float[]{4,-1});
				ys.add(new float[]{5.8f,0.8f});
			}
			line.setColor(grayColor);
			line.setHasLabelsOnlyForSelected(false);
			chart.setValueTouchEnabled(false);
			chart.setValueSelectionEnabled(false);
			chart.setCurrentViewport(new Viewport(0, Integer.MAX_VALUE, 32, -1));
			chart.setViewportCalculationEnabled(false);
			chart.setZoomEnabled(false);
		}
		animateChartData(ys, 300);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void comeResult(Task<?> taskInfo, Object result) {
		DHRRsp rsp = (DHRRsp) result;
		List<float[]> ys = null;
		// Code 0 is success; the list is cached on the tab view even if another tab is now
		// selected.
		if (rsp.code == 0) {
			ys = (List<float[]>) rsp.data();
			if (taskInfo.id() == 1) {
				aWeek.setTag(ys);
			} else {
				aMonth.setTag(ys);
			}
		} else {
			// On a non-zero code the tag is left unset and ys stays null, so the placeholder is
			// drawn below.
			toast(rsp.info);
		}
		// Only the tab still selected is redrawn; a late answer for the other tab is cached for
		// later.
		if (taskInfo.id() == chartType) {
			setFinalChart(ys);
		}
	}
	
	@Override
	public void comeException(Task<?> taskInfo, Throwable t) {
		// An exception for the selected tab turns the chart into the placeholder before the base
		// class handles it.
		if (taskInfo.id() == chartType) {
			setFinalChart(null);
		}
		super.comeException(taskInfo, t);
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_mission_share:
			share(shareTitle, shareDesc,  shareImg, shareUrl);
			break;
		case R.id.txt_a_month:
			setChartType((byte) 2);
			break;
		// Any other id, including the week label, falls back to the week chart.
		case R.id.txt_a_week:
		default:
			setChartType((byte) 1);
			break;
		}
	}
}
