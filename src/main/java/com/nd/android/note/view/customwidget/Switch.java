package com.nd.android.note.view.customwidget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The on/off switch used in layouts under this name (read/write share type).
 */
public class Switch extends android.widget.Switch {
	public Switch(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
