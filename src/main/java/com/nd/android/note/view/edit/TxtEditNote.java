/*
 * Activity for creating, viewing and editing a text note and its attachments. It works on state
 * shared with BaseEditActivity: mNoteInfo, mEditState, mAdapter, the undo/redo stacks, needSave
 * and fromUser. setNoteData either builds a new NoteInfo (from a share intent, a quick-add request
 * or a blank start) or calls loadNote, which picks an HTML, text, media or encrypted loading path.
 * Background loaders fill etContent and then the attachment list. A TextWatcher marks the note
 * dirty and keeps a bounded undo stack. Saving runs in FinishTask: save() derives the title, then
 * adds a text or HTML note or rewrites the existing text item, encrypting it when the note is
 * encrypted, and hands the item list to MainPro.
 */
package com.nd.android.note.view.edit;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.actionbarsherlock.internal.widget.IcsProgressBar;
import com.nd.android.common.DateTimeFun;
import com.nd.android.common.FileFun;
import com.nd.android.common.PubFun;
import com.nd.android.common.StrFun;
import com.nd.android.note.R;
import com.nd.android.note.business.EncryptManager;
import com.nd.android.note.business.MainPro;
import com.nd.android.note.common.Const;
import com.nd.android.note.common.GlobalVar;
import com.nd.android.note.common.PubFunction;
import com.nd.android.note.common.RequestCode;
import com.nd.android.note.common.doWithProgress;
import com.nd.android.note.entity.ItemInfo;
import com.nd.android.note.entity.NoteInfo;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.Stack;

public class TxtEditNote extends BaseEditActivity {
	private NoteEditor 	etContent;
	private ScrollView svContent;
	/**
	 * Directory chosen by HandleLoadTextEdit: the note path for unencrypted notes, otherwise the
	 * temp path. doSuccess uses it to rebuild the text item's path and to load the attachments.
	 * LoadText has its own field with the same name.
	 */
	private String dir = null;
	int bottomMargin = -1;
	/**
	 * Kept so that onKeyDown can swallow Back while a save is still running in the background.
	 */
	private FinishTask mFinishTask;
	/**
	 * Set only by quickAdd for draw and camera requests. For a new note it makes save() call
	 * addHtmlNote instead of addNote.
	 */
	private boolean saveToHtml = false;	
	@Override
	protected void init() {
		mSherlock.setContentView(R.layout.edit_note);
		// finish() only schedules the close, so super.init() still runs after the toast when
		// storage is not mounted.
		if(!Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED))
		{
			PubFun.ShowToast(ctx, R.string.sdcard_not_ready);
			finish();
		}
		super.init();
	}
	

    /**
     * 实现恢复当前activity状态及数据
     * 
     */
	@Override
	protected void setSavedData(Bundle sData)
	{
		// Reads the editor's view state from the "control" array that onSaveInstanceState writes.
		// The key must match, and etContent must already be assigned by initView.
		super.setSavedData(sData);
		SparseArray<Parcelable> container = sData.getSparseParcelableArray("control");		
		etContent.restoreHierarchyState(container);
	}
	
	@Override
	protected void initView() {
		super.initView();
		this.etContent = (NoteEditor)findViewById(R.id.etContent);
		View toolbar = findViewById(R.id.toolbar);
		etContent.setStyleBtn(toolbar);
		etContent.setFontSize(MainPro.GetFontSize());
		this.svContent =(ScrollView)findViewById(R.id.svContent);
		// In add or edit mode with no attachments listed, a touch on the scroll area focuses the
		// text and asks for the soft keyboard. Returning false lets the ScrollView still handle
		// the touch for scrolling.
		svContent.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (TxtEditNote.this.mEditState != EditState.esView
						&& TxtEditNote.this.lvAttach.getCount() == 0) {
					
					TxtEditNote.this.etContent.focusText();
					InputMethodManager m = (InputMethodManager)
						TxtEditNote.this.ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
					m.showSoftInput(TxtEditNote.this.etContent.mEditText,
						InputMethodManager.SHOW_IMPLICIT);
				}
				return false;
			}
		});
	}
	
	@Override
	protected void setNoteData() {
		
		// Both stacks are created if missing or emptied if present, so a reused activity does not
		// carry undo history from a previous note.
		if (undoCache ==null)
		{
			undoCache = new Stack<String>();
		}
		else
		{
			undoCache.clear();
		}
		
		if (redoCache ==null)
		{
			redoCache = new Stack<String>();
		}
		else
		{
			redoCache.clear();
		}
		// Here redo means the content came from a share intent. At the end it forces needSave to
		// true and selects the title.
		boolean redo = false;

		Intent intent = getIntent();
		if(mNoteInfo == null)
		{
			int requestQuick;
			Uri sendUri;
			Bundle bundle = intent.getExtras();	
			mNoteInfo = new NoteInfo();
			// The intent's catalog is used only when CATALOG_ID is present and FROM_NOTE is
			// absent. Otherwise the note goes to the user's default catalog.
			if(bundle != null && bundle.containsKey("CATALOG_ID") 
					&& !bundle.containsKey("FROM_NOTE"))			
				mNoteInfo.catalog_id = intent.getStringExtra("CATALOG_ID");
			else 
				mNoteInfo.catalog_id = GlobalVar.getUserinfo().default_catalog_id;
			// Type 12 is the text-note type, the same value that loadNote, loadNoteAfterDownload
			// and switchEditState switch on.
			mNoteInfo.note_type = 12;
			tvDate.setText(DateTimeFun.getFmtDate(Const.DATETIME_FORMAT.YYYYMMDDhhmmss, new Date()));				
			// When forReturn is set, the new note stays blank and share or quick-add handling is
			// skipped.
			if(!forReturn)
			{
				if(intent !=null && intent.getAction()!= null 
					&& (intent.getAction().equals(Intent.ACTION_SEND)|| intent.getAction().equals(Intent.ACTION_SEND_MULTIPLE)))
				{
					if(intent.getAction().equals(Intent.ACTION_SEND))
					{
						handleSingleSend(bundle);
					}
					else if(intent.getAction().equals(Intent.ACTION_SEND_MULTIPLE))
					{
						handleMultipleSend(bundle);
					}
					redo = true;
					GlobalVar.pinConfirm = true;
					setState(EditState.esAdd);					
				}
				else
				{
					requestQuick =intent.getIntExtra("REQUEST", 0);
					sendUri = intent.getData();
					if(sendUri != null)
					{
						// The data URI must carry numeric WIDGET_REQUEST and REQUEST parameters. A
						// nonzero WIDGET_REQUEST allows exiting the application, and REQUEST
						// replaces the value read from the REQUEST extra.
						if(Integer.parseInt(sendUri.getQueryParameter("WIDGET_REQUEST")) != 0)//从顶级窗口进来
							SetAllowExitApplication(true);			
						requestQuick = Integer.parseInt(sendUri.getQueryParameter("REQUEST"));
					}
					quickAdd(requestQuick);
				}
			}
		}
		else
		{				
			loadNote();
		}		
		// Cleared again after the content source is handled, so the stack starts from the single
		// baseline entry pushed below.
		undoCache.clear();
		if(etContent.getText().length() > 0)
		{
			String firstCache = etContent.getHtml();
			// getHtml() wraps the text in a leading "<p>" and a trailing "</p>" plus newline;
			// cutting 3 chars from the front and 5 from the back leaves the bare inner HTML, so
			// the first undo entry matches the form that afterTextChanged pushes.
			undoCache.push(firstCache.substring(3, firstCache.length() - 5));	
		}
		else
			undoCache.push("");
		lvAttach.setAdapter(mAdapter);		
		// From here on, text changes count as user edits and are recorded by watcherNoteChange.
		fromUser = true;		
		// New or loaded notes start clean. Shared content counts as unsaved, so pressing Back
		// saves it, and the title is selected so it can be retyped at once.
		if(!redo) 
			needSave = false;
		else 
		{
			needSave = true;
			etTitle.setSelection(0, etTitle.getText().length());
		}
	}	


	/**
	 * loadNoteInfo fills mNoteInfo, and restoreFlag skips content loading. HTML notes always go to
	 * loadTxtEdit. Other notes are loaded here only when downNote returns false: unencrypted type
	 * 12 goes to loadTxtNote, other types to loadMediaNote, and encrypted notes need a login or go
	 * to initDecrypt.
	 */
	protected void loadNote() 
	{
		loadNoteInfo();
		if (restoreFlag) return;
		
		if(mNoteInfo.file_ext.equals(Const.FILE_EXT.HTML)) //HTML格式
		{
			loadTxtEdit();
		}
		else if(!downNote())//downNote
		{
			if(mNoteInfo.encrypt_flag == 0)//非加密
			{
				switch (mNoteInfo.note_type) 
				{
				case 12:
					loadTxtNote();
					break;
				default:
					loadMediaNote();
					break;
				}
			}
			else //加密
			{
				// A null masterKey means the user is not logged in; login (request RequestCode.GET_MASTER_KEY_LOGIN) must
				// happen before an encrypted note can be decrypted.
				if(GlobalVar.getUserinfo().masterKey == null)//未登陆
					doLogin(RequestCode.GET_MASTER_KEY_LOGIN);
				else//已登陆
					initDecrypt(mNoteInfo);					
			}
		}
	}

	/**
	 * Uses the same type dispatch as loadNote but without the download and encryption checks.
	 * loadNoteAfterDecrypt also routes here, and both paths end with the undo history cleared and
	 * the note marked clean.
	 */
	@Override
	protected void loadNoteAfterDownload() {		
		loadNoteInfo();
		if(mNoteInfo.file_ext.equals(Const.FILE_EXT.HTML)) //HTML格式
		{
			loadTxtEdit();
		}
		else
		{
			switch (mNoteInfo.note_type) 
			{
			case 12:
				loadTxtNote();
				break;
			default:
				loadMediaNote();
				break;
			}
		}
		undoCache.clear();
		needSave = false;
	}

	
	/**
	 * load html note
	 * 
	 */
	private void loadTxtEdit() {
		// Reads the HTML body as plain text and, on success, turns the note into a text note (see
		// doSuccess).
		new HandleLoadTextEdit(ctx,R.string.loading_wait).Execute();		
	}
	
	/**
	 *  load txt note
	 * 
	 */
	private void loadTxtNote() {
		// Runs the file read on a background thread; the editor is hidden and a progress view
		// shown until it finishes.
		new LoadText().execute();		
	}
	
	/**
	 *  load media note
	 * 
	 */
	private void loadMediaNote() 
	{		
		String dir;
		// Encrypted notes are read from the temp path instead of the note path. The range
		// 0..size-1 covers every item, unlike the text loaders, which start at 1 to skip the text
		// item.
		if (mNoteInfo.encrypt_flag ==0 ) dir = getNotePath();
		else dir = getTempPath();
		loadAttach(0, mNoteInfo.items.size() - 1, dir);		
	}

	/**
	 * 处理第三方分享过来的分享内容
	 * 
	 */	
	private void getShareData(Uri uri)
	{
	
		// A null URI is ignored. Non-file URIs, such as content URIs, are always added as images.
		if(uri != null)
		{
			String tempS =uri.toString().toLowerCase();
			if(tempS.startsWith("file:"))
			{
				// Files inside the app's own data directory are rejected, so a share cannot copy
				// the app's private files into a note.
				if(isAppPrivateFile(uri))
					return;
				// Extension checks run on the lowercased URI, so ".JPG" matches as well; any other
				// file: URI becomes a generic attachment (RequestCode.NEED_COPY).
				if(tempS.endsWith(Const.FILE_EXT.JPG) || tempS.endsWith("png") || tempS.endsWith("bmp"))
				{
					addAttach(uri, RequestCode.SELCET_IMAGE);
				}
				else if(tempS.endsWith(Const.FILE_EXT.AMR) || tempS.endsWith("mp3") 
						|| tempS.endsWith("wav") || tempS.endsWith("3gpp"))
					addAttach(uri, RequestCode.SELCET_AUDIO);
				else
					addAttach(uri, RequestCode.NEED_COPY);
			}
			else
				addAttach(uri, RequestCode.SELCET_IMAGE);
		}
		
	}

	/**
	 * Returns true when the URI's path resolves inside the app's data directory. Canonical paths
	 * resolve ".." and symbolic links before comparing. Matching equality or the prefix plus a
	 * separator means a dataDir "/data/data/com.x" does not match "/data/data/com.xy/f". A null
	 * path or an IOException also counts as private, so getShareData drops such URIs.
	 */
	private boolean isAppPrivateFile(Uri uri)
	{
		String path = uri.getPath();
		if(path == null)
			return true;
		try
		{
			String canonical = new File(path).getCanonicalPath();
			String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
			return canonical.equals(dataDir) || canonical.startsWith(dataDir + File.separator);
		}
		catch (IOException e)
		{
			return true;
		}
	}

	@Override
	protected void swithToEditState() {		
		super.swithToEditState();
		etContent.setState(EditState.esEdit);			
		etContent.setFocusableInTouchMode(true);
		etContent.setFocusable(true);				
		// The cursor moves to the end of the text, but the title field gets the focus.
		etContent.setSelectionEnd();
		this.etTitle.requestFocus();
	}

	@Override
	protected void swithToViewState() {		
		super.swithToViewState();
		etContent.setState(EditState.esView);
		// An empty note shows no hint in view mode.
		if(StrFun.StringIsNullOrEmpty(etContent.getText().toString()))
			etContent.mEditText.setHint("");
		etContent.setFocusable(false);;
	}

	@Override
	protected void finishWork() {		
		// Saving runs off the UI thread. The stored task lets onKeyDown ignore Back until it
		// finishes.
		mFinishTask = new FinishTask();
		mFinishTask.execute();
	}	
	/**
	 * quick add
	 * 
	 * @param request
	 */
	private void quickAdd(int request) {
		// Add state is set before the simulated click, so the capture result lands in a new note.
		// Any other request value leaves a blank note.
		setState(EditState.esAdd);
		switch(request)
		{
		// ADD_DRAW and ADD_CAMERA (draw, camera) set quickFlag and save the result as an HTML note; ADD_RECORD
		// only starts recording.
		case RequestCode.ADD_DRAW:
			quickFlag = true;
			saveToHtml = true;
			btnDraw.performClick();
			break;
		case RequestCode.ADD_CAMERA:
			quickFlag = true;
			saveToHtml = true;
			btnCamera.performClick();
			break;
		case RequestCode.ADD_RECORD:
			btnRecord.performClick();
			break;
		default:
			break;			
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is ignored while FinishTask runs, and repeated key events skip straight to super.
		// In add mode an empty note (no title, text, attachments or active recording) is left
		// unsaved. Any content triggers the finish button and returns without calling super, so
		// closing is left to the save flow. Unsaved edits go to exitConfirm, and a clean note sets
		// the result and lets super close the screen.
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(mFinishTask!=null && mFinishTask.getStatus()!=AsyncTask.Status.FINISHED)
				return true;
			if (event.getRepeatCount() == 0) {
				if (mEditState == EditState.esAdd) {
					CharSequence text = etTitle.getText().toString();
					if (TextUtils.isEmpty(text) &&
							TextUtils.isEmpty(etContent.getText().toString())&&
							mAdapter.getCount()==0&&
							(mAudioUtil==null||!mAudioUtil.isRecording()))//还没有内容
					{
						needSave = false;
					}
				}
				if (mEditState == EditState.esAdd
						&& (!TextUtils.isEmpty(etTitle.getText().toString()) || 
								!TextUtils.isEmpty(etContent.getText().toString())||
								mAdapter.getCount()>0 || 
								(mAudioUtil!=null&&mAudioUtil.isRecording()))) {
					btnFinish.performClick();
					return result;
				} else if (needSave) {
					return exitConfirm();
				} else {
					setResult(mActivityResult);					
				}
			}

		}
		return super.onKeyDown(keyCode, event);
	}
	
	
	@Override
	protected void successBack() {
		// The keyboard is hidden before leaving so it does not stay open over the previous screen.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(etContent.getWindowToken(), 0);
		super.successBack();
	}

	/**
	 * check note info and save
	 * 
	 * @return false while failed to save
	 */
	private boolean save() 
	{
		// Called from FinishTask.doInBackground. With an empty title, the first 50 characters of
		// the text become the title: 120 characters of text give characters 0 to 49. The rating is
		// truncated to an int, so 3.5 stars store 3. New notes go to addHtmlNote or addNote
		// depending on saveToHtml, and existing notes to updateTxtNote.
		boolean result = false;
		if(checkNote())
		{
			String title = etTitle.getText().toString();
			String txtContent = etContent.getText().toString();
			if(StrFun.StringIsNullOrEmpty(title))
			{
				if(!StrFun.StringIsNullOrEmpty(txtContent))
				{
					int len = txtContent.length();
					if(len > 50)
						len = 50;
					mNoteInfo.note_title = txtContent.substring(0, len);
				}
				else
					mNoteInfo.note_title = "";
			}
			else 
				mNoteInfo.note_title = title;
			mNoteInfo.note_title = StrFun.repalce10To1013(mNoteInfo.note_title);
			mNoteInfo.star_level = (int) rbRating.getRating();
			if (mEditState == EditState.esAdd) {
				if(saveToHtml)
				{
					result = addHtmlNote();
				}
				else
				{
					result = addNote();
				}
			} else 
				result = updateTxtNote();
		}
		return result;
	}

	/**
	 * check notes info
	 * 
	 * @return true while info is valid
	 */
	private boolean checkNote() {
		boolean result =true;
		if (etTitle.getText().length() == 0 && etContent.getText().length() == 0 && mAdapter.getCount() == 0) {
			// The toast is posted through etTitle because checkNote runs on FinishTask's
			// background thread.
			etTitle.post(new Runnable() {
				
				@Override
				public void run() {
					PubFun.ShowToast(ctx, R.string.no_content);
				}
			});
			result =false;
		}
		return result;
	}

	/**
	 * add note
	 * 
	 * @return false while failed to save
	 */
	protected boolean addNote() {
		    boolean result = false;
			ItemInfo itemTxt = new ItemInfo();
			itemTxt.item_id = PubFun.GetGUID();				
			itemTxt.item_type = 61;
			itemTxt.item_ext = Const.FILE_EXT.TXT;
			String desPath = getNotePath();			
			if(!StrFun.StringIsNullOrEmpty(desPath))
			{
				String path = new StringBuilder(desPath).append(itemTxt.item_id).append(".").append(itemTxt.item_ext).toString();
				String content = etContent.getHtml().toString();	
				if(StrFun.StringIsNullOrEmpty(content)) 
					content = " ";
				else 
				{
					content = StrFun.repalce10To1013(content);
					if(content.length() > 4) 
						content = content.substring(0, content.length() - 2);
					content = content.replace("<p>", "").replace("</p>", "");
				}
				if(FileFun.string2File(content, path))
				{
					itemTxt.item_size = FileFun.GetFileSize(new File(path));					
					ArrayList<ItemInfo> list = new ArrayList<ItemInfo>();
					list.add(itemTxt);
					ArrayList<ItemInfo> attachList = mAdapter.getData();
					for (ItemInfo itemInfo :attachList) 
					{
						File srcFile = new File(itemInfo.file_path);
						File desFile = new File(new StringBuilder(desPath).append(srcFile.getName()).toString());
						srcFile.renameTo(desFile);
					}
					list.addAll(attachList);
					mNoteInfo.items = list;						
					int iReturn = MainPro.AddTextNote(mNoteInfo);
					if (iReturn == 0) 
					{
						PubFun.ShowToast(ctx, R.string.save_success);
						result = true;
					}
					else
						PubFun.ShowToast(ctx, iReturn);
				}
			}
		return result;
	}

	
	/**
	 * add html note
	 * 
	 * @return false while failed to save
	 */
	private boolean addHtmlNote() {
		    boolean result = false;
			ItemInfo itemTxt = new ItemInfo();
			itemTxt.item_id = PubFun.GetGUID();				
			itemTxt.item_type = 51;
			itemTxt.item_ext = Const.FILE_EXT.HTML;
			String desPath = getNotePath();			
			if(!StrFun.StringIsNullOrEmpty(desPath))
			{
				String path = new StringBuilder(desPath).append(itemTxt.item_id).append(".").append(itemTxt.item_ext).toString();
				String content = etContent.getHtml().toString();	
				if(StrFun.StringIsNullOrEmpty(content)) 
					content = " ";
				else 
				{
					content = StrFun.repalce10To1013(content);
					if(content.length() > 4) 
						content = content.substring(0, content.length() - 2);
					content = content.replace("<p>", "").replace("</p>", "");
				}
				ArrayList<ItemInfo> list = new ArrayList<ItemInfo>();
				list.add(itemTxt);
				ArrayList<ItemInfo> attachList = mAdapter.getData();
				for (ItemInfo itemInfo :attachList) 
				{
					File srcFile = new File(itemInfo.file_path);
					File desFile = new File(new StringBuilder(desPath).append(srcFile.getName()).toString());
					srcFile.renameTo(desFile);
				}
				list.addAll(attachList);
				mNoteInfo.items = list;
				if(FileFun.string2File(MainPro.ConvertToHTML(itemTxt, list,content), path)){
					itemTxt.item_size = FileFun.GetFileSize(new File(path));					
					int iReturn = MainPro.AddHtmlNote(mNoteInfo);
					if (iReturn == 0) 
					{
						PubFun.ShowToast(ctx, R.string.save_success);
						result = true;
					}
					else
						PubFun.ShowToast(ctx, iReturn);
				}
			}
		return result;
	}

	
	/**
	 * updata note
	 * 
	 * @return false while failed to save
	 */
	private boolean updateTxtNote() {		
		
		ItemInfo itemTxt = mNoteInfo.items.get(0);
		String desPath = getNotePath();
		itemTxt.file_path = new StringBuilder(String.valueOf(desPath)).append(itemTxt.item_id).append(".").append(itemTxt.item_ext).toString();
		File txtFile = new File(itemTxt.file_path);
		String content = etContent.getHtml().toString();	
		if(StrFun.StringIsNullOrEmpty(content)) 
			content = " ";
		else
		{
			// Chars 10 and 13 are '\n' and '\r', so each line feed becomes a CR LF pair before the
			// trailing two characters and the paragraph tags are stripped.
			char n=10, r=13;
			content = content.replace(new String(new char[]{n}), new String(new char[]{r, n}));
			if(content.length() > 4) 
				content = content.substring(0, content.length() - 2);
			content = content.replace("<p>", "");
			content = content.replace("</p>", "");
		}			
		// Encrypted notes store plain text: Html.fromHtml drops the markup, and the bytes use the
		// platform default charset. Flag 1 writes through EncryptItemFileEx and flag 2 through
		// EncryptItemFile. A nonzero result aborts the save with false.
		if(mNoteInfo.encrypt_flag != 0)
		{
			content = StrFun.repalce10To1013(Html.fromHtml(content).toString());			
			if(!StrFun.StringIsNullOrEmpty(desPath))
			{
				byte[] pszSrcBuff = content.getBytes();
				//写入文件 加密
				if(mNoteInfo.encrypt_flag == 1) 
				{
					if(MainPro.EncryptItemFileEx(pszSrcBuff, curPsw, GlobalVar.getUserinfo().masterKey,itemTxt.file_path) != 0)
					{
						return false;
					}
					itemTxt.item_size = FileFun.GetFileSize(new File(itemTxt.file_path));
				} 
				else if(mNoteInfo.encrypt_flag == 2)
				{
					if(MainPro.EncryptItemFile(pszSrcBuff, curPsw, GlobalVar.getUserinfo().masterKey,itemTxt.file_path) != 0)	return false;
					itemTxt.item_size = FileFun.GetFileSize(new File(itemTxt.file_path));
				}	
				itemTxt.edit_state = Const.EDIT_STATE.EDITED;
			}
		}
		else 
		{
			if(!FileFun.string2File(content, itemTxt.file_path))			
				return false;
			itemTxt.item_size = FileFun.GetFileSize(txtFile);
			itemTxt.edit_state = Const.EDIT_STATE.EDITED;
		}
		ArrayList<ItemInfo> list = new ArrayList<ItemInfo>();
		list.add(itemTxt);		 
		int iReturn ;
		int dreturn;
		// Unencrypted attachments are moved into the note directory. For encrypted notes the
		// source bytes are written encrypted under the same file name, and the source file stays
		// where it was. An attachment is kept in the item list only if its destination file exists
		// afterwards.
		if(!StrFun.StringIsNullOrEmpty(desPath))
		{						
			ArrayList<ItemInfo> attachList = mAdapter.getData();			
			for (ItemInfo itemInfo : attachList) 
			{
				File srcFile = new File(itemInfo.file_path);
				File desFile = new File(new StringBuilder(desPath.toString()).append(srcFile.getName()).toString());
				//如果模式不是加密状态
				if(mNoteInfo.encrypt_flag == 0)	
					 srcFile.renameTo(desFile);
				else 
				{
					File tempF = srcFile;				
					byte[] pszSrcBuf = FileFun.GetFileBytes(srcFile);
					if(mNoteInfo.encrypt_flag == 1) 
					{
						//写入文件 加密
						iReturn =MainPro.EncryptItemFileEx(pszSrcBuf, curPsw, GlobalVar.getUserinfo().masterKey,new StringBuilder(desPath).append(tempF.getName()).toString());
					} 
					else 
					{
						iReturn =MainPro.EncryptItemFile(pszSrcBuf, curPsw, GlobalVar.getUserinfo().masterKey, new StringBuilder(desPath).append(tempF.getName()).toString());
					}
					if (iReturn != 0) 
					{
						PubFun.ShowToast(ctx, iReturn);
						return false;
					}
				}
				if(desFile.exists())
				{
					list.add(itemInfo);
				}
			}
			mNoteInfo.items = list;
			dreturn = MainPro.ModifyTextNote(mNoteInfo);
		}
		else
		{
			return false;
		}
		// ModifyTextNote returns 0 on success; any other value is shown as a toast.
		if (dreturn == 0) 
		{
			PubFun.ShowToast(ctx, R.string.save_success);
			return true;
		}
		else 
			PubFun.ShowToast(ctx, dreturn);
		return false;
	}
	
	@Override
	protected void EncryptStart() {
		// A txt file_ext selects text-note encryption, and any other extension selects the routine
		// for other notes. doInitData must run before Execute so that option and psw are set.
		EncryptProgress ep = new EncryptProgress(ctx, R.string.encrypt_wating){
		
			@Override
			public int doProcedure() 
			{
				super.doProcedure();
				return mNoteInfo.file_ext.equals(Const.FILE_EXT.TXT)?
					EncryptManager.doEncryptTextNote(option, psw, mNoteInfo) : EncryptManager.doEncryptOtherNote(option, psw, mNoteInfo);
			}
		
		};
		ep.doInitData(mEncryptOption,encryptPsw); 
		ep.Execute();
	}

	/**
	 * The file is placed in the temp folder under a new GUID name with its original extension.
	 * Shared sources (image, audio, NEED_COPY) are copied so the original stays, while files the
	 * app produced are moved. Images read the EXIF Orientation tag by reflection: 6 gives 90
	 * degrees, 8 gives 270, 3 gives 180, and anything else gives 0. Any failure, including a
	 * missing tag, leaves 0. The image is then scaled and rotated in place.
	 */
	@Override
	protected void addAttach(Uri uri, int requestCode) {
		File srcFile = getMediaFile(uri);
		StringBuilder sbPath = new StringBuilder(); 
		String itemId = PubFun.GetGUID();
		int iReturn = PubFunction.getTempPath(sbPath);
		if (iReturn == 0) 
		{
			sbPath.append(itemId).append(".").append(FileFun.getFileExt(srcFile));
			File destFile = new File(sbPath.toString());
			// shared files are copied, files created by the app are moved
			if(requestCode == RequestCode.SELCET_IMAGE 
					||requestCode == RequestCode.SELCET_AUDIO
					||requestCode == RequestCode.NEED_COPY)
				FileFun.CopyFile(srcFile, destFile);
			else
				srcFile.renameTo(destFile);
			srcFile = destFile;
			
			ItemInfo itemInfo = new ItemInfo();
			if(requestCode == RequestCode.SELCET_IMAGE 
					|| requestCode == RequestCode.SELCET_CAMERA
					|| requestCode == RequestCode.SELCET_DRAW)
			{
				int rotate = 0;
				try 
				{
					Class[] argtype = new Class[] { String.class };
					Object[] argparam = new Object[] { destFile.getAbsolutePath() };
					Class<?> classType = Class.forName("android.media.ExifInterface");
					Constructor<?> constructor = classType.getDeclaredConstructor(argtype);
					constructor.setAccessible(true);
					Object sourceExif = constructor.newInstance(argparam);
					Method getAttribute = classType.getMethod("getAttribute",String.class);
					int exifOrientation = Integer.valueOf((String) getAttribute.invoke(sourceExif, "Orientation"));
					if(exifOrientation == 6)
					{
						rotate = 90;
					}
					else if(exifOrientation == 8)
					{
						rotate = 270;
					}
					else if(exifOrientation == 3)
					{
						rotate = 180;
					}					
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}				
				itemInfo.item_type = 53;
				PubFun.scaleAndRotateImage(MainPro.GetImageQuality(), rotate, destFile);
				
			}
			else if(requestCode == RequestCode.SELCET_AUDIO)
			{
				itemInfo.item_type = 56;
			}
		
			itemInfo.item_id = itemId;
			// Extension and size come from the copied or moved file, which srcFile now points to.
			itemInfo.item_ext = FileFun.getFileExt(srcFile);
			itemInfo.file_path = srcFile.getAbsolutePath();
			itemInfo.item_size = FileFun.GetFileSize(srcFile);
			itemInfo.edit_state = Const.EDIT_STATE.EDITED;
			mAdapter.addItem(itemInfo);
			mAdapter.notifyDataSetChanged();
			String title = etTitle.getText().toString();
			// An empty title gets a label from custType plus "_" and the date in MM.dd.yyyy form;
			// with no custType the title stays empty.
			if(TextUtils.isEmpty(title))
			{
				if (custType != null)
				{
					switch (custType)
					{
						case Camera:
						{
							title = PubFunction.getResourcesString(R.string.camera);
							break;
						}
						case Draw:
						{
							title = PubFunction.getResourcesString(R.string.draw);
							break;
						}
						case Record:
						{
							title = PubFunction.getResourcesString(R.string.record);
							break;
						}
					}
					title += "_" + DateTimeFun.getDateTime("MM.dd.yyyy");
					etTitle.setText(title);
				}
			}
			// Attachments added while fromUser is false, such as during setup from a share, do not
			// mark the note dirty here.
			if(fromUser)
				needSave = true;
		} 
		else
			PubFun.ShowToast(this, iReturn);
	}

	
	@Override
	protected void switchEditState() {
		// Only type 12 notes can be switched to editing; other types show an unsupported-type
		// toast.
		switch (mNoteInfo.note_type) {
		case 12:
			setState(EditState.esEdit);
			PubFun.toggleSoftInput(this, etTitle);
			break;
		default:
			PubFun.ShowToast(ctx, R.string.type_nonsupport);	
			break;
		}		
	}
	

	@Override
	protected void sendNote(Intent intent,int position) {
		
		// With one item or none, position is forced to 0.
		if(mNoteInfo.items.size() <= 1) position = 0;
		String content =etContent.getText().toString();
		sendNote(intent, content, position);
	}
	
    /**
     * 实现保存当前activity状态及数据
     * 
     */		
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// Writes the editor's view state under "control", the key setSavedData reads back.
		super.onSaveInstanceState(outState);		 
		SparseArray<Parcelable> container = new SparseArray<Parcelable>();
		etContent.saveHierarchyState(container);
		outState.putSparseParcelableArray("control", container);
	}
	
	
	@Override
	protected void onDestroy() {
		// Both stacks must already exist, which setNoteData ensures.
		undoCache.clear();
		redoCache.clear();
		super.onDestroy();
	}
	
	@Override
	protected void handleFirstDownComplete() {
		
	}
	
	@Override
	protected void handleItemDownComplete() {
		
	}
	
	@Override
	protected void loadNoteAfterDecrypt() {
		// Decrypted notes take the same dispatch as downloaded ones.
		loadNoteAfterDownload();
	}

	/**
	 * 重新绑定textWatcher
	 * 
	 */
	@Override
	protected void onResume() {
		super.onResume();
		this.etContent.addTextChangedListener(watcherNoteChange);
	}
	
	/**
	 *  textEdit改变事件
	 * 
	 */
	protected TextWatcher watcherNoteChange = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {					
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
		
		// Every change marks the note dirty, but undo snapshots are taken only while the text is
		// at most 512 characters and fromUser is true. A caller that sets fromUser to false skips
		// one snapshot. Text ending in three newlines with HTML ending "<br></p>\n" is unwrapped
		// and gets "<br><br>" appended. Non-empty text not ending in two newlines is unwrapped.
		// Text ending in exactly two newlines, or empty text, is stored unchanged.
		@Override
		public void afterTextChanged(Editable s) {	
			needSave = true;
			if(etContent.getText().length() <= 512)
			{
				if(fromUser)
				{								
					String hs = etContent.getHtml();
					if(etContent.getText().toString().endsWith("\n\n\n"))
					{
						if(hs.endsWith("<br></p>\n"))
						{
							hs = new StringBuilder(hs.substring(3, hs.length() - 5)).append("<br><br>").toString();
						}
					}
					else if(!etContent.getText().toString().endsWith("\n\n") && etContent.getText().length() > 0)
					{
						hs = hs.substring(3, hs.length() - 5);
					}
					// When the stack holds more than 10 entries, the oldest (index 0 is the
					// bottom) is dropped before the push, so it holds at most 11. Any new edit
					// empties the redo stack.
					if(undoCache.size() > 10)
						undoCache.remove(0);
					undoCache.push(hs);				
					redoCache.clear();
				}
				fromUser = true;
			}
		}
	};


	/**
	 * 处理外部进入添加接口
	 * 
	 * 
	 */
	private void handleSingleSend(Bundle bundle) {
		// The stream URI is attached first, then the shared text fills the editor, then the title
		// is chosen.
		if(bundle.containsKey(Intent.EXTRA_STREAM))
		{
			Uri uri =  (Uri)bundle.get(Intent.EXTRA_STREAM);
			getShareData(uri);
		}
		if(bundle.containsKey(Intent.EXTRA_TEXT))
		{
			etContent.setText(bundle.getString(Intent.EXTRA_TEXT));
		}
		getSendTitle(bundle);
	}

	/**
	 * 处理外部进入添加接口
	 * 
	 * 
	 */
	public void handleMultipleSend(Bundle bundle) {
		// Each shared URI goes through getShareData. A missing list still sets the title.
		ArrayList<Uri> imageUris = bundle.getParcelableArrayList(Intent.EXTRA_STREAM);
	    if(imageUris != null) 
	    {
	    	for(int i=0,isize=imageUris.size();i<isize;i++)
	    	{
	    		Uri uri =imageUris.get(i); 
	    		getShareData(uri);
	    	}
	    }
	    getSendTitle(bundle);
	}

	/**
	 * EXTRA_TITLE is preferred over EXTRA_SUBJECT, and either is cut to 20 characters, so a
	 * 35-character subject keeps characters 0 to 19. With neither, a share label with the current
	 * date is used.
	 */
	private void getSendTitle(Bundle bundle) {
		if(bundle.containsKey(Intent.EXTRA_TITLE))
		{
			String title = bundle.getString(Intent.EXTRA_TITLE);
			etTitle.setText(title.substring(0,title.length()<=20?title.length():20));
		}
		else if(bundle.containsKey(Intent.EXTRA_SUBJECT))
		{
			String title =bundle.getString(Intent.EXTRA_SUBJECT);
			etTitle.setText(title.substring(0,title.length()<=20?title.length():20));
		}
		else
		{
			etTitle.setText(String.format("分享_%s", DateTimeFun.getDateTime("yyyy年MM月dd日")));
		}
	}
	
	/**
	 * onPreExecute lays a full-screen overlay with a centred progress bar over the decor view.
	 * doInBackground runs save(). onPostExecute removes the overlay and calls successBack or
	 * saveFailed.
	 */
	private class FinishTask extends AsyncTask<Void, Void, Boolean> implements View.OnClickListener{
		private IcsProgressBar mPb;
		private FrameLayout mFrameLayout;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mFrameLayout = new FrameLayout(TxtEditNote.this);
			mFrameLayout.setOnClickListener(this);
			// The full-screen overlay, with its empty
			// click handler, catches touches while the progress bar is centred.
			mFrameLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			mPb = new IcsProgressBar(TxtEditNote.this);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.CENTER;
			mFrameLayout.addView(mPb, lp);
			((ViewGroup)getWindow().getDecorView()).addView(mFrameLayout);
		}

		@Override
		protected void onPostExecute(Boolean aBoolean) {
			super.onPostExecute(aBoolean);
			((ViewGroup)getWindow().getDecorView()).removeView(mFrameLayout);
			if(aBoolean){
				successBack();
			}else{
				saveFailed();
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return save();
		}

		@Override
		public void onClick(View v) {

		}

	}

	/**
	 * Loads an HTML note as plain text. On success it converts the note into a text note, so the
	 * next save writes a .txt item.
	 */
	class HandleLoadTextEdit extends doWithProgress
	{
		
		String content =null;
		
		public HandleLoadTextEdit(Context context,int resId) {
			super(context,resId);
		}
		
		@Override
		public int doProcedure() 
		{
			// Writes the outer dir field, which doSuccess reads later.
			if (mNoteInfo.encrypt_flag ==0 ) dir = getNotePath();
			else dir = getTempPath();
			
			if (StrFun.StringIsNullOrEmpty(dir))
			{
				return R.string.sdcard_not_ready;
			}

			ItemInfo textItem = mNoteInfo.items.get(0);	
			textItem.file_path = new StringBuilder(dir).append(textItem.item_id).append(".").append(textItem.item_ext).toString();
			content= FileFun.readStrFromFile(textItem.file_path);
			// The class [[\s\S]] matches any character, including newlines, so the whole <head>
			// block is removed greedily up to the last </head>.
			content = content.replaceAll("<head>[[\\s\\S]]*</head>", "");						
			content=StrFun.replace13To0And10ToBr(Html.fromHtml(content).toString());
			// Html.fromHtml puts U+FFFC where images were, so those placeholders are removed from
			// the text.
			content = content.replaceAll("\ufffc", "");				
			return super.doProcedure();
		}
		
		@Override
		public void doSuccess() 
		{
			Intent intent = getIntent();
			curPsw = intent.getStringExtra("CUR_PSW");
			ItemInfo textItem = mNoteInfo.items.get(0);
			if(mNoteInfo.items != null && mNoteInfo.items.size() > 0)
			{													
				etContent.setText(content);
				loadAttach(1, mNoteInfo.items.size() - 1, dir);	
			}		
			else
			{
				setResult(R.string.not_found_items);
				finish();
			}					
			mNoteInfo.note_type = 12;
			textItem.item_ext = Const.FILE_EXT.TXT;
			textItem.item_type = 61;
			mNoteInfo.file_ext = Const.FILE_EXT.TXT;						
			textItem.file_path = new StringBuilder(String.valueOf(dir)).append(textItem.item_id).append(".").append(textItem.item_ext).toString();					
			setState(EditState.esEdit);
			mActivityResult = RESULT_OK;
			PubFun.toggleSoftInput(TxtEditNote.this, etTitle);
			needSave = false;
			super.doSuccess();
		}
	}

	/**
	 * Reads the first item as text on a background thread. It returns 0 on success, or a string
	 * resource id for a missing directory or missing items, which onPostExecute shows.
	 */
	class LoadText extends AsyncTask<Void, Void, Integer>
	{
		String content =null;
		String dir =null;
		public LoadText()
		{
		}
		@Override
		protected Integer doInBackground(Void... params) 
		{
			if (mNoteInfo.encrypt_flag ==0 ) dir = getNotePath();
			else dir = getTempPath();
			if (StrFun.StringIsNullOrEmpty(dir))
				
				return R.string.sdcard_not_found;

			if(mNoteInfo.items != null && mNoteInfo.items.size() > 0)
			{
				ItemInfo textItem = mNoteInfo.items.get(0);	
				textItem.file_path = new StringBuilder(dir).append(textItem.item_id).append(".").append(textItem.item_ext).toString();
				content = FileFun.readStrFromFile(textItem.file_path);
				content=StrFun.replace13To0And10ToBr(content);	
				return 0;
			}
			else
			{
				return R.string.not_found_items;
			}
		}
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			svContent.setVisibility(View.GONE);
			findViewById(R.id.loadingProgress).setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(Integer result) 
		{			
			super.onPostExecute(result);
			// A finishing activity is left alone, so no views are touched after the screen closes.
			if (TxtEditNote.this.isFinishing()) {
				return;
			}
			svContent.setVisibility(View.VISIBLE);
			findViewById(R.id.loadingProgress).setVisibility(View.GONE);
			if(result == 0)
			{													
				// watcherNoteChange is detached from the inner edit text while the file content is
				// set, so the load does not run afterTextChanged there.
				etContent.mEditText.removeTextChangedListener(watcherNoteChange);
				etContent.setText(content);
				etContent.mEditText.addTextChangedListener(watcherNoteChange);
				if (mShareIntent == null)
					mShareIntent = new Intent(Intent.ACTION_SEND);

				// The loaded text is offered to share targets both as EXTRA_TEXT and as
				// "sms_body".
				mShareIntent.putExtra(Intent.EXTRA_TEXT, content);
				mShareIntent.putExtra("sms_body", content);
				
				loadAttach(1, mNoteInfo.items.size() - 1, dir);		
			}
			else
			{
				setResult(result.intValue());
				finish();
				PubFun.ShowToast(ctx, result.intValue());
			}			
		}
	}
}
