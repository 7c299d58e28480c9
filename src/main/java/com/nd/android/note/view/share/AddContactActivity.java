/*
 * Offers two ways to add share contacts, typing them in or importing them from the phone, and
 * passes the launching intent's extras unchanged to whichever screen the user picks. When that
 * screen returns RESULT_OK, this activity returns RESULT_OK to its own caller and closes, so one
 * successful add closes both screens.
 */
package com.nd.android.note.view.share;

import android.content.Intent;
import android.view.View;

import com.nd.android.note.R;
import com.nd.android.note.common.RequestCode;
import com.nd.android.note.view.BaseActivity;

public class AddContactActivity extends BaseActivity {
	@Override
	protected void init(){
		// Both child screens are started with request code RequestCode.ADD_CONTACT, and this activity finishes with
		// RESULT_OK whenever either one returns OK.
		mActionBar = mSherlock.getActionBar();
		mSherlock.setContentView(R.layout.activity_choose_share_contact_add);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		llFromAcount = findViewById(R.id.llFromACount);
		llFromPhone = findViewById(R.id.llFromPhone);
		llFromPhone = findViewById(R.id.llFromPhone);
		llFromAcount.setOnClickListener(onAcount);
		llFromPhone.setOnClickListener(onPhone);
	}
	
	private View llFromAcount;
	private View llFromPhone;
	private View.OnClickListener onAcount = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(AddContactActivity.this, AddInviteActivity.class);
			// All of getIntent().getExtras() is copied across, so values given to this screen,
			// such as CATALOG_ID, reach AddInviteActivity.
			intent.putExtras(getIntent().getExtras());
			startActivityForResult(intent, RequestCode.ADD_CONTACT);

		}
	};
	private View.OnClickListener onPhone = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(AddContactActivity.this, ImportContactActivity.class);
			intent.putExtras(getIntent().getExtras());
			startActivityForResult(intent, RequestCode.ADD_CONTACT);
		}
	};
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled child screen leaves this chooser open so the user can try the other source.
		if (resultCode==RESULT_OK){
			setResult(RESULT_OK);
			finish();
		}
	}
}
