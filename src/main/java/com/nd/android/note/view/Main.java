/*
 * Main screen of the note app: a folder (catalog) list under a sliding menu, with a search bar, a
 * sync button and add-note buttons. setData is the single refresh path; it reloads the unsynced
 * count and the catalog list from MainPro. It runs on resume, after child screens return, and when
 * sync or refresh broadcasts arrive. A sync operation picked in the sync dialog goes through
 * doSyncOper, which logs in first when needed and resumes in onLoginFinished by request code. A
 * session login passed in the launch intent runs on a background thread and then refreshes the
 * navigation fragment on the UI thread.
 */
package com.nd.android.note.view;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.nd.android.common.PubFun;
import com.nd.android.common.StrFun;
import com.nd.android.note.R;
import com.nd.android.note.business.LoginPro;
import com.nd.android.note.business.MainPro;
import com.nd.android.note.common.DownLoadCatalogsProgress;
import com.nd.android.note.common.DownLoadNotesProgress;
import com.nd.android.note.common.FlurryHelper;
import com.nd.android.note.common.GlobalVar;
import com.nd.android.note.common.PubFunction;
import com.nd.android.note.common.RequestCode;
import com.nd.android.note.common.UpLoadNotesProgress;
import com.nd.android.note.common.backtask.OnRefreshData;
import com.nd.android.note.common.backtask.SyncTask;
import com.nd.android.note.entity.CatalogInfo;
import com.nd.android.note.slidingmenu.lib.SlidingMenu;
import com.nd.android.note.slidingmenu.lib.app.SlidingFragmentActivity;
import com.nd.android.note.view.edit.TxtEditNote;
import com.nd.android.note.view.setting.CatalogManager;
import com.nd.rj.common.login.entity.UserInfo;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONObject;

public class Main extends SlidingFragmentActivity implements
		SyncDialog.OnDismissDlgListener, Serializable, TextView.OnEditorActionListener,
		LoginPro.OnLoginProcessListener {
	/**
	 * Search bar states. HIDE shows only the button that opens search. READY shows an empty field
	 * with a close button. INUSE shows a field holding text, with the search and clear buttons.
	 */
	private static final int SEARCH_HIDE = 0;
	private static final int SEARCH_READY = 1;
	private static final int SEARCH_INUSE = 2;

	private static final long serialVersionUID = 9022569891837219889L;

	private SyncReceiver mReceiver;

	private EditText etSearch;
	private ImageButton btnFolderSetting, btnRecentNote, btnAddNote, btnSync;
	private Button btnSearch, btnCloseSearch, btnSwitch;
	private ImageView btnClearSearch;
	private ImageButton btnToSearch;
	private ListView lvCatalog;
	private TextView tvSyncCount;
	/**
	 * Set by the long-click listener before the context menu is built; onCreateContextMenu and
	 * onContextItemSelected both read it.
	 */
	private String longClickId;
	/**
	 * First visible row, recorded when scrolling stops; setData restores it after swapping the
	 * adapter so the list keeps its place.
	 */
	private int curPosition;
	private CatalogAdapter mAdapter;
	public Handler mHandler = new Handler();
	/**
	 * PIN field of the most recently built password dialog, read by CheckPswConfirmListener when
	 * the confirm button is pressed.
	 */
	private EditText etPinInput;

	/**
	 * Opens the editor for the given catalog; the EDIT_NOTE result reloads the list only on
	 * RESULT_OK.
	 */
	private void addNote(String catalogId) {
		Intent intent = new Intent(ctx, TxtEditNote.class);
		intent.putExtra("CATALOG_ID", catalogId);
		startActivityForResult(intent, RequestCode.EDIT_NOTE);
	}

	/**
	 * Asks for the local catalog password before opening an encrypted folder. The confirm listener
	 * compares the input and may keep the dialog open after a wrong PIN.
	 */
	private void CheckCatalogPsw(CatalogInfo catalogInfo) {
		LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(
				this, R.style.Note_AlertDialog));
		View dlgView = inflater.inflate(R.layout.catlog_input_psw_dlg, null);

		etPinInput = (EditText) dlgView.findViewById(R.id.etPin);

		AlertDialog.Builder dlg = new AlertDialog.Builder(
				new ContextThemeWrapper(this, R.style.Note_AlertDialog));
		dlg.setView(dlgView);
		dlg.setTitle(PubFunction.getResourcesString(R.string.catlog_localpsw));
		dlg.setPositiveButton(PubFunction.getResourcesString(R.string.ok),
				new CheckPswConfirmListener(catalogInfo));
		dlg.setNegativeButton(PubFunction.getResourcesString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Turns dismissing back on, since the confirm button turns it off after a
						// wrong PIN, so cancel can still close the dialog.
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
		// Called after show() so the keyboard opens straight onto the PIN field.
		PubFun.showSoftInput(ctx, etPinInput);
	}

	/**
	 * 检查是否第一次运行，提示侧滑
	 */
	private void checkIsFirstSliding() {
		// The flag defaults to true, so only a first run with no stored value plays the demo.
		// After one second the menu opens; once it is open, it closes again 150 ms later.
		SharedPreferences preferences = this.getSharedPreferences("NotePrefsFile",
				Context.MODE_PRIVATE);
		boolean firstStart = preferences.getBoolean(
				"PREF_SLIDINGMENU_FIRST_START", true);
		if (firstStart) {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					Main.this.toggle();
					Main.this.getSlidingMenu().setOnOpenedListener(
							new SlidingMenu.OnOpenedListener() {
								@Override
								public void onOpened() {
									mHandler.postDelayed(new Runnable() {
										@Override
										public void run() {
											Main.this.toggle();
											// The listener is cleared after the automatic close.
											// Otherwise every later opening of the menu would snap
											// shut again.
											Main.this.getSlidingMenu()
													.setOnOpenedListener(null);
										}
									}, 150);
								}
							});
					// The flag is written as soon as the menu is toggled open, so the demo plays
					// at most once even if the close step never runs.
					SharedPreferences.Editor editor = preferences.edit();
					editor.putBoolean("PREF_SLIDINGMENU_FIRST_START",
							false);
					editor.commit();
				}
			}, 1000);
		}
	}

	/**
	 * Called after a sync finishes; it only reloads the screen data.
	 */
	public void doAfterSynchrony() {
		setData();
	}

	/**
	 * Spins the sync button while the shared SyncTask runs. The refresh callback reloads the list
	 * and stops the spin.
	 */
	public void doSync() {
		FlurryHelper.onEvent("首页-同步");
		btnSync.startAnimation(AnimationUtils.loadAnimation(ctx,
				R.anim.rotate_loading));
		SyncTask.getInstance().doExecute();
		SyncTask.getInstance().setOnRefreshData(new OnRefreshData() {
			@Override
			public void onRefresh() {
				setData();
				btnSync.clearAnimation();
			}
		});
	}

	@Override
	protected void init() {
		// Order matters: the content view must be set before initView looks up views, and initView
		// must run before setData, which writes to tvSyncCount and lvCatalog.
		SetAllowExitApplication(true);
		this.setSlidingActionBarEnabled(true);
		getSlidingMenu().setFadeEnabled(false);
		getSlidingMenu().setBehindScrollScale(0);
		this.setContentView(R.layout.main);
		getSlidingMenu().setTouchModeAbove(1);
		getSlidingMenu().setTouchModeBehind(0);
		initView();
		setData();
		/*** 检测更新 ***/
		CheckUpdate cUp = new CheckUpdate();
		// The update check runs on its own thread because it does network work.
		cUp.start();
		/*** 注册接收器 ***/
		PubFunction.registerReceiver(getApplicationContext());
		// These four actions are handled in SyncReceiver. The receiver is unregistered in
		// onDestroy.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("login_failed");
		intentFilter.addAction("login_success");
		intentFilter.addAction("sync_complete");
		intentFilter.addAction("refresh_data");
		mReceiver = new SyncReceiver();
		registerReceiver(mReceiver, intentFilter);

		checkIsFirstSliding();
	}

	private void initView() {
		btnToSearch = (ImageButton) this.findViewById(R.id.btnToSearch);
		btnToSearch.setOnClickListener(onToSearch);
		btnRecentNote = (ImageButton) this.findViewById(R.id.btnRecentNote);
		btnRecentNote.setOnClickListener(onRecent);
		btnSwitch = (Button) this.findViewById(R.id.btnNaviSwitch);
		btnSwitch.setOnClickListener(onSwitch);
		etSearch = (EditText) this.findViewById(R.id.etSearch);
		etSearch.addTextChangedListener(twSearch);
		etSearch.setOnEditorActionListener(this);
		btnSearch = (Button) this.findViewById(R.id.btnSearch);
		btnSearch.setOnClickListener(onSearch);
		btnCloseSearch = (Button) this.findViewById(R.id.btnClose);
		btnCloseSearch.setOnClickListener(onCloseSearch);
		btnClearSearch = (ImageView) this.findViewById(R.id.btnClear);
		btnClearSearch.setOnClickListener(onClearText);
		lvCatalog = (ListView) this.findViewById(R.id.lvCatalog);
		lvCatalog.setDivider(null);
		lvCatalog.setOnItemClickListener(onCatalogClick);
		lvCatalog.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Returns false so the long click is not consumed. The context menu registered
				// below then opens, with longClickId already set.
				longClickId = ((CatalogInfo) mAdapter.getItem(position)).catalog_id;
				return false;
			}

		});
		btnSync = (ImageButton) findViewById(R.id.btnSync);
		btnSync.setOnClickListener(onSync);
		tvSyncCount = (TextView) findViewById(R.id.tvSyncCount);
		btnFolderSetting = (ImageButton) this
				.findViewById(R.id.btnFolderSetting);
		btnFolderSetting.setOnClickListener(onCatalogManager);
		btnAddNote = (ImageButton) this.findViewById(R.id.btnAddNote);
		btnAddNote.setOnClickListener(onAddNote);
		lvCatalog.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}

			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Only the idle state records the position, so fling frames in between are
				// ignored.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					curPosition = lvCatalog.getFirstVisiblePosition();
				}
			}
		});
		registerForContextMenu(lvCatalog);
		// The screen starts with the search bar hidden.
		setSearchState(SEARCH_HIDE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Notes, folder manager, note list and folder edit screens trigger a reload only on
		// RESULT_OK. The search screen reloads whatever result code it returns.
		switch (requestCode) {
		case RequestCode.EDIT_NOTE:
		case RequestCode.CATALOG_MANAGER:
		case RequestCode.NOTE_LIST:
		case RequestCode.CATALOG_EDIT:
			if (resultCode == RESULT_OK) {
				setData();
			}
			break;
		case RequestCode.SEARCH_NOTE:
			setData();
			break;
		default:
			break;
		}
	}

	// 返回时重新加载界面，登录成功则开始同步
	public void onSettingBack(Intent data) {
		// data must be non-null because its extras are read. After a successful login, the main
		// panel is shown and a sync starts.
		setData();
		if (data.getBooleanExtra("IS_LOGIN_SUCCESS", false)) {
			showAbove();
			doSync();
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Item 0 is the only item added, used for both the set-top and cancel-top labels, so this
		// one call serves both.
		case 0: {
			MainPro.SetCatalogTop(longClickId);
			setData();
			break;
		}
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The label follows the current top state of the long-pressed folder.
		if (MainPro.IsCatalogTop(longClickId))
			menu.add(0, 0, 0, R.string.cancel_top);
		else
			menu.add(0, 0, 0, R.string.set_top);
		menu.setHeaderTitle(R.string.app_name);
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean handled = false;
		switch (actionId) {
		// The keyboard's search action reuses the search button, so both paths send the same
		// trimmed keyword.
		case EditorInfo.IME_ACTION_SEARCH:
			btnSearch.performClick();
			handled = true;
			break;
		}
		return handled;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bRet = true;
		// The hardware search key opens the search field and consumes the event; other keys go to
		// the superclass.
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			setSearchState(SEARCH_READY);
		} else
			bRet = super.onKeyDown(keyCode, event);
		return bRet;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads on each return to the screen, including the first show after init.
		setData();
		mNaviFrag.refreshUserView();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The analytics user id is set only when a user name is known.
		if (!StrFun.StringIsNullOrEmpty(GlobalVar.getUserinfo().user_name))
			FlurryAgent.setUserId(GlobalVar.getUserinfo().user_name);
	}

	/**
	 * GetCatalogList fills listCatalog and returns 0 on success; any other code is shown as a
	 * toast and the list is left as it was. The adapter is built once and then cleared and
	 * refilled.
	 */
	public void setData() {
		tvSyncCount.setText(Integer.toString(MainPro.GetUnSyncCount(null)));
		ArrayList<Object> listCatalog = new ArrayList<Object>();
		int iReturn = MainPro.GetCatalogList(listCatalog, true);
		if (iReturn == 0) {
			if (mAdapter == null) {
				mAdapter = new CatalogAdapter(this, catalogListener);
			} else
				mAdapter.clearItems();
			mAdapter.setData(listCatalog);
			// Setting the adapter resets the scroll, so the saved position is applied right after
			// it.
			lvCatalog.setAdapter(mAdapter);
			lvCatalog.setSelection(curPosition);
		} else
			PubFun.ShowToast(this, iReturn);
	}

	/**
	 * 状态栏显示提示消息
	 * 
	 * @param url
	 *            更新的URL地址
	 * @param ver
	 *            新的版本号
	 */
	@SuppressWarnings("deprecation")
	private void setNotice(String url, String ver) {
		// Builds a status bar notice that opens the download URL in a viewer. The notice cancels
		// itself when tapped.
		Uri uri = Uri.parse(url);
		Intent web = new Intent(Intent.ACTION_VIEW, uri);
		NotificationManager manager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(R.drawable.icon,
				"检测到新版本", System.currentTimeMillis());
		String info = getResources().getString(R.string.app_name);
		String hint = String.format(
				PubFunction.getResourcesString(R.string.new_version_available),
				"V" + ver);
		notification.setLatestEventInfo(this.getApplicationContext(), info,
				hint,
				PendingIntent.getActivity(this, 0, web, PendingIntent.FLAG_IMMUTABLE));
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.defaults |= Notification.DEFAULT_SOUND;
		// A fixed id of 1 means a newer version notice replaces an older one instead of stacking.
		manager.notify(1, notification);
	}

	/**
	 * Sets which search widgets are visible and whether the keyboard shows, per the three states.
	 * Any other value changes nothing.
	 */
	private void setSearchState(int iState) {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		switch (iState) {
		case SEARCH_HIDE:
			btnSearch.setVisibility(View.GONE);
			btnCloseSearch.setVisibility(View.GONE);
			btnToSearch.setVisibility(View.VISIBLE);
			etSearch.setVisibility(View.GONE);
			btnClearSearch.setVisibility(View.GONE);
			imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
			break;
		case SEARCH_READY:
			// The length check matters: clearing the text fires the watcher, which calls READY
			// again, and that second call finds an empty field and stops.
			if (etSearch.getText().length() != 0)
				etSearch.setText(null);
			etSearch.requestFocus();
			btnCloseSearch.setVisibility(View.VISIBLE);
			btnSearch.setVisibility(View.GONE);
			btnToSearch.setVisibility(View.GONE);
			etSearch.setVisibility(View.VISIBLE);
			btnClearSearch.setVisibility(View.GONE);
			imm.showSoftInput(etSearch, 0);
			break;
		case SEARCH_INUSE:
			btnClearSearch.setVisibility(View.VISIBLE);
			btnSearch.setVisibility(View.VISIBLE);
			btnCloseSearch.setVisibility(View.GONE);
			btnToSearch.setVisibility(View.GONE);
			etSearch.setVisibility(View.VISIBLE);
			etSearch.requestFocus();
			imm.showSoftInput(etSearch, 0);
			break;
		}

	}

	/**
	 * Parses the JSON string in the launch extra for username and sid, then logs in by session id
	 * on a worker thread. A non-zero result shows the string for that code if one exists,
	 * otherwise the server error text.
	 */
	private void doLoginForSid(final Bundle bundle){
		new Thread(new Runnable()
		{
			public void run()
			{
				final StringBuilder mErrorMsg = new StringBuilder(); 
				String json =bundle.getString("callFrom91U");
				try 
				{
					JSONObject jsonobject=new JSONObject(json);
					String userName = jsonobject.getString("username");
					String sid = jsonobject.getString("sid");	
				    final int ireturn=MainPro.LoginBySessionId(userName, sid, mErrorMsg);
					if(ireturn!=0)
					{
						runOnUiThread(new Runnable()
						{
							public void run()
							{
								if(!StrFun.StringIsNullOrEmpty(PubFunction.getResourcesString(ireturn))){
									PubFun.ShowToast(ctx, ireturn);
								}									
								else if(mErrorMsg!=null && mErrorMsg.length() > 0){
									PubFun.ShowToast(ctx, mErrorMsg.toString());
								}
							}
						});
					}
				} 
				catch(Exception e)
				{
					e.printStackTrace();
				}
				// Runs after success, failure or a JSON exception alike: it refreshes the user
				// view and starts a sync.
				runOnUiThread(new Runnable() 
				{
					@Override
					public void run() 
					{
						mNaviFrag.refreshUserView();
						mNaviFrag.startSync();
					}
				});
			}
		}).start();
	}

	

	/**
	 * Handles the same session-login extra when the running activity receives a new intent.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.e("callFrom91U", "newIntent");
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null
					&& bundle.containsKey("callFrom91U")) {
				doLoginForSid(bundle);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The extras are checked before super.onCreate. When the session-login extra is present,
		// the account is marked not to be saved before the login starts.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null
				&& bundle.containsKey("callFrom91U")) {
			// 来自91U的会话登录
			GlobalVar.getUserinfo().is_save_account = false;
			doLoginForSid(bundle);

		}

		super.onCreate(savedInstanceState);
	}

	@Override
	public void dismissCurDlg(int iOper) {
		doSyncOper(iOper);

	}

	/**
	 * 1 downloads catalogs, 2 downloads notes and 3 uploads notes; other values do nothing. When
	 * logged out, it logs in as the last user first, and onLoginFinished resumes the same
	 * operation by request code.
	 */
	private void doSyncOper(int iOper) {
		if (iOper == 1) {
			if (!LoginPro.isLogin()) {
				LoginPro.getInstance().loginForLastUser(ctx,
						RequestCode.DOWNLOAD_CATALOGS_LOGIN, this);
			} else
				downloadCatalogs();
		} else if (iOper == 2) {
			if (!LoginPro.isLogin()) {
				LoginPro.getInstance().loginForLastUser(ctx,
						RequestCode.DOWNLOAD_NOTES_LOGIN, this);
			} else
				downloadNotes();
		} else if (iOper == 3) {
			if (!LoginPro.isLogin()) {
				LoginPro.getInstance().loginForLastUser(ctx,
						RequestCode.UPLOAD_NOTES_LOGIN, this);
			} else
				uploadNotes();
		}
	}

	private void downloadCatalogs() {
		FlurryHelper.onEvent("下载云端文件夹列表至本地");
		DownLoadCatalogsProgress downCatalogs = new DownLoadCatalogsProgress(
				this, R.string.downing_catalogs);
		downCatalogs.execute();
	}

	private void downloadNotes() {
		FlurryHelper.onEvent("批量下载云端笔记至本地");
		DownLoadNotesProgress downNotes = new DownLoadNotesProgress(this,
				R.string.downing_notes, true, null);
		downNotes.execute();
	}

	private void uploadNotes() {
		FlurryHelper.onEvent("批量上传本地笔记至云端");
		UpLoadNotesProgress uploadNotes = new UpLoadNotesProgress(this,
				R.string.uploading_notes, null);
		uploadNotes.execute();
	}

	@Override
	protected void onDestroy() {
		// mReceiver is only set in init, hence the null check before unregistering.
		super.onDestroy();
		if (mReceiver != null)
			unregisterReceiver(mReceiver);
	}

	@Override
	public void onLoginFinished(int request, UserInfo userInfo) {
		// A null userInfo means the login gave no user, so the pending operation is dropped.
		if (userInfo != null) {
			switch (request) {
			case RequestCode.DOWNLOAD_CATALOGS_LOGIN:
				downloadCatalogs();
				break;
			case RequestCode.DOWNLOAD_NOTES_LOGIN:
				downloadNotes();
				break;
			case RequestCode.UPLOAD_NOTES_LOGIN:
				uploadNotes();
				break;
			default:
				break;
			}
		}
	}

	private final CatalogAdapter.CataLogListener catalogListener = new CatalogAdapter.CataLogListener() {
		public void onAddNote(CatalogInfo catalog) {
			FlurryHelper.onEvent("首页-文件夹-新建笔记");
			addNote(catalog.catalog_id);
		}
	};

	/**
	 * 文件夹单击事件
	 */
	private final AdapterView.OnItemClickListener onCatalogClick = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long arg3) {
			// A PIN is asked only when the folder is encrypted and a local password is set;
			// otherwise the folder opens directly.
			CatalogInfo catalogInfo = (CatalogInfo) mAdapter.getItem(position);
			// 检查本地文件夹密码
			if (catalogInfo.is_encrypt
					&& !TextUtils.isEmpty(MainPro.GetCatalogPassWord()))
				CheckCatalogPsw(catalogInfo);
			else {
				Intent intent = new Intent(ctx, NoteList.class);
				intent.putExtra("CATALOG_INFO", catalogInfo);
				startActivityForResult(intent, RequestCode.NOTE_LIST);
			}
		}
	};

	/**
	 * 添加笔记点击事件
	 */
	private final View.OnClickListener onAddNote = new View.OnClickListener() {
		public void onClick(View v) {
			FlurryHelper.onEvent("首页-新建笔记");
			Intent intent = new Intent(ctx, TxtEditNote.class);
			// The toolbar button adds to the user's default catalog, while the per-folder button
			// in catalogListener uses that folder's id.
			intent.putExtra("CATALOG_ID", GlobalVar.getUserinfo().default_catalog_id);
			startActivityForResult(intent, RequestCode.EDIT_NOTE);
		}
	};

	/**
	 * 同步点击事件
	 */
	private final View.OnClickListener onSync = new View.OnClickListener() {
		public void onClick(View v) {
			// The dialog reports the chosen operation back through dismissCurDlg.
			SyncDialog syncDialog = new SyncDialog(Main.this,
					R.layout.main_sync_dialog, Main.this);
			syncDialog.show();
		}
	};

	/**
	 * 文件夹管理点击事件
	 */
	private final View.OnClickListener onCatalogManager = new View.OnClickListener() {
		public void onClick(View v) {
			FlurryHelper.onEvent("首页-文件夹管理");
			Intent intent = new Intent(ctx, CatalogManager.class);
			startActivityForResult(intent, RequestCode.CATALOG_MANAGER);
		}
	};

	/**
	 * 搜索回到普通状态点击事件
	 */
	private final View.OnClickListener onCloseSearch = new View.OnClickListener() {
		public void onClick(View v) {
			setSearchState(SEARCH_HIDE);
		}
	};

	/**
	 * 搜索点击事件
	 */
	private final View.OnClickListener onSearch = new View.OnClickListener() {
		public void onClick(View v) {
			FlurryHelper.onEvent("首页-搜索");
			// The keyword is trimmed and may be empty.
			String sKeyWord = etSearch.getText().toString().trim();
			Intent intent = new Intent(ctx, SearchList.class);
			intent.putExtra("KEY_WORD", sKeyWord);
			startActivityForResult(intent, RequestCode.SEARCH_NOTE);
		}
	};

	/**
	 * 侧滑点击事件
	 */
	private final View.OnClickListener onSwitch = new View.OnClickListener() {
		public void onClick(View v) {
			FlurryHelper.onEvent("首页-抽屉菜单");
			Main.this.toggle();
		}
	};

	/**
	 * 文本变化事件 处理搜索状态响应
	 */
	private final TextWatcher twSearch = new TextWatcher() {
		// Characters stripped from the search text as they are typed.
		public String abnormalStrs[] = new String[] { "%", "&", "\\" };

		// 去除搜索关键字中的非法字符
		public void afterTextChanged(Editable s) {
			// Only the first offending character type is removed per pass. setText re-enters this
			// method, so the others go on later passes. Example: "a%b&" becomes "ab&", then "ab",
			// with a toast each time.
			for (String str : abnormalStrs) {
				if (s.toString().indexOf(str) != -1) {
					etSearch.setText(s.toString().replace(str, ""));
					Toast.makeText(Main.this,
							R.string.input_abnormal_search_key,
							Toast.LENGTH_LONG).show();
					break;
				}
			}

		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// While restoreFlag is set, text changes leave the search state alone.
			if (restoreFlag) {
				return;
			}
			// Emptying the field returns to READY (hiding the clear and search buttons); any text
			// switches to INUSE.
			if (s.length() == 0) {
				setSearchState(SEARCH_READY);
			} else
				setSearchState(SEARCH_INUSE);
		}
	};

	/**
	 * 处理搜索状态下获取焦点事件
	 */
	private final View.OnClickListener onToSearch = new View.OnClickListener() {
		public void onClick(View v) {
			setSearchState(SEARCH_READY);
		}
	};

	/**
	 * 首页右上角最新笔记事件
	 */
	private final View.OnClickListener onRecent = new View.OnClickListener() {
		public void onClick(View v) {
			FlurryHelper.onEvent("首页-最新笔记");
			// A null keyword sets this apart from a typed search, which always sends a string,
			// possibly empty.
			String keyWord = null;
			Intent intent = new Intent(ctx, SearchList.class);
			intent.putExtra("KEY_WORD", keyWord);
			startActivityForResult(intent, RequestCode.SEARCH_NOTE);
		}
	};
	
	/**
	 * 清空文本事件
	 */
	private View.OnClickListener onClearText = new View.OnClickListener() {
		public void onClick(View v) {
			// Clearing fires the watcher, which moves to READY and hides this clear button.
			etSearch.setText("");
			etSearch.requestFocus();
		}
	};

	private class CheckUpdate extends Thread {
		@Override
		public void run() {
			// Stops early when offline or when the installed version name is unavailable.
			if (!PubFun.isOnline(ctx))
				return;
			String curVer = PubFunction.getAppVersionName(ctx);
			if (curVer == null)
				return;
			StringBuilder downUrl = new StringBuilder();
			StringBuilder newversion = new StringBuilder();
			int iReturn = MainPro.GetNewVersion(newversion, downUrl);
			String sNewVersion = newversion.toString();

			// Notifies only when the server version is newer than both the installed one and the
			// last announced one stored in upgrade_ver (default "0"). Example: installed 2.1,
			// stored 2.3, server 2.3 gives no notice; server 2.4 gives a notice and stores 2.4.
			if (iReturn == 0 && PubFunction.compareVersion(sNewVersion, curVer) > 0) {
				SharedPreferences settings = getSharedPreferences("NotePrefsFile",
						MODE_PRIVATE);
				String upgrade_ver = settings.getString("upgrade_ver", "0");
				if (PubFunction.compareVersion(sNewVersion, upgrade_ver) > 0) {
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("upgrade_ver", sNewVersion);
					editor.commit();
					setNotice(downUrl.toString(), sNewVersion);
				}
			}
		}

	}

	private class SyncReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			// login_failed shows the receive text when it is non-empty, otherwise the ireturn code
			// (default 0).
			if (action.equals("login_failed")) {
				String receive = intent.getStringExtra("receive");
				int ireturn = intent.getIntExtra("ireturn", 0);
				if (receive.length() <= 0)
					PubFun.ShowToast(Main.this, ireturn);
				else
					PubFun.ShowToast(Main.this, receive);
			} else if (action.equals("login_success")) {
				// A successful login starts fetching the nickname for the navigation panel.
				mNaviFrag.startGetNickThread();
			} else if (action.equals("sync_complete")) {
				setData();
				mNaviFrag.refreshUserView();
			} else if (action.equals("refresh_data")) {
				setData();
			}
		}
	}

	private class CheckPswConfirmListener implements DialogInterface.OnClickListener {
		CatalogInfo catalogInfo;

		public CheckPswConfirmListener(CatalogInfo catalogInfo) {
			this.catalogInfo = catalogInfo;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// A match opens the folder and lets the dialog close. A mismatch clears the field,
			// keeps the dialog open for another try and shows an error toast.
			if (etPinInput.getText().toString()
					.equals(MainPro.GetCatalogPassWord())) {
				Intent intent = new Intent(ctx, NoteList.class);
				intent.putExtra("CATALOG_INFO", catalogInfo);
				startActivityForResult(intent, RequestCode.NOTE_LIST);
				PubFunction.setDlgDismissable(dialog, true);
			} else {
				etPinInput.setText("");
				PubFunction.setDlgDismissable(dialog, false);
				PubFun.ShowToast(ctx, R.string.catlog_localpsw_error_wrongpin);
			}

		}

	}
}
