/*
 * Builds a full-width dialog from a given layout, pinned to the bottom-left of the screen, and
 * turns taps on three rows into an integer code for OnDismissDlgListener. The constructor inflates
 * the layout, then builds the dialog, then wires the rows. Both later steps read content, so this
 * order must stay. Each row carries its code as a tag, and all three share one click handler.
 */
package com.nd.android.note.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.nd.android.note.R;

public class SyncDialog {
	protected Context mContext;

	protected Dialog mDialog;

	protected View content;

	protected OnDismissDlgListener mOnDismissDlgListener;

	private LinearLayout llDownLoad;
	private LinearLayout llDownLoadNotes;
	private LinearLayout llUpLoadNotes;

	private View.OnClickListener onSelect = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Reads the code stored by initView: 1 for llDownLoad, 2 for llDownLoadNotes and 3 for
			// llUpLoad. The listener runs before the dialog closes.
			int iOper = (Integer) v.getTag();
			mOnDismissDlgListener.dismissCurDlg(iOper);
			mDialog.dismiss();
		}
	};

	public interface OnDismissDlgListener {
		void dismissCurDlg(int type);
	}

	protected void setContent(int layout) {
		content = LayoutInflater.from(mContext).inflate(layout, null);
	}

	public SyncDialog(Context ctx, int layout,
			OnDismissDlgListener onDismissDlgListener) {
		mContext = ctx;
		setContent(layout);
		mOnDismissDlgListener = onDismissDlgListener;

		initDialog();
		initView();
	}

	private void initDialog() {
		mDialog = new Dialog(mContext, R.style.dialog);
		mDialog.setContentView(content);

		Window mWindow = mDialog.getWindow();
		WindowManager.LayoutParams lp = mWindow.getAttributes();
		lp.width = WindowManager.LayoutParams.FILL_PARENT;
		lp.gravity = Gravity.BOTTOM | Gravity.LEFT;
		mWindow.setAttributes(lp);
	}

	private void initView() {
		llDownLoad = (LinearLayout) content.findViewById(R.id.llDownLoad);
		llDownLoad.setTag(Integer.valueOf(1));
		llDownLoad.setOnClickListener(onSelect);

		llDownLoadNotes = (LinearLayout) content
				.findViewById(R.id.llDownLoadNotes);
		llDownLoadNotes.setTag(Integer.valueOf(2));
		llDownLoadNotes.setOnClickListener(onSelect);

		llUpLoadNotes = (LinearLayout) content.findViewById(R.id.llUpLoad);
		llUpLoadNotes.setTag(Integer.valueOf(3));
		llUpLoadNotes.setOnClickListener(onSelect);
	}

	public View getContent() {
		return content;
	}

	public void show() {
		mDialog.show();
	}
}
