/*
 * Binds messages to rows of a layout whose root is a ViewGroup, with the title text view first and
 * the time text view second.
 */
package org.melneren.dahongren.widgets;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.melneren.dahongren.MessageItem;
import org.melneren.dahongren.R;

public class MessageAdapter extends ListAdapter<MessageItem> {
	private LayoutInflater inflater;

	public MessageAdapter(LayoutInflater inflater) {
		this.inflater = inflater;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null)
			view = inflater.inflate(R.layout.layout_message_item, parent, false);

		ViewGroup group = (ViewGroup) view;
		MessageItem msg = getItem(position);
		TextView txt = (TextView) group.getChildAt(0);
		// The unread icon is set or cleared on every bind, so a recycled row never keeps the
		// previous message's icon. IsRead 1 means no icon.
		txt.setCompoundDrawablesWithIntrinsicBounds(
				msg.IsRead == 1 ? 0 : R.drawable.ic_unread, 0, 0, 0);
		txt.setText(msg.Title);
		txt = (TextView) group.getChildAt(1);
		txt.setText(msg.CreateTime);

		return view;
	}
}
