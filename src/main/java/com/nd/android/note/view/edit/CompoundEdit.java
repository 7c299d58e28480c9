package com.nd.android.note.view.edit;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.nd.android.note.R;

/**
 * 复合可编辑控件
 */
public class CompoundEdit extends RichEditor {
	private LinearLayout mBoldLayout, mItalicLayout, mUnderlineLayout;
	private ImageButton mConfirmButton;
	private ImageButton mCancelButton;

	public CompoundEdit(Context context) {
		super(context);
	}

	public CompoundEdit(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.compound_edit, this, true);
		// initView must run first, because setListener uses mEditText and initView is what assigns
		// it.
		initView();
		setListener();
	}

	@Override
	protected void setListener() {
		mEditText.addTextChangedListener(textWatcher);
		mEditText.setOnSelectionChanged(new RichEditText.OnSelectionChange() {
			@Override
			public void onChange(int selStart, int selEnd) {
				checkStyle();
			}
		});
	}

	public void setOnConfirm(View.OnClickListener onConfirm) {
		mConfirmButton.setOnClickListener(onConfirm);
	}

	public void setOnCancel(View.OnClickListener onCancel) {
		mCancelButton.setOnClickListener(onCancel);
	}

	@Override
	public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
		// Sends any focus request to the inner edit text and asks for the soft keyboard. It
		// returns true whatever the outcome.
		InputMethodManager imm = ((InputMethodManager) mEditText.getContext().getSystemService(
				Context.INPUT_METHOD_SERVICE));
		mEditText.requestFocus();
		imm.showSoftInput(mEditText, InputMethodManager.SHOW_IMPLICIT);
		return true;
	}

	@Override
	public void initView() {
		mEditText = (RichEditText) findViewById(R.id.editText);
		mBoldToggle = (ToggleButton) findViewById(R.id.bold_toggle);
		mItalicButton = (ToggleButton) findViewById(R.id.italic_toggle);
		mUnderLineButton = (ToggleButton) findViewById(R.id.under_toggle);
		mConfirmButton = (ImageButton) findViewById(R.id.confirm_edit);
		mCancelButton = (ImageButton) findViewById(R.id.cancel_edit);
		
		mBoldLayout = (LinearLayout) findViewById(R.id.bold_layout);
		mItalicLayout = (LinearLayout) findViewById(R.id.italic_layout);
		mUnderlineLayout = (LinearLayout) findViewById(R.id.underline_layout);
		
		mBoldLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// performClick runs the toggle's own click handling, so tapping the row changes
				// the toggle just as tapping the toggle itself would.
				mBoldToggle.performClick();
			}
		});
		
		mItalicLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mItalicButton.performClick();
			}
		});
		
		mUnderlineLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mUnderLineButton.performClick();
			}
		});
	}
}
