/*
 * Exercises the main screen under Robolectric with the local server rule. One test logs a
 * registered user in, accepts the update dialog and checks the download request, switches tabs,
 * follows a logout broadcast into every tab, and ends with the double-back exit. A second test
 * starts with nobody logged in and carries the screen across a saved and restored instance. A
 * third shares from the home and mine tabs and from the invitation screen through the share popup.
 * Server answers arrive asynchronously, so they are awaited with TestApp.waitFor conditions rather
 * than fixed delays.
 */
package org.melneren.dahongren.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.melneren.dahongren.DHRUser;
import org.melneren.dahongren.DaHongRen;
import org.melneren.dahongren.R;
import org.melneren.dahongren.TestApp;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest {
	private final Context app = RuntimeEnvironment.getApplication();

	@Rule
	public final TestApp.Server server = new TestApp.Server();

	/** The user refreshed and broadcast to each tab, the update dialog and its download, the tabs, back twice. */
	@Test
	public void mainTabsUserUpdateAndBack() throws Exception {
		// The nickname is changed locally before login. Because the header below shows the masked
		// phone instead, it proves the screen refreshed the user from the server.
		DHRUser user = TestApp.register(app, "13800000501", "12345678");
		user.NickName = "旧名字";
		DaHongRen.get(app).setLoginUser(user);
		// Installing a package under the downloads provider's name makes the package manager
		// report that provider as present when the update download runs.
		PackageInfo downloads = new PackageInfo();
		downloads.packageName = "com.android.providers.downloads";
		shadowOf(app.getPackageManager()).installPackage(downloads);

		final ActivityMain main = TestApp.start(ActivityMain.class, new Intent());
		final TextView homeNick = (TextView) main.findViewById(R.id.txt_user_nick);
		// Waits for both server answers, the refreshed user and the update dialog, since they can
		// arrive in either order.
		TestApp.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return homeNick.getText().toString().equals("138****0501") && ShadowAlertDialog.getLatestAlertDialog() != null;
			}
		});
		// the update check: the app is version 1, the server's data file has 2
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("发现新版本（1.1.0），是否现在下载？", shadowOf(dialog).getMessage().toString());
		// The positive button starts the download; idling runs its click handler before the
		// DownloadManager shadow is read.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		// Exactly one request is queued, and it points at the APK on the test server's address.
		assertEquals(1, shadowOf(dm).getRequestCount());
		assertEquals("http://127.0.0.1:8086/uploads/app/app-release.apk", shadowOf(shadowOf(dm).getRequest(0)).getUri().toString());
		assertEquals("已经启动下载", ShadowToast.getTextOfLatestToast());

		// The selected tab has red text, the others gray; the top compound drawable's resource id
		// is checked as well.
		int red = app.getResources().getColor(R.color.main_red), gray = app.getResources().getColor(R.color.font_gray);
		TextView home = (TextView) main.findViewById(R.id.txt_home_tab), missions = (TextView) main.findViewById(R.id.txt_mission_tab);
		assertEquals(red, home.getCurrentTextColor());
		missions.performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(gray, home.getCurrentTextColor());
		assertEquals(red, missions.getCurrentTextColor());
		assertEquals(R.drawable.home, shadowOf(home.getCompoundDrawables()[1]).getCreatedFromResId());
		assertEquals(R.drawable.mession_selected, shadowOf(missions.getCompoundDrawables()[1]).getCreatedFromResId());
		final ViewGroup tabs = (ViewGroup) main.findViewById(R.id.layout_container);
		// After switching, the home tab's view is hidden (GONE) but stays at child 0.
		assertEquals(View.GONE, tabs.getChildAt(0).getVisibility());
		final ListView list = ((PullToRefreshListView) tabs.getChildAt(1).findViewById(R.id.pull_list)).getRefreshableView();
		main.findViewById(R.id.txt_my_tab).performClick();
		// Tabs are added as children in the order they are first opened, so mine becomes child 2.
		// The wait also needs the missions list to hold more than its header and footer (count
		// above 2).
		TestApp.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return tabs.getChildCount() == 3 && list.getAdapter().getCount() > 2;
			}
		});
		TextView mineNick = (TextView) tabs.getChildAt(2).findViewById(R.id.txt_user_nick);
		assertEquals("138****0501", mineNick.getText().toString());

		// the user broadcast reaches each tab
		DaHongRen.get(app).logoutUser();
		ShadowLooper.idleMainLooper();
		assertEquals("未登录", homeNick.getText().toString());
		assertEquals(2, list.getAdapter().getCount()); // the list's own header and footer only
		assertEquals("未登录", mineNick.getText().toString());

		// Each press is sent as down then up. The first shows the press-again toast and leaves the
		// screen open; the second, right after it, finishes.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals("再按一次退出应用", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(main.isFinishing());
	}

	/** Nobody logged in: login opens, and leaving it without logging in leaves the app; turned, the tabs are there once. */
	@Test
	public void loginWhenNobodyLoggedIn() throws Exception {
		// The full lifecycle ending in saveInstanceState and destroy, followed by setup(state),
		// stands for a rotation of the screen.
		Bundle state = new Bundle();
		Robolectric.buildActivity(ActivityMain.class, new Intent()).setup().windowFocusChanged(true)
				.saveInstanceState(state).pause().stop().destroy();
		ActivityController<ActivityMain> turned = Robolectric.buildActivity(ActivityMain.class, new Intent()).setup(state);
		ActivityMain main = turned.get();
		// a mission detail's answer before the window has its focus
		main.onActivityResult(ActivityMain.REQCODE_MISSION_DETAIL, Activity.RESULT_OK, new Intent());
		turned.windowFocusChanged(true);
		ShadowLooper.idleMainLooper();
		assertEquals(1, ((ViewGroup) main.findViewById(R.id.layout_container)).getChildCount());
		// getNext returns the for-result starts in order: the first is the login from the
		// destroyed instance, the second the restored instance's own.
		shadowOf(main).getNextStartedActivityForResult(); // the login asked for before the turn
		Intent login = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(ActivityLogin.class.getName(), login.getComponent().getClassName());
		// A cancelled login finishes main, so the user leaves the app.
		shadowOf(main).receiveResult(login, Activity.RESULT_CANCELED, null);
		assertTrue(main.isFinishing());
	}

	/** The profit link shared from home and mine, the invitation from its screen. */
	@Test
	public void shareProfitAndInvitation() throws Exception {
		TestApp.register(app, "13800000502", "12345678");
		final ActivityMain main = TestApp.start(ActivityMain.class, new Intent());
		main.findViewById(R.id.txt_my_tab).performClick();
		ShadowLooper.idleMainLooper();
		ViewGroup tabs = (ViewGroup) main.findViewById(R.id.layout_container);
		// Only mine has been opened here, so the container holds home at 0 and mine at 1, and both
		// carry a share-profit entry.
		for (int i = 0; i < 2; i++) {
			tabs.getChildAt(i).findViewById(R.id.txt_share_profit).performClick();
			shareThroughPopup();
		}
		tabs.getChildAt(1).findViewById(R.id.txt_invitacode).performClick();
		Activity invitation = TestApp.next(main);
		invitation.findViewById(R.id.btn_share).performClick();
		shareThroughPopup();
	}

	/**
	 * Works on the application's most recent popup. Toasts are reset first, so the check cannot
	 * pass on the toast from an earlier share.
	 */
	private void shareThroughPopup() {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ShadowToast.reset();
		popup.getContentView().findViewById(R.id.txt_wechatcircle).performClick();
		// Idling lets the share callback post its toast.
		ShadowLooper.idleMainLooper();
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
	}
}
