package com.nd.android.note.view.edit;

import android.content.Context;
import android.text.Html;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ToggleButton;

import com.nd.android.note.R;

/**
 * 笔记正文编辑控件: the body editor of TxtEditNote. It makes its own RichEditText; the bold, italic
 * and underline toggles are those of the screen's toolbar (setStyleBtn). Text is set and read as
 * HTML (setText, getHtml).
 */
public class NoteEditor extends RichEditor {
	private View mToolbar;

	public NoteEditor(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
		setListener();
	}

	@Override
	protected void initView() {
		mEditText = new RichEditText(getContext(), null);
		// The id of the editor in compound_edit: with an id, save/restoreHierarchyState keep the text.
		mEditText.setId(R.id.editText);
		addView(mEditText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	/** Uses the bold, italic and underline toggles inside the given toolbar. */
	public void setStyleBtn(View toolbar) {
		mToolbar = toolbar;
		mBoldToggle = (ToggleButton) toolbar.findViewById(R.id.bold_toggle);
		mItalicButton = (ToggleButton) toolbar.findViewById(R.id.italic_toggle);
		mUnderLineButton = (ToggleButton) toolbar.findViewById(R.id.under_toggle);
	}

	/** Text size in sp. */
	public void setFontSize(int size) {
		mEditText.setTextSize(size);
	}

	public void focusText() {
		mEditText.requestFocus();
	}

	/** Read-only without the style toolbar when viewing, editable with it otherwise. */
	public void setState(BaseEditActivity.EditState state) {
		boolean edit = state != BaseEditActivity.EditState.esView;
		mEditText.setFocusable(edit);
		mEditText.setFocusableInTouchMode(edit);
		mToolbar.setVisibility(edit ? View.VISIBLE : View.GONE);
	}

	/** Sets the text from HTML, the form the note file keeps (inner HTML of getHtml, <br> for newlines). */
	@Override
	public void setText(String html) {
		setStyledText(Html.fromHtml(html));
	}

	public void addTextChangedListener(TextWatcher watcher) {
		mEditText.addTextChangedListener(watcher);
	}
}
