/*
 * Rich-note editor for shared notes: the menu offers Edit only when the SHARE_TYPE extra is 6, and
 * its note-info item passes the share-type check to showNoteInfo.
 */
package com.nd.android.note.view.share;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.nd.android.note.R;
import com.nd.android.note.business.LoginPro;
import com.nd.android.note.common.Const;
import com.nd.android.note.view.edit.RichEditNote;

public class ShareRichEditNote extends RichEditNote
{

	private int shareType;
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// shareType is set only here; the note_info branch can rely on it because its item exists
		// only after this method has run.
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
				// A logged-in user whose note is in NORMAL edit state goes through startWatingDown
				// with mOptionOperate set; any other case calls switchEditState directly.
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
