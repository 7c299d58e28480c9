/*
 * Shows the notes shared with one contact, grouped under month headers, and opens the chosen note
 * for editing. setData fetches the list through SharePro and fills a NoteAdapter, inserting a
 * header before each new year-month, then restores the scroll position; onResume calls it every
 * time the fragment resumes. A click checks that the note's first item file exists on disk and
 * downloads the items if needed, logging in first. It then refreshes the note and either opens an
 * editor directly or, for encrypted notes, gets the master key through a login, asks for a
 * password and decrypts. The steps after a login or download find their note again through
 * mPosition.
 */
package com.nd.android.note.view.share;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.nd.android.common.DateTimeFun;
import com.nd.android.common.PubFun;
import com.nd.android.common.StrFun;
import com.nd.android.note.R;
import com.nd.android.note.business.LoginPro;
import com.nd.android.note.business.MainPro;
import com.nd.android.note.business.SharePro;
import com.nd.android.note.common.Const;
import com.nd.android.note.common.DownLoadItemsProgress;
import com.nd.android.note.common.GlobalVar;
import com.nd.android.note.common.PubFunction;
import com.nd.android.note.common.RequestCode;
import com.nd.android.note.entity.NoteInfo;
import com.nd.android.note.entity.PageInfo;
import com.nd.android.note.view.BaseDecryptProgress;
import com.nd.android.note.view.NoteAdapter;
import com.nd.rj.common.login.entity.UserInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class NoteShareFragment extends Fragment implements LoginPro.OnLoginProcessListener{
	private ListView lvNote;
	
	private ArrayList<Object> mNoteList;
	private long mContactID;
	/**
	 * Adapter position of the last clicked note; the login and download callbacks read the note
	 * back from this position.
	 */
	private int mPosition;
	/**
	 * Set when a download starts and cleared by setData; while it is set, onLoginFinished reloads
	 * the list first.
	 */
	private boolean downFlag;
	private View mView;
	private NoteAdapter mAdapter;
	/**
	 * First visible row recorded when scrolling stops, restored by setData after each reload.
	 */
	private int savePosition;
	
	/**
	 * The note being opened, kept for the password dialog and DecryptProgress.
	 */
	private NoteInfo mNoteInfo;
	/**
	 * Year-month key of the last header added by preAddItem.
	 */
	private Object monthDate;
	
	private TextView tvMonthTop;
	private View monthLy;

	private EditText etDecryptPsw;	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fragment_note_share, container, false);
		initView();
		return mView;
	}
	@Override
	public void onResume() {
		super.onResume();
		
		// Reloads using the contact id from the last setData call, which is 0 if none was made
		// yet.
		setData(mContactID);
	}
	/**
	 * 初始化视图
	 */
	private void initView() {
		lvNote = (ListView)mView.findViewById(R.id.lvNote);
		tvMonthTop=(TextView) mView.findViewById(R.id.monthText);
		monthLy=mView.findViewById(R.id.monthLy);
	}
	
	public void setData(long contact_id)
	{
		mContactID = contact_id;
		mNoteList = new ArrayList<Object>();
		// Sorts by modify_time in descending order, so each month's notes form one contiguous run.
		PageInfo pi = new PageInfo("modify_time", "desc", 0, 0);
		int iReturn = SharePro.GetNoteShareList(mNoteList, pi, mContactID);
		if (iReturn == 0){
			if (mAdapter == null) {
				mAdapter = new NoteAdapter(getActivity(),null);
			} else {
				mAdapter.clearItems();
				mAdapter.clearSelectedNote();
			}
			mAdapter.starEditable=false;
			Iterator<Object> it = mNoteList.iterator();
			if(it.hasNext())
			{
				lvNote.setVisibility(View.VISIBLE);
				monthLy.setVisibility(View.VISIBLE);
				// Clearing the last month ensures the first note always gets a header.
				monthDate=null;
				Object o = null;
				while (it.hasNext()) {
					o = it.next();
					preAddItem(o);
				}
				 lvNote.setAdapter(mAdapter);
				 lvNote.setSelection(savePosition);
				 lvNote.setOnItemClickListener(onItemClick);
			}
			else
			{
				lvNote.setVisibility(View.GONE);
				monthLy.setVisibility(View.GONE);
			}
			lvNote.setOnScrollListener(onListScroll);
			downFlag=false;
		}else{
			// On a non-zero return, only a toast is shown; the adapter and list views are left as
			// they were.
			PubFun.ShowToast(getActivity(), iReturn);
		}
	}

	private void preAddItem(Object o) {
		if (o instanceof NoteInfo) {
			// The first seven characters of a "yyyy-MM-dd..." timestamp give the year and month. A
			// header is added each time this differs from the previous note's month, so sorted
			// input yields exactly one header per month. Items that are not NoteInfo are added
			// without a header.
			String month = ((NoteInfo) o).modify_time.substring(0, 7);
			if (!month.equals(monthDate)) {
				mAdapter.addItem(DateTimeFun.getCnYearMonth(month));
				monthDate = month;
			}
		}
		mAdapter.addItem(o);
	}
	private AbsListView.OnScrollListener onListScroll=new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// A scroll state of 0 is SCROLL_STATE_IDLE, so the position is saved only once
			// scrolling stops.
			if(scrollState==0)
				savePosition=lvNote.getFirstVisiblePosition();
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// When the adapter reports no month for the top row, the floating month bar is hidden.
			String month = mAdapter.getMonth(firstVisibleItem);
			if (month != null) {
				tvMonthTop.setText(month);
				monthLy.setVisibility(View.VISIBLE);
			}
			else
			{
				monthLy.setVisibility(View.GONE);
			}
		}
	};
	
	//listview 点击
	private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Object object =  mAdapter.getItem(position);
			if (object instanceof NoteInfo){	
				mPosition = position;
				NoteInfo note = (NoteInfo)object;
				//检查note及目录文件是否存在
				boolean forceRedown = false;
				// A missing or empty item file forces a re-download, whatever need_download says.
				if (!checkNote(note)){
					note.need_download = Const.NEED_DOWNLOAD.NEED;
					forceRedown = true;
				}				
				if (note.need_download == Const.NEED_DOWNLOAD.NO_NEED){					
					editNote(note);
				}else{
					//下载笔记数据
					downNoteItems(note,forceRedown);
				}
			}
		}
		
	};
	//检查微创的文件是否存在
	private boolean checkNote(NoteInfo note){
		boolean flag = false;
		try{
			StringBuilder path = new StringBuilder();
			// The return code is ignored, and any exception leaves flag false, which also leads to
			// a download.
			PubFunction.getItemDocPath(note.user_id, note.first_item, note.file_ext,path);
			File file = new File(path.toString());	
			//文件存在并且文件不为空
			if (file.exists()&&file.length() != 0){
				flag = true;
			}
		}catch(Exception e){			
		}
		return flag;
	}
	
	/**
	 * 编辑笔记
	 * @param note
	 */
	private void editNote(NoteInfo note){
		int ireturn;
		//重新获取note,确保note状态是最新的
		ireturn = MainPro.GetNoteInfo(note);
		if (ireturn != 0){
			PubFun.ShowToast(getActivity(), ireturn);
			return;
		}else if (note.delete_state == Const.DELETE_STATE.DELETE){
			PubFun.ShowToast(getActivity(), R.string.note_delete);
			return;
		}		
		
		mNoteInfo = note;//传给下面的对话框用
		if (note.encrypt_flag == 0){
			switchToEdit(mNoteInfo,null);
		}else{	
			//如果没有主密码，需要走登录
			if (GlobalVar.getUserinfo().masterKey == null){
				doLogin(RequestCode.GET_MASTER_KEY_LOGIN);
			}else{
				initDecrypt(mNoteInfo);
			}
		}
	}
	
	/**
	 * 跳转到笔记编辑页
	 * @param note
	 * @param psw
	 */
	private void switchToEdit(NoteInfo note,String psw){
		Intent intent ;
		// Note types 1 and 3 open the rich editor; all other types open the text editor.
		switch(note.note_type){
		case 1:
		case 3:
			//条状布局编辑界面
			intent = new Intent(getActivity(), ShareRichEditNote.class);
			break;
		default:
			intent = new Intent(getActivity(), ShareTxtEditNote.class);	
			break;				
		}
		// CUR_PSW is sent only on the decryption path, where a password was entered.
		if (!TextUtils.isEmpty(psw)){
			intent.putExtra("CUR_PSW",psw);
		}
		intent.putExtra("NOTE", note);			
		intent.putExtra("USER_ID", note.user_id);
		startActivityForResult(intent,RequestCode.EDIT_NOTE);
	}
	
	/**
	 * 发起登录操作
	 * 
	 * @param RequestCode
	 *            :请求码
	 */
	private void doLogin(int RequestCode) {
		LoginPro.getInstance().loginForLastUser(getActivity(), RequestCode, this);
	}
	
	/**
	 * 初始化输入密码对话框
	 * @param note
	 */
	private void initDecrypt(NoteInfo note){		
		// Unencrypted notes get no dialog.
		if (note.encrypt_flag != 0){
			View dlgView = LayoutInflater.from(getActivity()).inflate(R.layout.decrypt_psw_dlg, null);
			etDecryptPsw = (EditText)dlgView.findViewById(R.id.etDecryptPsw);
			
			AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
			dlg.setView(dlgView);
			dlg.setTitle(PubFunction.getResourcesString(R.string.encrypt_psw_title));
			dlg.setPositiveButton(PubFunction.getResourcesString(R.string.ok), decryptConfirmListener);
			dlg.setNegativeButton(PubFunction.getResourcesString(R.string.cancel), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					
				}
			});
			dlg.show();
			PubFun.showSoftInput(getActivity(), etDecryptPsw);
		}	
	}
	
	/**
	 * 输入密码，解密确认操作
	 */
	private DialogInterface.OnClickListener decryptConfirmListener = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Reads the field set by the most recent initDecrypt, which is the dialog being
			// confirmed.
			String psw = etDecryptPsw.getText().toString();
			//如果输入的密码为空，提示输入不能为空
			if (StrFun.StringIsNullOrEmpty(psw)){
				PubFun.ShowToast(getActivity(), R.string.encrypt_psw_intput_no_blank);
			}else{
				// DecryptProgress holds the password and note; its doSuccess opens the editor with
				// them.
				DecryptProgress dp = new DecryptProgress(getActivity(), R.string.encrypt_decrypt_wating);
				dp.doInitData(psw, mNoteInfo);
				dp.Execute();
				
				
			}
		}
	};
	
	@Override
	public void onLoginFinished(int request, UserInfo userInfo) {
		// After a download, the list is rebuilt first, and the cases below read the item at
		// mPosition from the rebuilt adapter. If the login returned no user, nothing else happens.
		if (downFlag)
			setData(mContactID);
		switch(request){
		case RequestCode.DOWNLOAD_ITEMS_LOGIN:
			if (userInfo != null){
				NoteInfo note = (NoteInfo)mAdapter.getItem(mPosition);
				downNoteItems(note,false);
			}
			break;
		case RequestCode.GET_MASTER_KEY_LOGIN:
			if (userInfo != null)
			{
				//如果此时有主密码
				if (GlobalVar.getUserinfo().masterKey != null){
					initDecrypt((NoteInfo)mAdapter.getItem(mPosition));
				}else{
					PubFun.ShowToast(getActivity(), R.string.get_masterkey_error);
				}
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * 下载笔记数据,如需要
	 */
	private void downNoteItems(NoteInfo note,boolean forceRedown){
		
		// A download needs a login; after it, onLoginFinished with RequestCode.DOWNLOAD_ITEMS_LOGIN restarts the download.
		if (!LoginPro.isLogin()){
			doLogin(RequestCode.DOWNLOAD_ITEMS_LOGIN);
		}else{
			// Marks that a download started, so a later onLoginFinished reloads the list.
			downFlag = true;
			//下载笔记数据
			DownLoadItems downitems = new DownLoadItems(getActivity(), R.string.downing_items,null, note,forceRedown);
			downitems.execute();
		}
	}
	

	//-----下载笔记内容----
	private class DownLoadItems extends DownLoadItemsProgress{

		public DownLoadItems(Context context, int resId,
				String catalog_id, NoteInfo noteInfo, boolean forceRedown) {
			super(context, resId, catalog_id, noteInfo,forceRedown);
		}
		@Override
		public void doSuccess(){
			// Reads the note back by mPosition rather than using the note passed in, marks it as
			// downloaded, and sends it through editNote, which refreshes it from storage.
			Object object = mAdapter.getItem(mPosition);
			((NoteInfo)object).need_download = Const.NEED_DOWNLOAD.NO_NEED;
			editNote((NoteInfo)object);
		}

	}
	
	/**
	 * 解密进度条对话框
	 *
	 */
	private class DecryptProgress extends BaseDecryptProgress{

		public DecryptProgress(Context context, int resId) {
			super(context, resId);
		}
		@Override
		public void doSuccess(){	
			super.doSuccess();
			// note and psw are the values set by doInitData in decryptConfirmListener.
			switchToEdit(note,psw);		
		}		
		@Override
		public void doFail(int ireturn){	
			// Failure handling is left entirely to BaseDecryptProgress, so the editor is not
			// opened.
			super.doFail(ireturn);
		}
	}

}
