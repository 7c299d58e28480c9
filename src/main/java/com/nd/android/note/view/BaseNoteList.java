/*
 * Shared base for activities that list a catalog's notes under month headers and open a chosen
 * note in an editor. setNoteList rebuilds the NoteAdapter through preAddItem, which inserts a
 * header string each time the month of modify_time changes. The scroll listener copies the header
 * of the first visible row into the floating month bar and remembers where scrolling stopped, so
 * the next rebuild can restore it. A note reaches switchToEdit by one of two paths: the decrypt
 * dialog, then DecryptProgress; or downNoteItems, then DownLoadItems, then editNote. The fields
 * changeToEditMode, mNoteInfo and mPosition carry state between those steps. initView must run
 * before setNoteList, because it binds the views that setNoteList uses.
 */
package com.nd.android.note.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.nd.android.common.DateTimeFun;
import com.nd.android.common.PubFun;
import com.nd.android.common.StrFun;
import com.nd.android.note.R;
import com.nd.android.note.business.LoginPro;
import com.nd.android.note.business.MainPro;
import com.nd.android.note.common.Const;
import com.nd.android.note.common.DownLoadItemsProgress;
import com.nd.android.note.common.PubFunction;
import com.nd.android.note.common.RequestCode;
import com.nd.android.note.entity.CatalogInfo;
import com.nd.android.note.entity.NoteInfo;
import com.nd.android.note.view.edit.RichEditNote;
import com.nd.android.note.view.edit.TxtEditNote;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public abstract class BaseNoteList extends BaseSherlockActivity implements
		LoginPro.OnLoginProcessListener {
	protected ListView lvNote;// 笔记列表
	protected View moreNote;// 获取更多笔记Layout
	protected TextView tvMonthTop;// 顶部月份
	protected View monthLy;// 月份Layout
	protected NoteAdapter mAdapter;
	/**
	 * Holds the last header key, either a seven-character month prefix or the top-area label;
	 * preAddItem compares each note against it to decide whether a new header row is needed.
	 */
	protected String monthDate = null;// 用来保存月份
	protected String sort_by;// 排序项目：modify_time 修改时间；title 标题；is_star 星标；
	protected String order;// 排序：desc 降序；asc 升序
	protected int curPage;// 当前页
	protected CatalogInfo mCatalogInfo;// 当前目录信息
	/**
	 * Written when scrolling settles and read back by setNoteList, so a rebuilt list reopens at
	 * the same first row.
	 */
	protected int savePosition;// 第一行可视的position
	protected NoteInfo mNoteInfo;// 当前笔记Info
	/**
	 * Sent to the editor as CHANGE_EDIT, then reset to 0 after launch, on decrypt failure and on
	 * dialog cancel, so the mode applies to one open only.
	 */
	protected int changeToEditMode = 0;// 默认是正常状态,1标识为了编辑状态
	protected EditText etDecryptPsw;// 笔记解密密码框
	protected Button btnNone;// 为空，直接新建提示
	protected int mNoteCount;// 当前显示笔记个数用于获取更多
	/**
	 * DownLoadItems.doSuccess reads the adapter row at this index and casts it to NoteInfo, so it
	 * must be set to a note row, not a header row, before a download starts.
	 */
	protected int mPosition;// 注意不是第一行可视的position,而是listView上某个笔记的可视position,主要用于笔记下载或解密后排在该笔记后面刷新该笔记状态

	@Override
	protected void init() {
		initView();
	}

	/**
	 * The footer is inflated with no parent, and clicking it runs getLocalMore; the defaults set
	 * here are newest-modified first, starting at page 1.
	 */
	protected void initView() {
		moreNote = LayoutInflater.from(this).inflate(R.layout.note_list_more,
				null);
		moreNote.setOnClickListener(onMore);
		btnNone = (Button) findViewById(R.id.btnNone);
		lvNote = (ListView) findViewById(R.id.lvNote);
		tvMonthTop = (TextView) findViewById(R.id.monthText);
		monthLy = findViewById(R.id.monthLy);
		sort_by = "modify_time";
		order = "desc";
		curPage = 1;
	}

	/**
	 * 笔记管理对象的实现
	 */
	protected NoteAdapter.OnNoteListener onNoteListener = new NoteAdapter.OnNoteListener() {
		@Override
		public int setRating(NoteInfo noteInfo) {
			return MainPro.SetNoteStarLevel(noteInfo);
		}
	};

	protected void setNoteList(ArrayList<Object> noteList, String SortBy) {
		if (mAdapter == null) {
			mAdapter = new NoteAdapter(this, onNoteListener);
		} else {
			// 清除数据
			mAdapter.clearItems();
			mAdapter.clearSelectedNote();
		}
		/**
		 * 添加笔记并插入月份分隔
		 */
		for (Iterator<Object> it = noteList.iterator(); it.hasNext();) {
			// Because of the break, this body runs at most once, and the inner while drains the
			// iterator, so the loop works as a non-empty check.
			lvNote.setVisibility(View.VISIBLE);
			monthLy.setVisibility(View.VISIBLE);
			btnNone.setVisibility(View.GONE);

			// Reset so the first note always gets a header; for example, two notes from one month
			// followed by one from an earlier month yield five rows: header, note, note, header,
			// note.
			monthDate = null;
			Object o;
			while (it.hasNext()) {
				o = it.next();
				preAddItem(o);
			}

			lvNote.setAdapter(mAdapter);
			// setAdapter resets the scroll, so the saved first-visible position is applied right
			// after it.
			lvNote.setSelection(savePosition);
			break;
		}
		// For an empty list, the list and month bar are hidden and only the btnNone prompt is
		// shown.
		if (noteList.size() == 0) {
			lvNote.setVisibility(View.GONE);
			monthLy.setVisibility(View.GONE);
			btnNone.setVisibility(View.VISIBLE);
		}

		lvNote.setOnScrollListener(onListScroll);// 设定navigationLogo跟随列表view的可视第一行的笔记月份改变
	}

	/**
	 * 添加笔记到adapter之前添加分隔月份
	 * 
	 * @param o
	 */
	protected void preAddItem(Object o) {
		// Objects that are not NoteInfo are appended without any header check.
		if (o instanceof NoteInfo) {
			NoteInfo noteInfo = (NoteInfo) o;
			// When a subclass groups pinned notes, they share one top-area header, added only
			// while getMonthListSize() reports 0; monthDate then holds the label, so the first
			// unpinned note differs and starts its own month header.
			if (noteInfo.is_top == NoteInfo.TOP && needSeprateTop()) {// 置顶笔记处理
				if (mAdapter.getMonthListSize() == 0) {
					mAdapter.addItem(getString(R.string.top_area));
					monthDate = getString(R.string.top_area);
				}
			} else {
				// The key is the first seven characters of modify_time; a shorter string throws
				// StringIndexOutOfBoundsException. The stored key stays raw, while the displayed
				// header is the value formatted by getCnYearMonth.
				String month = noteInfo.modify_time.substring(0, 7);
				if (!month.equals(monthDate)) {
					mAdapter.addItem(DateTimeFun.getCnYearMonth(month));
					monthDate = month;
				}
			}
		}
		mAdapter.addItem(o);
	}

	/**
	 * Returns false here, so pinned notes are sorted by month like the rest; subclasses return
	 * true to group them at the top.
	 */
	protected boolean needSeprateTop() {
		return false;
	}

	/**
	 * 设置当前目录信息
	 */
	protected void setCatalogInfo() {
		// mCatalogInfo must already be set; the unknown-pc logo is chosen only when an icon file
		// name exists and the catalog is PC-origin with a default or 0 icon.
		int icoId = 0;
		if (!StrFun.StringIsNullOrEmpty(mCatalogInfo.catalog_icon_file)) {
			if ((mCatalogInfo.catalog_icon == Const.CATALOG_ICON.DEFAULT || mCatalogInfo.catalog_icon == 0)
					&& mCatalogInfo.moblie_flag == Const.MOBILE_FLAG.PC) {
				mActionBar.setLogo(R.drawable.catalog_ico_unknown_pc);
			} else {
				// The icon file name is resolved as a drawable name in this package; getIdentifier
				// returns 0 when no such drawable exists.
				icoId = getResources().getIdentifier(
						mCatalogInfo.catalog_icon_file, "drawable",
						getPackageName());
				mActionBar.setLogo(icoId);
			}
		} else {
			// With no icon file, the logo is cleared rather than left over from a previous
			// catalog.
			mActionBar.setLogo(null);
		}
		mActionBar.setTitle(mCatalogInfo.catalog_name);
	}

	/**
	 * list滚动事件
	 */
	protected AbsListView.OnScrollListener onListScroll = new AbsListView.OnScrollListener() {
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// A null month from the adapter hides the floating bar; otherwise the bar shows the
			// header for the first visible row.
			String month = mAdapter.getMonth(firstVisibleItem);
			if (month != null) {
				tvMonthTop.setText(month);
				monthLy.setVisibility(View.VISIBLE);
			} else {
				monthLy.setVisibility(View.GONE);

			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// The position is stored only when scrolling goes idle, so it records where the user
			// stopped.
			if (scrollState == SCROLL_STATE_IDLE) {
				// 保存第一行可见Item的位置
				savePosition = lvNote.getFirstVisiblePosition();// 注意不是这个Item,第一行可视的position
			}
		}
	};

	/**
	 * 解密按钮的listener事件
	 */
	protected DialogInterface.OnClickListener decryptConfirmListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// etDecryptPsw is the field set by the latest initDecrypt. An empty entry only shows a
			// toast, while a non-empty one decrypts mNoteInfo, not the note passed to initDecrypt,
			// so callers must set mNoteInfo first.
			String psw = etDecryptPsw.getText().toString();
			if (StrFun.StringIsNullOrEmpty(psw)) {
				PubFun.ShowToast(ctx,
						R.string.encrypt_psw_intput_no_blank);
			} else {
				DecryptProgress dp = new DecryptProgress(ctx, R.string.encrypt_decrypt_wating);
				dp.doInitData(psw, mNoteInfo);
				dp.Execute();
			}
		}
	};

	/**
	 * Runs the decryption through the base progress; on failure it drops the pending edit mode,
	 * and on success it opens the editor with the decrypted note and password held by the base
	 * class.
	 */
	private class DecryptProgress extends BaseDecryptProgress {

		public DecryptProgress(Context context, int dialogText) {
			super(context, dialogText);
		}

		@Override
		public void doFail(int ireturn) {
			super.doFail(ireturn);
			changeToEditMode = 0;
		}

		@Override
		public void doSuccess() {
			super.doSuccess();
			switchToEdit(note, psw);
		}

	}

	protected void switchToEdit(NoteInfo note, String psw) {
		// 按笔记类型选择编辑界面
		Intent intent;
		// Note types 1 and 3 open RichEditNote, and every other type opens TxtEditNote.
		switch (note.note_type) {
		case 1:
		case 3:
			intent = new Intent(ctx, RichEditNote.class);
			break;
		default:
			intent = new Intent(ctx, TxtEditNote.class);
			break;
		}
		// The password extra is added only for decrypted notes, and USER_ID only when a catalog is
		// known.
		if (!TextUtils.isEmpty(psw)) {
			intent.putExtra("CUR_PSW", psw);
		}
		intent.putExtra("NOTE", note);
		if (mCatalogInfo != null) {
			intent.putExtra("USER_ID", mCatalogInfo.user_id);
		}
		intent.putExtra("CHANGE_EDIT", changeToEditMode);
		// The editor's result returns under RequestCode.EDIT_NOTE.
		startActivityForResult(intent, RequestCode.EDIT_NOTE);
		changeToEditMode = 0;
	}

	/**
	 * 加密笔记弹出解密密码框
	 */
	protected void initDecrypt(NoteInfo note) {
		// Unencrypted notes (encrypt_flag 0) produce no dialog at all.
		if (note.encrypt_flag != 0) {
			View dlgView = LayoutInflater.from(ctx).inflate(
					R.layout.decrypt_psw_dlg, null);
			etDecryptPsw = (EditText) dlgView.findViewById(R.id.etDecryptPsw);
			AlertDialog.Builder dlg = new AlertDialog.Builder(ctx);
			dlg.setView(dlgView);
			dlg.setTitle(PubFunction
					.getResourcesString(R.string.encrypt_psw_title));
			dlg.setPositiveButton(PubFunction.getResourcesString(R.string.ok),
					decryptConfirmListener);
			dlg.setNegativeButton(
					PubFunction.getResourcesString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Cancelling also clears the pending edit mode, so a later open starts
							// in normal mode.
							changeToEditMode = 0;
							dialog.dismiss();
						}
					});
			dlg.show();
			PubFun.showSoftInput(ctx, etDecryptPsw);
		}
	}

	/**
	 * 下载笔记章节的异步任务
	 */
	protected void downNoteItems(NoteInfo noteInfo) {
		// Defaults to not forcing a re-download.
		downNoteItems(noteInfo, false);
	}

	protected void downNoteItems(NoteInfo noteInfo, boolean forceRedown) {
		// If not logged in, the download is skipped, and login is requested with code RequestCode.DOWNLOAD_ITEMS_LOGIN.
		if (!LoginPro.isLogin()) {
			doLogin(RequestCode.DOWNLOAD_ITEMS_LOGIN);
		} else {
			// A null catalog id is passed because this download targets a single note.
			DownLoadItems downitems = new DownLoadItems(this,
					R.string.downing_items, null, noteInfo, forceRedown);
			downitems.execute();
		}
	}

	protected void doLogin(int RequestCode) {
		// This activity is passed as the login callback listener, together with the request code.
		LoginPro.getInstance().loginForLastUser(ctx, RequestCode, this);
	}

	protected class DownLoadItems extends DownLoadItemsProgress {

		public DownLoadItems(Context context, int dialogText,
				String catalog_id, NoteInfo noteInfo, boolean forceRedown) {
			super(context, dialogText, catalog_id, noteInfo, forceRedown);
		}
		
		public DownLoadItems(Context context, int dialogText,
				String catalog_id, String guid) {
			super(context, dialogText, catalog_id, guid);
		}

		@Override
		public void doSuccess() {
			// The downloaded note is found again by mPosition, marked as no longer needing
			// download, and then opened.
			Object object = mAdapter.getItem(mPosition);
			((NoteInfo) object).need_download = Const.NEED_DOWNLOAD.NO_NEED;// 置为不需要下载
			editNote((NoteInfo) object);
		}

	}

	/**
	 * 查看本地资源是否存在
	 */
	protected boolean checkNote(NoteInfo note) {
		// Builds the local file path of the note's first item into a StringBuilder. The note
		// counts as present only if that file exists and is not empty; any exception gives false.
		boolean exists = false;
		try {
			StringBuilder item_path = new StringBuilder();
			PubFunction.getItemDocPath(
					MainPro.GetUserName(note.user_id),
					note.first_item, note.file_ext, item_path);
			File file = new File(item_path.toString());
			if (file.exists() && file.length() != 0) {
				exists = true;
			}
		} catch (Exception e) {
		}
		return exists;
	}

	protected void editNote(NoteInfo note) {
		// GetNoteInfo reloads the note, and a non-zero return is shown directly as a toast message
		// id; deleted notes get the note_delete toast instead of opening.
		int ireturn = MainPro.GetNoteInfo(note);
		if (ireturn != 0) {
			PubFun.ShowToast(ctx, ireturn);
		} else if (note != null
				&& note.delete_state != Const.DELETE_STATE.DELETE) {
			mNoteInfo = note;
			switchToEdit(mNoteInfo, null);
		} else {
			PubFun.ShowToast(ctx, R.string.note_delete);
		}
	}

	/**
	 * Subclasses load the next page here; it is triggered by the moreNote footer click.
	 */
	protected abstract void getLocalMore();

	/**
	 * 点击获取更多的listener事件
	 */
	private final View.OnClickListener onMore = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			getLocalMore();
		}
	};


}
