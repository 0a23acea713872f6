/*
 * Covers the window with a full-size PopupWindow holding this view. showTipForView sets the
 * target, tip, listener and image; the first call posts the popup's creation to the target's
 * queue, and later calls only redraw. Every draw and every touch calls locate to compute the hole
 * and tipRect in this view's coordinates. onDraw fills everything except the hole, and a lifted
 * touch inside the hole or the image calls the listener with the target.
 */
package org.melneren.dahongren.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import org.melneren.dahongren.R;

/**
 * The new-user guide: a dim layer over the whole window (and over popups already shown) that
 * leaves the view pointed at clear, with a tip image beside it. A tap on that view or on the image
 * calls the listener with the view; other taps do nothing. closeHLV takes the layer away.
 */
public class HighLightView extends View {
	/**
	 * Draws both the mask and the tip text, with its colour switched between them.
	 */
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path path = new Path();
	private final Rect hole = new Rect();
	private final Rect tipRect = new Rect();
	private final int[] location = new int[2];
	private PopupWindow window;
	private View target;
	private String tip;
	private Drawable image;
	private View.OnClickListener listener;

	public HighLightView(Context context) {
		super(context);
		paint.setTextSize(getResources().getDimension(R.dimen.txt_normal_size));
		// With even-odd filling, the inner rectangle added inside the full one is left unfilled,
		// which makes the hole.
		path.setFillType(Path.FillType.EVEN_ODD);
	}

	public void showTipForView(View view, String tip, View.OnClickListener listener, int imageRes) {
		target = view;
		this.tip = tip;
		this.listener = listener;
		image = getResources().getDrawable(imageRes);
		// When the layer is already shown, the new target only needs a redraw.
		if (window != null) {
			invalidate();
		} else {
			// 等所指的 view 进了窗口、排好了位置再盖上去
			view.post(new Runnable() {
				@Override
				public void run() {
					// Checked again when the post runs: no popup was made meanwhile, closeHLV has
					// not cleared the target, and the target is attached.
					if (window == null && target != null && target.getWindowToken() != null) {
						window = new PopupWindow(HighLightView.this,
								ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
						window.showAtLocation(((Activity) getContext()).getWindow().getDecorView(),
								Gravity.NO_GRAVITY, 0, 0);
					}
				}
			});
		}
	}

	/**
	 * After this, the next showTipForView makes a new popup.
	 */
	public void closeHLV() {
		if (window != null) {
			window.dismiss();
			window = null;
		}
		target = null;
	}

	// 所指 view 和提示图在这一层上的位置；提示图放在所指 view 的下面，下面放不下就放在上面
	private boolean locate() {
		getLocationOnScreen(location);
		int x = location[0], y = location[1];
		target.getLocationOnScreen(location);
		// Example: layer at screen (0, 50) and target at (100, 300), 200 by 80, give the hole
		// (100, 250, 300, 330).
		hole.set(location[0] - x, location[1] - y, location[0] - x + target.getWidth(),
				location[1] - y + target.getHeight());
		// The image is drawn at its own size, or at the hole's size when it has none.
		int w = image.getIntrinsicWidth() > 0 ? image.getIntrinsicWidth() : hole.width();
		int h = image.getIntrinsicHeight() > 0 ? image.getIntrinsicHeight() : hole.height();
		// Example: hole centerX 200, w 300 and width 1080 give left = max(0, min(50, 780)) = 50,
		// so the image stays inside the view.
		int left = Math.max(0, Math.min(hole.centerX() - w / 2, getWidth() - w));
		boolean below = hole.bottom + h <= getHeight();
		int top = below ? hole.bottom : hole.top - h;
		tipRect.set(left, top, left + w, top + h);
		return below;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		boolean below = locate();
		path.reset();
		path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
		path.addRect(hole.left, hole.top, hole.right, hole.bottom, Path.Direction.CW);
		// Semi-transparent black over everything outside the hole.
		paint.setColor(0xb0000000);
		canvas.drawPath(path, paint);
		image.setBounds(tipRect);
		image.draw(canvas);
		if (tip != null && tip.length() > 0) {
			paint.setColor(Color.WHITE);
			// The text baseline sits one text size below the image, or just above the image when
			// it is drawn above the target.
			canvas.drawText(tip, tipRect.left, below ? tipRect.bottom + paint.getTextSize()
					: tipRect.top - paint.descent(), paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			// Recomputed so that taps match the layout as it is now.
			locate();
			int x = (int) event.getX(), y = (int) event.getY();
			if (hole.contains(x, y) || tipRect.contains(x, y)) {
				performClick();
			}
		}
		// Every event is consumed, so nothing reaches the window beneath the layer.
		return true;
	}

	@Override
	public boolean performClick() {
		super.performClick();
		listener.onClick(target);
		return true;
	}
}
