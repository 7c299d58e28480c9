/*
 * Lock screen that asks for the app PIN before the app can be used. It opens the database when no
 * user info is loaded, then shows the stored hint and checks the input once it reaches four
 * characters. A match sets GlobalVar.pinConfirm and returns RESULT_OK; a mismatch clears the field
 * and shows an error toast. onStop resets pinConfirm, and Back exits the whole application. The
 * activity joins ScreenManager in onCreate and leaves it in onDestroy.
 */
package com.nd.android.note.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.nd.android.common.PubFun;
import com.nd.android.note.R;
import com.nd.android.note.business.MainPro;
import com.nd.android.note.common.GlobalVar;
import com.nd.android.note.common.PubFunction;
import com.nd.android.note.common.ScreenManager;

/**
 * 验证软件密码的Activity
 * 
 */
@SuppressWarnings("ucd")
public class CheckSoftPsw extends Activity {
	private TextView tvHintContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The database is opened before MainPro is asked for the hint and PIN in init.
		if (GlobalVar.getUserinfo() == null) {
			MainPro.OpenDB(this);
		}
		// Must come before setContentView, which init calls.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		init();
		ScreenManager.getScreenManager().pushActivity(this);
	}

	protected void init() {
		setContentView(R.layout.check_softpsw);
		initView();
		SetValue();
	}

	private void SetValue() {
		tvHintContent = (TextView) findViewById(R.id.tvHintContent);
		tvHintContent.setText(MainPro.GetSoftPinHint());

		etPin = (EditText) findViewById(R.id.etPin);
		etPin.addTextChangedListener(watcherPinChange);
	}

	private void initView() {
	}

	private EditText etPin;
	/**
	 * 软件密码改变的监听事件
	 */
	private TextWatcher watcherPinChange = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Input is checked only when exactly four characters are present, so the fourth
			// keystroke triggers the comparison.
			if (s.length() == 4) {
				if (s.toString().equals(MainPro.GetSoftPin())) {
					GlobalVar.pinConfirm = true;
					Intent intent = getIntent();
					setResult(Activity.RESULT_OK, intent);
					CheckSoftPsw.this.finish();
				} else {
					// Clearing the field calls afterTextChanged again with length 0, which does
					// nothing.
					s.clear();
					PubFun.ShowToast(CheckSoftPsw.this,
							R.string.encrypt_err_password);
				}
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes this screen and exits the application instead of returning without the
		// PIN.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			this.finish();
			PubFunction.ExitApplication(getApplicationContext());
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ScreenManager.getScreenManager().popActivity(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Reset whenever the screen stops, even after a match.
		GlobalVar.pinConfirm = false;
	}

}
