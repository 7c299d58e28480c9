/*
 * A WebView that forwards every scroll change to an optional OnScrollChange listener after the
 * base class has handled it.
 */
package com.nd.android.note.view.customwidget;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class NoteWebView extends WebView {
	public interface OnScrollChange{
		public abstract void OnScroll(int l,int t,int oldl,int oldt);
	}
	private OnScrollChange onScrollChange;
	public NoteWebView(Context context) {
		super(context);
	}

	public NoteWebView(Context context, AttributeSet attrs, int defStyle,
			boolean privateBrowsing) {
		super(context, attrs, defStyle, privateBrowsing);
	}

	public NoteWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public NoteWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// A listener is optional. The scroll is still applied, and only the forwarding call is
		// skipped when none was set.
		if(onScrollChange != null){
			onScrollChange.OnScroll(l, t, oldl, oldt);
		}
	}
	public void setOnScrollChange(OnScrollChange onScrollChage){
		this.onScrollChange = onScrollChage;
	}

}
