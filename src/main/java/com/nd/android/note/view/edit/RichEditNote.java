/*
 * Shows a note stored as an HTML file inside a WebView and lets the user edit it in place.
 * setNoteData loads the note, decrypting it or logging in first when it is encrypted.
 * CheckHtmlAndLoad then picks a layout by whether the file has a table and loads it. Entering edit
 * mode copies the editing assets, writes an editable copy of the HTML and loads that copy. Page
 * scripts call back through NoteJavaScriptInterface to open CompoundEdit, and onHtmlOk sends the
 * edited text back as javascript: URLs. Saving asks the page for its markup; the callback runs
 * DoSaveHTML and then updateHtmlNote, which places attachments and writes the database.
 */
package com.nd.android.note.view.edit;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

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
import com.nd.android.note.thirdlib.photoviewer.ImagesGallery;
import com.nd.android.note.view.customwidget.NoteWebView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;

/***************************************************************
 * 富文本笔记编辑界面
 ****************************************************************/
public class RichEditNote extends BaseEditActivity implements View.OnTouchListener {
	/**
	 * Message codes for the local handler. A tap on the page queues CLICK_ON_WEBVIEW with a 500 ms
	 * delay to toggle the action bar, and a link click sends CLICK_ON_URL, which removes that
	 * pending tap first.
	 */
	private static final int CLICK_ON_WEBVIEW = 1;
	private static final int CLICK_ON_URL = 2;

	// ----------------------------------------------------------------------------

	private String mEditableHtml;
	/**
	 * Overlay editor opened by the page callbacks. Its visibility decides what the back key does
	 * and whether the header is clickable.
	 */
	private CompoundEdit mCompoundEdit;
	private NoteWebView wvContent;
	/**
	 * Tells onHtmlOk where confirmed text goes: 0 replaces the block opened by htmldata, 1 is set
	 * by addBegin, and 2 is set by addLast.
	 */
	private int insertFlag;

	//----------------------------------------------------------------------------

	@Override
	protected void addAttach(Uri uri, int requestCode) {
		// Resolves the picked media to a file and names the working copy after a fresh GUID in the
		// temp folder, keeping the source extension. A non-zero result from getTempPath shows a
		// toast and adds nothing.
		File srcFile = getMediaFile(uri);
		StringBuilder sbPath = new StringBuilder();
		String itemId = PubFun.GetGUID();
		int iReturn = PubFunction.getTempPath(sbPath);
		if (iReturn == 0) {
			sbPath.append(itemId).append(".")
					.append(FileFun.getFileExt(srcFile));
			File destFile = new File(sbPath.toString());

			// Gallery images and audio are copied so the picked file stays where it is; every
			// other request code moves the file into the temp folder.
			if (requestCode != RequestCode.SELCET_IMAGE && requestCode != RequestCode.SELCET_AUDIO) {
				srcFile.renameTo(destFile);
			} else {
				FileFun.CopyFile(srcFile, destFile);
			}

			// From here on, the extension, path and size all describe the temp copy, not the
			// picked file.
			srcFile = destFile;
			ItemInfo itemInfo = new ItemInfo();

			if (requestCode == RequestCode.SELCET_IMAGE || requestCode == RequestCode.SELCET_CAMERA
					|| requestCode == RequestCode.SELCET_DRAW) {
				int rotate = 0;
				// Reads the EXIF Orientation tag through reflection and maps it to a rotation; for
				// example a tag of "6" gives rotate 90, which is passed to scaleAndRotateImage. A
				// missing tag or any reflection failure lands in the catch and leaves rotate at 0.
				try {
					// 读取EXIF方向信息，计算图片旋转角度
					Class[] argtype = { String.class };
					Object[] argparam = { destFile.getAbsolutePath() };
					Class<?> classType = Class
							.forName("android.media.ExifInterface");
					Constructor<?> constructor = classType
							.getDeclaredConstructor(argtype);
					constructor.setAccessible(true);
					Object sourceExif = constructor.newInstance(argparam);
					Method getAttribute = classType.getMethod(
							"getAttribute", String.class);
					int exifOrientation = Integer
							.valueOf((String) getAttribute.invoke(
									sourceExif, "Orientation"));
					switch (exifOrientation) {
					case 8:
						rotate = 270;
						break;
					case 3:
						rotate = 180;
						break;
					case 6:
						rotate = 90;
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				itemInfo.item_type = 53;
				PubFun.scaleAndRotateImage(MainPro.GetImageQuality(),
						rotate, destFile);
			} else if (requestCode == RequestCode.SELCET_AUDIO) {
				itemInfo.item_type = 56;
			}

			itemInfo.item_id = itemId;
			itemInfo.item_ext = FileFun.getFileExt(srcFile);
			itemInfo.file_path = srcFile.getAbsolutePath();
			itemInfo.item_size = FileFun.GetFileSize(srcFile);
			itemInfo.edit_state = Const.EDIT_STATE.EDITED;

			// Only these two note types get the file copied into the user's document folder and a
			// matching element inserted into the page; the adapter entry is added for every type.
			if (mNoteInfo.note_type == 3
					|| mNoteInfo.note_type == 1) {
				moveImageAttach(destFile, itemInfo);
				addHtmlImage(itemInfo);
			}

			mAdapter.addItem(itemInfo);
			mAdapter.notifyDataSetChanged();

			// The note is marked dirty only when fromUser is set.
			if (fromUser) {
				this.needSave = true;
			}
		} else {
			PubFun.ShowToast(RichEditNote.this, iReturn);
		}
	}

	/**
	 * Asks the page to insert the attachment by its stored file name id.ext. The image type goes
	 * to addImageAttach, and every other type goes to addOtherAttach.
	 */
	private void addHtmlImage(ItemInfo itemInfo) {
		if (itemInfo.item_type == 53) {
			wvContent.loadUrl("javascript:addImageAttach('" + itemInfo.item_id
					+ "." + itemInfo.item_ext + "')");
		} else {
			wvContent.loadUrl("javascript:addOtherAttach('" + itemInfo.item_id
					+ "." + itemInfo.item_ext + "')");
		}
	}

	//----------------------------------------------------------------------------

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// While the editor overlay is open and the keyboard hides, the header stays unclickable.
		// It becomes clickable again only when the keyboard shows with the overlay gone.
		if (newConfig.keyboardHidden == Configuration.KEYBOARDHIDDEN_YES) {
			if (mCompoundEdit.getVisibility() == View.VISIBLE) {
				llHead.setClickable(false);
			}
		} else if (newConfig.keyboardHidden == Configuration.KEYBOARDHIDDEN_NO) {
			if (mCompoundEdit.getVisibility() == View.GONE) {
				llHead.setClickable(true);
			}
		}
	}

	/**
	 * Recursively copies an asset folder to disk. Names containing a dot are treated as files and
	 * overwritten; other names are treated as folders. For example, CopyAssets("htmledit", "/n/")
	 * writes htmledit/a.js to /n/a.js and recurses into htmledit/css with "/n/css/", so dir must
	 * end with a separator.
	 */
	private void CopyAssets(String assetDir, String dir) {
		String[] files = null;
		try {
			files = this.getResources().getAssets().list(assetDir);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		File mWorkingPath = new File(dir);
		if (!mWorkingPath.exists()) {
			mWorkingPath.mkdirs();
		}
		// Each entry is handled in its own try, so one failed file is logged and the loop goes on
		// to the next.
		for (int i = 0; i < files.length; i++) {
			try {
				String fileName = files[i];
				if (fileName.contains(".")) {
					File outFile = new File(mWorkingPath, fileName);
					if (outFile.exists()) {
						outFile.delete();
					}
					InputStream in = null;
					// An empty assetDir means the asset root, where names are opened without a
					// leading folder.
					if (assetDir.length() != 0)
						in = getAssets().open(assetDir + "/" + fileName);
					else
						in = getAssets().open(fileName);
					OutputStream out = new FileOutputStream(outFile);
					// Transfer bytes from in to out
					byte[] buf = new byte[1024];
					int len;
					// Copies in 1024-byte chunks until read returns -1 at end of stream.
					while ((len = in.read(buf)) > 0) {
						out.write(buf, 0, len);
					}
					in.close();
					out.close();
				} else {
					if (assetDir.length() == 0) {
						CopyAssets(fileName, dir + fileName + "/");
					} else {
						CopyAssets(assetDir + "/" + fileName, dir + fileName + "/");
					}
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void EncryptStart() {
		// Encryption runs inside a progress task. doInitData must set the option and password
		// before Execute, because doProcedure passes those fields to EncryptManager.doEncryptNote.
		EncryptProgress ep = new EncryptProgress(ctx,
				R.string.encrypt_wating) {
			@Override
			public int doProcedure() {
				super.doProcedure();
				return EncryptManager.doEncryptNote(this.option, this.psw,
						mNoteInfo);
			}
		};
		ep.doInitData(mEncryptOption, encryptPsw);
		ep.Execute();
	}

	/*************************************************************
	 * @Function: finishWork
	 *************************************************************/
	@Override
	protected void finishWork() {
		// Nothing is saved here directly: the page's getHtml function is invoked, and saving
		// continues only when the page calls note.getHtml with its markup, which starts
		// DoSaveHTML.
		wvContent.loadUrl("javascript:getHtml()");
	}

	/**
	 * Path of the note's first item, the HTML body. It is the base for the editable copy and for
	 * the "temp" snapshot written by getTemp.
	 */
	private String mHtmlFileName;

	/**
	 * Replaces everything from the last dot, so "/n/abc.html" becomes "/n/abc_editable.html". The
	 * name must contain a dot.
	 */
	private String getEditableHtmlName() {
		StringBuilder sbPath = new StringBuilder(mHtmlFileName);
		int extIndex = mHtmlFileName.lastIndexOf(".");
		sbPath.delete(extIndex, mHtmlFileName.length());
		sbPath.append("_editable.html");
		return sbPath.toString();
	}

	/**
	 * Runs inside DoHandleContent's background step. It converts the original HTML to editable
	 * markup and writes it to mEditableHtml; read or write errors are only logged.
	 */
	private void handleHtmlContent() {
		FileInputStream htmlis = null;
		try {
			htmlis = new FileInputStream(new File(mHtmlFileName));
			String editAble = MainPro.ConverToEditFile(htmlis);
			FileFun.writeFileData(mEditableHtml, editAble);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (htmlis != null) {
				try {
					htmlis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/*************************************************************
	 * @Function: init
	 *************************************************************/
	@Override
	protected void init() {
		mSherlock.setContentView(R.layout.edit_html);

		super.init();
	}

	/**
	 * Restore path after the activity is recreated in edit state. It loads the "temp" snapshot
	 * saved by onSaveInstanceState directly, without converting again. If the note folder lookup
	 * fails, a toast is shown, but the asset copy still runs.
	 */
	private void initForResultHtmlEdit(String fileName) {
		/**
		 * 读取模板的css,js进行编辑修改。 并且把它加载到内容页
		 */
		ItemInfo textItem = mNoteInfo.items.get(0);
		mHtmlFileName = textItem.file_path;
		mEditableHtml = getEditableHtmlName();
		StringBuilder sbPath = new StringBuilder();
		int ireturn = getNoteFolder(sbPath);
		if (ireturn != 0) {
			PubFun.ShowToast(ctx, ireturn);
		}
		CopyAssets("htmledit", sbPath.toString());
		wvContent.loadUrl("file://" + fileName);
		wvContent.setWebViewClient(contentClient);
		wvContent.setWebChromeClient(webChromeClient);

		mCompoundEdit.setOnConfirm(onHtmlOk);
		mCompoundEdit.setOnCancel(onHtmlCancel);
	}

	/**
	 * Enters in-place editing. Assets are copied next to the note and the editable copy is built
	 * in the background only when the note folder is found. The scroll listener is removed, so the
	 * action bar no longer hides and shows while scrolling, and the content padding is cleared.
	 */
	private void initHtmlEdit() {
		/**
		 * 读取模板的css,js进行编辑修改。 并且把它加载到内容页
		 */
		ItemInfo textItem = mNoteInfo.items.get(0);
		mHtmlFileName = textItem.file_path;
		mEditableHtml = getEditableHtmlName();
		StringBuilder sbPath = new StringBuilder();
		int ireturn = getNoteFolder(sbPath);
		if (ireturn == 0) {
			CopyAssets("htmledit", sbPath.toString());
			DoHandleContent doHandle = new DoHandleContent(ctx,
					R.string.handling_html);
			doHandle.Execute();
		}
		wvContent.addJavascriptInterface(new NoteJavaScriptInterface(), "note");
		mCompoundEdit.setOnConfirm(onHtmlOk);
		mCompoundEdit.setOnCancel(onHtmlCancel);
		wvContent.setOnScrollChange(null);
		this.findViewById(R.id.content).setPadding(0, 0, 0, 0);
	}

	/*************************************************************
	 * @Function: initView
	 *************************************************************/
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void initView() {
		// Sets up the WebView: transparent background, the link and dialog clients, scroll and
		// touch listeners, JavaScript enabled, and the interface registered as "note", which the
		// page scripts call.
		super.initView();
		wvContent = (NoteWebView) findViewById(R.id.wvContent);
		wvContent.bringToFront();
		wvContent.setBackgroundColor(0);
		wvContent.setWebChromeClient(webChromeClient);
		wvContent.setWebViewClient(contentClient);

		wvContent.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		wvContent.setOnScrollChange(onWebViewScrollChage);
		wvContent.setOnTouchListener(this);

		wvContent.addJavascriptInterface(new NoteJavaScriptInterface(), "note");
		WebSettings webSettings = wvContent.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(true);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

		mCompoundEdit = (CompoundEdit) findViewById(R.id.edit_html_input);
	}

	/**
	 * Builds the first item's path from the note folder, or from the temp folder when the note is
	 * encrypted. For example, dir "/n/", id "abc" and ext "txt" give "/n/abc.txt". A .txt body is
	 * converted once into an HTML file, and the item is switched to the HTML extension and its
	 * stored path.
	 */
	private void loadHtmlNote(boolean needLoadWebView) {
		String dir;
		if (mNoteInfo.encrypt_flag == 0) {
			dir = this.getNotePath();
		} else {
			dir = this.getTempPath();
		}
		
		if (!StrFun.StringIsNullOrEmpty(dir)) {
			if (mNoteInfo.items != null && mNoteInfo.items.size() > 0) {
				ItemInfo textItem = mNoteInfo.items.get(0);
				textItem.file_path = new StringBuilder(dir)
										.append(textItem.item_id)
										.append(".")
										.append(textItem.item_ext)
										.toString();
				if (textItem.item_ext.toLowerCase()
								.equals(Const.FILE_EXT.TXT)) {
					textItem.item_ext = Const.FILE_EXT.HTML;
					textItem.item_type = 51;
					textItem.edit_state = Const.EDIT_STATE.EDITED;
					String html = MainPro.ConvertToHTML(textItem,
							mNoteInfo.items, null);
					StringBuilder sbPath = new StringBuilder();
					PubFunction.getItemDocPath(textItem, sbPath);
					FileFun.string2File(html, sbPath.toString());
					textItem.item_size = FileFun.GetFileSize(new File(sbPath
							.toString()));
					textItem.file_path = sbPath.toString();
				}
				// needSave is cleared because loading, including the txt conversion, is not a user
				// edit. When the note has no items, the result is set to not_found_items and the
				// activity finishes. An empty dir does nothing.
				lvAttach.setVisibility(View.GONE);
				if (needLoadWebView) {
					File f = new File(textItem.file_path);
					new CheckHtmlAndLoad(f).execute();
				}
				needSave = false;
			} else {
				this.setResult(R.string.not_found_items);
				finish();
			}
		}
	}

	/**
	 * Copies rather than moves the temp file into the user's document folder under id.ext. The
	 * temp copy stays, because the adapter item still points at it.
	 */
	private void moveImageAttach(File tempFile, ItemInfo item) {
		StringBuilder sbPath = new StringBuilder();
		int ireturn = PubFunction
				.getNoteDocumentPath(
						MainPro.GetUserName(mNoteInfo.user_id),
						sbPath);
		if (ireturn == 0) {
			sbPath.append(item.item_id).append(".").append(item.item_ext);
			File docFile = new File(sbPath.toString());
			FileFun.CopyFile(tempFile, docFile);
		} else {
			PubFun.ShowToast(RichEditNote.this, ireturn);
		}
	}

	//----------------------------------------------------------------------------

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The overlay action bar must be requested before super.onCreate, since Android only
		// accepts window features before the content view is set.
		mSherlock.requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		// Deletes only the "temp" snapshot and the editable copy; the original HTML file is kept.
		super.onDestroy();
		if (!TextUtils.isEmpty(mHtmlFileName)) {
			FileFun.DeleteFile(new StringBuilder(mHtmlFileName).append("temp").toString());
		}
		if (!TextUtils.isEmpty(mEditableHtml)) {
			FileFun.DeleteFile(mEditableHtml);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes an open editor overlay and returns false without leaving. With unsaved
		// changes, it defers to exitConfirm; otherwise it sets the result before the default
		// handling finishes the activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {
			if (mCompoundEdit.getVisibility() == View.VISIBLE) {
				mCompoundEdit.setVisibility(View.GONE);
				return false;
			} else if (this.needSave) {
				return this.exitConfirm();
			} else {
				this.setResult(mActivityResult);
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the snapshot file name is stored here. The snapshot itself is written later, when
		// the page answers getTemp by calling note.getTemp; a null name yields "nulltemp".
		outState.putString("contentHtmlFile", new StringBuilder(String.valueOf(mHtmlFileName)).append("temp").toString());
		wvContent.loadUrl("javascript:getTemp()");
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Single-finger touches in view mode only. ACTION_DOWN clears the scroll flag, and
		// ACTION_UP with no scroll since then queues the toggle. Returning false lets the WebView
		// still handle the touch.
		if (event.getPointerCount() == 1) {
			if (v.getId() == R.id.wvContent
					&& this.mEditState == EditState.esView) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (!this.isWvScrolled) {
						handler.sendEmptyMessageDelayed(CLICK_ON_WEBVIEW, 500);
					}
				} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
					this.isWvScrolled = false;
				}
			}
		}
		return false;
	}

	@Override
	protected void sendNote(Intent intent, int position) {
		// The text always comes from the first item. The position is forced to 0 when the note has
		// no item besides it. Html.fromHtml strips the markup, and the U+FFFC object characters
		// left for images are removed.
		if (mNoteInfo.items.size() <= 1) {
			position = 0;
		}
		ItemInfo item = mNoteInfo.items.get(0);

		String content = Html.fromHtml(FileFun.readStrFromFile(item.file_path))
				.toString();
		content = content.replaceAll("\ufffc", "");
		this.sendNote(intent, content, position);
	}

	/*************************************************************
	 * @Function: setNoteData
	 *************************************************************/
	@Override
	protected void setNoteData() {
		// Only when downNote returns false is the note loaded here. Encrypted notes need the
		// master key, so a login is started when none is held.
		loadNoteInfo();
		if (!downNote()) {
			if (mNoteInfo.encrypt_flag == 0) {
				loadHtmlNote(true);
			} else {
				if (GlobalVar.getUserinfo().masterKey == null) {
					super.doLogin(RequestCode.GET_MASTER_KEY_LOGIN);
				} else {
					initDecrypt(mNoteInfo);
				}
			}
		}
	}

	@Override
	protected void setSavedData(Bundle savedInstanceState) {
		super.setSavedData(savedInstanceState);
		// Only the edit state restores through the snapshot; other states load as usual.
		switch (mEditState) {
		case esEdit:
			initForResultHtmlEdit(savedInstanceState.getString("contentHtmlFile"));
			break;

		default:
			break;
		}
	}

	@Override
	protected void switchEditState() {
		// Offers two ways to edit. "merge" edits the HTML in place, and "nomerge" hands the note
		// to TxtEditNote, then finishes this activity with RESULT_OK.
		super.switchEditState();
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(PubFunction.getResourcesString(R.string.edit_method));
		builder.setPositiveButton(R.string.merge, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				initHtmlEdit();
				RichEditNote.this.setState(EditState.esEdit);
			}
		});

		builder.setNegativeButton(R.string.nomerge, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(ctx, TxtEditNote.class);
				intent.putExtra("NOTE", mNoteInfo);
				intent.putExtra("CUR_PSW", RichEditNote.this.curPsw);
				intent.putExtra("USER_ID", mNoteInfo.user_id);
				startActivityForResult(intent, RequestCode.EDIT_NOTE);
				setResult(RESULT_OK);
				finish();
			}
		});

		builder.show();
	}

	/**
	 * Runs after SaveEdit has written the body. It updates the title, rating and body size, then
	 * places every adapter attachment in the note folder and saves the note. It returns false on
	 * the first encryption error, when the note path is empty, or when the database write fails.
	 */
	private boolean updateHtmlNote() {
		// 标题、星级
		mNoteInfo.note_title = etTitle.getText().toString();
		mNoteInfo.star_level = (int) rbRating.getRating();

		// 更新Text文件属性
		ItemInfo itemTxt = mNoteInfo.items.get(0);
		itemTxt.item_size = FileFun.GetFileSize(new File(itemTxt.file_path));
		itemTxt.edit_state = Const.EDIT_STATE.EDITED;

		String desPath = this.getNotePath();

		if (!StrFun.StringIsNullOrEmpty(desPath)) {
			int iReturn = 0;

			ArrayList<ItemInfo> attachList = mAdapter.getData();

			for (ItemInfo itemInfo : attachList) {
				File srcFile = new File(itemInfo.file_path);
				File desFile = new File(new StringBuilder(desPath.toString())
						.append(srcFile.getName()).toString());
				if (this.mNoteInfo.encrypt_flag == 0) {
					// 未加密，直接移动
					srcFile.renameTo(desFile);
				} else {
					// 加密复制
					byte[] pszSrcBuf = FileFun.GetFileBytes(srcFile);
					// encrypt_flag 1 uses EncryptItemFileEx, and any other non-zero flag uses
					// EncryptItemFile. Both write the encrypted copy to the note folder under the
					// same name.
					if (mNoteInfo.encrypt_flag == 1) {
						iReturn = MainPro.EncryptItemFileEx(
								pszSrcBuf,
								curPsw,
								GlobalVar.getUserinfo().masterKey,
								new StringBuilder(desPath).append(srcFile.getName())
										.toString());
					} else {
						iReturn = MainPro.EncryptItemFile(
								pszSrcBuf,
								curPsw,
								GlobalVar.getUserinfo().masterKey,
								new StringBuilder(desPath).append(srcFile.getName())
										.toString());
					}
					if (iReturn != 0) {
						PubFun.ShowToast(ctx, iReturn);
						return false;
					}
				}
				// An attachment joins the note's items only if its file now exists at the
				// destination, so a failed rename leaves it out.
				if (desFile.exists()) {
					mNoteInfo.items.add(itemInfo);
				}
			}

			// 保存到数据库
			iReturn = MainPro.ModifyHtmlNote(mNoteInfo);
			if (iReturn == 0) {
				PubFun.ShowToast(ctx, R.string.save_success);
				return true;
			}
			PubFun.ShowToast(ctx, iReturn);
		}
		return false;
	}
	
	@Override
	protected void loadNoteAfterDownload() {
		loadNoteInfo();
		// Passing false refreshes the item paths without reloading the page.
		loadHtmlNote(false);
	}

	@Override
	protected void handleFirstDownComplete() {
		loadNoteInfo();
		// Loads straight from first_item and file_ext, without the txt conversion or the
		// empty-items check done by loadHtmlNote.
		loadHtml();
	}
	
	@Override
	protected void handleItemDownComplete() {
		// 刷新
		StringBuilder jscmd = new StringBuilder();
		// Assigning each img src to itself makes the WebView fetch the images again, picking up
		// files that have now finished downloading.
		jscmd.append("javascript:");
		jscmd.append("var imgs = document.getElementsByTagName(\"img\"); ");
		jscmd.append("for(var i=0; i<imgs.length;i++) { imgs[i].src = imgs[i].src; };void(0);");
		wvContent.loadUrl(jscmd.toString());
	}

	@Override
	protected void loadNoteAfterDecrypt() {
		loadNoteInfo();
		loadHtmlNote(true);
	}
	
	private void loadHtml() {
		String dir;
		if (mNoteInfo.encrypt_flag == 0) {
			dir = this.getNotePath();
		} else {
			dir = this.getTempPath();
		}
		if (!StrFun.StringIsNullOrEmpty(dir)) {
			String file_path = new StringBuilder(dir)
					.append(mNoteInfo.first_item)
					.append(".").append(mNoteInfo.file_ext).toString();
			File file = new File(file_path);
			new CheckHtmlAndLoad(file).execute();
			needSave = false;
		}
	}
	//--------------------------------------------------------------

	private class DoHandleContent extends doWithProgress {

		/**
		 * Progress task for entering edit mode. doProcedure builds the editable copy, then
		 * doSuccess loads it and shows the editing hint.
		 */
		public DoHandleContent(Context context, int resId) {
			super(context, resId);
		}

		@Override
		public void doFail(int ireturn) {
			super.doFail(ireturn);
		}

		@Override
		public int doProcedure() {
			handleHtmlContent();
			return super.doProcedure();
		}

		@Override
		public void doSuccess() {
			wvContent.loadUrl("file://" + mEditableHtml);
			wvContent.setWebViewClient(contentClient);
			PubFun.ShowToast(mContext, R.string.html_edit_hint);
			super.doSuccess();
		}

	}

	/**
	 * Progress task for saving. SaveEdit writes the page markup to mHtmlFileName using the current
	 * password; on success, updateHtmlNote decides between successBack and saveFailed.
	 */
	private class DoSaveHTML extends doWithProgress {
		private final StringBuilder htmlSave;

		public DoSaveHTML(Context context, int resId, StringBuilder htmlSave) {
			super(context, resId);
			this.htmlSave = htmlSave;
		}

		@Override
		public int doProcedure() {
			return MainPro.SaveEdit(mHtmlFileName, htmlSave, mNoteInfo, curPsw);
		}

		@Override
		public void doSuccess() {
			if (updateHtmlNote()) {
				successBack();
			} else {
				saveFailed();
			}
		}
	}
	/**
	 * Reads the HTML off the main thread. The indeterminate progress shown here is hidden by
	 * onProgressChanged when loading reaches 100.
	 */
	private class CheckHtmlAndLoad extends AsyncTask<Void, Void, Integer> {
		
		private CheckHtmlAndLoad(File f) {
			this.f = f;
		}
		
		private File f;

		@Override
		protected Integer doInBackground(Void... params) {
			String content = FileFun.readStrFromFile(f.getAbsolutePath());
			// Checks only for the exact "<table" or "<TABLE" tag. A hit returns -1 and selects
			// NARROW_COLUMNS; otherwise the result is SINGLE_COLUMN, so "<Table" would also get
			// single column.
			if (content.indexOf("<table") == -1 
					&& content.indexOf("<TABLE") == -1) {
				return 0;
			} else {
				return -1;
			}
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mSherlock.setProgressBarIndeterminateVisibility(true);
		}
		
		@Override
		protected void onPostExecute(Integer integer) {
			super.onPostExecute(integer);
			if (integer == -1) {
				wvContent.getSettings()
						.setLayoutAlgorithm(
								WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
			} else {
				wvContent.getSettings()
						.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
			}
			Uri uri = Uri.fromFile(f);
			wvContent.loadUrl(uri.toString());
		}
	}

	//************************************************************
	public final class NoteJavaScriptInterface {
		NoteJavaScriptInterface() {

		}

		/**
		 * 在开始添加数据
		 */
		@JavascriptInterface
		public void addBegin() {
			// Opens an empty editor whose confirmed text is put at the start of the page.
			mHandler.post(new Runnable() {
				public void run() {
					mCompoundEdit.resetEdit();
					mCompoundEdit.setText("");
					mCompoundEdit.setVisibility(View.VISIBLE);
					mCompoundEdit.requestFocus();

					insertFlag = 1;
				}
			});
		}

		/**
		 * 在末尾添加新的数据
		 */
		@JavascriptInterface
		public void addLast() {
			mHandler.post(new Runnable() {
				public void run() {
					mCompoundEdit.resetEdit();
					mCompoundEdit.setText("");
					mCompoundEdit.setVisibility(View.VISIBLE);
					mCompoundEdit.requestFocus();

					insertFlag = 2;
				}
			});
		}

		/**
		 * 保存修改后的数据到文件
		 */
		@JavascriptInterface
		public void getHtml(String html) {
			DoSaveHTML doSaveHtml = new DoSaveHTML(ctx,
					R.string.saving, new StringBuilder(html));
			doSaveHtml.Execute();
		}

		@JavascriptInterface
		public void getTemp(String html) {
			MainPro.SaveTemp(mNoteInfo, new StringBuilder(String.valueOf(mHtmlFileName)).append("temp").toString(), 
					new StringBuilder(html));
		}

		/**
		 * 打开图片浏览界面
		 */
		@JavascriptInterface
		public void showImage(String src) {
			// Ignored in edit state. While a download is running, only a toast is shown. The
			// clicked image's src is passed as CUR_POSITION together with all items.
			if (isDownloading) {
				PubFun.ShowToast(ctx,
						R.string.downloading_note_waiting_hint);
			} else {
				if (mEditState == EditState.esView) {
					Intent intent = new Intent(RichEditNote.this,
							ImagesGallery.class);
					intent.putExtra("CUR_POSITION", src);
					intent.putExtra("ITEM_LIST", mNoteInfo.items);

					startActivity(intent);
				}
			}
		}

		/**
		 * 编辑已保存的数据
		 */
		@JavascriptInterface
		public void htmldata(final String text, final String fontWeight,
				final String fontStyle, final String textDecoration) {
			// Loads an existing block into the editor for replacement, with insertFlag 0. Bold is
			// applied when fontWeight is "bold" or a number of at least 700: "700" parses to 700,
			// while "normal" fails to parse and stays -1. Italic and underline are applied from
			// the other two values, each across the whole text.
			mHandler.post(new Runnable() {
				public void run() {
					mCompoundEdit.resetEdit();
					insertFlag = 0;
					mCompoundEdit.setText(text);
					mCompoundEdit.setVisibility(View.VISIBLE);
					int fontW = -1;
					try {
						fontW = Integer.parseInt(fontWeight);
					} catch (NumberFormatException e) {

					}
					Spannable editable = mCompoundEdit.getText();
					if (fontWeight.equals("bold") || fontW >= 700) {
						editable.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length(),
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
					if (fontStyle.equals("italic")) {
						editable.setSpan(new StyleSpan(Typeface.ITALIC), 0,
								text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
					if (textDecoration.equals("underline")) {
						editable.setSpan(new UnderlineSpan(), 0, text.length(),
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
					mCompoundEdit.checkStyle();
					mCompoundEdit.setSelectionEnd();
					mCompoundEdit.requestFocus();
				}
			});
		}

		/**
		 * 图片被删除，标记需要保存
		 */
		@JavascriptInterface
		public void removeImage() {
			// Marks the note dirty so leaving triggers the save prompt.
			needSave = true;
		}
	}

	/**
	 * A link click only removes the pending tap, so the action bar is left unchanged. A tap that
	 * reaches the handler flips the bar's visibility.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			if (msg.what == CLICK_ON_URL) { // 点击网址时取消网页单击处理
				handler.removeMessages(CLICK_ON_WEBVIEW);
			}

			if (msg.what == CLICK_ON_WEBVIEW) {
				if (mActionBar.isShowing()) {
					mActionBar.hide();
				} else {
					mActionBar.show();
				}
			}
		};
	};

//------------------------------------------------------------
	private final WebViewClient contentClient = new WebViewClient() {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			handler.sendEmptyMessage(CLICK_ON_URL);
			if (!url.startsWith("javascript:")) {
				if (mEditState == EditState.esView) {
					File attach = new File(url);

					Intent intent = new Intent(Intent.ACTION_VIEW);
					Uri uri = Uri.parse(url);
					String type = MimeTypeMap.getSingleton()
							.getMimeTypeFromExtension(
									FileFun.getFileExt(attach));
					if (!StrFun.StringIsNullOrEmpty(url)) {
						if (url.endsWith(Const.FILE_EXT.AMR)
								|| url.endsWith(".wav")
								|| url.endsWith(".3gpp")
								|| url.endsWith(".mp3")) {
							type = "audio/*";
						} else if (url.endsWith(Const.FILE_EXT.JPG)) {
							type = "image/*";
						}
						try {
							intent.setDataAndType(uri, type);
							startActivity(intent);
						} catch (ActivityNotFoundException e) {
							return true;
						}
					}
				}
			} else {
				view.loadUrl(url);
			}

			return true;
		}
	};

	//-----------------------------------------------------

	private final WebChromeClient webChromeClient = new WebChromeClient() {

		@Override
		public boolean onJsConfirm(WebView view, String url, String message,
				final JsResult result) {
			AlertDialog.Builder b = new AlertDialog.Builder(view.getContext());
			b.setTitle(PubFunction.getResourcesString(R.string.confirm_info));
			b.setMessage(message)
					.setPositiveButton(
							PubFunction.getResourcesString(R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									result.confirm();
								}
							});
			b.setNeutralButton(PubFunction.getResourcesString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							result.cancel();
						}
					});
			b.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					result.cancel();
				}
			});
			b.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					Log.v("onJsConfirm", "keyCode==" + keyCode + "event="
							+ event);
					return true;
				}
			});
			AlertDialog dialog = b.create();
			dialog.show();
			return true;
		}

		@Override
		public void onProgressChanged(WebView view, int progress) {
			// loadFinish stays false until progress reaches 100. At 100 the spinner is hidden
			// unless a download is still running.
			loadFinish = false;
			if (progress == 100) {
				if (!isDownloading) {
					mSherlock.setProgressBarIndeterminateVisibility(false);
				}
				loadFinish = true;
				// In view mode, three scripts are injected. Each img gets a click handler calling
				// note.showImage with its own src; the per-image closure fixes the index, and
				// stopPropagation keeps the tap from bubbling further. The body gets 50px padding
				// above and below, and the sidebar_menu and box elements are set to full width.
				if (mEditState == EditState.esView) {
					StringBuilder jscmd = new StringBuilder();
					jscmd.append("javascript:var imgs = document.getElementsByTagName(\"img\");");
					jscmd.append("for(var i=0; i<imgs.length;i++){");
					jscmd.append("(function(j){imgs[j].onclick=function(e){note.showImage(imgs[j].src);e.stopPropagation();return false;}})(i)");
					jscmd.append("}");
					wvContent.loadUrl(jscmd.toString());
					jscmd.delete(0, jscmd.length());
					jscmd.append("javascript:document.body.style.paddingTop=\"50px\";document.body.style.paddingBottom=\"50px\";void(0)");
					wvContent.loadUrl(jscmd.toString());
					jscmd.delete(0, jscmd.length());
					jscmd.append("javascript:document.getElementById('sidebar_menu').style.width='100%';document.getElementById('box').style.width='100%';void(0)");
					wvContent.loadUrl(jscmd.toString());
				}
			}
			super.onProgressChanged(view, progress);
		}
	};

	/**
	 * Marks the note dirty, takes the editor's HTML and hides the editor and keyboard. Then it
	 * sends the text to the page by insertFlag: 0 calls edit, or clean when the text is empty; 1
	 * calls addbegin; 2 calls addlast.
	 */
	private final View.OnClickListener onHtmlOk = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			needSave = true;
			String content = mCompoundEdit.getHtmlContent();
			mCompoundEdit.setVisibility(View.GONE);
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
			// 转义后放入JS单引号字符串
			String jsContent = content.replace("\\", "\\\\").replace("'", "\\'")
					.replace("\n", "\\n").replace("\r", "\\r");
			String url;
			switch (insertFlag) {
			case 0:
				url = "javascript:edit('" + jsContent + "')";
				if (content.equals("")) {
					url = "javascript:clean()";
				}
				wvContent.loadUrl(url);
				break;
			case 1:
				url = "javascript:addbegin('" + jsContent + "')";
				wvContent.loadUrl(url);
				break;
			case 2:
				url = "javascript:addlast('" + jsContent + "')";
				wvContent.loadUrl(url);
			default:
				break;
			}
		}
	};

	/**
	 * Closes the editor and keyboard without changing the page or needSave.
	 */
	private final View.OnClickListener onHtmlCancel = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mCompoundEdit.setVisibility(View.GONE);
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	};

	/**
	 * Set by the scroll listener, cleared on ACTION_DOWN and checked on ACTION_UP, so a drag does
	 * not count as a tap.
	 */
	private boolean isWvScrolled = false;
	private final NoteWebView.OnScrollChange onWebViewScrollChage = new NoteWebView.OnScrollChange() {

		@Override
		public void OnScroll(int l, int t, int oldl, int oldt) {
			// Moves of more than 10 px pick the bar state, and both branches cancel a pending tap.
			// For example, oldt 100 to t 120 hides the bar, t 85 shows it, t 105 does nothing, and
			// reaching the top (t 0) always shows it.
			if (t - oldt > 10) { // 手指上移
				isWvScrolled = true;
				handler.removeMessages(CLICK_ON_WEBVIEW);

				mActionBar.hide();
			} else if (oldt - t > 10 || t == 0) {
				isWvScrolled = true;
				handler.removeMessages(CLICK_ON_WEBVIEW);
				mActionBar.show();
			}
		}

	};
}
