/*
 * Shows a note list that is either a keyword search run on the server or a paged list of local
 * notes, and keeps it in sync with the note editor. setData picks the mode when the screen starts.
 * In search mode, doSearch runs SearchProgress and setServerNote rebuilds the adapter with month
 * headers. In local mode, loadLocalNote and the more buttons page through the local store, and
 * ProgressGetNewData can download new data and then reload page one. The shared fields curPage,
 * mNoteCount, mPosition and the "more" footer tie these paths together, so each path resets or
 * advances them before it touches the list.
 */
package com.nd.android.note.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;

import com.actionbarsherlock.ActionBarSherlock;
import com.actionbarsherlock.view.MenuItem;
import com.nd.android.common.DateTimeFun;
import com.nd.android.common.PubFun;
import com.nd.android.common.StrFun;
import com.nd.android.note.R;
import com.nd.android.note.business.LoginPro;
import com.nd.android.note.business.MainPro;
import com.nd.android.note.common.Const;
import com.nd.android.note.common.GlobalVar;
import com.nd.android.note.common.PubFunction;
import com.nd.android.note.common.RequestCode;
import com.nd.android.note.common.backtask.BackTaskCommon;
import com.nd.android.note.common.doWithProgress;
import com.nd.android.note.entity.NoteInfo;
import com.nd.android.note.entity.PageInfo;
import com.nd.rj.common.login.entity.UserInfo;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 
 * 描述：搜索笔记界面
 */
public class SearchList extends BaseNoteList implements ActionBarSherlock.OnCreateOptionsMenuListener
{
	/**
	 * Page size for server requests, and the row count at which setServerNote shows the "more"
	 * footer.
	 */
	private static final int	COUNT_PER_PAGE = 20; // 每页一次显示的数量
	/**
	 * Stays RESULT_OK once any child activity has returned OK, so the caller learns that something
	 * changed.
	 */
	private int mActivityResult = 0;    //  返回给前一个activity的结果。
	/**
	 * Count of local pages already loaded; the next page starts at offset curPage * 10.
	 */
	private int curPage = 0;
	/**
	 * Holds the local rows loaded so far; getLocalMore appends to it, and loadLocalNote replaces
	 * it.
	 */
	private ArrayList<Object> noteList = new ArrayList<Object>();
	private EditText	etPinInput;
	private boolean		isSearch;		// 是否搜索模式
	private String		keyWord;	// 搜索关键字
	private Button btnMore;
	/**
	 * Set to 0 while ProgressGetNewData runs so that the options menu is built empty, and set back
	 * to 1 when it ends.
	 */
	private int optItemCount = 1;
	
private View.OnClickListener onServerMore = new View.OnClickListener() {
	@Override
	public void onClick(View v) {
		doSearch();
		
	}
};

// 本地更多按钮
private View.OnClickListener onLocalMore = new View.OnClickListener() {
	@Override
	public void onClick(View v) 
	{
		// This list shadows the noteList field, so these rows are only added to the adapter and
		// never kept in the field.
		ArrayList<Object> noteList = new ArrayList<Object>();
		// Pages are 10 rows wide: on the first press, curPage is 0 and rows 0 to 9 are read, then
		// curPage becomes 1.
		PageInfo pi = new PageInfo("modify_time", "desc", curPage * 10, 10);
		curPage++;
		int ireturn = MainPro.GetNoteList(noteList, null, pi, false, GlobalVar.getUserinfo().user_id);
		if (ireturn!= 0) PubFun.ShowToast(ctx, ireturn);
		for(Object no : noteList){
			mAdapter.addItem(no);
		}
		mAdapter.notifyDataSetChanged();
	}

};

// 返回按钮
private View.OnClickListener onBack = new View.OnClickListener() {
	@Override
	public void onClick(View v) 
	{
		setResult(mActivityResult);
		finish();
	}
};


// 点连接按钮
private View.OnClickListener onConect = new View.OnClickListener() {
	@Override
	public void onClick(View v) 
	{
		mAdapter.clearItems();
		lvNote.removeFooterView(moreNote);
		mAdapter.notifyDataSetChanged();	//先清空笔记
		if(!LoginPro.isLogin())
		{
			// The RequestCode.SEARCH_LOGIN request code is matched in onLoginFinished, which runs the search once
			// login succeeds and finishes the screen otherwise.
			doLogin(RequestCode.SEARCH_LOGIN);
		}else
		{
			btnMore.setOnClickListener(onServerMore);
			doSearch();
			
		}
	}

};

//=============基础事件===========================

@Override
protected void onCreate(Bundle savedInstanceState)
{
	// Requested before super.onCreate, so the feature is in place before any content view is set.
	mSherlock.requestFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
	super.onCreate(savedInstanceState);
}	

@Override
public boolean onKeyDown(int keyCode, KeyEvent event)
{
	boolean ret = false;
	// Only the first back event is handled, not auto-repeats, and it goes through onBack so that
	// the result code is set before finish.
	if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
	{
		onBack.onClick(null);
		return true;
	}
	else
	{
		ret = super.onKeyDown(keyCode, event);
	}

	return ret;
}

private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		Object object = mAdapter.getItem(position);
		if(object instanceof NoteInfo){
			mPosition = position;
			NoteInfo note = (NoteInfo)object;
			// The password prompt appears only when the note's catalog is encrypted and a catalog
			// password is set; in every other case the note opens directly.
			if(!(MainPro.GetCatalogEncrypt(note) && !TextUtils.isEmpty(MainPro.GetCatalogPassWord()))){//不是加密记事本
				editNote(note);
			}else{
				CheckCatalogPsw(note);
			}
		}
	}
};



@Override
public void onLoginFinished(int request, UserInfo logInfo)
{
	switch(request)
	{
	
		case RequestCode.SEARCH_LOGIN:
			if (logInfo != null)
			{
				btnMore.setOnClickListener(onServerMore);
				doSearch();
			}else{
				finish();
			}
			break;
		case RequestCode.DOWNLOAD_ITEMS_LOGIN:
			if(logInfo!=null){
				// The RequestCode.DOWNLOAD_ITEMS_LOGIN code reads the row saved in mPosition and downloads its items; a failed
				// login does nothing.
				NoteInfo noteInfo = (NoteInfo) mAdapter.getItem(mPosition);
				downNoteItems(noteInfo);
			}
			break;
		default:
			break;
	}
}
	
@Override
protected void onStart()
{
	super.onStart();
	
}

@Override
protected void initView(){
	super.initView();
	mSherlock.setProgressBarIndeterminateVisibility(false);
	btnNone.setOnClickListener(onBack);
	lvNote.setOnItemClickListener(onItemClick);
	btnMore = (Button) findViewById(R.id.btnMore);
	// The server row count starts at zero, so the first request asks for COUNT_PER_PAGE rows.
	mNoteCount = 0;
}

@Override
protected void init()
{
	
	mSherlock.setContentView(R.layout.search_list);
	initView();
	setData();
}

private void setData(){
	// A null or empty KEY_WORD extra means local mode, not search mode.
	keyWord = (String) getIntent().getSerializableExtra("KEY_WORD");
	isSearch = !StrFun.StringIsNullOrEmpty(keyWord);
	if(isSearch)
		mActionBar.setTitle(R.string.search_note);
	
	// A server search needs both a login and a keyword. Otherwise local notes show at once, and a
	// logged-in user on Wi-Fi or 3G also gets a background sync.
	if (LoginPro.isLogin() && isSearch)
	{
		doSearch();
	}
	else
	{
		loadLocalNote();
		btnMore.setOnClickListener(onLocalMore);	
		if(LoginPro.isLogin())
		{
			if(PubFun.isWifiOr3G(ctx)){
				new ProgressGetNewData().execute();
			}
		}		
	}
}
//============搜索笔记============================
private void doSearch(){
	// The footer is removed first; setServerNote adds it back only when a full page comes in.
	lvNote.removeFooterView(moreNote);
	SearchProgress searchProgress = new SearchProgress(this, R.string.searching_note, keyWord);
	searchProgress.Execute();
}

private class SearchProgress extends doWithProgress{

	ArrayList<Object>   noteList;
	String mKeyWord;
	public SearchProgress(Context ctx, int resMsg,String keyWord) {
		super(ctx, resMsg);
		mKeyWord = keyWord;
		this.mErrorMsg = new StringBuilder();
		this.setCancelable(true);
	}
	@Override
	public int doProcedure() {
		noteList = new ArrayList<Object>();
		// Each request asks for everything shown so far plus one more page, for example 20, then
		// 40. The whole list is refetched and then rebuilt in setServerNote.
		int iReturn =  isSearch? MainPro.SearchServerNotes(noteList, mKeyWord, "", mNoteCount + COUNT_PER_PAGE, mErrorMsg) :
			MainPro.GetNewNoteList(noteList,  mNoteCount + COUNT_PER_PAGE, mErrorMsg);
		return iReturn;
	}
	@Override
	public void doSuccess() {
		super.doSuccess();
		setServerNote(noteList);
		lvNote.setOnScrollListener(onListScroll);
	}

}


/** 搜索成功，显示服务器端的数据 */

private void setServerNote(ArrayList<Object> todayNote){

	int cnt = todayNote.size();
	int firstVisibleItem = lvNote.getFirstVisiblePosition();
	String monthDate = "";
	
	if (mAdapter == null)
	{
		mAdapter = new NoteAdapter(this, onNoteListener);
		mAdapter.setRecent(true);
	}
	else
	{
		// When the refetched list is no longer than what the adapter already holds, the server has
		// nothing new, so the footer is dropped and the current rows stay.
		if (cnt == mAdapter.getNoteCount())
		{
			PubFun.ShowToast(ctx, R.string.no_more_note);
			lvNote.removeFooterView(moreNote);
			return ;
		}
		else
		{
			mAdapter.clearItems();
		}	
	}
	
	mNoteCount = 0;
	for(Object o: todayNote){
		if (o instanceof NoteInfo)
		{
			// The first seven characters of modify_time are the grouping key, and a header row is
			// inserted each time the key changes between notes. This gives one header per group
			// only if the server returns the notes ordered by that time.
			String month = ((NoteInfo) o).modify_time.substring(0, 7);
			if (!month.equals(monthDate))
			{
				mAdapter.addItem(DateTimeFun.getCnYearMonth(month));
				monthDate = month;
			}
		}
		mAdapter.addItem(o);
		// Counts the header rows too, because it rises for every item added, NoteInfo or not.
		mNoteCount++;
	}
	tvMonthTop.setText(mAdapter.getMonth(0));
	if (cnt>=COUNT_PER_PAGE)
	{
		lvNote.addFooterView(moreNote);
	}
	moreNote.setOnClickListener(onServerMore);
	lvNote.setAdapter(mAdapter);
	// Restores the first visible position taken before the rebuild, so loading more rows does not
	// jump back to the top.
	lvNote.setSelection(firstVisibleItem);
	
	// An empty result hides the list and shows btnNone in its place.
	if (mAdapter.getCount() <=0)
	{
		lvNote.setVisibility(View.GONE);
		btnNone.setVisibility(View.VISIBLE);
	}
	else
	{
		lvNote.setVisibility(View.VISIBLE);
		btnNone.setVisibility(View.GONE);
		monthLy.setVisibility(View.VISIBLE);
	}
}

@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data){
	super.onActivityResult(requestCode, resultCode, data);
	
	// RESULT_OK is noted here, before the request code is checked, so that it is recorded for any
	// child activity.
	if (resultCode == RESULT_OK) {
		mActivityResult = RESULT_OK;
	}
	
	switch (requestCode){

	// Result codes other than RESULT_OK are string resource ids. Each one picks what to do to the
	// note at mPosition, for example reopening the editor in a given mode through
	// changeToEditMode.
	case RequestCode.EDIT_NOTE:
		NoteInfo noteInfo;
		if (resultCode == RESULT_OK) {
			if (data != null ){
				noteInfo = (NoteInfo) data.getSerializableExtra("NOTE");
				if (noteInfo != null ){
					if (noteInfo.delete_state == Const.DELETE_STATE.DELETE){
						// A note deleted in the editor is removed from the list; any other
						// returned note replaces the row that was opened.
						mAdapter.removeItem(mPosition, true);
					}else{
						mAdapter.setItem(mPosition, noteInfo, true);
					}
				}
			}
		}else if (resultCode == R.string.not_found_items) {

			noteInfo = (NoteInfo) mAdapter.getItem(mPosition);
			// Flags the note for download, so a later open can fetch its content.
			noteInfo.need_download = Const.NEED_DOWNLOAD.NEED;

			PubFun.ShowToast(this, resultCode);

		}else if (resultCode == R.string.checking_note) {
			noteInfo = (NoteInfo) mAdapter.getItem(mPosition);
			changeToEditMode = R.id.itemEdit;
			editNote(noteInfo);
		}else if (resultCode == R.string.move) {
			noteInfo = (NoteInfo) mAdapter.getItem(mPosition);
			changeToEditMode = R.id.itemMove;
			editNote(noteInfo);
		}else if (resultCode == R.string.encrypt_note_content) {
			noteInfo = (NoteInfo) mAdapter.getItem(mPosition);
			changeToEditMode = R.id.itemEncrypt;
			editNote(noteInfo);
		} else if (resultCode == R.string.loading_wait) {
			noteInfo = (NoteInfo) mAdapter.getItem(mPosition);
			changeToEditMode = 0;
			editNote(noteInfo);
		}

		break;
	default:
		break;

	}
}

private void loadLocalNote(){
	
	noteList =new ArrayList<Object>();
	
	// Reads 10 rows per page; the footer stays while the pages read so far hold fewer than all.
	PageInfo pi = new PageInfo("modify_time", "desc", curPage * 10, 10);
	curPage++;	
	int ireturn = MainPro.GetNoteList(noteList, null, keyWord, pi, false, GlobalVar.getUserinfo().user_id);
	if (ireturn != 0) PubFun.ShowToast(this, ireturn);
	
	lvNote.removeFooterView(moreNote);
	// The footer is removed and then added back only when more rows remain; this keeps the
	// ListView from getting a second footer.
	int total = MainPro.GetNoteListCount("", keyWord);
	if (curPage * 10 < total)
	{
		lvNote.addFooterView(moreNote);
	}
	setNoteList(noteList);
	tvMonthTop.setText(mAdapter.getMonth(0));
}

private void setNoteList(ArrayList<Object> todayNote) {
	setNoteList(todayNote, "");
	mAdapter.setRecent(true);
}

/**
 * 描述： 输入进入加密笔记本的密码
 * 参数： @param noteInfo
 * 返回   		：void
 */
private void CheckCatalogPsw(NoteInfo noteInfo){
	View dlgView = 	LayoutInflater.from(new ContextThemeWrapper(this, R.style.Note_AlertDialog)).
	inflate(R.layout.catlog_input_psw_dlg, null);
	etPinInput = (EditText)dlgView.findViewById(R.id.etPin);
	AlertDialog.Builder dlg = new AlertDialog.Builder(ctx);
	dlg.setView(dlgView);
	dlg.setTitle(PubFunction.getResourcesString(R.string.catlog_localpsw));
	dlg.setPositiveButton(PubFunction.getResourcesString(R.string.ok), new CheckPswConfirmListener(noteInfo));
	dlg.setNegativeButton(PubFunction.getResourcesString(R.string.cancel), new DialogInterface.OnClickListener() {
		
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

private class CheckPswConfirmListener implements DialogInterface.OnClickListener{
	
	NoteInfo noteInfo;
	
	public CheckPswConfirmListener(NoteInfo noteInfo){
		this.noteInfo = noteInfo;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		
		// Compares the typed text with the catalog password. etPinInput is the field set by the
		// most recent CheckCatalogPsw call.
		if(etPinInput.getText().toString().equals(MainPro.GetCatalogPassWord())){
			PubFunction.setDlgDismissable(dialog, true);
			editNote(noteInfo);
		}else	{
			etPinInput.setText("");
			// A wrong PIN clears the field and passes false to setDlgDismissable, while the cancel
			// paths pass true.
			PubFunction.setDlgDismissable(dialog, false);
			PubFun.ShowToast(ctx, R.string.catlog_localpsw_error_wrongpin);
		}
	}
	
}

@Override
protected void onSaveInstanceState(Bundle outState){
	super.onSaveInstanceState(outState);
	// Only mNoteCount is saved; initSaved reads it back after the activity is recreated.
	outState.putInt("mNoteCount", mNoteCount);
}

@Override
protected void initSaved(Bundle savedInstanceState){
	super.initSaved(savedInstanceState);
	mNoteCount = savedInstanceState.getInt("mNoteCount");
}

@Override
protected void getLocalMore() {
	ArrayList<Object> local_note = new ArrayList<Object>();
	PageInfo pi = new PageInfo("modify_time", "desc", curPage * 10, 10);
	curPage++;
	int ireturn = MainPro.GetNoteList(local_note, null, keyWord, pi, false, GlobalVar.getUserinfo().user_id);
	if (ireturn != 0) PubFun.ShowToast(this, ireturn);
	// Remembers where the old rows end, so that only the new rows are passed to preAddItem.
	int i = noteList.size();
	noteList.addAll(local_note);
	while(i < noteList.size()){
		preAddItem(noteList.get(i++));
	}
	lvNote.removeFooterView(moreNote);
	int total = MainPro.GetNoteListCount("", keyWord);
	if (curPage * 10 < total)
	{
		lvNote.addFooterView(moreNote);
	}
	mAdapter.notifyDataSetChanged();
}

/***
 * 从服务器同步数据
 * 
 *
 */
private class ProgressGetNewData extends AsyncTask<Void, Void, Integer>{

	StringBuilder mErrorMsg = new StringBuilder();
	@Override
	protected Integer doInBackground(Void... params) {
		// Holds the shared lock used by the background sync tasks, so this download never runs
		// alongside them.
		synchronized (BackTaskCommon.SyncLock) {// 同步锁
			long userid = GlobalVar.getUserinfo().user_id;
			int iReturn = MainPro.DownLoadCatalogs(null, mErrorMsg);
			if (iReturn != 0){
				return iReturn;
			}
			
			// Stops before downloading notes if the signed-in user changed while the catalogs were
			// loading.
			if (userid != GlobalVar.getUserinfo().user_id){
				return iReturn;
			}

			iReturn = MainPro.DownNewNote(GlobalVar.getUserinfo().user_id,
					BackTaskCommon.getInstance().mHandler, mErrorMsg);

			if (iReturn != 0)
			{
				return iReturn;
			}
		}
		return 0 ;
	}
	
	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
		mSherlock.setProgressBarIndeterminateVisibility(false);
		optItemCount = 1;
		mSherlock.dispatchInvalidateOptionsMenu();
		if (result == 0) {
			if (!isFinishing()) {
				// After a good sync, paging starts again from the first page and the local list is
				// rebuilt; this is skipped if the activity is already finishing.
				curPage = 0;
				loadLocalNote();
			}
		 }
		
	}
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		mSherlock.setProgressBarIndeterminateVisibility(true);
		// The sync item is hidden while the download runs, so it cannot be started a second time.
		optItemCount = 0;
		mSherlock.dispatchInvalidateOptionsMenu();
		
	}
}

@Override
public boolean onCreateOptionsMenu(Menu menu) {
	return mSherlock.dispatchCreateOptionsMenu(menu);
}

@Override
public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
	// Returns true with no items while a sync runs; search mode returns false, so no menu is
	// shown.
	if(optItemCount == 0 ){
		return true;
	}
	if (isSearch){
		return false;
	}
	menu.add(0, R.string.sync, 0, R.string.sync).setIcon(R.drawable.ico_menu_sync).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	return true;
}

@Override
public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
	switch(item.getItemId()){
	case R.string.sync:
		new ProgressGetNewData().execute();
		break;
	default:
		break;
	}
	return super.onOptionsItemSelected(item);
}

@Override
protected boolean needSeprateTop() {
	return true;
}


}
