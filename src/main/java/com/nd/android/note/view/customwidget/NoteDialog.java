package com.nd.android.note.view.customwidget;

import android.app.Dialog;
import android.content.Context;

/**
 * 笔记对话框: a Dialog of the given theme showing the given layout at the given size in dp. The
 * layout is set at once, so its views can be looked up before show().
 */
public class NoteDialog extends Dialog {

	public NoteDialog(Context context, int width, int height, int layout, int theme) {
		super(context, theme);
		setContentView(layout);
		float density = context.getResources().getDisplayMetrics().density;
		getWindow().setLayout((int) (width * density), (int) (height * density));
	}
}
