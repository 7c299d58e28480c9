package com.nd.android.note.view.edit;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * 富文本输入框: an EditText that reports every selection change, so the style toggles can follow
 * the cursor.
 */
public class RichEditText extends EditText {

	public interface OnSelectionChange {
		public void onChange(int selStart, int selEnd);
	}

	private OnSelectionChange mOnSelectionChange;

	public RichEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnSelectionChanged(OnSelectionChange onSelectionChange) {
		mOnSelectionChange = onSelectionChange;
	}

	@Override
	protected void onSelectionChanged(int selStart, int selEnd) {
		super.onSelectionChanged(selStart, selEnd);
		// EditText already moves the selection while it is being constructed, before any
		// listener can be set.
		if (mOnSelectionChange != null)
			mOnSelectionChange.onChange(selStart, selEnd);
	}
}
