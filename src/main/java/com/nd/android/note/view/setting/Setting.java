/*
 * Builds the settings screen: it binds each row to a click handler, mirrors stored preferences
 * from MainPro into labels and checkboxes, and writes changes back through MainPro setters before
 * refreshing the display. Image quality and font size are edited in dialogs whose pending choice
 * lives in the quality and fontSize fields until OK is pressed. Switching user and the catalog
 * manager report back through request codes RequestCode.LOGIN and RequestCode.CATALOG_MANAGER. The update check runs through a
 * doWithProgress subclass whose result fills two string buffers.
 */
package com.nd.android.note.view.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nd.android.common.PubFun;
import com.nd.android.note.R;
import com.nd.android.note.business.LoginPro;
import com.nd.android.note.business.MainPro;
import com.nd.android.note.common.FlurryHelper;
import com.nd.android.note.common.GlobalVar;
import com.nd.android.note.common.PubFunction;
import com.nd.android.note.common.RequestCode;
import com.nd.android.note.common.doWithProgress;
import com.nd.android.note.view.BaseActivity;
import com.nd.rj.common.login.entity.UserInfo;

public class Setting extends BaseActivity implements LoginPro.OnLoginProcessListener {
	private TextView tvCurUser;
	private TextView tvCataPswCurSetting;
	private LinearLayout llChangeUser;
	private LinearLayout llPassWordSetting;
	private LinearLayout llCatalogManager;
	private LinearLayout llMore;
	private LinearLayout llAdvise;
	private LinearLayout llUpGrade;
	private LinearLayout llAbout;
	private LinearLayout llVerHistory;
	private LinearLayout llCatlogEncrypt;
	private LinearLayout llImageQuality;
	private LinearLayout llFontSize;
	private TextView tvSoftPswCurSetting;
	private TextView tvImageQualityCurSetting;
	private TextView tvFontSizeCurSetting;
	private TextView tvTitleVersion;
	private RelativeLayout llMergeSetting;
	private CheckBox cbMergeCurSetting;
	private RelativeLayout llAutoSync;
	private CheckBox cbAutoSyncSetting;
	private LinearLayout llSoftPswSetting;
	
	
	/**
	 * Pending image quality choice (0, 1 or 2), written by onQualityChange while the dialog is
	 * open and saved only when OK is pressed.
	 */
	private int quality = 0;
	/**
	 * Pending font size: seeded from MainPro when the dialog opens, moved by the seek bar, and
	 * saved on OK.
	 */
	private int fontSize = 14;
	/**
	 * Lower bound of the seek bar range; with a maximum progress of 20 the sizes run from 10 to
	 * 30, so a stored size of 14 maps to progress 4.
	 */
	private static final int SIZE_MIN = 10;
	private TextView tvFontSize;
	
	/**
	 * Views must be found and bound in initView before setCurSetting runs, because setCurSetting
	 * writes into those fields.
	 */
	@Override
	protected void init()
	{
		mActionBar = mSherlock.getActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(true);
		
		mSherlock.setContentView(R.layout.setting);
		
		initView();
		
		setCurSetting();
	}
	
	private void initView()
	{
		llChangeUser = (LinearLayout) findViewById(R.id.llChangeUser);
		llChangeUser.setOnClickListener(onChangeUser );
		llPassWordSetting = (LinearLayout) findViewById(R.id.llPassWordSetting);
		llPassWordSetting.setOnClickListener(onPassWordSetting );
		llSoftPswSetting = (LinearLayout) findViewById(R.id.llSoftPsw);
		llSoftPswSetting.setOnClickListener(OnSoftPsw);
		llCatalogManager = (LinearLayout) findViewById(R.id.llCatalogManager);
		llCatalogManager.setOnClickListener(onCatalogManager  );
		llImageQuality = (LinearLayout) findViewById(R.id.llImageQuality);
		llImageQuality.setOnClickListener(onImageQuality);
		llFontSize = (LinearLayout) findViewById(R.id.llChangeFontSize);
		llFontSize.setOnClickListener(onFontSize);
		llMergeSetting = (RelativeLayout) findViewById(R.id.llMergeSetting);
		llMergeSetting.setOnClickListener(onMergeClick);
		llAutoSync = (RelativeLayout) findViewById(R.id.llAutoSyncSetting);
		llAutoSync.setOnClickListener(onAutoSyncClick);
		llAdvise = (LinearLayout) findViewById(R.id.llAdvise);
		llAdvise.setOnClickListener(onAdvise  );
		llUpGrade = (LinearLayout) findViewById(R.id.llUpGrade);
		llUpGrade.setOnClickListener(onUpGrade   );
		llAbout = (LinearLayout) findViewById(R.id.llAbout);
		llAbout.setOnClickListener(onAbout    );
		llVerHistory = (LinearLayout) findViewById(R.id.llVerHistory);
		llVerHistory.setOnClickListener(onVerHistory     );
		llMore = (LinearLayout) findViewById(R.id.llMore);
		llMore.setOnClickListener(onMore    );
		llCatlogEncrypt = (LinearLayout) findViewById(R.id.llCatalogPsw);
		llCatlogEncrypt.setOnClickListener(onCatlogEncrypt );
		
		tvTitleVersion = (TextView) findViewById(R.id.tvTitleVersion);
		tvImageQualityCurSetting = (TextView) findViewById(R.id.tvImageQualityCurSetting);
		tvFontSizeCurSetting = (TextView) findViewById(R.id.tvFontSizeCurSetting);
		tvSoftPswCurSetting = (TextView) findViewById(R.id.tvSoftPswCurSetting);
		cbMergeCurSetting = (CheckBox) findViewById(R.id.tvMergeCurSetting);
		// The checkbox only shows the stored value; clicks fall through to the row's listener,
		// which toggles the preference and redraws the box from storage.
		cbMergeCurSetting.setClickable(false);
		
		cbAutoSyncSetting = (CheckBox) findViewById(R.id.cbAutoSyncSetting);
		cbAutoSyncSetting.setClickable(false);
		
		tvCataPswCurSetting = (TextView) findViewById(R.id.tvCataPswCurSetting);
		
		tvCurUser = (TextView) findViewById(R.id.tvCurUser);
		
		// The title shows the app's version name with a "v" prefix.
		String versionName = "v"+ PubFunction.getAppVersionName(Setting.this);
		tvTitleVersion.setText(versionName);
	}
	
	/**
	 * Request RequestCode.CATALOG_MANAGER is the catalog manager: on RESULT_OK this screen passes its own intent back as
	 * an OK result but stays open, and a cancelled RequestCode.CATALOG_MANAGER changes nothing. Any other request code
	 * closes this screen.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case RequestCode.CATALOG_MANAGER:
			if (resultCode == Activity.RESULT_OK) {
				Intent intent = getIntent(); 
				setResult(Activity.RESULT_OK, intent);
			}
			break;
		default :
			finish();
			break;
		}
	}
	
	/**
	 * The home arrow closes the screen; every item still goes on to the superclass handler.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		    case android.R.id.home:
		    {
		    	this.finish();
		    	break;
		    }
		    default:
		    	break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Sub-screens such as the PIN and catalog password editors change stored values, so the labels
	 * are rebuilt each time the screen returns to the front.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		setCurSetting();
	}
	
	/**
	 * Reads every preference afresh from MainPro, so it can be called after any change without
	 * extra state. PIN and catalog password show only "set" or "not set", never their content.
	 */
	@SuppressWarnings("deprecation")
	private void setCurSetting()
	{
		// A stored quality other than 0, 1 or 2 keeps this mid-quality default label.
		int imageQ = R.string.image_quality_mid;
		switch (MainPro.GetImageQuality()){
		case 0 :
			imageQ = R.string.image_quality_low; 
			break;
		case 1:
			imageQ = R.string.image_quality_mid; 
			break;
		case 2:
			imageQ = R.string.image_quality_high; 
			break;
		}
		
		tvImageQualityCurSetting.setText(imageQ);
		tvFontSizeCurSetting.setText(String.valueOf(MainPro.GetFontSize()));
		tvSoftPswCurSetting.setText(TextUtils.isEmpty(MainPro.GetSoftPin())?R.string.not_set_yet:R.string.already_set);
		tvCataPswCurSetting.setText(TextUtils.isEmpty(MainPro.GetCatalogPassWord())?R.string.not_set_yet:R.string.already_set);
		cbMergeCurSetting.setChecked(MainPro.GetMergeSetting());
		cbAutoSyncSetting.setChecked(MainPro.GetAutoSyncSetting());
		
		// When not logged in, the nickname is replaced by the no-login text; a logged-in user with
		// a null or empty nickname shows an empty label.
		String curUser = GlobalVar.getUserinfo().user_nick_name;
		
		if (!LoginPro.isLogin() ) {
			curUser =  PubFunction.getResourcesString(R.string.no_login);
		}
		else {
			if (TextUtils.isEmpty(curUser))
				curUser = "";
		}
		
		tvCurUser.setText(curUser);
	}
	
	
	/**
	 * The RequestCode.LOGIN request code comes back through onLoginFinished, which this activity registers as
	 * the listener.
	 */
	private final View.OnClickListener onChangeUser =  new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
        	LoginPro.getInstance().loginForSwitchUser(ctx, RequestCode.LOGIN, Setting.this);
        }
    };
    /**
     * Only a non-null user for request RequestCode.LOGIN counts as a switch: the intent is returned as
     * RESULT_OK with IS_LOGIN_SUCCESS set to true and the screen closes. A null user leaves the
     * screen open and unchanged.
     */
    @Override
	public void onLoginFinished(int request, UserInfo userInfo) {
		switch (request) {
		case RequestCode.LOGIN:
			if (userInfo != null) {
				FlurryHelper.onEvent("切换用户");
				Intent intent = getIntent();
				intent.putExtra("IS_LOGIN_SUCCESS", true);
				setResult(Activity.RESULT_OK, intent);
				finish();  
			}
			break;
		}
	}
    
    private final View.OnClickListener onPassWordSetting = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
		}
	};
	
	/**
	 * Started for a result under code RequestCode.CATALOG_MANAGER, which onActivityResult handles.
	 */
	private final View.OnClickListener onCatalogManager = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(ctx, CatalogManager.class);
			startActivityForResult(intent, RequestCode.CATALOG_MANAGER);
		}
	};
	
	private final View.OnClickListener onImageQuality = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			// Inflating through the themed wrapper gives the dialog's widgets the same style as
			// the dialog built below.
			final View dlgView = LayoutInflater.from(new ContextThemeWrapper(Setting.this,R.style.Note_AlertDialog)).inflate(R.layout.setting_image_quality_dlg, null);
			
			AlertDialog.Builder dlg = new AlertDialog.Builder((new ContextThemeWrapper(Setting.this,R.style.Note_AlertDialog)));
			dlg.setView(dlgView);
			dlg.setTitle(PubFunction.getResourcesString(R.string.setting_image_quality));
			dlg.setPositiveButton(PubFunction.getResourcesString(R.string.ok), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Saves the quality field rather than reading the radio group, so the listener
					// must have kept the field current.
					MainPro.SetImageQuality(quality);
					setCurSetting();
				}
			});
			dlg.setNegativeButton(PubFunction.getResourcesString(R.string.cancel), null);
			
			RadioGroup qualityRadio = (RadioGroup) dlgView.findViewById(R.id.setting_quality_radio);
			// The listener is attached before a button is pre-checked, so the setChecked call
			// below fires it and syncs the quality field with the stored value, even if the user
			// presses OK without touching anything.
			qualityRadio.setOnCheckedChangeListener(onQualityChange);
			
			// Any stored value other than 0 or 1 pre-checks the high button.
			switch (MainPro.GetImageQuality()){
			case 0 :
				RadioButton radioButton = (RadioButton) dlgView.findViewById(R.id.setting_quality_low);
				radioButton.setChecked(true);
				break;
			case 1:
				radioButton = (RadioButton) dlgView.findViewById(R.id.setting_quality_mid);
				radioButton.setChecked(true);
				break;
			default:
				radioButton = (RadioButton) dlgView.findViewById(R.id.setting_quality_high);
				radioButton.setChecked(true);
				break;
			}
			
			dlg.show();
		}
	};
	
	
	private final RadioGroup.OnCheckedChangeListener onQualityChange = new RadioGroup.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {

			// An id that matches no button leaves quality unchanged.
			switch (checkedId) {
			case R.id.setting_quality_low :
				quality = 0;
				break;
			case R.id.setting_quality_mid:
				quality = 1;
				break;
			case R.id.setting_quality_high:
				quality = 2;
				break;
			}			
		}
	};
	
	private final View.OnClickListener onFontSize = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Reloading from storage drops any value left in the field by an earlier dialog that
			// was cancelled.
			fontSize = MainPro.GetFontSize();  
			final View dlgView = LayoutInflater.from(new ContextThemeWrapper(Setting.this,R.style.Note_AlertDialog)).inflate(R.layout.setting_fontsize_dlg, null);
			SeekBar sb = (SeekBar) dlgView.findViewById(R.id.fontsize_bar);
			tvFontSize = (TextView) dlgView.findViewById(R.id.tvFontSize);
			tvFontSize.setText(String.valueOf(fontSize));
			// seek bar progress is the font size offset from SIZE_MIN
			sb.setMax(20);
			// The listener is attached only after this call, so the starting position does not
			// pass through onProgressChanged; the label was filled by hand instead and keeps its
			// default text size until the bar moves.
			sb.setProgress(fontSize - SIZE_MIN);
			
			sb.setOnSeekBarChangeListener(onSeekBarChangeListener);
			AlertDialog.Builder dlg = new AlertDialog.Builder((new ContextThemeWrapper(Setting.this,R.style.Note_AlertDialog)));
			dlg.setView(dlgView);
			dlg.setTitle(PubFunction.getResourcesString(R.string.setting_fontsize));
			dlg.setPositiveButton(PubFunction.getResourcesString(R.string.ok), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					FlurryHelper.onEvent("设置——字体大小");
					// Saves the last seek bar value, or the stored size if the bar was never
					// moved. Cancel leaves storage untouched.
					MainPro.SetFontSize(fontSize);
					setCurSetting();
				}
			});
			dlg.setNegativeButton(PubFunction.getResourcesString(R.string.cancel), null);
			dlg.show();
		}
	};
	
	private final View.OnClickListener onMergeClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Toggles by reading the stored flag and writing its inverse, then redraws the
			// checkbox from storage.
			MainPro.SetMergeSetting(!MainPro.GetMergeSetting());
			setCurSetting();
		}
	}; 
	private final View.OnClickListener onAutoSyncClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			FlurryHelper.onEvent("设置——启动自动同步");
			MainPro.SetAutoSyncSetting(!MainPro.GetAutoSyncSetting());
			setCurSetting();
		}
	}; 
	
	/**
	 * Only progress changes matter; touch start and stop need no action.
	 */
	private final SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {

		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			
		}
		
		@SuppressWarnings("deprecation")
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			
			// Turns the 0..20 progress into a size: progress 8 gives 18, and the label shows "18"
			// drawn at size 18 as a live preview.
			fontSize = progress + SIZE_MIN;
			tvFontSize.setText(String.valueOf(fontSize));
			tvFontSize.setTextSize(fontSize);
			tvFontSize.setGravity(Gravity.CENTER);
		}
	};
	
	private final View.OnClickListener onAdvise = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			FlurryHelper.onEvent("设置——用户反馈");
			Intent intent = new Intent(ctx,Advise.class);
			startActivity(intent);
		}
	};
	
	private final View.OnClickListener onAbout = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			FlurryHelper.onEvent("设置——关于");
			Intent intent = new Intent(ctx,About.class);
			startActivity(intent);
		}
	};
	
	private final View.OnClickListener onMore = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			FlurryHelper.onEvent("设置——更多99软件");
			// If no installed app can handle the VIEW intent for the URL, startActivity throws
			// ActivityNotFoundException and a toast is shown instead.
			try
			{  
				Uri uri = Uri.parse(getResources().getString(R.string.url_91soft)); 
				Intent intent = new Intent( "android.intent.action.VIEW", uri); 
				startActivity(intent);
			}
			catch (ActivityNotFoundException e)
			{   
				PubFun.ShowToast(ctx, R.string.app_not_setup);
			}
		}
	};
	
	
	private final View.OnClickListener onUpGrade = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			FlurryHelper.onEvent("设置——检查版本更新");
			// A new helper is built on every click, so each check starts with empty version and
			// URL buffers.
			GetNewVersionProgress upgrade = new GetNewVersionProgress(Setting.this, R.string.check_version);
			upgrade.Execute();
		}
	};
	
	private class GetNewVersionProgress extends doWithProgress  
	{
		/**
		 * Out-parameters: doProcedure passes both buffers to MainPro.GetNewVersion, and doSuccess
		 * reads what it wrote there.
		 */
		private final StringBuilder ver = new StringBuilder();
		private final StringBuilder url = new StringBuilder();
		public GetNewVersionProgress(Activity active, int resId) {
			super(active, resId);
		}
		@Override
		public int doProcedure() {
			return MainPro.GetNewVersion(ver, url); 
		}
		@Override
		public void doSuccess() { 
			super.doSuccess();
			
			String SoftVer = PubFunction.getAppVersionName(Setting.this);
			// The update page opens only if a URL came back and the remote version is newer than
			// the installed one, compared part by part as numbers: "2.10" against "2.9" compares
			// 10 with 9, so it counts as newer. Otherwise the user is told the app is current.
			if (url.length()>0 && PubFunction.compareVersion(ver.toString(), SoftVer)>0)
				PubFun.OpenUrl(Setting.this, url.toString());
			else
				PubFun.ShowToast(Setting.this, R.string.newest_version);
		}
	};
	
	private final View.OnClickListener onCatlogEncrypt = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			FlurryHelper.onEvent("设置——文件夹密码");
			// Started without a result; the new password state shows up through onResume when the
			// user returns.
			Intent intent = new Intent(ctx,SetCatalogPsw.class);
			startActivity(intent);
		}
	};
	
	private final View.OnClickListener OnSoftPsw =  new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			FlurryHelper.onEvent("设置——启动密码");
			// The PIN editor is also started without a result, and onResume refreshes the set/not
			// set label afterwards.
			Intent intent = new Intent(Setting.this,SetPin.class);
			startActivity(intent);
		}
	};
	
	private final View.OnClickListener onVerHistory = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			FlurryHelper.onEvent("设置——版本履历");
			Intent intent = new Intent(Setting.this, VersionHistoryActivity.class);
			startActivity(intent);
		}
	};
}
