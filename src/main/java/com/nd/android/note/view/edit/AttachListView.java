package com.nd.android.note.view.edit;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 附件列表: a ListView as tall as all its rows, so that it can sit inside a scrolling parent and
 * scroll with it.
 */
public class AttachListView extends ListView {

	public AttachListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// With AT_MOST and the largest size, ListView measures every row.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}
}
