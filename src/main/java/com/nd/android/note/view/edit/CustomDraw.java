/*
 * Shows a PaintView as the whole screen, with an action-bar menu whose items call PaintView
 * operations directly. Finish runs onSave, which compresses the view's bitmap into a JPEG in the
 * temp directory and returns the file's Uri with RESULT_OK. A failure to get the temp path or to
 * write the file shows a toast and leaves the screen open.
 */
package com.nd.android.note.view.edit;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.Menu;

import com.actionbarsherlock.ActionBarSherlock;
import com.actionbarsherlock.view.MenuItem;
import com.nd.android.common.PubFun;
import com.nd.android.note.R;
import com.nd.android.note.common.Const;
import com.nd.android.note.common.PaintView;
import com.nd.android.note.common.PubFunction;
import com.nd.android.note.view.BaseSherlockActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 画板：在PaintView上涂鸦，完成时把画面存成临时目录中的JPG，以其Uri返回RESULT_OK
 * (BaseEditActivity request RequestCode.SELCET_DRAW moves the file into the note as an image attachment). Nothing
 * drawn, back or home: closes without a result.
 */
public class CustomDraw extends BaseSherlockActivity implements
		ActionBarSherlock.OnCreateOptionsMenuListener, ActionBarSherlock.OnOptionsItemSelectedListener {

	private PaintView mPaintView;

	@Override
	protected void init() {
		// The PaintView is built in code and set through mSherlock, so no layout resource is
		// involved.
		mPaintView = new PaintView(this);
		mSherlock.setContentView(mPaintView);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The platform menu callback is forwarded to ActionBarSherlock, which then calls the
		// Sherlock overload below.
		return mSherlock.dispatchCreateOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		// The string ids double as item ids.
		menu.add(Menu.NONE, R.string.finish, Menu.NONE, R.string.finish).setIcon(R.drawable.ico_menu_save)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menu.add(Menu.NONE, R.string.undo, Menu.NONE, R.string.undo)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menu.add(Menu.NONE, R.string.redo, Menu.NONE, R.string.redo)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		// With no show-as-action flag, these three items go to the overflow menu.
		menu.add(Menu.NONE, R.string.set_strokewidth, Menu.NONE, R.string.set_strokewidth);
		menu.add(Menu.NONE, R.string.stroke_color, Menu.NONE, R.string.stroke_color);
		menu.add(Menu.NONE, R.string.background_color, Menu.NONE, R.string.background_color);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.string.finish:
			onSave();
			break;
		case R.string.undo:
			mPaintView.undo();
			break;
		case R.string.redo:
			mPaintView.redo();
			break;
		case R.string.set_strokewidth:
			mPaintView.setStrokeWidth();
			break;
		case R.string.stroke_color:
			mPaintView.setStrokeColor();
			break;
		case R.string.background_color:
			mPaintView.setBackgroundColor();
			break;
		}
		// Every item, handled or not, still reaches the base class.
		return super.onOptionsItemSelected(item);
	}

	private void onSave() {
		// When nothing has been drawn, no result is set, so the caller receives RESULT_CANCELED.
		if (!mPaintView.isInEdit()) {
			finish();
			return;
		}
		StringBuilder sbPath = new StringBuilder();
		// A non-zero return is an error code that ShowToast displays. No file is written, and the
		// screen stays open.
		int iReturn = PubFunction.getTempPath(sbPath);
		if (iReturn != 0) {
			PubFun.ShowToast(ctx, iReturn);
			return;
		}
		// A new GUID names each file in the temp directory.
		sbPath.append(PubFun.GetGUID()).append(".").append(Const.FILE_EXT.JPG);
		File file = new File(sbPath.toString());
		try {
			FileOutputStream fos = new FileOutputStream(file);
			// Quality 100 is the highest JPEG quality, so the file is large but loses the least
			// detail.
			mPaintView.getBitmap().compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.close();
		} catch (IOException e) {
			// A failed open or write shows the insert error, and the drawing stays on screen so
			// the user can try again.
			PubFun.ShowToast(ctx, R.string.insert_iteminfo_error);
			return;
		}
		Intent intent = new Intent();
		intent.setData(Uri.fromFile(file));
		setResult(RESULT_OK, intent);
		finish();
	}
}
