package com.dalvolia.widgets.popup;

/**
 * One row of a popup menu: an icon and its text, both resource ids.
 */
public class PopupMenuItem {

	public int iconResId;
	public int textResId;

	/**
	 * Both values are resource ids; an icon id of 0 draws no icon.
	 */
	public PopupMenuItem(int iconResId, int textResId) {
		this.iconResId = iconResId;
		this.textResId = textResId;
	}
}
