package com.dalvolia.widgets.popup;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Shows each PopupMenuItem's text with its icon on the left. The layout's text view must have the
 * id android.R.id.text1, as android.R.layout.simple_list_item_1 has.
 */
public class PopupMenuAdapter extends ArrayAdapter<PopupMenuItem> {

	public PopupMenuAdapter(Context context, int layout, PopupMenuItem[] items) {
		// The superclass writes each item's toString() into text1; getView then overwrites it with
		// the resource text.
		super(context, layout, android.R.id.text1, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The superclass inflates or reuses the row; the text and icon are replaced on every call,
		// so recycled rows never show stale values.
		View v = super.getView(position, convertView, parent);
		PopupMenuItem item = getItem(position);
		TextView tv = (TextView) v.findViewById(android.R.id.text1);
		tv.setText(item.textResId);
		// The icon goes on the left only; the zeros clear the other sides.
		tv.setCompoundDrawablesWithIntrinsicBounds(item.iconResId, 0, 0, 0);
		return v;
	}
}
