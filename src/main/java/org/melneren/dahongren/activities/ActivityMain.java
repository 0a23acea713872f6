/*
 * Hosts the app's three bottom tabs and runs app-wide chores around them. onCreate starts the
 * update check. On the first window focus, init binds the tab buttons, shows the first tab,
 * listens for user broadcasts, and either starts login or loads user info. Tab fragments are
 * created on first visit and kept in fragments, which updateUserInfo and onActivityResult later
 * fan out to. A positive update reply offers a dialog whose download goes through DownloadManager,
 * and DownloadReceiver opens the package installer once the file arrives.
 */
package org.melneren.dahongren.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import java.io.File;
import java.util.HashMap;

import org.melneren.dahongren.DHRRsp;
import org.melneren.dahongren.DHRUser;
import org.melneren.dahongren.DaHongRen;
import org.melneren.dahongren.R;
import org.melneren.dahongren.fragments.FragmentHomeSlidingUp;
import org.melneren.dahongren.fragments.FragmentMine;
import org.melneren.dahongren.fragments.FragmentMissions;

import priv.tb.magi.WorkerInject;
import priv.tb.magi.task.Task;
import priv.tb.magi.task.TaskWorker;
import priv.tb.magi.util.Logger;

public class ActivityMain extends FragmentActivityBase implements View.OnClickListener {
    public static final int REQCODE_MISSION_DETAIL = 123;

    /**
     * Receives user broadcasts for updateUserInfo; it is registered in init and unregistered in
     * onDestroy, so it stays null if init never ran.
     */
    private BroadcastReceiver receiver;
    /**
     * Index of the shown tab; -1 means none yet, which lets the first selectFragment call skip the
     * unselect branch.
     */
    private int selected = -1;
    /**
     * Null until init runs, which onWindowFocusChanged and onActivityResult test; each slot stays
     * null until its tab is first opened.
     */
    private Fragment[] fragments;
    private TextView[] buttons;

    /**
     * id 0 is the task id this worker reports; it is started from init only when a user is logged
     * in.
     */
    @WorkerInject(id=0, methodId = 4)
    TaskWorker<DHRRsp> userInfo;

    /**
     * id 1 is the task id comeResult handles, whose reply carries a version name and a download
     * address.
     */
    @WorkerInject(id=1, methodId = 22)
    TaskWorker<DHRRsp> update;

    /**
     * Fetched lazily on the first download and reused by DownloadReceiver for its status queries.
     */
    private DownloadManager mDownloadManager;
    /**
     * Non-null only while at least one enqueued download is still awaited; DownloadReceiver clears
     * it itself when its last id succeeds.
     */
    private DownloadReceiver downloadReceiver;

    /**
     * Kept so a repeated update reply replaces the open dialog and onDestroy can dismiss it.
     */
    private AlertDialog downloadDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(null); // no saved tabs: init() adds them anew
        setContentView(R.layout.activity_main);

        // Starts the update check before any tab exists; the tabs are built later in init.
        update.workOn();
    }

    /**
     * Returns an absolute path for a content or file Uri, and null for any other scheme; for
     * content Uris it reads the media DATA column of the first row the query returns.
     */
    public String getFilePathFromUri(Uri uri)
    {
        String filePath = null;
        // 根据Uri获取对应文件的绝对路径
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            // 如果是content类型的Uri
            String[] filePathColumn = { MediaStore.Images.Media.DATA };
            ContentResolver resolver = this.getContentResolver();
            Cursor cursor = resolver.query(uri, filePathColumn, null, null, null);
            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            filePath = cursor.getString(columnIndex);
            cursor.close();
        } else if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            // 如果是file类型的Uri,直接获取对应的路径
            filePath = new File(uri.getPath()).getAbsolutePath();
        }
        return filePath;
    }

    /**
     * Enqueues url with DownloadManager, unless the system download provider is disabled; in that
     * case it opens that app's settings page instead and queues nothing.
     */
    public void startDownloadAPK(String url)
    {
        if (mDownloadManager == null)
            mDownloadManager = (DownloadManager) this.getSystemService(Context.DOWNLOAD_SERVICE);

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

        // The completion notification is requested only above API 10.
        if (Build.VERSION.SDK_INT > 10)
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        int state = getPackageManager().getApplicationEnabledSetting("com.android.providers.downloads");
        if (state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED ||
                state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED ||
                state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER) {
            toast("下载管理器已停用，请开启");
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:com.android.providers.downloads"));
            startActivity(intent);
        } else {
            // One receiver serves every pending download, so it is registered only when none is
            // active.
            if (downloadReceiver == null) {
                downloadReceiver = new DownloadReceiver();
                registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            }
            long id = mDownloadManager.enqueue(request);
            Logger.d(String.format("start download(%s) id:%d", url, id));
            // The id must be held, or DownloadReceiver ignores its completion broadcast.
            downloadReceiver.addHold(id);
            toast("已经启动下载");
        }
    }

    @Override
    public void comeResult(Task<?> task, Object result) {
        if (task.id() == 1) {
            DHRRsp rsp = (DHRRsp) result;
            if (rsp.code == 0) {
                String[] info = (String[]) rsp.data();
                if (info != null) {
                    final String url = info[1];
                    // An earlier dialog is dismissed so two update prompts never stack.
                    if (downloadDialog != null) {
                        downloadDialog.dismiss();
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setCancelable(true);
                    builder.setNegativeButton("取消", null);
                    builder.setMessage(String.format("发现新版本（%s），是否现在下载？", info[0]));
                    builder.setPositiveButton("下载", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE)
                                startDownloadAPK(url);
                        }
                    });
                    downloadDialog = builder.create();
                    downloadDialog.show();
                }
            }
        }
    }

    /**
     * One-time setup, guarded by fragments being null in onWindowFocusChanged. Each button's tag
     * holds its index, so onClick maps a tap straight to selectFragment; tapping txt_mission_tab
     * passes tag 1.
     */
    private void init() {
        int[] ids = new int[]{R.id.txt_home_tab, R.id.txt_mission_tab, R.id.txt_my_tab};
        fragments = new Fragment[ids.length];

        View group = findViewById(R.id.layout_menu_tab);
        buttons = new TextView[ids.length];
        for (int i = 0; i < ids.length; i++) {
            buttons[i] = (TextView) group.findViewById(ids[i]);
            buttons[i].setTag(i);
            buttons[i].setOnClickListener(this);
        }

        // Must follow the button loop, since selectFragment restyles the buttons.
        selectFragment(0);


        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateUserInfo((DHRUser) intent.getSerializableExtra(DaHongRen.EXTRA_USER));
            }
        };
        registerReceiver(receiver, new IntentFilter(DaHongRen.ACTION_USER));

        // Without a logged-in user the login screen opens; otherwise user info is requested.
        DHRUser user = DaHongRen.get(this).getLoginUser();
        if (user == null)
            startLogin();
        else
            userInfo.workOn();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        DHRUser user = DaHongRen.get(this).getLoginUser();
        if (user == null)
            startLogin();
    }

    /**
     * Pushes the user only to tabs already created; unvisited tabs get nothing at this point.
     */
    private void updateUserInfo(DHRUser user) {
        if (fragments[0] != null) {
            ((FragmentHomeSlidingUp) fragments[0]).updateUserInfo(user);
        }
        if (fragments[1] != null) {
            ((FragmentMissions) fragments[1]).updateUserInfo(user);
        }
        if (fragments[2] != null) {
            ((FragmentMine) fragments[2]).updateUserInfo(user);
        }
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs init once, on the first focus gain; fragments doubles as the done flag.
        if (hasFocus && fragments == null)
            init();
    }

    /**
     * Switches tabs inside one transaction: it restyles the new and old buttons, hides the old
     * fragment, creates and adds the new one on first visit, then shows it. Example: moving from
     * tab 0 to 1 the first time, button 1 turns red with its selected icon, button 0 reverts to
     * gray, fragment 0 is hidden, and a new FragmentMissions is added and shown. Reselecting the
     * current tab returns at once.
     */
    private void selectFragment(int select) {
        if (select == selected)
            return;

        int[] unselectDrawables = new int[]{R.drawable.home, R.drawable.mession, R.drawable.my};
        FragmentTransaction action = getSupportFragmentManager().beginTransaction();

        buttons[select].setCompoundDrawablesWithIntrinsicBounds(0,
                new int[]{R.drawable.home_selected, R.drawable.mession_selected, R.drawable.my_selected}[select], 0, 0);
        buttons[select].setTextColor(getResources().getColor(R.color.main_red));
        if (selected >= 0 && selected < buttons.length) {
            buttons[selected].setCompoundDrawablesWithIntrinsicBounds(0, unselectDrawables[selected], 0, 0);
            buttons[selected].setTextColor(getResources().getColor(R.color.font_gray));
            action.hide(fragments[selected]);
        }

        if (fragments[select] == null) {
            fragments[select]
                    = select == 0
                    ? new FragmentHomeSlidingUp()
                    : select == 1
                    ? new FragmentMissions()
                    : new FragmentMine();
            action.add(R.id.layout_container, fragments[select]);
        }
        action.show(fragments[select]);
        // Commits even after the state is saved, so a late tap does not throw.
        action.commitAllowingStateLoss();

        selected = select;
    }

    @Override
    public void onClick(View v) {
        selectFragment((Integer) v.getTag());
    }

    /**
     * 627 is the request code onActivityResult matches for the login result.
     */
    private void startLogin() {
        Intent i = new Intent(this, ActivityLogin.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(i, 627);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 627:
                // Leaving login without RESULT_OK closes the main screen too.
                if (resultCode != Activity.RESULT_OK)
                    finish();
                break;
            case REQCODE_MISSION_DETAIL:
                if (resultCode == Activity.RESULT_OK && fragments != null) { // no tabs before init()
                    // The home and mission tabs get the raw result; the mine tab is only
                    // refreshed.
                    if (fragments[0] != null)
                        fragments[0].onActivityResult(requestCode, resultCode, data);
                    if (fragments[1] != null)
                        fragments[1].onActivityResult(requestCode, resultCode, data);
                    if (fragments[2] != null)
                        ((FragmentMine) fragments[2]).refresh();
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Each item is null-checked because the dialog and either receiver may never have been
        // created.
        if (downloadDialog != null)
            downloadDialog.dismiss();
        if (receiver != null)
            unregisterReceiver(receiver);
        if (downloadReceiver != null)
            unregisterReceiver(downloadReceiver);
        super.onDestroy();
    }

    private long lastBackTime = 0;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        // A back press more than 1500 ms after the last one only shows a hint and is consumed, and
        // a press within 1500 ms reaches super. Because lastBackTime starts at 0, the first press
        // always shows the hint. Example: a press at 10000 ms stores 10000; a press at 11000 ms
        // gives 1000, which is not over 1500, so super handles it. Auto-repeat events from a held
        // key skip the hint.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0
                && System.currentTimeMillis() - lastBackTime > 1500) {
            toast("再按一次退出应用");
            lastBackTime = System.currentTimeMillis();
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * Measures the tab bar against the exact screen width and with the screen height as an upper
     * bound, so a height is available even before layout has run.
     */
    public int tabHeight() {
        View tabview = findViewById(R.id.layout_menu_tab);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int w = View.MeasureSpec.makeMeasureSpec(dm.widthPixels,
                View.MeasureSpec.EXACTLY);
        int h = View.MeasureSpec.makeMeasureSpec(dm.heightPixels,
                View.MeasureSpec.AT_MOST);
        tabview.measure(w, h);
        return tabview.getMeasuredHeight();
    }

    /**
     * type 1 posts a web page to WeChat Moments, 2 to a WeChat chat and 3 to QZone; any other
     * value does nothing. In each branch a null or empty title falls back to the app's default
     * title.
     */
    public void share(String title, String content, String img, String url, int type) {
        // initSDK is called on every share, before any platform lookup.
        ShareSDK.initSDK(this);
        Platform platform = null;
        if (type == 1) {
            WechatMoments.ShareParams sp = new WechatMoments.ShareParams();
            sp.setTitle(title == null || title.length()==0 ? "大红人" : title);
            sp.setTitleUrl(url);
            sp.setText(content);
            sp.setImageUrl(img);
            sp.setUrl(url);
            sp.setShareType(Platform.SHARE_WEBPAGE);
            platform = ShareSDK.getPlatform(WechatMoments.NAME);
            platform.setPlatformActionListener(new PlatformActionListener() {
                @Override
                public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                    toast("分享成功");
                }

                @Override
                public void onError(Platform platform, int i, Throwable throwable) {
                    toast("分享失败");
                }

                @Override
                public void onCancel(Platform platform, int i) {
                }
            });
            platform.share(sp);
        }
        if (type == 2) {
            Wechat.ShareParams sp = new Wechat.ShareParams();
            sp.setTitle(title == null || title.length()==0 ? "大红人" : title);
            sp.setTitleUrl(url);
            sp.setText(content);
            sp.setImageUrl(img);
            sp.setUrl(url);
            sp.setShareType(Platform.SHARE_WEBPAGE);
            platform= ShareSDK.getPlatform(Wechat.NAME);
            platform.setPlatformActionListener(new PlatformActionListener() {
                @Override
                public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                    toast("分享成功");
                }

                @Override
                public void onError(Platform platform, int i, Throwable throwable) {
                    toast("分享失败");
                }

                @Override
                public void onCancel(Platform platform, int i) {
                }
            });
            platform.share(sp);

        }
        if (type == 3) {
            QZone.ShareParams sp = new QZone.ShareParams();
            sp.setTitle(title == null || title.length()==0 ? "大红人" : title);
            sp.setTitleUrl(url);
            sp.setText(content);
            // Only the QZone branch guards a null image, and it sets no share type.
            if (img != null)
                sp.setImageUrl(img);
            sp.setUrl(url);
            platform = ShareSDK.getPlatform(QZone.NAME);
            platform.setPlatformActionListener(new PlatformActionListener() {
                @Override
                public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                    toast("分享成功");
                }
                @Override
                public void onError(Platform platform, int i, Throwable throwable) {
                    toast("分享失败");
                }

                @Override
                public void onCancel(Platform platform, int i) {
                }
            });
            platform.share(sp);

        }
    }

    /**
     * Tracks the download ids this activity enqueued and reacts to their completion broadcasts;
     * ids from other downloads are ignored.
     */
    private class DownloadReceiver extends BroadcastReceiver
    {
        HashMap<Long, Boolean> holds = new HashMap<>();
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.d(intent.toString());
            // A broadcast without an id reads as 0.
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
            if (holds.containsKey(id)) {
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(id);
                Cursor c = mDownloadManager.query(query);
                if (c.moveToNext()) {
                    int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    // Only a successful download is released; a failed one stays held and the
                    // receiver stays registered.
                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        holds.remove(id);
                        // When the last held id succeeds, the receiver unregisters and clears the
                        // field, so the next startDownloadAPK registers a fresh one.
                        if (holds.size() == 0) {
                            unregisterReceiver(this);
                            downloadReceiver = null;
                        }
                        String uri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                        //打印下载文件的uri
                        System.out.println("download uri:"+uri);

                        if (uri != null) {
                            // The local URI is turned into a file path; if that yields null, no
                            // installer opens.
                            uri = getFilePathFromUri(Uri.parse(uri));
                            if (uri != null) {
                                Intent intent1 = new Intent(Intent.ACTION_VIEW);
                                intent1.setDataAndType(Uri.fromFile(new File(uri)), "application/vnd.android.package-archive");
                                intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent1);
                            }
                        }
                    }
                }
                // The cursor is closed whether or not a row or a success was found.
                c.close();
            }
        }

        void addHold(long id) {
            holds.put(id, true);
        }
    }
}
