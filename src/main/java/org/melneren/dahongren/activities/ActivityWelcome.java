/*
 * Runs the first-launch guide. A ViewPager shows three remote images, a row of dots tracks the
 * current page, and the enter button appears only on the last page. Pressing the button stores the
 * first-run flag as false in ActivityLaunch's preferences and opens ActivityLogin for a result. A
 * successful login opens ActivityMain; in every case the guide then finishes.
 */
package org.melneren.dahongren.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.squareup.picasso.Picasso;

import org.melneren.dahongren.R;

import priv.tb.magi.UIEvent;
import priv.tb.magi.UIInject;
import priv.tb.magi.ViewInject;

@UIInject(layout = R.layout.activity_welcome, events = @UIEvent(views = R.id.btn_gointo))
public class ActivityWelcome extends FragmentActivityBase implements
        ViewPager.OnPageChangeListener, View.OnClickListener {
    /**
     * Pages are built on demand, and each page is an ImageView that also serves as its own key
     * object.
     */
    private class GuideAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Positions past the end of the URL list get no page; destroyItem skips such a null.
            if (position >= urls.length) {
                return null;
            }
            ImageView img = new ImageView(ActivityWelcome.this);
            ViewPager.LayoutParams params = new ViewPager.LayoutParams();
            params.width = ViewPager.LayoutParams.MATCH_PARENT;
            params.height = ViewPager.LayoutParams.MATCH_PARENT;
            img.setLayoutParams(params);
            img.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // A local drawable shows while the image loads and stays if the download fails.
            Picasso.with(ActivityWelcome.this).load(urls[position]).placeholder(R.drawable.img_logo)
                    .error(R.drawable.img_logo).into(img);
            container.addView(img);
            return img;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (object != null) {
                container.removeView((ImageView) object);
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getCount() {
            return urls.length;
        }

    }

    public static final int IO_BUFFER_SIZE = 2048;
    @ViewInject(R.id.viewpager)
    private ViewPager pager;
    @ViewInject(R.id.btn_gointo)
    private Button btn;
    private String[] urls;
    private ImageView[] indicator_imgs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the adapter and the dots are made, because both size themselves from
        // urls.length.
        urls = new String[]{"http://service.example/uploads/app/loading/1.jpg",
                "http://service.example/uploads/app/loading/2.jpg",
                "http://service.example/uploads/app/loading/3.jpg"};
        indicator_imgs = new ImageView[urls.length];
        pager.setAdapter(new GuideAdapter());
        pager.addOnPageChangeListener(this);
        initIndicator();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // All dots are reset before the selected one is marked, so exactly one dot stays
        // highlighted.
        for (int i = 0; i < indicator_imgs.length; i++) {
            indicator_imgs[i].setBackgroundColor(getResources().getColor(
                    R.color.white));
        }
        indicator_imgs[position].setBackgroundColor(getResources().getColor(
                R.color.main_red));
        // With three URLs, the button shows only on page index 2.
        if (position == urls.length - 1) {
            btn.setVisibility(View.VISIBLE);
        } else {
            btn.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Adds one dot per page to layout_pos, cast to ViewGroup, and marks the first dot to match the
     * pager's starting page.
     */
    private void initIndicator() {
        View v = findViewById(R.id.layout_pos);
        for (int i = 0; i < urls.length; i++) {
            ImageView imgView = new ImageView(this);
            // LayoutParams take raw pixels, so these sizes and margins do not scale with screen
            // density.
            LinearLayout.LayoutParams params_linear = new LinearLayout.LayoutParams(10, 10);
            params_linear.setMargins(7, 10, 7, 10);
            imgView.setLayoutParams(params_linear);
            indicator_imgs[i] = imgView;
            if (i == 0) {
                indicator_imgs[i].setBackgroundColor(getResources().getColor(
                        R.color.main_red));
            } else {
                indicator_imgs[i].setBackgroundColor(getResources().getColor(
                        R.color.white));
            }
            ((ViewGroup) v).addView(indicator_imgs[i]);
        }
    }

    @Override
    public void onClick(View v) {
        // The flag is written with commit, which saves synchronously, before the login screen
        // starts.
        SharedPreferences sp = getSharedPreferences(ActivityLaunch.DHRSP_NAME,
                MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(ActivityLaunch.ExtraFirstCome, false);
        editor.commit();
        Intent i = new Intent(this, ActivityLogin.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // onActivityResult matches this request code, 627.
        startActivityForResult(i, 627);
    }

    // The back key is swallowed on the guide pages
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press is swallowed; repeated key events for a held key fall through to
        // the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK, such as a canceled login, just closes the guide. super
        // still receives every result.
        if (requestCode == 627) {
            if (resultCode == Activity.RESULT_OK) {
                startActivity(new Intent(this, ActivityMain.class));
                finish();
            } else {
                finish();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
