/*
 * Shows the notes and sub-catalogs of one shared catalog and lets the user step into sub-catalogs
 * and back out, open notes in a share-aware editor, add notes and sync the catalog with the
 * server. setData is the central refresh: on first use it takes the starting catalog from the
 * intent, and after that it reloads the list for whatever mCatalogInfo currently is.
 * mStackCatalogInfo holds the parent catalogs visited, so the back key and the home button climb
 * one level at a time before the activity finishes. Editors are started for a result, and
 * onActivityResult reloads the list or reopens a note depending on the code they return.
 */
package com.nd.android.note.view.share;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.actionbarsherlock.ActionBarSherlock;
import com.actionbarsherlock.view.Menu;
import com.nd.android.common.PubFun;
import com.nd.android.note.R;
import com.nd.android.note.business.LoginPro;
import com.nd.android.note.business.MainPro;
import com.nd.android.note.common.Const;
import com.nd.android.note.common.RequestCode;
import com.nd.android.note.common.backtask.NoticeBarSyncTask;
import com.nd.android.note.entity.CatalogInfo;
import com.nd.android.note.entity.CatalogShareInfo;
import com.nd.android.note.entity.NoteInfo;
import com.nd.android.note.entity.PageInfo;
import com.nd.android.note.view.BaseNoteList;
import com.nd.rj.common.login.entity.UserInfo;

import java.util.ArrayList;
import java.util.Stack;

public class ShareNoteList extends BaseNoteList implements ActionBarSherlock.OnCreateOptionsMenuListener
{

	/**
	 * Items currently listed; it can mix NoteInfo and CatalogInfo objects, which is why it holds
	 * Object and callers check the type of each item.
	 */
	private ArrayList<Object> noteList;

	/**
	 * Share type of the starting catalog, read once in setData; only the value 6 enables the
	 * add-note item and editable stars, and it is passed on to the editors.
	 */
	private int shareType;
	
	private final AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener()
	{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			Object object = mAdapter.getItem(position);
			if(object instanceof NoteInfo)
			{
				// Remembered so that onActivityResult can fetch the same note from the adapter
				// when the editor returns with request RequestCode.EDIT_NOTE.
				mPosition = position;
				NoteInfo note = (NoteInfo) object;
				editNote(note);
			}else
				if(object instanceof CatalogInfo)
				{
					CatalogInfo c = (CatalogInfo) object;
					// A catalog row steps into that catalog instead of opening an editor.
					loadChildCatlog(c);
				}
		}

	};
	/**
	 * Parent catalogs pushed on each step down; empty means the user is at the catalog the
	 * activity started with.
	 */
	private Stack<CatalogInfo> mStackCatalogInfo;
	
	/**
	 * Syncs the current catalog in four steps, in order: upload local notes, then download the
	 * catalog's info, its sub-catalogs and its note list. The first non-zero result stops the
	 * chain and is returned.
	 */
	private class SyncListTask extends NoticeBarSyncTask
	{

		private final CatalogInfo mSyncCatalog;

		public SyncListTask(Context mContext)
		{
			super(mContext);
			mSyncCatalog = mCatalogInfo;
		}

		@Override
		protected Integer doInBackground(Void... params)
		{
			int result = MainPro.UpLoadNotes(mSyncCatalog.catalog_id, null, mSyncCatalog.user_id, mErrorMsg);
			if(result != 0)
				return result;
			result = MainPro.DownloadCatalogInfo(mSyncCatalog.catalog_id, mSyncCatalog.user_id, mErrorMsg);
			// A result of 230 from the catalog-info download counts as success, so the sync still
			// goes on to sub-catalogs and notes.
			if(result == 230)
				result = 0;
			if(result != 0)
				return result;
			result = MainPro.DownloadSubCatalogs(mSyncCatalog.catalog_id, mSyncCatalog.user_id, mErrorMsg);
			if(result != 0)
				return result;
			result = MainPro.DownLoadCatalogNoteList(mSyncCatalog.user_id, mSyncCatalog.catalog_id, null, mErrorMsg);
			return result;
		}

	}

	
	private void loadChildCatlog(CatalogInfo c)
	{
		// The current catalog is pushed before switching so that onBack can return to it; setData
		// then reloads the list for the child.
		mStackCatalogInfo.push(mCatalogInfo);
		mCatalogInfo = c;
		setData();
	}

	private void addNote()
	{
		Intent intent = new Intent(ctx, ShareTxtEditNote.class);
		intent.putExtra("USER_ID", mCatalogInfo.user_id);
		intent.putExtra("CATALOG_ID", mCatalogInfo.catalog_id);
		// Request RequestCode.ADD_NOTE: on RESULT_OK, onActivityResult raises the catalog's note counters locally
		// and reloads the list.
		startActivityForResult(intent, RequestCode.ADD_NOTE);
	}

	@Override
	protected void getLocalMore()
	{
		ArrayList<Object> newNote = new ArrayList<Object>();
		// Loads the next page of 100 items; with curPage 1 the query starts at 100, and curPage
		// then becomes 2.
		PageInfo pi = new PageInfo(sort_by, order, curPage * 100, 100);
		curPage++;
		int result = MainPro.GetNoteList(newNote, mCatalogInfo, pi, mCatalogInfo.user_id);

		if(result == 0)
		{
			// Only the items just appended, from the old size onward, are run through preAddItem.
			int index = noteList.size();
			noteList.addAll(newNote);
			for(; index < noteList.size(); index++)
			{
				Object item = noteList.get(index);
				preAddItem(item);
			}
			int total = MainPro.GetNoteListCount(mCatalogInfo.catalog_id);
			// The more-items footer is removed once the loaded pages cover the count; with total
			// 180 and curPage 2, 200 >= 180 removes it.
			if(curPage * 100 >= total)
			{
				lvNote.removeFooterView(moreNote);
			}
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void init()
	{
		mSherlock.setContentView(R.layout.search_list);
		initView();
		setData();
	}

	@Override
	protected void initView()
	{
		super.initView();
		lvNote.setOnItemClickListener(onItemClick);
		// The stack must exist before init calls setData, because a row click or onBack can use it
		// right away.
		mStackCatalogInfo = new Stack<CatalogInfo>();
	}

	private void loadNoteList()
	{
		noteList = new ArrayList<Object>();
		// Reloads from the start with every page loaded so far, curPage*100 items, so a refresh
		// keeps the list as long as it was; with curPage 2 it reloads up to 200 items.
		PageInfo pi = new PageInfo(sort_by, order, 0, curPage * 100);
		int result = MainPro.GetNoteList(noteList, mCatalogInfo, pi, mCatalogInfo.user_id);
		if(result == 0)
		{
			// Removing the footer before the conditional add keeps it from being attached twice
			// across reloads.
			lvNote.removeFooterView(moreNote);
			int total = MainPro.GetNoteListCount(mCatalogInfo.catalog_id);
			if(curPage * 100 < total)
			{
				lvNote.addFooterView(moreNote);
			}
			setNoteList(noteList, sort_by);
		}else
		{
			PubFun.ShowToast(this, result);
		}

		// The month header is filled from the first row when that row is a note; when a catalog
		// leads the list, the header is hidden.
		if(noteList.size() > 0)
		{
			Object firstItem = noteList.get(0);
			if(firstItem instanceof NoteInfo)
			{
				tvMonthTop.setText(mAdapter.getMonth(0));
			}else
			{
				monthLy.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode)
		{
			case RequestCode.CATALOG_EDIT:
				if(resultCode == RESULT_OK)
				{
					// The returned catalog replaces the current one; only the catalog header is
					// refreshed here, and the list is not reloaded.
					mCatalogInfo = (CatalogInfo) data.getSerializableExtra("CATALOG_INFO");
					setCatalogInfo();
				}
				break;
			case RequestCode.ADD_NOTE:
				if(resultCode == RESULT_OK)
				{
					// The counters are raised locally for the note just added, so the catalog does
					// not have to be read again.
					mCatalogInfo.note_count++;
					mCatalogInfo.today_note++;
					loadNoteList();
				}
			case RequestCode.EDIT_NOTE:
				// Editors report states as string resource ids used for result codes:
				// not_found_items marks the note for download, checking_note reopens it with
				// changeToEditMode set to itemEdit, and loading_wait reopens it with
				// changeToEditMode cleared.
				if(resultCode != RESULT_OK)
				{
					if(resultCode == R.string.not_found_items)
					{
						NoteInfo object = (NoteInfo) mAdapter.getItem(mPosition);
						object.need_download = Const.NEED_DOWNLOAD.NEED;
						PubFun.ShowToast(this, resultCode);
					}else
						if(resultCode == R.string.checking_note)
						{
							NoteInfo object = (NoteInfo) mAdapter.getItem(mPosition);
							changeToEditMode = R.id.itemEdit;
							editNote(object);
						}else
							if(resultCode == R.string.loading_wait)
							{
								NoteInfo object = (NoteInfo) mAdapter.getItem(mPosition);
								changeToEditMode = 0;
								editNote(object);
							}
				}
				loadNoteList();
				break;
		}

	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Sync is always offered; add-note appears only for share type 6.
		menu.add(0, R.string.sync, 0, R.string.sync).setIcon(R.drawable.ico_menu_sync).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		if (shareType == 6)
			menu.add(0, R.string.add_note, 0, R.string.add_note).setIcon(R.drawable.ico_menu_add_note).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}
	

	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu)
	{
		// The platform menu callback is handed to mSherlock, which builds the menu through the
		// Sherlock overload above.
		return mSherlock.dispatchCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			// Home goes through onBack, like the back key, so it climbs the catalog stack before
			// it closes the activity.
			case android.R.id.home:
				onBack();
				handled = true;
				break;
			default:
				handled = mSherlock.dispatchOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				onBack();
				return true;
			case R.string.add_note:
				addNote();
				break;
			case R.string.sync:
				// Sync needs a logged-in user; otherwise login runs with request RequestCode.SYNC, and
				// onLoginFinished starts the same sync.
				if(LoginPro.isLogin())
				{
					SyncListTask task = new SyncListTask(ctx);
					NoticeBarSyncTask.OnRefreshData onRefresh = new NoticeBarSyncTask.OnRefreshData()
					{

						@Override
						public void onRefresh()
						{
							// After the sync, the current catalog is reloaded from local data.
							setData();
						}
					};
					task.setOnRefreshData(onRefresh).execute();
				}else
					LoginPro.getInstance().loginForLastUser(ctx, RequestCode.SYNC, this);
				break;

		}
		return super.onOptionsItemSelected(item);
	}

	private void setData()
	{
		// mCatalogInfo is null only before the first load, so the intent's catalog and shareType
		// are read once; steps into sub-catalogs and onBack keep the original shareType.
		if(mCatalogInfo == null)
		{
			mCatalogInfo = (CatalogInfo) getIntent().getSerializableExtra("CATALOG_INFO");
			shareType = ((CatalogShareInfo) mCatalogInfo).share_type;
		}
		if(mCatalogInfo != null)
		{
			setCatalogInfo();
			loadNoteList();
		}
		// Stars in the adapter stay editable only for share type 6.
		if (shareType != 6)
			mAdapter.starEditable = false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Only the first back press is handled; key repeats are ignored, so holding the key climbs
		// only one catalog level.
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			onBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void switchToEdit(NoteInfo note, String psw)
	{
		Intent intent=null;
		// Note types 1 and 3 open the rich editor; every other type opens the text editor.
		switch (note.note_type)
		{
			case 1:
			case 3:
			 intent = new Intent(ctx, ShareRichEditNote.class);
			 break;
			default:
		intent = new Intent(ctx, ShareTxtEditNote.class);
			break;

		}
		if(!TextUtils.isEmpty(psw))
			intent.putExtra("CUR_PSW", psw);
		intent.putExtra("NOTE", note);
		intent.putExtra("SHARE_TYPE", shareType);
		intent.putExtra("USER_ID", mCatalogInfo.user_id);
		intent.putExtra("CHANGE_EDIT", changeToEditMode);
		startActivityForResult(intent, RequestCode.EDIT_NOTE);
		// Cleared after each launch, so an edit-mode request set in onActivityResult applies to
		// one launch only.
		changeToEditMode = 0;
	}

	private void onBack()
	{
		if(mStackCatalogInfo.isEmpty())
			finish();
		else
		{
			mCatalogInfo = mStackCatalogInfo.pop();
			// The popped catalog is read again through MainPro, so its counts reflect changes made
			// while the user was inside the child.
			mCatalogInfo = MainPro.GetCatalogInfo(mCatalogInfo.catalog_id, mCatalogInfo.user_id);
			setData();
		}
	}

	@Override
	public void onLoginFinished(int request, UserInfo userInfo)
	{
		switch (request)
		{
			case RequestCode.SYNC:
				// A null userInfo (login not completed) starts no sync.
				if(userInfo != null)
				{
					SyncListTask task = new SyncListTask(ctx);
					NoticeBarSyncTask.OnRefreshData onRefresh = new NoticeBarSyncTask.OnRefreshData()
					{

						@Override
						public void onRefresh()
						{
							setData();
						}
					};
					task.setOnRefreshData(onRefresh).execute();
				}
				break;
		}
	}
}
