/*
 * Screen that turns the app's soft PIN on or off, depending on whether MainPro already holds one.
 * initView reads the current PIN and sets OpCode: 0 shows the new PIN, confirm and hint fields
 * plus a finish menu item, and 1 hides them and turns the PIN field into a check of the existing
 * PIN. In mode 1, typing the right four characters clears the PIN at once. In mode 0, the finish
 * item runs OnSubmit, which saves the PIN and hint only after CheckPin accepts the fields. The
 * watchers, CheckPin and the menu all depend on OpCode, so initView must run first.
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.ActionBarSherlock;
import com.actionbarsherlock.view.MenuItem;
import com.nd.android.common.PubFun;
import com.nd.android.note.R;
import com.nd.android.note.business.MainPro;
import com.nd.android.note.view.BaseSherlockActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SetPin extends BaseSherlockActivity implements ActionBarSherlock.OnOptionsItemSelectedListener,
		ActionBarSherlock.OnCreateOptionsMenuListener  {

	/**
	 * 1 when a PIN exists and the screen removes it, 0 when a new PIN is being set; set only in
	 * initView.
	 */
	private int OpCode;

	private EditText etPin;
	private EditText etConfirm;
	private EditText etHint;
	private TextView tvWarning;

	private Pattern regex;
	private Matcher matcher;
	private String sPattern;

	private String curPin;
	private String sPin;
	private String sConfirm;
	/**
	 * Static context set to the application context in initView and used for the centred toasts.
	 */
	public static Context appContext;
	private RelativeLayout rlMain;
	private LinearLayout L2;
	private LinearLayout L3;
	private LinearLayout Lbtm;
	private TextView tvState;

	private TextWatcher watcherPinChanged = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
		// In mode 1 the field is compared whole against curPin at four characters, with no
		// character check. A match calls SetSoftPin("", "") and closes on return code 0; otherwise
		// the field is cleared and an error toast appears.
		public void afterTextChanged(Editable s) {
			int sLen = s.length();
			if(OpCode==1){
					if ( sLen == 4){
						if(s.toString().equals(curPin)){
							int rtnCode = MainPro.SetSoftPin("", "");
							if (rtnCode == 0) {
								Intent intent = getIntent();
								setResult(RESULT_OK, intent);
								SetPin.this.finish();
							}
						} else {
							// Clearing fires this watcher again with length 0, which does nothing
							// in either mode.
							s.clear();
							PubFun.ShowToast(SetPin.this, R.string.encrypt_err_password);
						}
					}
			} else {
				// In mode 0 the whole text must match the pattern after each edit, otherwise the
				// last character is deleted. At four valid characters, focus goes to the confirm
				// field unless it is already full.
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
						if ((etConfirm.getText().toString().trim().length() != 4)){
							etConfirm.requestFocus(); 
						} 
					}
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
					} else{
						etHint.requestFocus();
					}
				}
			}
		}
	};
	
	@Override
	protected void init() {
		mSherlock.setContentView(R.layout.setpin);
		initView();
	}

	private void initView() {
		sPattern = "[0-9a-zA-Z]+";
		regex = Pattern.compile(sPattern);
		
		tvWarning = (TextView)findViewById(R.id.tvWarning);
		tvState = (TextView)findViewById(R.id.tvState);
		L2 = (LinearLayout)findViewById(R.id.L2);
		L3 = (LinearLayout)findViewById(R.id.L3);
		etPin = (EditText) findViewById(R.id.etPin);
		etPin.addTextChangedListener(watcherPinChanged);
		etPin.requestFocus();
	    

		etConfirm = (EditText) findViewById(R.id.etConfirm);
		etConfirm.addTextChangedListener(watcherConfirmChanged);

		etHint = (EditText) findViewById(R.id.etHint);
		
		appContext = getApplicationContext();
		// The presence of a current PIN decides the mode; it is read once, so changes made
		// elsewhere while the screen is open are not seen.
		curPin = MainPro.GetSoftPin();
		if (!TextUtils.isEmpty(curPin)) {
			//展示现有关闭
			tvState.setText(getResources().getString(R.string.soft_psw_closing));

			// INVISIBLE keeps the space of the confirm and hint rows, and the bottom bar is taken
			// out of rlMain entirely.
			L2.setVisibility(View.INVISIBLE);
			L3.setVisibility(View.INVISIBLE);
			
			rlMain = (RelativeLayout)findViewById(R.id.rlMain);
			Lbtm = (LinearLayout)findViewById(R.id.bottom);
		    rlMain.removeView(Lbtm);	
		    
		    tvWarning.setText(R.string.soft_psw_closewarning);
			OpCode = 1;
		} else {
			//展示现有提交
			tvState.setText(R.string.soft_psw_opening);
			OpCode = 0;
		}
	}
	
	public void OnSubmit(){
		if (CheckPin())
		{
			int rtnCode;
			// The PIN and hint are passed as typed, and return code 0 means saved and the screen
			// closes with RESULT_OK.
			rtnCode=MainPro.SetSoftPin(etPin.getText().toString(), etHint.getText().toString());
			if (rtnCode==0)
			{
				Intent intent = getIntent();
				setResult(RESULT_OK, intent);
				this.finish();
			}
		}		
    }
	
	/**
	 * Returns true only when the trimmed PIN has four characters, equals the trimmed confirmation
	 * and the hint is not empty. For example, "ab12"/"ab12" with hint "x" passes, and
	 * "ab12"/"ab13" empties the confirm field and refocuses it.
	 */
	private Boolean CheckPin()
	{
		Boolean blnRtn=true;
		sPin=etPin.getText().toString().trim();
		sConfirm=etConfirm.getText().toString().trim();
		
		// An empty PIN is refused up front only when no PIN is stored; otherwise it falls through
		// to the length error.
		if (TextUtils.isEmpty(curPin) && TextUtils.isEmpty(sPin))
		{
			PubFun.ShowToast(ctx, R.string.please_input_password);
			return false;
		}
		
		{
			if (sPin.length() == 4)
			{
				if (sPin.equals(sConfirm))
				{
					// The hint is tested untrimmed, so a hint of spaces counts as filled in.
					if(TextUtils.isEmpty(etHint.getText().toString())){
						Toast msg = android.widget.Toast.makeText(appContext, R.string.soft_psw_hint_blank_warning,
								android.widget.Toast.LENGTH_SHORT);
						msg.setGravity(Gravity.CENTER, 0, 0);
						msg.show();
						blnRtn = false;
						etHint.requestFocus();
					}
				}
				else
				{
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
				// Any length other than four, including an empty PIN in mode 1, ends here with a
				// length toast.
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
	public boolean onCreateOptionsMenu(Menu menu) {
	    return mSherlock.dispatchCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		// The finish item is offered only in mode 0, because mode 1 submits from the PIN watcher;
		// this relies on initView having set OpCode.
		if (OpCode == 0) {
			menu.add(Menu.NONE, R.string.finish, Menu.NONE, R.string.finish)
			.setIcon(R.drawable.ico_menu_save)
			.setShowAsAction(
					MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// R.string.finish doubles as the menu item id, so this case matches the item added in
			// mode 0.
			case R.string.finish:
				OnSubmit();
				break;
		}
		return super.onOptionsItemSelected(item);
	}
}
