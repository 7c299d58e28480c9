/*
 * Shows the notes and child catalogs of one catalog, or server search results when no catalog is
 * given, and handles the user's actions on that list. Browsing is a stack: opening a child catalog
 * pushes the current one, and back pops it and re-reads it from MainPro. Screens started for a
 * result, login prompts and the sync dialog come back through onActivityResult, onLoginFinished
 * and dismissCurDlg, which resume the waiting action by its request or operation code. An edit
 * state, driven by an action mode, lets several notes be selected, deleted or moved. Once any
 * change succeeds, mActivityResult becomes RESULT_OK, and that result is returned when the
 * activity finishes.
 */
package com.nd.android.note.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.ActionBarSherlock;
import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.ActionMode;
import com.nd.android.common.PubFun;
import com.nd.android.note.R;
import com.nd.android.note.business.LoginPro;
import com.nd.android.note.business.MainPro;
import com.nd.android.note.common.Const;
import com.nd.android.note.common.DownLoadNotesProgress;
import com.nd.android.note.common.FlurryHelper;
import com.nd.android.note.common.GlobalVar;
import com.nd.android.note.common.PubFunction;
import com.nd.android.note.common.RequestCode;
import com.nd.android.note.common.UpLoadNotesProgress;
import com.nd.android.note.common.doWithProgress;
import com.nd.android.note.entity.CatalogInfo;
import com.nd.android.note.entity.NoteInfo;
import com.nd.android.note.entity.PageInfo;
import com.nd.android.note.view.edit.SelectCatalog;
import com.nd.android.note.view.edit.TxtEditNote;
import com.nd.android.note.view.setting.CatalogEdit;
import com.nd.android.note.view.share.SetShareActivity;
import com.nd.rj.common.login.entity.UserInfo;

import java.util.ArrayList;
import java.util.Stack;

public class NoteList extends BaseNoteList implements SyncDialog.OnDismissDlgListener,
		ActionBarSherlock.OnCreateOptionsMenuListener, ActionBar.OnNavigationListener, View.OnClickListener,
		AdapterView.OnItemLongClickListener {

	/**
	 * Normal browsing, or edit, where the adapter shows selection marks and the action mode is
	 * open. Only setState switches between them.
	 */
	private enum ListState {
		edit, normal
	}

	private ListState mState;

	private SortPopup mSortPopup;
	private TextView tvTitle, tvCount, tvTodayCount;
	private TextView btnNoneForAdd;

	private View top;

	/**
	 * Starts as RESULT_CANCELED and is only ever raised to RESULT_OK, after a delete, a sync or an
	 * OK result from a child screen. onBack hands it to setResult when the stack is empty.
	 */
	private int mActivityResult = RESULT_CANCELED;

	private ActionMode mActionMode;

	/**
	 * Parent catalogs of the one on screen, pushed by loadChildCatlog and popped by onBack. When
	 * it is empty, back leaves the activity.
	 */
	private Stack<CatalogInfo> mStackCatalogInfo;

	/**
	 * Chooses what the next select-all action does: true selects every note, false inverts the
	 * selection. selectNote flips it after each use.
	 */
	private boolean isSelectAll;
	
	private boolean downFlag;
	/**
	 * Set by CheckCatalogPsw and read later by CheckPswConfirmListener, so only the most recently
	 * built password dialog is checked.
	 */
	private EditText etPinInput;
	/**
	 * Recorded by onItemLongClick just before the context menu is built. It is null when the
	 * long-pressed row is not a note.
	 */
	private NoteInfo mLongClickNoteInfo;

	/**
	 * The list built by loadNoteList. getLocalMore appends later pages to this same object, so a
	 * reload replaces it and the next page starts from the new list.
	 */
	private ArrayList<Object> noteList = null;
	
	/**
	 * Passed to both download progress helpers. Only what == 0 triggers a reload; any other
	 * message is just passed to the base handler.
	 */
	private Handler downSuccessHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == 0){
				refreshList();
			}
			super.handleMessage(msg);
		}
		
	};

	@Override
	protected void init() {
		// The layout must be set before initView looks up its views, and setData needs those
		// views.
		mSherlock.setContentView(R.layout.note_list);

		initView();

		setData();
	}

	@Override
	protected void initView() {
		super.initView();

		mActionBar.setDisplayShowTitleEnabled(false);

		// A custom action bar view replaces the title. Its title text opens the sort popup, and it
		// holds the total and today counters.
		View actionView = LayoutInflater.from(ctx).inflate(
				R.layout.note_list_title, null);

		tvTitle = (TextView) actionView.findViewById(R.id.tvTitle);
		tvTitle.setOnClickListener(onTitleSort);
		
		mSortPopup = new SortPopup(tvTitle);
		// Picking a sort stores the new sort_by and order and reloads the list from page 0 up to
		// the pages already shown.
		mSortPopup.setOnSortListener(new SortPopup.OnSortClick() {
			public void onSort(String sort_by, String order) {
				loadNoteList(sort_by, order);
			}
		});

		mActionBar.setCustomView(actionView);
		mActionBar.setDisplayShowCustomEnabled(true);
		mActionBar.setDisplayShowTitleEnabled(false);

		tvCount = (TextView) actionView.findViewById(R.id.tvCount);
		tvTodayCount = (TextView) actionView.findViewById(R.id.tvTodayCount);

		lvNote.setOnItemClickListener(onItemClick);

		mStackCatalogInfo = new Stack<CatalogInfo>();

		// The empty-catalog button appears only when the catalog has no notes, and it starts a new
		// note.
		btnNoneForAdd = (TextView) findViewById(R.id.btnNoneForAdd);
		btnNoneForAdd.setOnClickListener(this);
		
        // The long-click listener returns false, so the same long press still opens the context
        // menu built in onCreateContextMenu.
        this.registerForContextMenu(lvNote);   
        lvNote.setOnItemLongClickListener(this);
	}

	@Override
	protected boolean needSeprateTop() {
		return true;
	}

	private void setData() {
		// Each time a catalog is shown, the first select-all press selects everything.
		isSelectAll = true;
		// The intent extra is read only when no catalog is set yet; when loadChildCatlog or onBack
		// has already set mCatalogInfo, that value is kept. With no catalog at all, the screen
		// searches by KEY_WORD.
		if (null == mCatalogInfo) {
			mCatalogInfo = (CatalogInfo) this.getIntent().getSerializableExtra(
					"CATALOG_INFO");
		}
		if (null != mCatalogInfo) {
			tvTitle.setText(mCatalogInfo.catalog_name);
			setCatalogInfo();
			loadNoteList();
		} else {
			doSearch();
		}
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		return mSherlock.dispatchCreateOptionsMenu(menu);
	}

	/**
	 * Item ids are the string resource ids of their titles, so onOptionsItemSelected can switch on
	 * those same R.string values.
	 */
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		menu.add(0, R.string.sync, 0, R.string.sync).setIcon(
				R.drawable.ico_menu_sync)
				.setShowAsAction(
						com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_IF_ROOM);

		menu.add(0, R.string.add_note, 1, R.string.add_note)
				.setIcon(R.drawable.ico_menu_add_note)
				.setShowAsAction(
						com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_IF_ROOM);

		menu.add(0, R.string.note_send, 3, R.string.note_send)
				.setIcon(R.drawable.ico_menu_share_light)
				.setShowAsAction(
						com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_IF_ROOM
				 );

		menu.add(0, R.string.edit, 2, R.string.edit)
				.setIcon(R.drawable.ico_menu_listedit)
				.setShowAsAction(
						com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(0, R.string.setting, 4, R.string.setting)
				.setIcon(R.drawable.ico_menu_setting)
				.setShowAsAction(
						com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_IF_ROOM
				 );

		menu.add(0, R.string.add_sub_cat, 5, R.string.add_sub_cat).setShowAsAction(
				com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_WITH_TEXT
				);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean ret = false;

		// Home is handled here; any other item goes to the Sherlock dispatcher, which ends in the
		// Sherlock overload below.
		switch (item.getItemId()) {
		case android.R.id.home:
			onBack();
			ret = true;
			break;

		default:
			ret = mSherlock.dispatchOptionsItemSelected(item);
		}
		return ret;
	}

	@Override
	public boolean onOptionsItemSelected(
			com.actionbarsherlock.view.MenuItem item) {
		boolean ret;
		// Every branch reports the item as handled, even an id matched by no case.
		switch (item.getItemId()) {
		case android.R.id.home:
			onBack();
			break;
		case R.string.add_note:
			addNote();
			break;
		case R.string.setting:
			onSetting();
			break;
		case R.string.edit:
			onEdit();
			break;
		case R.string.note_send:
			// 如果没有登录，作登录处理
			if (!LoginPro.isLogin()) {
				doLogin(RequestCode.SHARE);
			} else {
				switchToShare();
			}

			break;
		case R.string.add_sub_cat:
			FlurryHelper.onEvent("文件夹——新建文件夹");
			//默认文件夹不能建立子文件夹
			if (mCatalogInfo.catalog_id
					.equals("00000000-0000-0000-0000-000000000000")) {
				PubFun.ShowToast(this,
						R.string.pc_default_catalog_new_catalog_error);
				break;
			}
			if (!mCatalogInfo.catalog_path5
					.endsWith("00000000-0000-0000-0000-000000000000")) {
				PubFun.ShowToast(this, R.string.catalog_new_not_allowed);
				break;
			}

			Intent intent = new Intent(ctx, CatalogEdit.class);
			intent.putExtra("PARENT_CATALOG", mCatalogInfo);
			startActivityForResult(intent, RequestCode.SUB_CATALOG_EDIT);

			break;

		case R.string.sync:
			onSync(item);
			break;
		}
		ret = true;
		return ret;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret;
		// Only the first key-down of a back press goes to onBack; auto-repeats while the key is
		// held go to the base class.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			onBack();
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		
		return ret;
	}

	private void switchToShare() {
		// Sharing is offered for any catalog except the one whose id equals the fixed id string;
		// for that catalog a toast is shown instead.
		if (!mCatalogInfo.catalog_id
				.equals("00000000-0000-0000-0000-000000000000")) {
			
			FlurryHelper.onEvent("文件夹——分享");
			
			Intent intent = new Intent(NoteList.this, SetShareActivity.class);
			Bundle b = new Bundle();
			b.putString("CATALOG_ID", mCatalogInfo.catalog_id);
			b.putBoolean("IS_CATALOG", true);
			intent.putExtras(b);
			startActivity(intent);
		} else {
			PubFun.ShowToast(ctx, R.string.can_not_share);
		}
	}

	private void doSearch() {
		if (top != null) {
			top.setVisibility(View.GONE);
		}

		String keyWord = (String) this.getIntent().getSerializableExtra(
				"KEY_WORD");

		// 先判断是否登录，未登录则提示用户登录，成功登录后执行查询

		if (LoginPro.isLogin()) {
			// 执行查询
			// 显示查询进度条，执行查询同步过程
			SearchProgress searchProgress = new SearchProgress(NoteList.this,
					R.string.searching_note, keyWord);
			searchProgress.Execute();
		} else {
			doLogin(RequestCode.SEARCH_LOGIN);
		}
	}

	/**
	 * Runs a server search for the keyword into a fresh list, passing an empty string and 20 to
	 * MainPro.SearchServerNotes. It hands the list to the screen only from doSuccess, so a failed
	 * search leaves the current list as it is.
	 */
	private class SearchProgress extends doWithProgress {

		String mKeyWord;

		ArrayList<Object> noteList;

		public SearchProgress(Context context, int resId, String keyWord) {
			super(context, resId);
			mKeyWord = keyWord;
			this.setCancelable(true);
			mErrorMsg = new StringBuilder();
		}

		@Override
		public int doProcedure() {
			noteList = new ArrayList<Object>();
			return MainPro.SearchServerNotes(noteList, mKeyWord, "", 20,
					mErrorMsg);
		}

		@Override
		public void doSuccess() {
			super.doSuccess();
			setNoteList(noteList);
		}
	}

	private void loadNoteList() {
		loadNoteList(sort_by, order);
	}

	private void loadNoteList(String sort_by, String order) {
		this.sort_by = sort_by;
		this.order = order;
		noteList = new ArrayList<Object>();
		// Loads from offset 0 as many rows as the pages already shown. With curPage 2, the first
		// 200 notes are read, and the "more" footer returns only if the catalog holds more than
		// 200.
		PageInfo pi = new PageInfo(sort_by, order, 0, curPage * 100);
		int iReturn = MainPro.GetNoteList(noteList, mCatalogInfo, pi, GlobalVar
				.getUserinfo().user_id);
		if (iReturn == 0) {
			// The footer is removed first so that it is never added twice across reloads.
			lvNote.removeFooterView(moreNote);
			int total = MainPro.GetNoteListCount(mCatalogInfo.catalog_id);

			if (curPage * 100 < total) {
				lvNote.addFooterView(moreNote);
			}
			setNoteList(noteList, sort_by);
			btnNone.setVisibility(View.GONE);
			if (noteList.size() > 0) {
				lvNote.setVisibility(View.VISIBLE);
				monthLy.setVisibility(View.VISIBLE);
				btnNoneForAdd.setVisibility(View.GONE);
			} else {
				lvNote.setVisibility(View.GONE);
				monthLy.setVisibility(View.GONE);
				btnNoneForAdd.setVisibility(View.VISIBLE);
				btnNoneForAdd.setText(String.format(getString(R.string.none_note_for_add), mCatalogInfo.catalog_name));
			}
		} else {
			// A non-zero return code is shown directly as the toast message.
			PubFun.ShowToast(this, iReturn);
		}
		
		// The month header follows the first row only when that row is a note; a catalog row first
		// hides the header.
		if (noteList.size() > 0) {
			
			Object o = noteList.get(0);
			if (o instanceof NoteInfo) {
				tvMonthTop.setText(mAdapter.getMonth(0));
			} else {
				monthLy.setVisibility(View.GONE);
			}
		}
	}

	private void setNoteList(ArrayList<Object> noteList) {
		this.setNoteList(noteList, sort_by);
	}

	private void setNoteCount(int noteCount, int todayCount) {
		tvCount.setText(Integer.toString(noteCount));
		// The today label is filled only while the catalog's own today_note is positive; otherwise
		// it is cleared.
		if (mCatalogInfo.today_note > 0) {
			tvTodayCount.setText(new StringBuilder(
					getString(R.string.today)).append(todayCount).toString());
		} else {
			tvTodayCount.setText(null);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (downFlag) {
			refreshList();
		}

		// Any OK result from a child screen marks this activity as changed for its own caller.
		if (resultCode == RESULT_OK) {
			mActivityResult = resultCode;
		}

		switch (requestCode) {
		case RequestCode.CATALOG_EDIT:
			if (resultCode == RESULT_OK) {
				mCatalogInfo = (CatalogInfo) data
						.getSerializableExtra("CATALOG_INFO");
				setCatalogInfo();
			}
			break;
		case RequestCode.EDIT_NOTE:
			if (resultCode == RESULT_OK) {
				if (null == mCatalogInfo) {
					doSearch();
				}
			} else if (resultCode == R.string.not_found_items) { // 未找到条目，需要下载下来
				NoteInfo object = (NoteInfo) mAdapter.getItem(mPosition);
				object.need_download = Const.NEED_DOWNLOAD.NEED;
				PubFun.ShowToast(this, resultCode);
			} else if (resultCode == R.string.checking_note) {
				NoteInfo object = (NoteInfo) mAdapter.getItem(mPosition);
				changeToEditMode = R.id.itemEdit;
				editNote(object);
			} else if (resultCode == R.string.move) {
				NoteInfo object = (NoteInfo) mAdapter.getItem(mPosition);
				changeToEditMode = R.id.itemMove;
				editNote(object);
			} else if (resultCode == R.string.encrypt_note_content) {
				NoteInfo object = (NoteInfo) mAdapter.getItem(mPosition);
				changeToEditMode = R.id.itemEncrypt;
				editNote(object);
			} else if (resultCode == R.string.loading_wait) {
				NoteInfo object = (NoteInfo) mAdapter.getItem(mPosition);
				changeToEditMode = 0;
				editNote(object);
			}
			
			// In search mode there is no catalog to reload, so search results are refreshed only
			// by the doSearch call above.
			if (null != mCatalogInfo) {
				refreshList();
			}
			break;
		case RequestCode.SELECT_CATALOG:
			if (resultCode == RESULT_OK) {
				String id = data.getStringExtra("CATALOG_ID");
				moveToCatalog(id);
			}
			break;
		case RequestCode.ADD_NOTE:
			if (resultCode == RESULT_OK) {
				// The counters are raised by one locally before the list reloads, so the title
				// shows the new note at once.
				CatalogInfo c = mCatalogInfo;
				c.note_count++;
				c.today_note++;
				setNoteCount(c.note_count, c.today_note);
				loadNoteList();
			}
			break;
		case RequestCode.SUB_CATALOG_EDIT:
			if (resultCode == RESULT_OK) {
				refreshList();
			}
			break;
		default:
			break;
		}
	}

	private void moveToCatalog(String id) {
		// Moves every selected note to the catalog chosen in SelectCatalog. On failure the return
		// code becomes the toast and the list is left unchanged.
		int iReturn = MainPro
				.SetNotesCatalogID(mAdapter.getSelectedNote(), id);
		if (iReturn == 0) {
			refreshList();
			
			FlurryHelper.onEvent("文件夹——删除笔记");
			
		} else {
			PubFun.ShowToast(ctx, iReturn);
		}
	}

	private void refreshList() {
		// The catalog is re-read by id because its counts may have changed; if it no longer exists
		// the old list stays on screen, also on later refreshes.
		if (null != mCatalogInfo)
			mCatalogInfo = MainPro.GetCatalogInfo(mCatalogInfo.catalog_id);
		if (null != mCatalogInfo) {
			setCatalogInfo();
			loadNoteList();
		}
		downFlag = false;
	}

	/**
	 * A note row remembers its position in mPosition for later results and opens the editor. A
	 * catalog row asks for the local password only when the catalog is encrypted and a password is
	 * stored; otherwise it opens directly.
	 */
	private final AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Object object = mAdapter.getItem(position);
			if (object instanceof NoteInfo) {
				mPosition = position;
				NoteInfo note = (NoteInfo) object;
				editNote(note);
			} else if (object instanceof CatalogInfo) {
				CatalogInfo c = (CatalogInfo) object;
				if (c.is_encrypt
						&& !TextUtils.isEmpty(MainPro.GetCatalogPassWord())) {
					CheckCatalogPsw(c);
				} else {
					loadChildCatlog(c);
				}
			}
		}
	};

	public void onSelect() {
		selectNote(isSelectAll);
	}


	@Override
	protected void getLocalMore() {
		// Loads the next page of 100 after the rows already shown. With curPage 2, it reads offset
		// 200, count 100, and curPage becomes 3. The footer goes away once 300 reaches the total.
		ArrayList<Object> newNote = new ArrayList<Object>();
		PageInfo pi = new PageInfo(sort_by, order, curPage * 100, 100);
		curPage++;
		int iReturn = MainPro.GetNoteList(newNote, mCatalogInfo, pi, GlobalVar
				.getUserinfo().user_id);
		if (iReturn == 0) {
			int index = this.noteList.size();
			this.noteList.addAll(newNote);
			// Only the newly appended items, from the old size onward, go through preAddItem
			// before the adapter is notified.
			while (index < this.noteList.size()) {
				Object o = this.noteList.get(index++);
				preAddItem(o);
			}
			int total = MainPro.GetNoteListCount(mCatalogInfo.catalog_id);
			if (curPage * 100 >= total) {
				lvNote.removeFooterView(moreNote);
			}
			mAdapter.notifyDataSetChanged();
		}
	}

	private void selectNote(boolean selectAll) {
		if (selectAll) {
			mAdapter.selectAll();
		} else {
			mAdapter.reverseSelect();
		}
		// Toggles the next action: after select-all the next press inverts the selection, and
		// after an invert it selects all again.
		isSelectAll = !selectAll;
	}

	public void onDel() {
		// With nothing selected, a toast is shown and no dialog opens. On confirm, a successful
		// delete marks the result OK, reloads, and leaves edit mode.
		if (mAdapter.getSelectedNote().size() > 0) {
			AlertDialog.Builder dlg = new AlertDialog.Builder(ctx);
			dlg.setTitle(R.string.confirm_del);
			dlg.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							int iReturn = MainPro.DeleteNoteList(mAdapter
									.getSelectedNote());
							if (iReturn == 0) {
								mActivityResult = RESULT_OK;
								refreshList();
								setState(ListState.normal);
								
								FlurryHelper.onEvent("文件夹——删除笔记");
								
							} else {
								PubFun.ShowToast(ctx, iReturn);
							}
						}
					});

			dlg.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});

			dlg.show();
		} else {
			PubFun.ShowToast(ctx, R.string.please_select_note_first);
		}
	}

	public void onMove() {
		if (mAdapter.getSelectedNote().size() > 0) {
			Intent intent = new Intent(ctx, SelectCatalog.class);
			intent.putExtra("CATALOG_ID", mCatalogInfo.catalog_id);
			startActivityForResult(intent, RequestCode.SELECT_CATALOG);
		} else {
			PubFun.ShowToast(ctx, R.string.please_select_note_first);
		}
	}

	public void onSync(com.actionbarsherlock.view.MenuItem item) {
		// Three checks run in order: a user id of 0 or less cannot sync at all, a user who is not
		// logged in is sent to login, and onLoginFinished calls onSync(null) again; only a catalog
		// with can_sync opens the sync dialog.
		if (GlobalVar.getUserinfo().user_id <= 0) {
			PubFun.ShowToast(this, R.string.no_login_can_not_sync);
		} else {
			if (!LoginPro.isLogin()) {
				doLogin(RequestCode.SYNC);
			} else {

				if (mCatalogInfo.can_sync) {
					
					FlurryHelper.onEvent("文件夹——同步");
					
					// The dialog reports the chosen operation back through dismissCurDlg, with
					// this activity as its listener.
					SyncDialog syncDialog = new SyncDialog(this,
							R.layout.catalog_sync_menu, this);
					syncDialog.show();
				} else {
					PubFun.ShowToast(this, R.string.catalog_can_not_sync);
				}
			}
		}
	}

	public void onEdit() {
		setState(ListState.edit);
	}

	public void onSetting() {
		
		FlurryHelper.onEvent("文件夹——设置");
		
		Intent intent = new Intent(ctx, CatalogEdit.class);
		intent.putExtra("CATALOG_INFO", mCatalogInfo);
		startActivityForResult(intent, RequestCode.CATALOG_EDIT);
	}

	private void addNote() {
		
		FlurryHelper.onEvent("文件夹——新建笔记");
		
		Intent intent = new Intent(ctx, TxtEditNote.class);
		intent.putExtra("CATALOG_ID", mCatalogInfo.catalog_id);
		startActivityForResult(intent, RequestCode.ADD_NOTE);
	}

	/**
	 * 下载云端笔记列表
	 */
	private void downloadNoteList() {
		
		FlurryHelper.onEvent("下载云端笔记列表至本文件夹");
		
		// The two download helpers differ only in the boolean argument. Both reload the list
		// through downSuccessHandler.
		DownLoadNotesProgress downNotes = new DownLoadNotesProgress(this,R.string.downing_notes, 
				false,mCatalogInfo.catalog_id,downSuccessHandler);
		downNotes.execute();
	}

	/**
	 * 下载云端笔记
	 */
	private void downloadNotes() {
		
		FlurryHelper.onEvent("批量下载云端笔记至本地");
		
		DownLoadNotesProgress downNotes = new DownLoadNotesProgress(this,R.string.downing_notes,
				true,mCatalogInfo.catalog_id,downSuccessHandler);
		downNotes.execute();
	}

	/**
	 * 上传笔记到云端
	 */
	private void uploadNotes() {
		
		FlurryHelper.onEvent("批量上传本文件夹笔记至云端");
		
		UpLoadNotesProgress uploadNotes = new UpLoadNotesProgress(this,R.string.uploading_notes,mCatalogInfo.catalog_id);
		uploadNotes.execute();
	}

	
	public void onBack() {
		// Back first closes an open action mode. Otherwise it returns to the parent catalog, read
		// again by id so its counts are current, or leaves the activity with mActivityResult when
		// the stack is empty.
		if (mActionMode != null) {
			mActionMode.finish();
		} else {
			if (mStackCatalogInfo.isEmpty()) {
				setResult(mActivityResult);
				finish();
			} else {
				mCatalogInfo = mStackCatalogInfo.pop();
				mCatalogInfo = MainPro.GetCatalogInfo(mCatalogInfo.catalog_id);
				setData();
				setState(ListState.normal);
			}
		}
	}

	private void loadChildCatlog(CatalogInfo c) {
		// Edit mode is left before switching, so a selection never carries over into the child
		// catalog.
		if (mState == ListState.edit) {
			setState(ListState.normal);
		}
		mStackCatalogInfo.push(mCatalogInfo);

		mCatalogInfo = c;

		setData();
	}

	/***
	 * 显示密码输入框
	 * 
	 * @param catalogInfo
	 */
	private void CheckCatalogPsw(final CatalogInfo catalogInfo) {

		// The dialog is cancelable. Cancel and the negative button both pass true to
		// PubFunction.setDlgDismissable.
		View dlgView = LayoutInflater.from(ctx).inflate(
				R.layout.catlog_input_psw_dlg, null);

		etPinInput = (EditText) dlgView.findViewById(R.id.etPin);
		AlertDialog.Builder dlg = new AlertDialog.Builder(ctx);

		dlg.setView(dlgView);
		dlg.setCancelable(true);
		dlg.setTitle(PubFunction.getResourcesString(R.string.catlog_localpsw));
		dlg.setPositiveButton(PubFunction.getResourcesString(R.string.ok),
				new CheckPswConfirmListener(catalogInfo));

		dlg.setNegativeButton(PubFunction.getResourcesString(R.string.cancel),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						PubFunction.setDlgDismissable(dialog, true);
					}
				});
		dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				PubFunction.setDlgDismissable(dialog, true);
			}
		});

		dlg.show();
		PubFun.showSoftInput(ctx, etPinInput);

	}

	private class CheckPswConfirmListener implements DialogInterface.OnClickListener {
		CatalogInfo catalogInfo;

		public CheckPswConfirmListener(CatalogInfo catalogInfo) {
			this.catalogInfo = catalogInfo;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {

			// 核查输入密码是否正确，正确的话，跳转到相应文件夹，否则提示密码错误
			if (etPinInput.getText().toString()
					.equals(MainPro.GetCatalogPassWord())) {
				loadChildCatlog(this.catalogInfo);
				PubFunction.setDlgDismissable(dialog, true);
			} else {
				etPinInput.setText("");
				PubFunction.setDlgDismissable(dialog, false);
				PubFun.ShowToast(ctx, R.string.catlog_localpsw_error_wrongpin);
			}

		}

	};

	@Override
	public void doAfterSynchrony() {
		refreshList();
		mActivityResult = RESULT_OK;
	}

	@Override
	public void dismissCurDlg(int iOper) {
		doSyncOper(iOper);
	}

	private void doSyncOper(int iOper) {

		// Operations 1 to 3 each need a login. When not logged in, each uses its own request code,
		// and onLoginFinished matches that code to resume the same operation. Any other value does
		// nothing.
		if (iOper == 1) {
			if (!LoginPro.isLogin()) {
				doLogin(1014);
			} else {
				downloadNoteList();
			}

		} else if (iOper == 2) {
			if (!LoginPro.isLogin()) {
				doLogin(RequestCode.DOWNLOAD_NOTES_LOGIN);
			} else {
				downloadNotes();
			}

		} else if (iOper == 3) {
			if (!LoginPro.isLogin()) {
				doLogin(RequestCode.UPLOAD_NOTES_LOGIN);
			} else {
				uploadNotes();
			}
		}
	}

	private void setState(ListState state) {
		switch (state) {
		case edit:
			mAdapter.clearSelectedNote();
			isSelectAll = true;
			// Entering edit mode clears the selection and primes select-all before the action mode
			// opens and the adapter shows check marks.
			mActionMode = mSherlock.startActionMode(new NoteActionModes());
			mAdapter.setEditable(true);
			break;
		case normal:
			mAdapter.clearSelectedNote();
			isSelectAll = false;
			// onDestroyActionMode clears mActionMode before it calls back here, so finish is not
			// called again for a mode that is already closing.
			if (null != mActionMode) {
				mActionMode.finish();
			}
			mAdapter.setEditable(false);
			break;
		}
		mState = state;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		return true;
	}

	final class NoteActionModes implements ActionMode.Callback {
		@Override
		public boolean onActionItemClicked(ActionMode mode,
				com.actionbarsherlock.view.MenuItem item) {
			switch (item.getItemId()) {
			case R.string.select_all:
				onSelect();
				break;
			case R.string.move:
				onMove();
				break;
			case R.string.del:
				onDel();
				break;
			}
			return false;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode,
				com.actionbarsherlock.view.Menu menu) {
			menu.add(0, R.string.select_all, 0, R.string.select_all)
					.setShowAsAction(
							com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_IF_ROOM);
			menu.add(0, R.string.del, 0, R.string.del).setShowAsAction(
					com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_IF_ROOM);
			menu.add(0, R.string.move, 0, R.string.move).setShowAsAction(
					com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_IF_ROOM);
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// The field must be cleared first: setState(normal) calls finish on any non-null mode.
			mActionMode = null;
			setState(ListState.normal);
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode,
				com.actionbarsherlock.view.Menu menu) {
			return false;
		}
	}

	@Override
	protected void setCatalogInfo() {
		super.setCatalogInfo();
		// Counts and title come from the catalog only after the base class has applied it.
		setNoteCount(mCatalogInfo.note_count, mCatalogInfo.today_note);
		tvTitle.setText(mCatalogInfo.catalog_name);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the clicked row so that editor results can find the note again through mPosition.
		outState.putInt("Position", mPosition);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnNoneForAdd:
			addNote();
			break;
		}
	}

	@Override
	public void onLoginFinished(int request, UserInfo userInfo) {
		// A null userInfo means the login did not succeed. Every case then skips its action, and
		// search mode closes the activity because it has no list to show.
		switch (request) {
		case 1014:
			if (userInfo != null) {
				downloadNoteList();
			}
			break;
		case RequestCode.DOWNLOAD_NOTES_LOGIN:
			if (userInfo != null) {
				downloadNotes();
			}
			break;
		case RequestCode.UPLOAD_NOTES_LOGIN:
			if (userInfo != null) {
				uploadNotes();
			}
			break;
		case RequestCode.SEARCH_LOGIN:
			if (userInfo != null) {
				String keyWord = (String) this.getIntent().getSerializableExtra(
						"KEY_WORD");
				SearchProgress searchProgress = new SearchProgress(NoteList.this,
						R.string.searching_note, keyWord);
				searchProgress.Execute();
			} else {
				this.finish();
			}
			break;
		case RequestCode.DOWNLOAD_ITEMS_LOGIN:
			if (userInfo != null) {
				// The note is taken from the row saved in mPosition when it was clicked.
				NoteInfo noteInfo = (NoteInfo) mAdapter.getItem(mPosition);
				downNoteItems(noteInfo);
			}
			break;
		case RequestCode.SYNC:
			if (userInfo != null) {
				onSync(null);
			}
			break;
		case RequestCode.SHARE:
			if (userInfo != null) {
				switchToShare();
			}
			break;
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 0:
			if (mLongClickNoteInfo != null) {
				// is_top toggles between TOP and NOT_TOP; any other value becomes TOP.
				mLongClickNoteInfo.is_top = mLongClickNoteInfo.is_top == NoteInfo.TOP ? NoteInfo.NOT_TOP : NoteInfo.TOP;
				MainPro.SetNoteInfo(mLongClickNoteInfo);
				loadNoteList();
			}
			break;
		}
		return super.onContextItemSelected(item);
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
			Object item = mAdapter.getItem(position);
			if (item instanceof NoteInfo) {
				mLongClickNoteInfo = (NoteInfo)item;
			} else {
				mLongClickNoteInfo = null;
			}
			return false;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		 super.onCreateContextMenu(menu, v, menuInfo); 
		 if (mLongClickNoteInfo != null) {
			 // The single entry uses item id 0, the id that onContextItemSelected matches. Its
			 // title depends on whether the note is currently pinned.
			 if (mLongClickNoteInfo.is_top == NoteInfo.TOP) {
				 menu.add(0, 0, 0, R.string.cancel_top);
			 } else {
				 menu.add(0, 0, 0, R.string.top_note);
			 }
			 menu.setHeaderTitle(R.string.app_name);   
		 }
	}

	private View.OnClickListener onTitleSort = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			FlurryHelper.onEvent("文件夹——笔记排序");
			
			// The flag is set before each show.
			mSortPopup.isDropDown = true;
			mSortPopup.show();
		}

	};

}
