// ShareSDK stand-in (the SDK is not to be had here); no real network.
package cn.sharesdk.framework;

import android.content.Context;
import android.os.Handler;

import java.util.HashMap;

/**
 * A share platform. share() always succeeds: the listener's onComplete runs on the main thread
 * with the shared fields in its map.
 */
public class Platform {
	public static final int SHARE_WEBPAGE = 4;
	private static final int ACTION_SHARE = 9;

	private final Context context;
	private PlatformActionListener listener;

	Platform(Context context) {
		this.context = context;
	}

	public void setPlatformActionListener(PlatformActionListener l) {
		listener = l;
	}

	public void share(ShareParams sp) {
		final PlatformActionListener l = listener;
		final HashMap<String, Object> res = new HashMap<String, Object>(sp.fields);
		new Handler(context.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (l != null) {
					l.onComplete(Platform.this, ACTION_SHARE, res);
				}
			}
		});
	}

	/** The fields of one share, kept by name. */
	public static class ShareParams {
		final HashMap<String, Object> fields = new HashMap<String, Object>();

		public void setTitle(String title) {
			fields.put("title", title);
		}

		public void setTitleUrl(String titleUrl) {
			fields.put("titleUrl", titleUrl);
		}

		public void setText(String text) {
			fields.put("text", text);
		}

		public void setImageUrl(String imageUrl) {
			fields.put("imageUrl", imageUrl);
		}

		public void setUrl(String url) {
			fields.put("url", url);
		}

		public void setShareType(int shareType) {
			fields.put("shareType", shareType);
		}
	}
}
