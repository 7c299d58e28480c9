package com.nd.android.note.view;

import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * 弹出菜单基类: a PopupWindow shown at an anchor view. The constructor calls initView, where a
 * subclass inflates its content (root) and passes it to setContentView.
 */
public abstract class BasePopup {
	protected View anchor;
	protected LayoutInflater inflater;
	protected ViewGroup root;
	protected PopupWindow window;
	/** Shown as a drop-down under the anchor when true, otherwise in the middle of the anchor's window. */
	public boolean isDropDown = false;

	public BasePopup(View anchor) {
		this.anchor = anchor;
		inflater = LayoutInflater.from(anchor.getContext());
		window = new PopupWindow(anchor.getContext());
		window.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// Focusable with a (clear) background: a touch outside or Back closes the popup.
		window.setFocusable(true);
		window.setOutsideTouchable(true);
		window.setBackgroundDrawable(new ColorDrawable(0));
		initView();
	}

	protected abstract void initView();

	public void setContentView(View view) {
		window.setContentView(view);
	}

	/** Shows the popup, moved down by yOff pixels. */
	public void show(int yOff) {
		if (isDropDown)
			window.showAsDropDown(anchor, 0, yOff);
		else
			window.showAtLocation(anchor, Gravity.CENTER, 0, yOff);
	}
}
