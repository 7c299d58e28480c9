/*
 * Borderless popup that lists previously used accounts at a spot the caller chooses through the x,
 * y and w intent extras. Choosing a row returns that UserInfo as USERINFO with RESULT_OK. Deleting
 * an entry removes it from storage first and, only if that succeeds, from the adapter. Any touch
 * that reaches the activity itself closes the popup.
 */
package com.nd.android.note.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.nd.android.common.PubFun;
import com.nd.android.note.R;
import com.nd.android.note.business.MainPro;
import com.nd.android.note.entity.UserInfo;

import java.util.ArrayList;

public class DropdownUser extends Activity {
	private ListView lvUser;
	private UserAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dropdown_user);
		initView();
		setData();
		setWindowStyle();
	}

	private void initView() {
		lvUser = (ListView) findViewById(R.id.lvUser);
		// The list spans the popup's width and grows with its rows.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lvUser.setLayoutParams(lp);
		lvUser.setOnItemClickListener(onSelectUser);
	}

	private void setData() {
		ArrayList<UserInfo> listUser = new ArrayList<UserInfo>();
		int iReturn = MainPro.GetHistoryUserList(listUser);
		// On a non-zero return the code is shown as a toast and no adapter is set, so the list
		// stays empty.
		if (iReturn == 0) {
			mAdapter = new UserAdapter(this, onUserListener);
			mAdapter.setData(listUser);
			lvUser.setAdapter(mAdapter);
		} else {
			PubFun.ShowToast(this, iReturn);
		}
	}

	private AdapterView.OnItemClickListener onSelectUser = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Intent intent = getIntent();
			intent.putExtra("USERINFO",
					(UserInfo) mAdapter.getItem(position));
			setResult(Activity.RESULT_OK, intent);
			DropdownUser.this.finish();
		}
	};

	private UserAdapter.OnUserListener onUserListener = new UserAdapter.OnUserListener() {
		@Override
		public void delUser(int idx, long userId) {
			// The row is removed from the adapter only after the stored entry is deleted
			// successfully.
			int iReturn = MainPro.DeleteHistoryUser(userId);
			if (iReturn == 0) {
				mAdapter.removeItem(idx);
			} else {
				PubFun.ShowToast(DropdownUser.this, iReturn);
			}
		}
	};

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches not handled by the list, for example outside its rows, close the popup.
		finish();
		return super.onTouchEvent(event);
	}

	private void setWindowStyle() {
		Window mWindow = getWindow();
		mWindow.setBackgroundDrawableResource(R.drawable.bg_blank);
		WindowManager.LayoutParams lp = mWindow.getAttributes();
		// With LEFT|TOP gravity, x and y are offsets from the top-left corner; a missing w extra
		// gives width 0.
		lp.gravity = Gravity.LEFT | Gravity.TOP;
		lp.x = getIntent().getIntExtra("x", 0);
		lp.y = getIntent().getIntExtra("y", 0);
		lp.width = getIntent().getIntExtra("w", 0);
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		// A dim amount of 0 leaves the screen behind the popup undimmed.
		lp.dimAmount = 0.0f;
		mWindow.setAttributes(lp);
	}
}
