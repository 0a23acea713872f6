/*
 * Shows a full-screen launch image, then opens the main screen, or sends a first-time user to the
 * welcome screen. onCreate checks the first-visit flag in shared preferences and sets the bundled
 * bitmap as the content view. onWindowFocusChanged schedules the move to the main activity a
 * single time, and onDestroy cancels that callback and releases the bitmap.
 */
package org.melneren.dahongren.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import org.melneren.dahongren.DaHongRen;
import org.melneren.dahongren.R;

public class ActivityLaunch extends Activity {
    public static final String DHRSP_NAME = "DHRSP";
    public static final String ExtraFirstCome="FirstCome";
    public static final String ExtraNeedGuid="Guid";
    ImageView cover;
    private Bitmap coverRes;
    private Runnable toMain;
    
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences pref = getSharedPreferences(ActivityLaunch.DHRSP_NAME, Activity.MODE_PRIVATE);
		// The flag defaults to true, so every start reads as a first visit until false is stored
		// under this key.
		if(pref.getBoolean(ExtraFirstCome, true)){//第一次登陆，跳转到介绍页面
			Intent intent=new Intent(this, ActivityWelcome.class);
			startActivity(intent);
			finish();
		}
		//进行加载页操作
		cover=new ImageView(getApplicationContext());
		cover.setScaleType(ImageView.ScaleType.FIT_XY);
		coverRes = BitmapFactory.decodeResource(getResources(), R.drawable.img_launch);
		cover.setImageBitmap(coverRes);
		setContentView(cover);
		
	}
    
	public void onWindowFocusChanged(boolean hasFocus)
	  {
	    // On the first focus, a remote cover is loaded over the bundled bitmap, which stays if loading
	    // fails. After 3000 ms the main screen opens.
	    if (hasFocus && toMain == null) {
	      DaHongRen.get(this);
	      Picasso picasso = Picasso.with(this);
	      String coverURL = DaHongRen.get(this).getCoverImgURL();

	      if (coverURL != null)
	      {
	        BitmapDrawable drawable = new BitmapDrawable(getResources(), coverRes);
	        picasso.load(coverURL).placeholder(drawable).error(drawable).into(this.cover);
	        
	      }

	      // Storing the runnable in toMain marks the delay as scheduled, so later focus changes
	      // skip this block, and lets onDestroy remove it.
	      this.cover.postDelayed(toMain = new Runnable()
	      {
	        public void run()
	        {
	          ActivityLaunch.this.startActivity(new Intent(ActivityLaunch.this, ActivityMain.class));
	          ActivityLaunch.this.finish();
	        }
	      }
, 3000L);
	    }
	  }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes the first Back press, so Back does not leave the launch screen; held repeats
		// fall through to default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		cover.removeCallbacks(toMain);
		if (this.coverRes != null) {
			// The image is swapped out before recycle so the view no longer draws the recycled
			// bitmap.
			cover.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
			coverRes.recycle();
		}
		super.onDestroy();
	}
}
