/*
 * Walks the app from a cold start as a user would, against the server, which is started and
 * stopped by hand around the whole run. It goes through the splash, the guide pages, login, a new
 * registration and the three main tabs. Robolectric does not move between activities itself, so
 * each next screen is built from the intent the previous one started, and results are handed back
 * by hand. The main looper is paused, so every step idles it, sometimes advancing its clock,
 * before show measures, draws and saves the screen as a numbered PNG.
 */
package org.melneren.dahongren;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.melneren.dahongren.activities.ActivityLaunch;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: the replacement server, then ActivityLaunch booted as the host does it, up to a new
 * user's registration and the main screen's three tabs. Each screen reached is saved under
 * target/screens/ and its visible texts are printed. Not a test; run it with
 * mvn -q test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch {
	/**
	 * Numbers the screenshots in the order taken, so the file names sort by step.
	 */
	private int count;

	@Test
	public void start() throws Exception {
		// Started by hand rather than with the Server rule; the finally stops it even when a step
		// fails.
		TestApp.startServer();
		try {
			Activity splash = TestApp.start(ActivityLaunch.class, new Intent());
			show(splash, "splash");
			// first run: the guide pages, enter on the last one
			Activity welcome = TestApp.next(splash);
			// The guide pager: each page is selected without smooth scrolling, and the looper is
			// idled so the page is laid out before it is drawn.
			ViewPager pager = (ViewPager) welcome.findViewById(R.id.viewpager);
			for (int i = 0; i < pager.getAdapter().getCount(); i++) {
				pager.setCurrentItem(i, false);
				ShadowLooper.idleMainLooper();
				show(welcome, "guide" + (i + 1));
			}
			welcome.findViewById(R.id.btn_gointo).performClick();
			show(TestApp.next(welcome), "login");
			// a later run: the splash, then the main screen after 3 s, which asks for login
			Activity again = TestApp.start(ActivityLaunch.class, new Intent());
			ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
			Activity main = TestApp.next(again);
			show(main, "main");
			// With nobody logged in, the main screen at once starts the login screen.
			Activity login = TestApp.next(main);
			show(login, "login-again");
			// a new user registers: phone, the code the server sent, password, agreement
			login.findViewById(R.id.btn_register).performClick();
			// Cast to FragmentActivity because the register steps are fragments looked up by tag.
			FragmentActivity reg = (FragmentActivity) TestApp.next(login);
			((TextView) reg.findViewById(R.id.edit_phone)).setText("13912345678");
			show(reg, "register");
			reg.findViewById(R.id.btn_next).performClick();
			// waitFor idles until the server's answer to btn_next has brought up the stepTwo
			// fragment.
			TestApp.waitFor(() -> reg.getSupportFragmentManager().findFragmentByTag("stepTwo") != null);
			((TextView) reg.findViewById(R.id.edit_code)).setText(TestApp.server.lastCode("13912345678", 1));
			((TextView) reg.findViewById(R.id.edit_pswd)).setText("password1");
			((CheckBox) reg.findViewById(R.id.ckb_agree)).setChecked(true);
			show(reg, "register-code");
			reg.findViewById(R.id.btn_do).performClick();
			// each screen hands its result back to the one that asked, as the host does
			TestApp.waitFor(reg::isFinishing);
			// Robolectric does not deliver results between activities on its own: register's
			// result goes to login, then login's to main.
			shadowOf(login).receiveResult(reg.getIntent(), shadowOf(reg).getResultCode(), shadowOf(reg).getResultIntent());
			shadowOf(main).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
			// Tab view ids and screenshot names pair up by index.
			int[] tabs = { R.id.txt_home_tab, R.id.txt_mission_tab, R.id.txt_my_tab };
			String[] names = { "main-home", "main-missions", "main-mine" };
			for (int i = 0; i < tabs.length; i++) {
				main.findViewById(tabs[i]).performClick();
				// Each tab may call the server, so the looper is given time before the shot.
				settle();
				show(main, names[i]);
			}
		} finally {
			TestApp.stopServer();
		}
	}

	/** Lets the screen's calls to the server come back. */
	private static void settle() throws Exception {
		// About a second (100 rounds of 10 ms) of idling and sleeping with no condition to wait
		// for, so results posted from other threads get run.
		for (int i = 0; i < 100; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
	}

	/**
	 * Lays out the decor view at the display size from the qualifiers: 360×640 dp at xhdpi
	 * (density 2) gives 720×1280 px. It then draws it into an ARGB bitmap and writes a PNG.
	 */
	private void show(Activity act, String name) throws Exception {
		View root = act.getWindow().getDecorView();
		int w = act.getResources().getDisplayMetrics().widthPixels;
		int h = act.getResources().getDisplayMetrics().heightPixels;
		root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, w, h);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		// A false return from mkdirs, when the directory already exists, is ignored.
		dir.mkdirs();
		// count is pre-incremented, so the first screen is 01-splash.png, then 02-guide1.png and
		// so on.
		File file = new File(dir, String.format("%02d-%s.png", ++count, name));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Prints the path, the activity's class and its visible texts so the run can be followed
		// from the console.
		System.out.println(file + " " + act.getClass().getSimpleName() + ": " + TestApp.texts(root));
	}
}
