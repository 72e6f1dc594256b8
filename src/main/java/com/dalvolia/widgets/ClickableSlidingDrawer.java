package com.dalvolia.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SlidingDrawer;

/**
 * A SlidingDrawer whose handle lets its own clickable views, such as buttons, take their touches;
 * a touch elsewhere on the handle drags or toggles the drawer as usual.
 */
public class ClickableSlidingDrawer extends SlidingDrawer {

	public ClickableSlidingDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		View handle = getHandle();
		// The event is in drawer coordinates, and subtracting the handle's offset puts it in the
		// handle's own coordinates.
		if (hitsClickable(handle, (int) event.getX() - handle.getLeft(), (int) event.getY() - handle.getTop())) {
			// Not intercepting lets the touch reach the child, so its click fires instead of a
			// drag.
			return false;
		}
		return super.onInterceptTouchEvent(event);
	}

	/**
	 * True when the point, in the view's own coordinates, falls on a visible clickable view inside
	 * it.
	 */
	private static boolean hitsClickable(View v, int x, int y) {
		if (v.getVisibility() != VISIBLE || x < 0 || y < 0 || x >= v.getWidth() || y >= v.getHeight()) {
			return false;
		}
		if (v instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) v;
			for (int i = 0; i < group.getChildCount(); i++) {
				View child = group.getChildAt(i);
				// Recurse with the point shifted into the child's coordinates.
				if (hitsClickable(child, x - child.getLeft(), y - child.getTop())) {
					return true;
				}
			}
			return false;
		}
		// A ViewGroup is judged only by its children, so a clickable group with no clickable child
		// under the point lets the drawer take the touch.
		return v.isClickable();
	}
}
