/*
 * Drives one screen for viewing, adding or editing a note: its title, star rating and a list of
 * attachments, switched between a read-only view state and an editable state. Subclasses fill in
 * the note-specific steps through the abstract hooks and through addAttach, finishWork and
 * switchEditState, while this class owns the shared state in mNoteInfo, mEditState and needSave.
 * Camera, gallery, drawing, rating and catalog screens are started for a result, and
 * onActivityResult routes each result by request code. Logins are started with a request code and
 * come back through onLoginFinished, which resumes the step that needed them. Item downloads run
 * in DownloadItemsProgress, and edit, delete, encrypt and move first wait on BackDownNoteTask's
 * version check when the user is logged in.
 */
package com.nd.android.note.view.edit;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.actionbarsherlock.ActionBarSherlock;
import com.nd.android.common.FileFun;
import com.nd.android.common.PubFun;
import com.nd.android.common.StrFun;
import com.nd.android.note.NoteApp;
import com.nd.android.note.R;
import com.nd.android.note.atomoperation.OperCatalogInfo;
import com.nd.android.note.atomoperation.OperItemInfo;
import com.nd.android.note.atomoperation.OperNoteInfo;
import com.nd.android.note.business.EncryptManager;
import com.nd.android.note.business.LoginPro;
import com.nd.android.note.business.MainPro;
import com.nd.android.note.business.SharePro;
import com.nd.android.note.common.AudioUtil;
import com.nd.android.note.common.Const;
import com.nd.android.note.common.FlurryHelper;
import com.nd.android.note.common.GlobalVar;
import com.nd.android.note.common.ProgressTask;
import com.nd.android.note.common.PubFunction;
import com.nd.android.note.common.RequestCode;
import com.nd.android.note.common.backtask.BackDownNoteTask;
import com.nd.android.note.common.backtask.BackTaskCommon;
import com.nd.android.note.common.backtask.SyncTask;
import com.nd.android.note.common.backtask.UploadNoteController;
import com.nd.android.note.common.doWithProgress;
import com.nd.android.note.communication.appHttpServer;
import com.nd.android.note.entity.CatalogInfo;
import com.nd.android.note.entity.ItemInfo;
import com.nd.android.note.entity.NoteInfo;
import com.nd.android.note.thirdlib.photoviewer.ImagesGallery;
import com.nd.android.note.view.BaseActivity;
import com.nd.android.note.view.BaseDecryptProgress;
import com.nd.android.note.view.Loading;
import com.nd.android.note.view.customwidget.NoteDialog;
import com.nd.android.note.view.share.ManageShareActivity;
import com.nd.android.note.view.share.NoteShareActionProvider;
import com.nd.rj.common.login.entity.UserInfo;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Base activity shared by the note editors; it implements the Sherlock menu callback and the login
 * callback so menu building and login results both come back here.
 */
public abstract class  BaseEditActivity extends BaseActivity implements ActionBarSherlock.OnCreateOptionsMenuListener,LoginPro.OnLoginProcessListener{
	/**
	 * Called by encryptConfirmListener only after both password fields match, with encryptPsw and
	 * mEncryptOption already set.
	 */
	protected abstract void EncryptStart();
	/**
	 * Called from setData after mNoteInfo and curPsw are read from the intent and before the
	 * adapter is attached to lvAttach.
	 */
	protected abstract void setNoteData();
	/**
	 * Called from DownloadItemsProgress.doSuccess, and only for notes whose encrypt_flag is 0.
	 */
	protected abstract void loadNoteAfterDownload();
	/**
	 * Called from DecryptProgress.doSuccess, after curPsw holds the password that worked.
	 */
	protected abstract void loadNoteAfterDecrypt();
	/**
	 * Called from onProgressUpdate on MSG_FIRST_COMPLETE, and only while the note is unencrypted.
	 */
	protected abstract void handleFirstDownComplete();
	/**
	 * Called from onProgressUpdate on MSG_ITEM_COMPLETE, and only while the note is unencrypted.
	 */
	protected abstract void handleItemDownComplete();
	/**
	 * Called by the share provider's target listener with option 1, just before the chosen share
	 * intent is started.
	 */
	protected abstract void sendNote(Intent send_intent,int option);
	
	protected TextView     btnFinish;   //保存
	protected LinearLayout llHead;      //标题
	protected EditText  etTitle;         //标题
	protected View      layoutRating;   //评级布局
	protected RatingBar rbRating;       //评级
	protected TextView     tvDate;         //编辑时间
	protected HorizontalScrollView svTool;  /* 工具栏 */
	protected View      bottom;         //附件栏        
	protected ImageButton   btnCamera;      //拍照
	protected ImageButton   btnDraw;        //画图
	protected ImageButton   btnImage;       //选择图片
	protected AudioRecorder      btnRecord;      //录音
	protected ListView      lvAttach;       //附件列表
	
	/**
	 * Fetched in initView; the recording notification is posted and cancelled under the id
	 * R.string.edit.
	 */
	private NotificationManager nm;        //通知
	/**
	 * While set, the next onActivityResult decides the screen's fate: a non-OK result finishes, an
	 * OK result enters esAdd and clears the flag.
	 */
	protected boolean quickFlag;   //快速新建时的标记
	/**
	 * Set true by title edits, rating changes, attachment deletion and starting a recording;
	 * setSavedData resets it according to the restored state.
	 */
	protected boolean needSave;   //是否需要保存
	/**
	 * Guards onFinish against running finishWork twice; only saveFailed clears it again.
	 */
	private boolean isSaving;      //是否在保存中
	/**
	 * Set before the camera is launched and kept across instance saves under "imageUri", so
	 * onActivityResult can still find the output file.
	 */
	protected Uri mImageUri;         //在选择/拍摄图片成功时缓存uri
	protected EditState mEditState; //现在的状态(查看/添加/修改)
	/**
	 * Saved as "forresult" and restored by initSaved; onActivityResult clears it.
	 */
	protected boolean forReturn;   //是否正在等待其他Activity返回
	protected NoteInfo mNoteInfo;          //笔记信息
	/**
	 * Result code handed to setResult by the catalog, rating and password paths.
	 */
	protected int mActivityResult;              //返回值
	protected AudioUtil mAudioUtil;          //录音帮助
	protected AttachAdapter mAdapter;     //附件适配器
	/**
	 * Minutes and seconds shown while recording, advanced once per timer tick.
	 */
	protected Time  recordTime;
	/**
	 * Started in onRecord.onStart with a 1000 ms period; cancelled when recording stops and in
	 * onDestroy.
	 */
	protected Timer recordingTimer;   //用来记录录音时间
	protected TextView tvRecording;      //正在录音
	/**
	 * Tells addAttach which kind of custom attachment just came back.
	 */
	protected CUST_TYPE custType; //区分自定义(录音，画图，照相)

	protected final int MAX_UNDO_STEP=10;   //最多记录10步操作
	protected Stack<String> undoCache; //回退Stack
	protected Stack<String> redoCache; //重做
	/**
	 * The title watcher adds needSave only while this is true and then sets it true again, so
	 * setting it false before a programmatic setText skips exactly one change.
	 */
	protected boolean fromUser;   //是否是手工改变文字
	protected EditText etCurPsw;        //原密码
	protected EditText etPswInput;      //新密码
	protected EditText etPswConfirm;    //确认密码
	private EditText etDecryptPsw;
	/**
	 * Comes from the CUR_PSW intent extra or the "psw" saved key, and is replaced by
	 * DecryptProgress on a successful decrypt.
	 */
	protected String curPsw;
	
	/**
	 * Holds the new password typed in the encrypt or change-password dialog.
	 */
	protected String  encryptPsw;
	/**
	 * 0 when no radio is checked, 1 for encrypt_normal, 2 for encrypt_strong.
	 */
	protected int  mEncryptOption;
	protected RadioGroup rgEncrypt;
	
	/**
	 * Kept so onDestroy can cancel a download still running.
	 */
	private DownloadItemsProgress mDownItemPrgress;
	
	/**
	 * Created in init; carries the recording timer's UI updates and the delayed background
	 * download.
	 */
	protected Handler mHandler;
	
	/**
	 * setState treats esView as read-only and both other values as editable.
	 */
	public enum EditState {
		/** 读取模式 所有控件不可用*/
		esView,     
		/** 新增模式 编辑控件可用*/
		esAdd,       
		/** 修改模式 编辑控件可用*/
		esEdit
	}
   
	/**
	 * Kind of custom attachment last produced.
	 */
	protected static enum CUST_TYPE{
		/**拍照*/
		Camera,      
		/**画图*/
		Draw,        
		/**录音*/
		Record
	}
	
	protected boolean loadFinish=false;
	/**
	 * True between the recorder's onStart and its onComplete or onFailed; onStop reads it to post
	 * the notification.
	 */
	private boolean isRecording=false;   //是否正在录音
	/**
	 * The indeterminate progress feature is requested before super.onCreate, since Android accepts
	 * window feature requests only before content is added.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		/* 显示进度条 */
		mSherlock.requestFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		mActionBar=mSherlock.getActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mSherlock.setProgressBarIndeterminateVisibility(false);
		
		super.onCreate(savedInstanceState);
		// With no saved user (id of zero or less), a user-switch login starts under request RequestCode.LOGIN,
		// and onLoginFinished copies the new user id into the note.
		if(LoginPro.GetLastUser(NoteApp.getAppContext()).user_id<=0){
			LoginPro.getInstance().loginForSwitchUser(ctx, RequestCode.LOGIN,this);
		}
	}
	
	/**
	 * init runs initView before setData because setData attaches the adapter to lvAttach; the
	 * database is opened first when no user is loaded, since setData reads the global user id.
	 */
	@Override
	/** 基类调用该方法初始化控件 */
	protected void init(){
		mHandler=new Handler();
		if (GlobalVar.getUserinfo()==null){
			MainPro.OpenDB(this);
		}
		initView();
		setData();
	}
	
	/** 恢复为初始状态 */
	@Override
	protected void initSaved(Bundle savedInstanceState) {
		super.initSaved(savedInstanceState);
		if(savedInstanceState!=null){
			this.forReturn=savedInstanceState.getBoolean("forresult");
		}
	}
	
	/** 根据状态恢复 */
	@Override
	protected void setSavedData(Bundle savedInstanceState) {
		super.setSavedData(savedInstanceState);
		if (savedInstanceState!=null){
			/* 恢复附件数据 */
			int attachCount=savedInstanceState.getInt("attachCount");
			mAdapter.clearItem();
			for(int i=0;i<attachCount;i++){
				ItemInfo iteminfo=(ItemInfo) savedInstanceState.getSerializable("attach"+i);
				mAdapter.addItem(iteminfo);
			}
			
			mAdapter.notifyDataSetChanged();
			/* 恢复Uri */
			String uriString=savedInstanceState.getString("imageUri");
			if (!TextUtils.isEmpty(uriString)){
				mImageUri=Uri.parse(uriString);
			}
			/* 恢复状态 */
			mEditState=Enum.valueOf(EditState.class, savedInstanceState.getString("state"));
			setState(mEditState);
			
			// A restored view never needs saving and a restored add always does; only an edit
			// keeps its saved flag.
			switch (mEditState) {
			case esView:
				needSave=false;
				break;
			case esAdd:
				needSave=true;
				break;
			case esEdit:
				needSave=savedInstanceState.getBoolean("needsave");
				break;
			}
			restoreFlag=false;
			if (savedInstanceState.containsKey("psw")){
				curPsw=savedInstanceState.getString("psw");
				
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		if(mAudioUtil!=null){
			mAudioUtil.stopRecord();
		}
		if (mDownItemPrgress!=null) {
			mDownItemPrgress.cancel(true);
		}
		if (recordingTimer!=null) {
			recordingTimer.cancel();
		}
		mAdapter.recycleBitmap();
		mHandler.removeCallbacks(backDownRunnable);
		super.onDestroy();
	}

	/** 初始化view */
	protected void initView(){
		llHead=(LinearLayout) findViewById(R.id.llHead);
		etTitle=(EditText) findViewById(R.id.etTitle);
		// Title text is two points above the user's chosen font size.
		etTitle.setTextSize(MainPro.GetFontSize()+2);
		layoutRating=findViewById(R.id.layoutRating);
		layoutRating.setOnTouchListener(onToSetRating);
		rbRating=(RatingBar) findViewById(R.id.rbRating);
		// The bar itself is never enabled; ratings change only through layoutRating's touch, which
		// opens SetRating.
		rbRating.setEnabled(false);
		tvDate=(TextView) findViewById(R.id.tvDate);
		svTool=(HorizontalScrollView) findViewById(R.id.svTool);
		bottom=findViewById(R.id.bottom);
		btnCamera=(ImageButton) findViewById(R.id.btnCamera);
		btnImage=(ImageButton) findViewById(R.id.btnImage);
		btnDraw=(ImageButton) findViewById(R.id.btnDraw);
		btnRecord=(AudioRecorder) findViewById(R.id.btnRecord);
		
		btnCamera.setOnClickListener(onCamera);
		btnDraw.setOnClickListener(onDraw);  
		btnImage.setOnClickListener(onImage);  
		mAudioUtil=AudioUtil.getInstance(ctx);
		btnRecord.setOnRecordListener(onRecord);

		btnFinish=(TextView) findViewById(R.id.btnFinish);
		btnFinish.setOnClickListener(onFinish);
		
		lvAttach=(ListView) findViewById(R.id.lvAttach);
		lvAttach.setOnItemClickListener(onViewAttach);
		lvAttach.setOnScrollListener(onAttachScroll);
		nm=(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (nm!=null){
			// Removes any recording notification left from an earlier run, using the same id
			// addNitification posts with.
			nm.cancel(R.string.edit);
		}
	}
	
	/** 设置view中的数据 */
	protected void setData(){
		mActivityResult=0;
		if(mAdapter == null){
			mAdapter=new AttachAdapter(this, onAttachOperator);
		}else{
			mAdapter.clearItem();
		}
		Intent intent=getIntent();
		// The NOTE extra is required; user_id is written into it at the end of this method.
		mNoteInfo=(NoteInfo) intent.getSerializableExtra("NOTE");
		if (intent.getExtras()!=null){
			if (intent.getExtras().containsKey("CUR_PSW")){
				curPsw=intent.getStringExtra("CUR_PSW");
			}
		}
		
		setNoteData();
			
		lvAttach.setAdapter(mAdapter);
		
		fromUser=true;
		
		// USER_ID in the intent wins; without it the current global user's id is used.
		mNoteInfo.user_id=intent.getLongExtra("USER_ID", GlobalVar.getUserinfo().user_id);
	}
	
	/**
	 * 载入笔记信息，不涉及下载
	 * 	加载后为只读
	 */
	protected void loadNoteInfo(){
		int iReturn;
		iReturn=MainPro.GetNoteInfo(mNoteInfo);
		if (iReturn!=0){
			PubFun.ShowToast(this,iReturn);
		}else{
			String title=StrFun.replace13To0(mNoteInfo.note_title);
			etTitle.setText(title);
			mActionBar.setTitle(title);
			rbRating.setRating(mNoteInfo.star_level);
			tvDate.setText(mNoteInfo.modify_time);
			setState(EditState.esView);
		}
	}
	
	/**
	 * 下载笔记
	 * @return 是否需要下载
	 */
	protected boolean downNote(){
		boolean forceRedown = false;
		// Any missing item file forces NEED and a forced re-download, whatever need_download said.
		if(!checkNote(mNoteInfo)){
			mNoteInfo.need_download=Const.NEED_DOWNLOAD.NEED;
			forceRedown = true;
		}
		if (mNoteInfo.need_download==Const.NEED_DOWNLOAD.NEED){
			/* 本地没有，下载内容 */
			neverBackDown=true;
			downNoteItems(mNoteInfo, forceRedown);	
		}else{
			return false;
		}
		return true;
	}

	/** 设置附件监听 */
	private AttachAdapter.OnAttachOperator onAttachOperator=new AttachAdapter.OnAttachOperator(){

		@Override
		public void onDelAttach(int viewID) {
			mAdapter.removeItem(viewID, true);
			needSave=true;
		}
	};
	
	/** 标题改变监听 */
	protected TextWatcher watcherTitleChange=new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {
			if(fromUser){
				needSave=true;
			}
			fromUser=true;
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	};
	
	/** down到指定目录 */
	protected String getNotePath(){
		StringBuilder sbPath=new StringBuilder();
		int iReturn=PubFunction.getNoteDocumentPath(MainPro.GetUserName(mNoteInfo.user_id), sbPath);
		if(iReturn==0){
			return sbPath.toString();
		}else{
			PubFun.ShowToast(this, iReturn);
			return null;
		}
	}
	
	/** down到cache目录 */
	protected String getTempPath(){
		StringBuilder sbPath=new StringBuilder();
		int iReturn=PubFunction.getTempPath(sbPath);
		if(iReturn==0){
			return sbPath.toString();
		}else{
			PubFun.ShowToast(this, iReturn);
			return null;
		}
	}
	
	/** 设置状态，如编辑，查看等 */
	protected void setState(EditState editState){
		if(editState == EditState.esView){
			swithToViewState();
		}else{
			swithToEditState();
		}
		mEditState=editState;
	}
	
	/** 切换为查看状态 */
	protected void swithToViewState(){
		llHead.setVisibility(View.GONE);
		etTitle.setFocusable(false);
		mAdapter.setEnabled(false);
		layoutRating.setEnabled(false);
		
		bottom.setVisibility(View.GONE);
		ViewGroup.LayoutParams lp=lvAttach.getLayoutParams();
		lp.height=ViewGroup.LayoutParams.FILL_PARENT;
		lp.width=ViewGroup.LayoutParams.FILL_PARENT;
		lvAttach.setLayoutParams(lp);
		mActionBar.show();
	}
	
	/** 切换为编辑状态 */
	protected void swithToEditState(){
		llHead.setVisibility(View.VISIBLE);
		etTitle.setFocusableInTouchMode(true);
		etTitle.setFocusable(true);
		mAdapter.setEnabled(true);
		layoutRating.setEnabled(true);
		
		bottom.setVisibility(View.VISIBLE);
		ViewGroup.LayoutParams lp=lvAttach.getLayoutParams();
		lp.height=ViewGroup.LayoutParams.WRAP_CONTENT;
		lp.width=ViewGroup.LayoutParams.FILL_PARENT;
		lvAttach.setLayoutParams(lp);
		lvAttach.setOnItemLongClickListener(null);
		etTitle.setSelection(etTitle.getText().length());
		mActionBar.hide();
	}

	/** 获取sdcard中笔记主目录 /.91note/ */
	protected int getNoteFolder(StringBuilder sbPath){
		String sdcardpath;
		int ireturn = R.string.sdcard_not_found;
		try{
			// The builder is emptied first, so on failure the caller never sees a stale path.
			sbPath.delete(0, sbPath.length());
			if(Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)){
				sdcardpath = Environment.getExternalStorageDirectory().getAbsolutePath();
				sbPath.append(sdcardpath).append(GlobalVar.separatorChar).append(".91note");
				sbPath.append(GlobalVar.separatorChar);
				ireturn = 0;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return ireturn;
	}
	
	/**
	 * 保存失败处理
	 */
	protected void saveFailed(){
		isSaving=false;
	}
	
	/** 完成操作 */
	protected void finishWork(){
	}
	 
	/**
	 * 载入附件
	 * @param basePath 基本路径，如果没有，自动取得基本路径
	 */
	protected void loadAttach(int from,int to,String basePath){
		if (StrFun.StringIsNullOrEmpty(basePath)){
			basePath=getNotePath();
		}
		// When no base path can be found the list is left as it was.
		if (!StrFun.StringIsNullOrEmpty(basePath)){
			for(int i=from;i<=to;i++){
				ItemInfo item=mNoteInfo.items.get(i);
				item.file_path=basePath+item.item_id+"."+item.item_ext;
				mAdapter.addItem(item);
			}
			mAdapter.notifyDataSetChanged();
		}
	}
	
	/** 是否退出确认 */
	protected boolean exitConfirm(){
		AlertDialog.Builder dlg=new AlertDialog.Builder(this);
		dlg.setIcon(android.R.drawable.ic_dialog_info);
		dlg.setTitle(R.string.confirm);
		dlg.setMessage(R.string.exit_confirm);
		dlg.setPositiveButton(R.string.exit_with_save, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				btnFinish.performClick();				
			}
		});

		dlg.setNegativeButton(R.string.exit_without_save, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (mAudioUtil!=null){
					mAudioUtil.stopRecord();
					isRecording=false;
				}
				finish();
			}
		});
		dlg.show();
		return false;
	}
	
	/**
	 * Returns the note with RESULT_OK and closes the screen, then queues an upload when logged in,
	 * online and the catalog syncs.
	 */
	protected void successBack(){
		InputMethodManager imm=(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(etTitle.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		Intent intent=getIntent();
		/*避免传输头内容*/
		mNoteInfo.head_content = null;
		mNoteInfo.first_item_file = null;
		intent.putExtra("NOTE", mNoteInfo);
		setResult(RESULT_OK,intent);
		finish();
		
		//如果登陆了自动同步 且同步属性打开 执行同步
		if(LoginPro.isLogin() && MainPro.GetCatalogSync(mNoteInfo.catalog_id) && PubFun.isOnline(this)){
			UploadNoteController.getInstance().addTask(mNoteInfo.note_id);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
		/* 快速新建：取消则退出，否则进入新增状态 */
		if (quickFlag){
			if (resultCode!=RESULT_OK){
				finish();
			}else{
				setState(EditState.esAdd);
				PubFun.toggleSoftInput(this, etTitle);
				quickFlag=false;
			}
		}
		forReturn=false;
		/* 如果返回结果不成功，则判断是否允许返回整个应用，如果不允许，则没有反应
		 *	，成功，正常返回处理 
		 */
		if (resultCode!=RESULT_OK){
			// A non-OK result leaves the app only when bAllowExitApplication is set; otherwise it
			// is ignored.
			if (bAllowExitApplication){
				finish();
				PubFun.setAppToHome(this);
			}  
		}else{
			switch (requestCode) {
			
			case RequestCode.SET_RATING:
				/* 评级 */
				float rating=data.getFloatExtra("RATING", 0);
				rbRating.setRating(rating);
				needSave=true;
				break;
			// The camera was told to write to mImageUri; when no file appears there, the thumbnail
			// in the "data" extra is saved as a quality-100 JPEG instead.
			case RequestCode.SELCET_CAMERA:
				/* 相机返回处理 */
				if (mImageUri!=null){
					/* 相机未写入指定文件时，从返回数据中保存 */
					File tempFile=new File(mImageUri.getPath());
					if(!tempFile.exists()){
						try {
							Bitmap bitmap=(Bitmap)data.getExtras().get("data");
							if (bitmap!=null){
								BufferedOutputStream bos=new BufferedOutputStream(new FileOutputStream(tempFile));
								bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
								bos.flush();
								bos.close();
								bitmap.recycle();
							}
						} catch (Exception e) {
							Log.e("com.nd.android.note", "custom camera save error");
						}
					}
					// The attachment is added only when the file exists after both attempts.
					if (tempFile.exists()){
						custType=CUST_TYPE.Camera;
						addAttach(mImageUri, requestCode);
					}
				}
				break;
			// The gallery returns the picked image's uri in the intent data.
			case RequestCode.SELCET_IMAGE:
				/* 图库返回处理 */
				if (data!=null){
					addAttach(data.getData(), requestCode);
				}
				break;
			// On success the moved note is returned and a sync starts when online and logged in; a
			// failure code is shown as a toast and the screen stays.
			case RequestCode.SELECT_CATALOG:
				if (resultCode==RESULT_OK){
					String id=data.getStringExtra("CATALOG_ID");
                    int iReturn=MainPro.SetNoteCatalogID(mNoteInfo, id);
                    if (iReturn==0){
                    	Intent intent=new Intent();
						intent.putExtra("NOTE", mNoteInfo);
						mActivityResult=RESULT_OK;
						setResult(mActivityResult,intent);
						finish();
						if (PubFun.isOnline(this) && LoginPro.isLogin()){
							SyncTask st=SyncTask.getInstance();
							st.doExecute();
						}
                    }else{
                    	PubFun.ShowToast(this, iReturn);
                    }
				}
				break;
			// Drawing and audio results carry the new file's uri in the intent data.
			case RequestCode.SELCET_DRAW:
				/* 画板返回处理 */
				custType=CUST_TYPE.Draw;
				addAttach(data.getData(), requestCode);
				break;
			case RequestCode.SELCET_AUDIO:
				custType=CUST_TYPE.Record;
				addAttach(data.getData(), requestCode);
				break;
			}
		}
	}
	
	/**
	 * Only while this is false does onResume schedule backDownRunnable; the code shown here only
	 * sets it true.
	 */
	protected boolean neverBackDown=true;
	/**
	 * Posted by onResume three seconds after resuming; onDestroy and startWatingDown remove it.
	 */
	private Runnable backDownRunnable=new Runnable() {
		@Override
		public void run() {
			startBackDown();
		}
	};
	
	@Override
	public void onLoginFinished(int request, UserInfo userinfo) {
		if(userinfo==null){
			// A cancelled login closes the editor only for the download request RequestCode.DOWNLOAD_ITEMS_LOGIN. Other
			// requests just do nothing.
			if(request==RequestCode.DOWNLOAD_ITEMS_LOGIN){
				finish();
			}
		}else{
			switch (request) {			
			case RequestCode.GET_MASTER_KEY_LOGIN:
				// Encryption continues only when the login brought back a master key.
				if (GlobalVar.getUserinfo().masterKey!=null){
					showSetPassWord();
				}else{
					PubFun.ShowToast(this, R.string.get_masterkey_error);
				}
				break;
			case RequestCode.GET_MASTER_KEY_LOGIN_DECRYPT:
				if (GlobalVar.getUserinfo().masterKey!=null){
					initDecrypt(mNoteInfo);
				}else{
					PubFun.ShowToast(this, R.string.get_masterkey_error);
				}
				break;
			case RequestCode.DOWNLOAD_ITEMS_LOGIN:
				downNote();
				break;
			case RequestCode.LOGIN:
				// The note takes the id of the user who just logged in.
				mNoteInfo.user_id=GlobalVar.getUserinfo().user_id;
				break;
			}
		}
	}
	/**
	 * 启动后台下载笔记。
	 */
	
	protected void startBackDown(){
		isBackDownloading=true;
		BackDownNoteTask bt=BackDownNoteTask.getInstance();
		bt.doExcute(mNoteInfo.note_id);
		bt=BackDownNoteTask.getInstance();
		bt.setOnTaskFinish(new BackDownNoteTask.onTaskFinish() {
			@Override
			public void onFinish(boolean sameVerion) {
				// Nothing happens when the screen is closing or the server version matches.
				if (isFinishing()||sameVerion){
					//不处理
				}else{
					NoteInfo newNote=new NoteInfo();
					OperNoteInfo.GetNoteInfo(mNoteInfo.note_id, newNote);
					// An encrypted note or a changed note type closes the screen with result
					// R.string.loading_wait; otherwise the new data is shown and needSave cleared.
					if(newNote.encrypt_flag!=0 || newNote.note_type!=mNoteInfo.note_type){
						//加密笔记或者笔记类型改变时退出
						setResult(R.string.loading_wait);
						finish();
					}else{
						//新笔记
						setData();
						needSave=false;
					}
				}
			}
		});
		
	}
	
	private boolean isBackDownloading=false;

	protected boolean isDownloading;

	private boolean mWindowClickable=true;

	protected int mOptionOperate;
	/**
	 * Used by the menu for logged-in, unedited notes so the chosen action runs on the latest
	 * version.
	 */
	protected void startWatingDown(){
		// A pending delayed start is cancelled and the download begins now, so it is never started
		// twice.
		if(!isBackDownloading){
			mHandler.removeCallbacks(backDownRunnable);
			startBackDown();
		}
		BackDownNoteTask bt=BackDownNoteTask.getInstance();
		// When startWaiting returns true the follow-up waits for the finish callback; otherwise it
		// runs at once with the task's sameVer.
		if(bt.startWaiting(ctx)){
			bt.setOnTaskFinish(new BackDownNoteTask.onTaskFinish() {
				
				@Override
				public void onFinish(boolean sameVerion) {
					doAfterWaitDown(sameVerion);
				}
			});
		}else{
			doAfterWaitDown(bt.sameVer);
		}
	}
	
	/**
	 * 等待下载完成后的操作。
	 * @param sameVersion 表明是否有新的版本，如果有新的版本就重新赋值。同时继续操作
	 */
	protected void doAfterWaitDown(boolean sameVersion) {
		
		if(sameVersion){
			/** 版本未变，直接执行操作 */
			switch (mOptionOperate) {
			case R.id.itemEdit:
				switchEditState();
				break;
			case R.id.itemDel:
				delNote();
				break;
			case R.id.itemEncrypt:
				showSetPassWord();
				break;
			case R.id.itemMove:
				selectCatalog();
				break;
			}
			
		}else{
			NoteInfo newNote=new NoteInfo();
			OperNoteInfo.GetNoteInfo(mNoteInfo.note_id, newNote);
			// When the new version is encrypted or changes type, edit, encrypt and move close the
			// screen with a string resource id as the result code.
			if(newNote.encrypt_flag!=0 || newNote.note_type!=mNoteInfo.note_type){
				/** 如果加密，或者笔记类型发生改变，重新进入该笔记 */
				switch (mOptionOperate) {
				case R.id.itemEdit:
					setResult(R.string.checking_note);
					finish();
					break;
				// Delete still runs on the fresh record, and RESULT_OK is set before the confirm
				// dialog is answered.
				case R.id.itemDel:
					mNoteInfo=newNote;
					delNote();
					setResult(RESULT_OK);
					break;
				case R.id.itemEncrypt:
					setResult(R.string.encrypt_note_content);
					finish();
					break;
				case R.id.itemMove:
					setResult(R.string.move);
					finish();
					break;
				}
			}else{
				// A newer plain version is reloaded first, so the action works on current data.
				setData();
				/** 此时进入新版本，无需重新进行笔记赋值 */
				switch (mOptionOperate) {
				case R.id.itemEdit:
					switchEditState();
					break;
				case R.id.itemDel:
					mNoteInfo=newNote;
					delNote();
					break;
				case R.id.itemEncrypt:
					showSetPassWord();
					break;
				case R.id.itemMove:
					selectCatalog();
					break;
				}
			}
			
		}
		
		
	}
	
	/**
	 * Shows the password dialog only for encrypted notes; the Cancel button finishes without a
	 * result, while backing out finishes with RESULT_OK.
	 */
	protected void initDecrypt(NoteInfo note){
		if(note.encrypt_flag!=0){
			View dlgView=LayoutInflater.from(new ContextThemeWrapper(this,R.style.Note_AlertDialog)).inflate(R.layout.decrypt_psw_dlg, null);
			etDecryptPsw=(EditText) dlgView.findViewById(R.id.etDecryptPsw);
			AlertDialog.Builder dlg=new AlertDialog.Builder(ctx);
			dlg.setView(dlgView);
			dlg.setTitle(PubFunction.getResourcesString(R.string.encrypt_psw_title));
			dlg.setPositiveButton(PubFunction.getResourcesString(R.string.ok), decryptConfirmListener);
			dlg.setNegativeButton(PubFunction.getResourcesString(R.string.cancel), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					/* 如果取消了，则返回finish */
					dialog.dismiss();
					finish();
				}
			});
			dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					setResult(RESULT_OK);
					finish();	
				}
			});
			dlg.show();
			PubFun.showSoftInput(this.ctx, etDecryptPsw);
		}
	}
	
	/** 解密确认 */
	protected DialogInterface.OnClickListener decryptConfirmListener=new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			String psw=etDecryptPsw.getText().toString();
			if(StrFun.StringIsNullOrEmpty(psw)){
				PubFun.ShowToast(ctx, R.string.encrypt_err_password);
				setResult(RESULT_OK);
				finish();
			}else{
				DecryptProgress dp=new DecryptProgress(ctx, R.string.encrypt_decrypt_wating);
				dp.doInitData(psw, mNoteInfo);
				dp.Execute();
			}
		}
	};
	
	@Override
	protected void onResume() {
		super.onResume();
		removiNitification();
		if(mEditState!=EditState.esAdd){
			/* 从其他地方进入本activity，应该支持操作 */
			Intent intent = getIntent();
		    // CHANGE_EDIT holds a menu item id; after it runs it is set back to 0 so the next
		    // resume does not repeat it.
		    int editMode=intent.getIntExtra("CHANGE_EDIT", 0);
		    if (editMode != 0){
				switch (editMode) {
				case R.id.itemEdit:
					switchEditState();
					break;
				case R.id.itemEncrypt:
					showSetPassWord();
					break;
				case R.id.itemMove:
					selectCatalog();
					break;
				}
				intent.putExtra("CHANGE_EDIT", 0);
		    }else if(LoginPro.isLogin() && mNoteInfo.edit_state==Const.EDIT_STATE.NORMAL && !neverBackDown){
				mHandler.postDelayed(backDownRunnable, 3*1000);
				neverBackDown=true;
			}
		}
		
		etTitle.removeTextChangedListener(watcherTitleChange);
		etTitle.addTextChangedListener(watcherTitleChange);
	}
	
	/* onstop的时候推送通知 */
	@Override
	protected void onStop(){
		super.onStop();
		/* 录音时切换应用，弹出通知进行显示 */
		if (isRecording && (TextUtils.isEmpty(MainPro.GetSoftPin()) || !GlobalVar.pinConfirm)){
			addNitification();
		}
	}
	
	/**
	 * Tapping the notification opens Loading as a launcher intent; it uses the id R.string.edit
	 * that the cancel calls use.
	 */
	private void addNitification(){
		Notification n=new Notification(R.drawable.icon, PubFunction.getResourcesString(R.string.recording), System.currentTimeMillis());
		Intent i=new Intent(Intent.ACTION_MAIN);
		i.addCategory(Intent.CATEGORY_LAUNCHER);
		i.setClass(ctx, Loading.class);
		i.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED|Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity(ctx,R.string.app_name, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		n.setLatestEventInfo(ctx,PubFunction.getResourcesString(R.string.app_name),PubFunction.getResourcesString(R.string.recording), contentIntent);
		nm.notify(R.string.edit, n);
	}
	/**
	 * The notification is removed only after the PIN has been confirmed.
	 */
	private void removiNitification(){
		if(GlobalVar.pinConfirm && nm!=null){
			nm.cancel(R.string.edit);
		}
	}
	
	/**
	 * Validation failures keep the dialog open by making it non-dismissable; success allows
	 * dismissal and starts encryption.
	 */
	private DialogInterface.OnClickListener encryptConfirmListener=new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			encryptPsw=etPswInput.getText().toString();
			if(TextUtils.isEmpty(encryptPsw)){
				PubFun.ShowToast(ctx, R.string.encrypt_psw_intput_no_blank);
				PubFunction.setDlgDismissable(dialog, false);
			}else if(!encryptPsw.equals(etPswConfirm.getText().toString())){
				PubFun.ShowToast(ctx, R.string.encrypt_psw_intpu_not_same);
				PubFunction.setDlgDismissable(dialog, false);
			}else{
				PubFunction.setDlgDismissable(dialog, true);
				mEncryptOption=0;
				switch (rgEncrypt.getCheckedRadioButtonId()) {
				case R.id.encrypt_strong:
					mEncryptOption=2;
					break;
				case R.id.encrypt_normal:
					mEncryptOption=1;
					break;
				}
				EncryptStart();
			}
		}
	};
	
	/**
	 * Only the current password is checked for blank; the new password just has to equal its
	 * confirmation.
	 */
	private DialogInterface.OnClickListener changePswConfirmListener=new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			encryptPsw=etPswInput.getText().toString();
			// This local curPsw holds the typed current password; the field of that name is left
			// unchanged here.
			String curPsw=etCurPsw.getText().toString();
			if (TextUtils.isEmpty(curPsw)){
				PubFun.ShowToast(ctx, R.string.encrypt_psw_intput_no_blank);
				PubFunction.setDlgDismissable(dialog, false);
			}else if(!encryptPsw.equals(etPswConfirm.getText().toString())){
				PubFun.ShowToast(ctx, R.string.encrypt_psw_intpu_not_same);
				PubFunction.setDlgDismissable(dialog, false);
			}else{
				PubFunction.setDlgDismissable(dialog, true);
				ChangePswProgress ep=new ChangePswProgress(ctx, R.string.encrypt_wating);
				ep.doInitData(curPsw,encryptPsw);
				ep.Execute();
			}
		}
	};
	
	/**
	 * Logs in as the last user; the result returns to onLoginFinished with this request code.
	 */
	protected void doLogin(int RequestCode){
		LoginPro.getInstance().loginForLastUser(ctx, RequestCode,this);      
	}
	
	/**
	 * Without a master key a login is started first; with one, a plain note gets the encrypt
	 * dialog and an encrypted note the change-password dialog.
	 */
	private void showSetPassWord(){
		// Encryption needs a logged-in user. Without a master key it logs in first (request RequestCode.GET_MASTER_KEY_LOGIN),
		// and the login callback comes back here.
		if(GlobalVar.getUserinfo().user_id<=0){
			PubFun.ShowToast(ctx, R.string.no_login_can_not_encrypt);
		}else{
			if (GlobalVar.getUserinfo().masterKey==null){
				doLogin(RequestCode.GET_MASTER_KEY_LOGIN);
			}else{
				if(mNoteInfo.encrypt_flag==0){
					showEncryptOption();
				}else{
					showChangePsw();
				}
			}
		}
	}
	
	/** 显示设置加密 */
	private void showEncryptOption(){
		View dlgView=createDlg(R.layout.encrypt_dialog,encryptConfirmListener);
		rgEncrypt=(RadioGroup) dlgView.findViewById(R.id.encrypt_ex_option);
		etPswInput=(EditText) dlgView.findViewById(R.id.etEncryptPsw);
		etPswConfirm=(EditText) dlgView.findViewById(R.id.etEncryptPswConfirm);
	}
	
	/** 显示修改密码 */
	private void showChangePsw(){
		View dlgView=createDlg(R.layout.encrypt_change_psw_dialog,changePswConfirmListener);
		etCurPsw=(EditText) dlgView.findViewById(R.id.etEncryptPswCur);
		etPswInput=(EditText) dlgView.findViewById(R.id.etEncryptPsw);
		etPswConfirm=(EditText) dlgView.findViewById(R.id.etEncryptPswConfirm);
	}
	
	/**
	 * Builds and shows a themed dialog; Cancel and back both make it dismissable again, undoing
	 * any hold from a failed check.
	 */
	private View createDlg(int layout,DialogInterface.OnClickListener okListener){
		View dlgView=LayoutInflater.from(new ContextThemeWrapper(this, R.style.Note_AlertDialog)).inflate(layout, null);
		AlertDialog.Builder dlg=new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Note_AlertDialog));
		dlg.setView(dlgView);
		dlg.setTitle(PubFunction.getResourcesString(R.string.encrypt_note_content));
		dlg.setPositiveButton(PubFunction.getResourcesString(R.string.ok), okListener);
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
		return dlgView;
	}

	protected NoteShareActionProvider mShareActionProvider;
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return mSherlock.dispatchCreateOptionsMenu(menu);
	}
	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		mSherlock.getMenuInflater().inflate(R.menu.note_menu, menu);
		boolean isValid=true;
		if(mEditState==EditState.esAdd){
			isValid=false;
		}else if(mEditState==EditState.esView){
			menu.findItem(R.id.itemEdit).setVisible(true).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			menu.findItem(R.id.itemSend).setVisible(true).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			/* 发送 */
			mShareActionProvider=(NoteShareActionProvider)menu.findItem(R.id.itemSend).getActionProvider();
			mShareActionProvider.setShareHistoryFileName(null);
			mShareActionProvider.setShareIntent(createShareIntent());
			mShareActionProvider.setOnShareTargetSelectedListener(new NoteShareActionProvider.OnShareTargetSelectedListener() {
				
				@Override
				public boolean onShareTargetSelected(NoteShareActionProvider source, Intent intent) {
					if (!mWindowClickable) {
						PubFun.ShowToast(ctx, R.string.downloading_note_waiting_hint);
					}else{
						sendNote(intent, 1);
						startActivity(intent);
					}
					return true;
				}
			});
			menu.findItem(R.id.itemEncrypt).setVisible(true).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			menu.findItem(R.id.itemDel).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			menu.findItem(R.id.itemInfo).setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			menu.findItem(R.id.itemMove).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			// For an encrypted note the encrypt item is relabelled to change password.
			if(mNoteInfo.encrypt_flag!=0){
				menu.findItem(R.id.itemEncrypt).setTitle(R.string.encrypt_change_psw);
			}
		}else if(mEditState==EditState.esEdit){
			/* 切换状态的时候会显示menu */
			menu.findItem(R.id.itemEdit).setVisible(false);
			menu.findItem(R.id.itemSend).setVisible(false);
			menu.findItem(R.id.itemEncrypt).setVisible(false);
			menu.findItem(R.id.itemDel).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			menu.findItem(R.id.itemMove).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		}
		return isValid;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return mSherlock.dispatchOptionsItemSelected(item);
	}
	
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		boolean back=true;
		
		if (!mWindowClickable&&item.getItemId()!=android.R.id.home) {
			PubFun.ShowToast(ctx, R.string.downloading_note_waiting_hint);
			back=false;
		}else{
			switch (item.getItemId()) {
			case R.id.itemEdit:
				FlurryHelper.onEvent("笔记——编辑");
				
				// Logged-in, unedited notes wait for the background version check; local edits or
				// no login act at once.
				if(LoginPro.isLogin() && mNoteInfo.edit_state==Const.EDIT_STATE.NORMAL){
					mOptionOperate=R.id.itemEdit;
					startWatingDown();
				}else{
					switchEditState();
				}
				break;

			case R.id.itemDel:
				if(LoginPro.isLogin() && mNoteInfo.edit_state==Const.EDIT_STATE.NORMAL){
					mOptionOperate=R.id.itemDel;
					startWatingDown();
				}else{
					delNote();
				}
				break;
				
			case R.id.itemEncrypt:
				FlurryHelper.onEvent("笔记——加密");
				if(LoginPro.isLogin() && mNoteInfo.edit_state==Const.EDIT_STATE.NORMAL){
					mOptionOperate=R.id.itemEncrypt;
					startWatingDown();
				}else{
					showSetPassWord();
				}
				break;
			case R.id.itemMove:
				FlurryHelper.onEvent("笔记——移动");
				if(LoginPro.isLogin() && mNoteInfo.edit_state==Const.EDIT_STATE.NORMAL){
					mOptionOperate=R.id.itemMove;
					startWatingDown();
				}else{
					selectCatalog();
				}
				break;
			case R.id.itemInfo:
				FlurryHelper.onEvent("笔记——笔记信息");
				showNoteInfo(true);
				break;
			}
			
			back=super.onOptionsItemSelected(item);
			
		}
		
		return back;
	}
	
	/**
	 * 获取到媒体文件
	 */
	protected File getMediaFile(Uri mediaUri){
		final File mediaFile = new File(mediaUri.getPath());
		if (!mediaFile.exists()) {
			String[] filePathColumn = { MediaStore.Images.Media.DATA };
			Cursor cursor=getContentResolver().query(mediaUri, filePathColumn, null, null, null);
			try {
				cursor.moveToFirst();
				String filePath = PubFun.getCursorStringByName(cursor, filePathColumn[0]);
				return new File(filePath);
			} finally {
				PubFun.CloseCursor(cursor);
			}
		} else {
			return mediaFile;
		}
		
   	}
	
	/**
	 * Hook for leaving view state, run by the menu, by CHANGE_EDIT and after a version check.
	 */
	protected void switchEditState(){
		
	}
	
	/**
	 * 选择笔记目录
	 */
	private void selectCatalog(){
		Intent intent=new Intent(ctx,SelectCatalog.class);
		intent.putExtra("CATALOG_ID", mNoteInfo.catalog_id);
		startActivityForResult(intent, RequestCode.SELECT_CATALOG);
	}

	/**
	 * 删除笔记
	 */
	
	private void delNote() {
		AlertDialog.Builder dlg=new AlertDialog.Builder(this);
		dlg.setTitle(R.string.confirm_del);
		dlg.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				int iReturn=MainPro.DeleteNote(mNoteInfo);
				if (iReturn==0){
					FlurryHelper.onEvent("笔记——删除");
					mNoteInfo.delete_state=Const.DELETE_STATE.DELETE;
					Intent intent=getIntent();
					intent.putExtra("NOTE", mNoteInfo);
					setResult(RESULT_OK,intent);
					finish();
					if(PubFun.isOnline(BaseEditActivity.this) && LoginPro.isLogin()){
						UploadNoteController.getInstance().addTask(mNoteInfo.note_id);
					}
				}else{
					PubFun.ShowToast(ctx, iReturn);
				}
			}
		});
		
		dlg.setNegativeButton(R.string.cancel, null);
		dlg.show();
	}
	
    /**
     * 创建share
     */
	protected Intent mShareIntent;
	private Intent createShareIntent(){
		mShareIntent=new Intent(Intent.ACTION_SEND);
		
		//发送带附件的邮件，以主题明细表明笔记内容
		SimpleDateFormat now=new SimpleDateFormat("yyyy年MM月dd日");
		mShareIntent.putExtra(Intent.EXTRA_SUBJECT, etTitle.getText()+ PubFunction.getResourcesString(R.string.note_send_mail_sub) +now.format(new Date()));
		/* 统一以图片类型分享 */
		mShareIntent.setType("image/*"); 
		
		return mShareIntent;
	}
	
	/**
	 * type is used as an index into mNoteInfo.items, so 0 picks the first item.
	 */
	protected void sendNote(Intent intent, String Content, int type) {
		// Targets other than SetShareActivity get the text and possibly a file stream;
		// SetShareActivity gets only the bundle and sms_body.
		if(!intent.getComponent().getShortClassName().endsWith("SetShareActivity")){
			// The item is attached when type is not 0 or there is no text: type 0 with text "abc"
			// sends text only.
			if(type!=0 || TextUtils.isEmpty(Content)){
				ItemInfo attachItem=mNoteInfo.items.get(type);
				String dirppath;
				// Encrypted notes take their file from the temp path, others from the note path.
				if(mNoteInfo.encrypt_flag==0){
					dirppath=getNotePath();
				}else{
					dirppath=getTempPath();
				}
				attachItem.file_path=dirppath+attachItem.item_id+"."+attachItem.item_ext;
				//图片附件作为流附加
				if(attachItem.item_type==53  && !attachItem.item_ext.toLowerCase().equals(Const.FILE_EXT.TXT)){
					Uri mUri=Uri.parse("file://"+attachItem.file_path);
					intent.putExtra(Intent.EXTRA_STREAM, mUri);
				}
			}
			intent.putExtra(Intent.EXTRA_TEXT, Content);
		}
		Bundle b = new Bundle();
        // CATALOG_ID carries the note id, with IS_CATALOG false and FROM_NOTE true.
        b.putString("CATALOG_ID", mNoteInfo.note_id);
        b.putBoolean("IS_CATALOG", false);
        b.putBoolean("FROM_NOTE", true);
        intent.putExtras(b);
		intent.putExtra("sms_body", Content);
		mActivityResult=RESULT_OK;
	}

	/**
	 * On touch down SetRating opens anchored under the title: x is the list's parent left plus the
	 * list's left, y is the title's parent top plus its top and height.
	 */
	protected View.OnTouchListener onToSetRating=new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if(event.getAction()==MotionEvent.ACTION_DOWN){
				//跳转到设置评级的地方
				int x=((ViewGroup)lvAttach.getParent()).getLeft();
				x=x+lvAttach.getLeft();
				int y=((ViewGroup)etTitle.getParent()).getTop();
				y=etTitle.getTop()+y+etTitle.getMeasuredHeight();
				Intent intent=new Intent(ctx,SetRating.class);
				intent.putExtra("x", x);
				intent.putExtra("y", y);
				intent.putExtra("w", ((ViewGroup)lvAttach.getParent()).getMeasuredWidth());
				intent.putExtra("RATING",  rbRating.getRating());
				startActivityForResult(intent, RequestCode.SET_RATING);
			}
			// Every touch is consumed, so the rating layout never passes events on.
			return true;
		}
	};
	
	/**
	 * The photo goes to the temp directory under a new GUID with the JPG extension; a path failure
	 * shows a toast and the camera is not started.
	 */
	private View.OnClickListener onCamera=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			StringBuilder sbPath=new StringBuilder();
			int iReturn=PubFunction.getTempPath(sbPath);
			if (iReturn==0) {
				sbPath.append(PubFun.GetGUID()).append(".").append(Const.FILE_EXT.JPG);
				File tempFile=new File(sbPath.toString());
				mImageUri=Uri.fromFile(tempFile);
				Intent intent=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT,mImageUri);
				intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
				forReturn=true;
				startActivityForResult(intent, RequestCode.SELCET_CAMERA);
			}else{
				PubFun.ShowToast(ctx, iReturn);
			}
		}
	};
	
	private View.OnClickListener onImage=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Picks from external image media; the result comes back as SELCET_IMAGE.
			Intent intent = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			/* 只选择图片 */
			intent.setType("image/*");
			forReturn=true;
			startActivityForResult(intent, RequestCode.SELCET_IMAGE);
		}
	};
	
	private View.OnClickListener onDraw=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			  // The drawing screen returns its file uri as SELCET_DRAW.
			  Intent intent=new Intent(ctx,CustomDraw.class);
			  forReturn=true;
			  startActivityForResult(intent, RequestCode.SELCET_DRAW);
			  
		}
	};
	
	/**
	 * Starting a recording swaps the button for a running time label; completion or failure brings
	 * the button back.
	 */
	private AudioRecorder.OnRecordListener onRecord=new AudioRecorder.OnRecordListener() {
		@Override
		public void onStart() {
			btnRecord.setVisibility(View.GONE);
			tvRecording=(TextView) findViewById(R.id.tvRecordTime);
			tvRecording.setVisibility(View.VISIBLE);
			tvRecording.setOnClickListener(onStopRecord);
			svTool.setSmoothScrollingEnabled(true);
			svTool.smoothScrollTo(0, 0);
			needSave=true;
			recordTime=new Time();
			custType=CUST_TYPE.Record;
			recordingTimer=new Timer();
			// TimerTask runs off the UI thread, so each tick is posted through mHandler before
			// touching the label.
			recordingTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							recordTime.sec++;
							// Seconds roll into minutes at 60, so 59 seconds then one more tick
							// shows 01:00.
							if (recordTime.sec>=60){
								recordTime.sec=0;
								recordTime.min++;
							}
							// Below 100 minutes the time reads like "05:07"; from 100 it widens to
							// three digits, "100:00".
							if (recordTime.min<100) {
								tvRecording.setText(String.format("%1$02d:%2$02d", recordTime.min,recordTime.sec));
							} else {
								tvRecording.setText(String.format("%1$03d:%2$02d", recordTime.min,recordTime.sec));
							}
						}
					});
				}
			}, 0, 1000);
			isRecording=true;
		}
		@Override
		public void onComplete(String filePath) {
			Uri uri=Uri.fromFile(new File(filePath));
			// The finished file becomes an attachment through the same addAttach hook as the
			// SELCET_AUDIO result.
			addAttach(uri, RequestCode.SELCET_AUDIO);
			isRecording=false;
			btnRecord.setVisibility(View.VISIBLE);
		}
		@Override
		public void onFailed() {
			isRecording=false;
			btnRecord.setVisibility(View.VISIBLE);
		}
		
	};
	 
	/**
	 * Clicks the record button again, hides the time label and stops the tick timer.
	 */
	private View.OnClickListener onStopRecord=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			btnRecord.performClick();
			tvRecording.setVisibility(View.GONE);
			recordingTimer.cancel();
		}
	};
	
	private View.OnClickListener onFinish=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// While a save is running later clicks do nothing.
			if(!isSaving){
				isSaving=true;
				if (mAudioUtil!=null && mAudioUtil.isRecording()){
					// A recording started here is stopped through the label so its timer and views
					// reset too; otherwise the recorder is stopped directly.
					if (isRecording){
						tvRecording.performClick();
					} else {
						mAudioUtil.stopRecord();
					}
				}
				finishWork();
			}
		}
	};

	
	/**
	 * 查看附件，部分类型可以在内置软件中查看
	 */
	private AdapterView.OnItemClickListener onViewAttach=new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
			ItemInfo itemInfo=(ItemInfo) mAdapter.getItem(position);
			File attach =new File(itemInfo.file_path);
			Uri uri=Uri.fromFile(attach);

			String type=MimeTypeMap.getSingleton().getMimeTypeFromExtension(FileFun.getFileExt(attach));
			if(StrFun.StringIsNullOrEmpty(type)){
				switch (itemInfo.item_type) {
				case 53:
					type="image/*";
					break;
				case 56:
					type="audio/*";
					break;
				default:
					type="*/*";
					break;
				}
				
			}
			/* 如果是图片，进入图库 */
			if(type.startsWith("image/")){
				Intent intent=new Intent(BaseEditActivity.this,ImagesGallery.class);
				intent.putExtra("CUR_POSITION", itemInfo.file_path);
				intent.putExtra("ITEM_LIST", mAdapter.getData());
				startActivity(intent);
			}else{
				try {
					Intent intent=new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(uri, type);
					startActivity(intent);
					// forReturn is set only when a viewer was found; with none a toast is shown
					// instead.
					forReturn=true;
				} catch (ActivityNotFoundException e) {
					PubFun.ShowToast(ctx, R.string.app_not_setup);
				}
			}
		}
	};
	
	/**
	 * 增加附件
	 * @param uri 附件的uri
	 * @param requestCode 请求码
	 */
	protected void addAttach(Uri uri,int requestCode) {
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		/* 保存附件 */
		outState.putInt("attachCount", mAdapter.getCount());
		for(int i=0;i<mAdapter.getCount();i++){
			outState.putSerializable("attach"+i, (ItemInfo)mAdapter.getItem(i));
		}
		if (mImageUri!=null){
			outState.putString("imageUri", mImageUri.toString());
		}
		if(mEditState!=null){
			outState.putString("state",mEditState.name());
		}
		outState.putBoolean("forresult", forReturn);
		outState.putBoolean("needsave",needSave);
		outState.putString("psw", curPsw);
	}
	
	/**
	 * Releases bitmaps outside a window of three rows on each side of the visible rows: first 10
	 * with 5 visible keeps 7 to 18.
	 */
	private AbsListView.OnScrollListener onAttachScroll=new AbsListView.OnScrollListener() {
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			if(mAdapter!=null){
				mAdapter.releaseBitmap(firstVisibleItem-3, firstVisibleItem+visibleItemCount+3);
			}
		}
	};
	
	/** 笔记信息对话框 */
	public void showNoteInfo(boolean editable) {
		final NoteDialog infoDialog = new NoteDialog(this, 280, 420,
				R.layout.popup_note_info,R.style.NoteDialog);
		ImageButton btnClose=(ImageButton)infoDialog.findViewById(R.id.btnClose);
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				infoDialog.dismiss();
			}
		});
		
		// 标题
		TextView tvTitle = (TextView) infoDialog.findViewById(R.id.tvTitle);
		tvTitle.setText(mNoteInfo.note_title);
		// 评级
		RatingBar noteRating=(RatingBar)infoDialog.findViewById(R.id.rbRating);
		noteRating.setRating(mNoteInfo.star_level);
		if (editable) {
			noteRating.setEnabled(true);
			noteRating.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
				@Override
				public void onRatingChanged(RatingBar ratingBar, float rating,boolean fromUser) {
					// The float rating is truncated to an int, so 3.5 stars is stored as 3.
					mNoteInfo.star_level=(int) rating;
					int iReturn = MainPro.SetNoteStarLevel(mNoteInfo); 
					if (iReturn==0){
						mActivityResult=RESULT_OK;
						setResult(mActivityResult);
						rbRating.setRating(rating);
					}else{
						PubFun.ShowToast(BaseEditActivity.this, iReturn);
					}
						
				}
			});
		}else{
			noteRating.setEnabled(false);
		}
		
		// 目录
		TextView tvCatalogName = (TextView) infoDialog.findViewById(R.id.tvCatalogName);
		// One fixed catalog id shows the default catalog string; others are looked up, and a
		// missing catalog shows no_relate_info.
		if (mNoteInfo.catalog_id.equals("00000000-0000-0000-0000-000000000000")){
			 tvCatalogName.setText(PubFunction.getResourcesString(R.string.pc_default_catalog));
		}else{
			CatalogInfo catalog=OperCatalogInfo.GetCatalogInfo(mNoteInfo.catalog_id);
			if (catalog!=null){
				tvCatalogName.setText(catalog.catalog_name);
			}else{
				tvCatalogName.setText(R.string.no_relate_info);
			}
		}
		// 新建时间
		TextView tvCreateTime = (TextView) infoDialog.findViewById(R.id.tvCreateTime);
		tvCreateTime.setText(mNoteInfo.create_time);
		// 修改时间
		TextView tvModifyTime = (TextView) infoDialog.findViewById(R.id.tvModifyTime);
		tvModifyTime.setText(mNoteInfo.modify_time);
		// 来源
		if(!TextUtils.isEmpty(mNoteInfo.note_src)){
			TextView tvSrc = (TextView) infoDialog.findViewById(R.id.tvSrc);
			tvSrc.setText(mNoteInfo.note_src);
		}else{
			infoDialog.findViewById(R.id.llSrc).setVisibility(View.GONE);
			infoDialog.findViewById(R.id.dividerSrc).setVisibility(View.GONE);
		}
		
		// 修改分享
		LinearLayout tvEditShare = (LinearLayout) infoDialog.findViewById(R.id.tvEditShare);
		// The share-edit row opens ManageShareActivity only for shared notes; otherwise it and its
		// divider are hidden.
		if(SharePro.IsCatalogShare(mNoteInfo.note_id)){
			tvEditShare.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					infoDialog.dismiss();
					Intent intent=new Intent(BaseEditActivity.this,ManageShareActivity.class);
					intent.putExtra("CATALOG_ID", mNoteInfo.note_id);
					intent.putExtra("IS_CATALOG", false);
					startActivity(intent);
				}
			});
		}else{
			tvEditShare.setVisibility(View.GONE);
			infoDialog.findViewById(R.id.dividerEditShare).setVisibility(View.GONE);
		}
		
		infoDialog.show();
	}
	
	/** 下载笔记附件，未登录时先登录 */
	protected void downNoteItems(NoteInfo noteInfo, boolean forceRedown){
		if (!LoginPro.isLogin()){
			doLogin(RequestCode.DOWNLOAD_ITEMS_LOGIN);
		}else{
			mDownItemPrgress=new DownloadItemsProgress(this, forceRedown);
			// Without a login the download waits for request RequestCode.DOWNLOAD_ITEMS_LOGIN; onLoginFinished then calls
			// downNote again.
			mDownItemPrgress.execute(new Void[0]);
		}
	}
	
	/**
	 * Downloads the first item, then the rest of the note's items, reporting each through progress
	 * messages.
	 */
	protected class DownloadItemsProgress extends ProgressTask{
		
		private static final int MSG_FIRST_COMPLETE=1001;
		private static final int MSG_ITEM_COMPLETE=1002;
		private static final int MSG_ITEM_CONFLICT=1003;

		StringBuilder mErrorMsg;
		boolean forceDown = false;
		public DownloadItemsProgress(Context context,boolean forceDown) {
			super(context);
			this.forceDown = forceDown;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			isDownloading = true;
			mWindowClickable=false;
			mSherlock.setProgress(Window.PROGRESS_END);
			mSherlock.setProgressBarIndeterminateVisibility(true);
		}
		
		@Override
		protected Integer doInBackground(Void... params) {
			int ireturn = 0;
			ArrayList<ItemInfo> needDownItemList=new ArrayList<ItemInfo>();
			synchronized (BackTaskCommon.SyncLock) {
				mErrorMsg = new StringBuilder();
				//判断下载第一个附件项，改项是用来获取内容摘要的，同时如果第一个不是最近修改的
				//表示冲突
				ItemInfo firstItem = OperItemInfo.GetItemInfo(mNoteInfo.first_item);
				// The first item is fetched first unless a local copy exists with EDITED state; a
				// failure there ends the task with that code.
				if(firstItem == null || firstItem.edit_state!=Const.EDIT_STATE.EDITED){
					ireturn=appHttpServer.getInstance().DownItemFile(mNoteInfo.user_id, mNoteInfo.user_id, mNoteInfo.first_item, mNoteInfo.file_ext, this,mErrorMsg);
					if(ireturn != 0){
						return ireturn;
					}
				}
				publishProgress(MSG_FIRST_COMPLETE);
				ireturn = MainPro.DownLoadNoteFull(mNoteInfo.note_id,this,forceDown, needDownItemList, mErrorMsg);
				// A return of 230 from DownLoadNoteFull is treated as success.
				if(ireturn == 230){
					ireturn = 0;
				}
				for (ItemInfo it : needDownItemList) {
					// Stops quietly with 0 when the screen is closing.
					if (isFinishing()) {
						return 0;
					}
					// The first item in the list is skipped, unless the local copy was edited;
					// then a conflict is reported and the server copy is fetched.
					if (it.item_id.equals(mNoteInfo.first_item)) {
						//判断冲突
						if (firstItem!=null&&firstItem.edit_state==Const.EDIT_STATE.EDITED){
							publishProgress(MSG_ITEM_CONFLICT);
						}else{
							continue;
						}
					}
					
					ireturn=appHttpServer.getInstance().DownItemFile(mNoteInfo.user_id, it,this,mErrorMsg);
					
					if (it.item_id.equals(mNoteInfo.first_item)) {
						publishProgress(MSG_FIRST_COMPLETE);    //获取到总附件数据后，再创建附件
					}else{
						publishProgress(MSG_ITEM_COMPLETE);				//下载好任务后生成一个附件
					}
				}
				// Returns the code from the last item downloaded, or the full-download code when
				// the list is empty.
				return ireturn;
			}
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// When the screen is closing, super is skipped, so neither doSuccess nor doFail runs.
			if(!isFinishing()){
				mSherlock.setProgressBarIndeterminateVisibility(false);
				mWindowClickable=true;
				isDownloading = false;
				super.onPostExecute(result);
			}
		}
		
		@Override
		protected void doSuccess() {
			// Encrypted notes need the master key (login request RequestCode.GET_MASTER_KEY_LOGIN_DECRYPT otherwise) and a password
			// before they are shown.
			if (mNoteInfo.encrypt_flag==0){
				loadNoteAfterDownload();
			}else{
				if (GlobalVar.getUserinfo().masterKey==null){
					doLogin(RequestCode.GET_MASTER_KEY_LOGIN_DECRYPT);
				}else{
					loadNoteInfo();
					initDecrypt(mNoteInfo);
				}
			}
		}
		
		@Override
		protected void doFail(int result) {
			super.doFail(result);
			BaseEditActivity.this.finish();
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			if (mNoteInfo.encrypt_flag==0){
				if (values[0]==MSG_FIRST_COMPLETE) {
					handleFirstDownComplete();
				}else if (values[0]==MSG_ITEM_COMPLETE) {
					handleItemDownComplete();
				}
			}
			if (values[0]==MSG_ITEM_CONFLICT) {            //提示处理冲突
				PubFun.ShowToast(mContext, R.string.conflict_hint);
			}
		}
	}
	
	/**
	 * Decrypts with the password given to doInitData; failure closes the editor, success stores
	 * that password in curPsw and reloads.
	 */
	private class DecryptProgress extends BaseDecryptProgress{
		public DecryptProgress(Context context, int msgid) {
			super(context, msgid);
		}
		@Override
		public void doFail(int ireturn) {
			super.doFail(ireturn);
			BaseEditActivity.this.finish();
		}
		
		@Override
		public void doSuccess() {
			super.doSuccess();
			curPsw=psw;
			loadNoteAfterDecrypt();
		}
	} 
	
	/**
	 * Carries the option and password chosen in the encrypt dialog; success returns the note
	 * through successBack, failure reloads through setData.
	 */
	protected class EncryptProgress extends doWithProgress{
		protected int option;
		protected String psw;
		
		public EncryptProgress(Context context, int msgid) {
			super(context, msgid);
		}
		
		public void doInitData(final int option,String psw){
			this.option=option;
			this.psw=psw;
		}
		
		@Override
		public int doProcedure() {
			return super.doProcedure();
		}
		
		@Override
		public void doSuccess() {
			super.doSuccess();
			PubFun.ShowToast(ctx, R.string.encrypt_ok);
			successBack();
		}
		
		@Override
		public void doFail(int ireturn){
			super.doFail(ireturn);
			setData();
		}
	}
	
	/**
	 * 修改密码
	 */
	protected class ChangePswProgress extends doWithProgress{
		protected String curPsw;
		protected String psw;
		
		public ChangePswProgress(Context context, int msgid) {
			super(context, msgid);
		}
		
		public void doInitData(String curPsw,String psw){
			this.curPsw=curPsw;
			this.psw=psw;
		}
		
		@Override
		public int doProcedure() {
			super.doProcedure();
			return EncryptManager.doChangePsw(curPsw, psw, mNoteInfo);
		}
		
		@Override
		public void doSuccess() {
			super.doSuccess();
			PubFun.ShowToast(ctx, R.string.encrypt_change_psw_ok);
			mActivityResult=RESULT_OK;
			successBack();
		}
	}
	
	 /**
	   * 检查笔记附件文件是否都还在，判断是否需要重新下载笔记。
	   * @return 文件是否都存在
	   */
	protected boolean checkNote(NoteInfo note) {
		try {
			StringBuilder path=new StringBuilder();
			for (ItemInfo it : note.items) {
				path.delete(0, path.length());
				PubFunction.getItemDocPath(MainPro.GetUserName(note.user_id), it.item_id, it.item_ext, path);
				File file=new File(path.toString());
				if (!file.exists()) {
					return false;
				}
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Minute and second counters for the recording label; minutes are not capped.
	 */
	protected class Time{
		public int min=0;
		public int sec=0;
	}
}
