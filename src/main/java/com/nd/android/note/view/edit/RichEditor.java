package com.nd.android.note.view.edit;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import java.util.ArrayList;

/**
 * 富文本编辑控件: a RichEditText with bold, italic and underline toggles. Typed text takes the
 * styles the toggles show; a toggle clicked over a selection sets or clears its style there; the
 * toggles follow the styles at the cursor (checkStyle). The constructors call neither initView nor
 * setListener: a subclass first finds or makes its views, then calls both.
 */
public abstract class RichEditor extends LinearLayout {
	/** Stands for UnderlineSpan among the Typeface styles of StyleSpan. */
	private static final int UNDERLINE = -1;

	protected RichEditText mEditText;
	protected ToggleButton mBoldToggle, mItalicButton, mUnderLineButton;
	/** True while setText replaces the text, so the text keeps the styles it comes with. */
	private boolean mSettingText = false;

	/** Gives the inserted text the styles of the toggles. */
	protected TextWatcher textWatcher = new TextWatcher() {
		private int mStart, mCount;

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			mStart = start;
			mCount = count;
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (mSettingText || mCount == 0)
				return;
			setStyle(s, mStart, mStart + mCount, Typeface.BOLD, mBoldToggle.isChecked());
			setStyle(s, mStart, mStart + mCount, Typeface.ITALIC, mItalicButton.isChecked());
			setStyle(s, mStart, mStart + mCount, UNDERLINE, mUnderLineButton.isChecked());
		}
	};

	/** Sets or clears the clicked toggle's style on the selected text. */
	private final View.OnClickListener onStyleClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int start = Math.min(mEditText.getSelectionStart(), mEditText.getSelectionEnd());
			int end = Math.max(mEditText.getSelectionStart(), mEditText.getSelectionEnd());
			if (start < end) {
				int style = v == mBoldToggle ? Typeface.BOLD : v == mItalicButton ? Typeface.ITALIC : UNDERLINE;
				setStyle(mEditText.getText(), start, end, style, ((ToggleButton) v).isChecked());
			}
		}
	};

	public RichEditor(Context context) {
		super(context);
	}

	public RichEditor(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Finds or makes mEditText and the three toggles. */
	protected abstract void initView();

	protected void setListener() {
		mEditText.addTextChangedListener(textWatcher);
		mEditText.setOnSelectionChanged(new RichEditText.OnSelectionChange() {
			@Override
			public void onChange(int selStart, int selEnd) {
				checkStyle();
			}
		});
	}

	/**
	 * The toggles get their click listener here rather than in setListener, which subclasses
	 * replace, and because NoteEditor receives its toggles only later through setStyleBtn.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		mBoldToggle.setOnClickListener(onStyleClick);
		mItalicButton.setOnClickListener(onStyleClick);
		mUnderLineButton.setOnClickListener(onStyleClick);
	}

	/** Turns each toggle on when its style covers the selection, or the char before the cursor. */
	public void checkStyle() {
		Editable s = mEditText.getText();
		int start = Math.min(mEditText.getSelectionStart(), mEditText.getSelectionEnd());
		int end = Math.max(mEditText.getSelectionStart(), mEditText.getSelectionEnd());
		if (start == end && start > 0)
			start--;
		mBoldToggle.setChecked(hasStyle(s, start, end, Typeface.BOLD));
		mItalicButton.setChecked(hasStyle(s, start, end, Typeface.ITALIC));
		mUnderLineButton.setChecked(hasStyle(s, start, end, UNDERLINE));
	}

	/** All toggles off, for a new input. */
	public void resetEdit() {
		mBoldToggle.setChecked(false);
		mItalicButton.setChecked(false);
		mUnderLineButton.setChecked(false);
	}

	public void setText(String text) {
		setStyledText(text);
	}

	protected void setStyledText(CharSequence text) {
		mSettingText = true;
		mEditText.setText(text);
		mSettingText = false;
	}

	public Editable getText() {
		return mEditText.getText();
	}

	public void setSelectionEnd() {
		mEditText.setSelection(mEditText.length());
	}

	/**
	 * The text as HTML in the shape "<p>" + text + "</p>\n" that callers cut by length; blank
	 * lines open a new paragraph, single newlines are "<br>\n". Html.toHtml of newer platforms
	 * writes the paragraph tag as <p dir="ltr">, which is turned back into <p>. Empty text gives "".
	 */
	public String getHtml() {
		return Html.toHtml(mEditText.getText()).replaceAll("<p dir=\"\\w+\">", "<p>");
	}

	/** The styled text as HTML to put inside one paragraph: no paragraph tags, blank lines as <br><br>. */
	public String getHtmlContent() {
		String html = getHtml();
		if (html.length() == 0)
			return html;
		return html.substring(3, html.length() - 5).replace("</p>\n<p>", "<br><br>");
	}

	private static ArrayList<CharacterStyle> getSpans(Spannable s, int style) {
		ArrayList<CharacterStyle> list = new ArrayList<CharacterStyle>();
		for (CharacterStyle span : s.getSpans(0, s.length(), CharacterStyle.class)) {
			if (style == UNDERLINE ? span instanceof UnderlineSpan
					: span instanceof StyleSpan && ((StyleSpan) span).getStyle() == style)
				list.add(span);
		}
		return list;
	}

	private static boolean hasStyle(Spannable s, int start, int end, int style) {
		for (CharacterStyle span : getSpans(s, style)) {
			if (s.getSpanStart(span) <= start && s.getSpanEnd(span) >= end)
				return true;
		}
		return false;
	}

	/**
	 * Sets the style on [start, end), joined with the spans of that style it touches, or clears it
	 * there, keeping the parts of those spans outside the range.
	 */
	private static void setStyle(Spannable s, int start, int end, int style, boolean on) {
		int newStart = start, newEnd = end;
		for (CharacterStyle span : getSpans(s, style)) {
			int spanStart = s.getSpanStart(span), spanEnd = s.getSpanEnd(span);
			if (spanEnd < start || spanStart > end)
				continue;
			s.removeSpan(span);
			if (on) {
				newStart = Math.min(newStart, spanStart);
				newEnd = Math.max(newEnd, spanEnd);
			} else {
				if (spanStart < start)
					s.setSpan(newSpan(style), spanStart, start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				if (spanEnd > end)
					s.setSpan(newSpan(style), end, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		if (on)
			s.setSpan(newSpan(style), newStart, newEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	private static CharacterStyle newSpan(int style) {
		return style == UNDERLINE ? new UnderlineSpan() : new StyleSpan(style);
	}
}
