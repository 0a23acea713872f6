/*
 * share() shows a SharePopuWindow whose items pick a platform: 1 WeChat moments, 2 a WeChat
 * friend, 3 QZone, while cancel just dismisses it. The private share builds that platform's
 * ShareParams and sets a listener. On completion it dismisses the popup and calls onShareSuccess,
 * which subclasses override and which by default only toasts; an error toasts and a cancel does
 * nothing.
 */
package org.melneren.dahongren.activities;

import android.view.Gravity;
import android.view.View;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import java.util.HashMap;

import org.melneren.dahongren.R;
import org.melneren.dahongren.widgets.SharePopuWindow;

/**
 * Base of the screens that share a page: share() shows the share popup, and the item picked
 * shares through ShareSDK to WeChat moments, a WeChat friend or QZone.
 */
public class ShareActivity extends FragmentActivityBase {
	/**
	 * The latest popup, which the cancel item and the completion listener both dismiss.
	 */
	private SharePopuWindow popuWindow;

	public void share(final String title, final String desc, final String img, final String url) {
		popuWindow = new SharePopuWindow(this, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.txt_wechatcircle:
					share(title, desc, img, url, 1);
					break;
				case R.id.txt_wechatfriend:
					share(title, desc, img, url, 2);
					break;
				case R.id.txt_qq:
					share(title, desc, img, url, 3);
					break;
				case R.id.txt_cancle:
					popuWindow.dismiss();
					break;
				}
			}
		}, false);
		popuWindow.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
	}

	/**
	 * @param type
	 *            1 为微信朋友圈，2为微信好友，3为QQ空间
	 */
	private void share(String title, String desc, String img, String url, int type) {
		// The SDK is initialised before every share.
		ShareSDK.initSDK(this);
		Platform.ShareParams sp;
		String name;
		if (type == 1) {
			sp = new WechatMoments.ShareParams();
			name = WechatMoments.NAME;
		} else if (type == 2) {
			sp = new Wechat.ShareParams();
			name = Wechat.NAME;
		} else {
			sp = new QZone.ShareParams();
			name = QZone.NAME;
		}
		// An empty or null title falls back to the fixed app name text.
		sp.setTitle(title == null || title.length() == 0 ? "大红人" : title);
		sp.setTitleUrl(url); // 标题的超链接
		sp.setText(desc);
		sp.setImageUrl(img);
		sp.setUrl(url);
		// QZone shares get no type, as in the other screens.
		if (type != 3) {
			sp.setShareType(Platform.SHARE_WEBPAGE);
		}
		Platform platform = ShareSDK.getPlatform(name);
		platform.setPlatformActionListener(new PlatformActionListener() {
			@Override
			public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
				// Only a completed share closes the popup; after an error it stays open so another
				// platform can be picked.
				popuWindow.dismiss();
				onShareSuccess();
			}

			@Override
			public void onError(Platform platform, int action, Throwable t) {
				toast("分享失败");
			}

			@Override
			public void onCancel(Platform platform, int action) {
			}
		});
		platform.share(sp);
	}

	protected void onShareSuccess() {
		toast("分享成功");
	}
}
