/*
 * Text-note editor for shared notes: it adds an Edit item only for SHARE_TYPE 6, and it always
 * adds a note-info item whose detail view depends on that share type.
 */
package com.nd.android.note.view.share;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.nd.android.note.R;
import com.nd.android.note.business.LoginPro;
import com.nd.android.note.common.Const;
import com.nd.android.note.view.edit.TxtEditNote;

public class ShareTxtEditNote extends TxtEditNote
{
	private int shareType;
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// This is the only place shareType is assigned; the note_info handler can use it because
		// that menu item is created in this same call.
		shareType = getIntent().getIntExtra("SHARE_TYPE", 0);
		if (shareType == 6)
			menu.add(0, R.string.edit, 0, R.string.edit).setIcon(R.drawable.ico_menu_edit_light).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(0, R.string.note_info, 0, R.string.note_info).setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{

			case R.string.edit:
				// Edit while logged in and in NORMAL edit state sets mOptionOperate and calls
				// startWatingDown; otherwise switchEditState runs at once.
				if(LoginPro.isLogin() && mNoteInfo.edit_state == Const.EDIT_STATE.NORMAL)
				{
					mOptionOperate = R.id.itemEdit;
					startWatingDown();
				}else
					switchEditState();
				break;
			case R.string.note_info:
				if (shareType == 6)
					showNoteInfo(true);
				else
					showNoteInfo(false);
				break;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

}
