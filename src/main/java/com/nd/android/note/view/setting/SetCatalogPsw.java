/*
 * Screen for setting, changing or clearing the catalog password, which is always four letters or
 * digits. init loads the layout and initView wires three text watchers to the current, new and
 * confirm fields and reads the stored password through MainPro. The watchers drop characters that
 * fail the pattern and move focus along as each field reaches four characters. Filling the confirm
 * field or tapping the finish menu item runs onSubmit, which stores the password only after
 * CheckPin accepts the fields.
 */
package com.nd.android.note.view.setting;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.actionbarsherlock.ActionBarSherlock;
import com.actionbarsherlock.view.MenuItem;
import com.nd.android.common.PubFun;
import com.nd.android.common.StrFun;
import com.nd.android.note.R;
import com.nd.android.note.business.MainPro;
import com.nd.android.note.view.BaseSherlockActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SetCatalogPsw extends BaseSherlockActivity implements ActionBarSherlock.OnCreateOptionsMenuListener,
		ActionBarSherlock.OnOptionsItemSelectedListener {

	private EditText etCurPin;
	private EditText etPin;
	private EditText etConfirm;

	/**
	 * Compiled once in initView and shared by both the new-PIN and confirm watchers; matcher is
	 * just overwritten on each check.
	 */
	private Pattern regex;
	private Matcher matcher;
	private String sPattern;

	private String sPin;
	private String sConfirm;
	/**
	 * Read once in initView; when it is empty, the current-password row is hidden and no old
	 * password has to be typed.
	 */
	private String mCurPsw;
	private LinearLayout L0;
	/**
	 * Static context set to the application context in initView and used for the centred toasts, so it must
	 * be set before any watcher or check runs.
	 */
	public static Context appContext;

	private TextWatcher watcherPinChanged = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
		// Input is checked after every edit: the whole text must match the pattern, otherwise the
		// last character is removed. For example, typing "12#" leaves "12".
		public void afterTextChanged(Editable s) {
			int sLen = s.length();
			if(sLen > 0){
				matcher = regex.matcher(s);
				if(!matcher.matches()){
					Toast msg = android.widget.Toast.makeText(appContext,
							R.string.catlog_localpsw_error_wrongchar,
							android.widget.Toast.LENGTH_SHORT);
					msg.setGravity(Gravity.CENTER, 0, 0);
					msg.show();
					// Deleting fires this watcher again with the shorter text, which is checked
					// once more.
					s.delete(sLen-1, sLen);
				}else if(sLen==4){
					if ((etConfirm.getText().toString().trim().length() != 4)){
						etConfirm.requestFocus(); 
					} 
				}
			}
		}
	};

	private TextWatcher watcherCurChanged = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void afterTextChanged(Editable s) {
			// The old password is compared only once four characters are entered, so shorter input
			// gets no error.
			if (s.length() == 4) {
				if (!s.toString().trim().equals(mCurPsw)) {
					Toast msg = android.widget.Toast.makeText(
							SetCatalogPsw.this,
							R.string.catlog_localpsw_error_wrongpin,
							android.widget.Toast.LENGTH_SHORT);
					msg.setGravity(Gravity.CENTER, 0, 0);
					msg.show();
					// Clearing the field fires this watcher again with length 0, which does
					// nothing.
					etCurPin.setText("");
					etCurPin.requestFocus();
				} else {
					etPin.requestFocus();
				}
			}
		}
	};

	private TextWatcher watcherConfirmChanged = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
		public void afterTextChanged(Editable s) {
			int sLen = s.length();
			if(sLen > 0){
				matcher = regex.matcher(s);
				if(!matcher.matches()){
					Toast msg = android.widget.Toast.makeText(appContext,
							R.string.catlog_localpsw_error_wrongchar,
							android.widget.Toast.LENGTH_SHORT);
					msg.setGravity(Gravity.CENTER, 0, 0);
					msg.show();
					s.delete(sLen-1, sLen);
				}else if(sLen==4){
					if ((etPin.getText().toString().trim().length() != 4)) {
						etPin.requestFocus(); 
					}
					onSubmit();
				}
			}
		}
	};

	private void initView() {
		sPattern = "[0-9a-zA-Z]+";
		regex=Pattern.compile(sPattern);
		// MainPro must already hold the stored catalog password here, because every later check
		// compares against this copy.
		mCurPsw = MainPro.GetCatalogPassWord();
		L0 = (LinearLayout) findViewById(R.id.L0);
		
		etCurPin = (EditText) findViewById(R.id.etCurPin);
		etCurPin.addTextChangedListener(watcherCurChanged);

		etPin = (EditText) findViewById(R.id.etPin);
		etPin.addTextChangedListener(watcherPinChanged);

		etConfirm = (EditText) findViewById(R.id.etConfirm);
		etConfirm.addTextChangedListener(watcherConfirmChanged);
		appContext = getApplicationContext();
		if (StrFun.StringIsNullOrEmpty(mCurPsw)) {
			L0.setVisibility(View.GONE);
			PubFun.toggleSoftInput(SetCatalogPsw.this, etPin);
		} else {
			PubFun.toggleSoftInput(SetCatalogPsw.this, etCurPin);
		}
	}

	/**
	 * On success, the result is RESULT_OK with the launching intent and the screen closes; a
	 * non-zero return code keeps it open with no message.
	 */
	public void onSubmit(){
		if (CheckPin())
		{
			int rtnCode;
	
			rtnCode=MainPro.SetCatalogPassWord(sPin);
	
			if (rtnCode==0)
			{
				Intent intent = getIntent();
				setResult(RESULT_OK, intent);
				this.finish();
			}
		}		
    }
	/**
	 * Returns true when the fields allow saving and leaves sPin holding the trimmed new password
	 * for onSubmit. Both new fields empty with the correct old password clears the password: sPin
	 * is "" and the result is true.
	 */
	private Boolean CheckPin()
	{
		Boolean blnRtn=true;
		
		sPin=etPin.getText().toString().trim();
		sConfirm=etConfirm.getText().toString().trim();
		
		// With no stored password, an empty new password is refused at once, before the
		// old-password check.
		if (TextUtils.isEmpty(mCurPsw) && TextUtils.isEmpty(sPin))
		{
			PubFun.ShowToast(ctx, R.string.please_input_password);
			return false;
		}
		
		// The typed current password must equal the stored one exactly after trimming, whatever
		// the new fields hold.
		if (!etCurPin.getText().toString().trim().equals(mCurPsw)) 
		{
			PubFun.ShowToast(ctx, R.string.catlog_localpsw_error_wrongpin);
			blnRtn=false;
		} 
		else if ( ( sPin.length()==0 )   && ( sConfirm.length()==0 )  )
		{
			// This branch keeps the result true, so onSubmit saves the empty string.
			PubFun.ShowToast(ctx, R.string.catlog_localpsw_clear);
		}
		else
		{
			if (sPin.length() == 4)
			{
				if (sPin.equals(sConfirm))
				{
					// PIN and confirmation match, nothing to report
				}
				else
				{
					// On a mismatch the confirm field is emptied so the user types it again.
					etConfirm.setText("");
					Toast msg = android.widget.Toast.makeText(appContext, R.string.encrypt_psw_intpu_not_same,
							android.widget.Toast.LENGTH_SHORT);
					msg.setGravity(Gravity.CENTER, 0, 0);
					msg.show();
					blnRtn = false;
					etConfirm.requestFocus();
				}
			} 
			else 
			{
				Toast msg = android.widget.Toast.makeText(appContext, R.string.catlog_localpsw_error_wronglength,
						android.widget.Toast.LENGTH_SHORT);
				msg.setGravity(Gravity.CENTER, 0, 0);
				msg.show();
				blnRtn = false;
			}
		}
		return blnRtn;
	}

	@Override
	protected void init() {
		// The layout must be set before initView looks up its views.
		mSherlock.setContentView(R.layout.catlog_edit_setpin);
		initView();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Hands the platform menu callback to the Sherlock instance, which then calls the
	    // Sherlock-menu overload below.
	    return mSherlock.dispatchCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		menu.add(Menu.NONE, R.string.finish, Menu.NONE, R.string.finish)
		.setIcon(R.drawable.ico_menu_save)
		.setShowAsAction(
				MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	    
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The menu item uses the string resource R.string.finish as its id, so this case
			// matches the item added in onCreateOptionsMenu.
			case R.string.finish:
				onSubmit();
				break;
		}
		return super.onOptionsItemSelected(item);
	}
}
