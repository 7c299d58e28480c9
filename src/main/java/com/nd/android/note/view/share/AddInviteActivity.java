/*
 * Lets the user enter name and contact pairs, checks each one and collects them in a list, then
 * shares a catalog with all of them. Each valid pair is added to mAddedList, which
 * AddContactAdapter shows and edits in place; the first addition opens an action mode whose share
 * item runs doSyncContact. That method picks a share type, asking the user when the catalog has
 * none, and runs SyncProgress. SyncProgress saves or refreshes each contact, hands one TempShare
 * per contact to SharePro.SetTempSync, and on success finishes with RESULT_OK.
 */
package com.nd.android.note.view.share;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.nd.android.common.DateTimeFun;
import com.nd.android.common.PubFun;
import com.nd.android.note.R;
import com.nd.android.note.atomoperation.OperPersonContact;
import com.nd.android.note.business.SharePro;
import com.nd.android.note.common.Const;
import com.nd.android.note.common.DlgProgressTask;
import com.nd.android.note.common.GlobalVar;
import com.nd.android.note.entity.PersonContact;
import com.nd.android.note.entity.TempShare;
import com.nd.android.note.view.BaseSherlockActivity;
import com.nd.android.note.view.edit.AttachListView;

import java.util.ArrayList;

public class AddInviteActivity extends BaseSherlockActivity {
	@Override
	protected void init() {
		mSherlock.setContentView(R.layout.add_invite_activity);
		etName = (EditText) findViewById(R.id.etName);
		etContact = (EditText) findViewById(R.id.etContact);
		tvAddMoreContact = (TextView) findViewById(R.id.tvAddMoreContact);
		tvAddMoreContact.setOnClickListener(onAddMore);
		lvContacts = (AttachListView) findViewById(R.id.lvContacts);
		mAddedList = new ArrayList<PersonContact>();
		mAdapter = new AddContactAdapter(ctx, mAddedList);
		mAdapter.setOnDelItem(onDelItem);
		lvContacts.setAdapter(mAdapter);
		// CATALOG_ID comes from the extras that AddContactActivity forwards; it keys both the
		// share-type lookup and every TempShare built later.
		mCatalogId = getIntent().getStringExtra("CATALOG_ID");

	}
	
	private EditText etName, etContact;
	private TextView tvAddMoreContact;
	private AttachListView lvContacts;
	private boolean isActionStart;
	private String mCatalogId;
	private ArrayList<PersonContact> mAddedList;
	private AddContactAdapter mAdapter;
	
	private View.OnClickListener onAddMore = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			//检查参数
			String sContact = etContact.getText().toString().trim();
			// Checks run in order: an empty trimmed name stops first, then the trimmed contact
			// must pass the email or phone check, otherwise an error toast is shown.
			if (TextUtils.isEmpty(etName.getText().toString().trim())) {
				PubFun.ShowToast(ctx, R.string.please_input_contact_name);
			}else if (PubFun.isEmail(sContact)
					|| PubFun.isPhoneNumberValid(sContact)) {
				if (!TextUtils.isEmpty(etName.getText().toString().trim()) 
						&& !TextUtils.isEmpty(sContact)) {
					PersonContact pc = new PersonContact();
					// The stored contact is the trimmed text that validation used.
					pc.contact_nick_name = etName.getText().toString();
					pc.contact_name = sContact;
					pc.user_id = GlobalVar.getUserinfo().user_id;
					pc.uin = GlobalVar.getUserinfo().uap_userid;
					pc.user_name = GlobalVar.getUserinfo().user_name;
					pc.create_time = DateTimeFun.getDateTime(Const.DATETIME_FORMAT.YYYYMMDDhhmmss);
					pc.modify_time = pc.create_time;
					pc.Oper_Source = Const.OPER_SOURCE.USER_OPER;
					
					mAddedList.add(pc);
					mAdapter.notifyDataSetChanged();
					etName.setText("");
					etContact.setText("");
					// Focus returns to the name field for the next entry, and that field's window
					// token is then used to hide the keyboard.
					etName.requestFocus();
					//隐藏键盘
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);  
				}
				// isActionStart is set in onCreateActionMode and cleared in onDestroyActionMode,
				// so further additions don't open a second action mode while one is showing.
				if (!mAddedList.isEmpty() && !isActionStart) {
					mActioniMode = mSherlock.startActionMode(new ShareActionModes());
				}
			}else {
				PubFun.ShowToast(ctx, R.string.error_contact);
			}
		}

	};
	private AddContactAdapter.OnDelItem onDelItem = new AddContactAdapter.OnDelItem() {
		@Override
		public void onDel(int position) {
			mAdapter.removeItem(position);
			// Removing the last row closes the action mode, which clears isActionStart so the next
			// addition opens it again.
			if (mAdapter.getCount()<=0) {
				mActioniMode.finish();
			}
		}
	};
	private void doSyncContact() {
		// IS_CATALOG defaults to true when absent. For example, a negative share type with
		// IS_CATALOG true shows the dialog, where the positive button syncs with type 0 and the
		// negative button with 6; with IS_CATALOG false the type becomes 2; a stored type of 0 or
		// more is used as is.
		boolean isCatalog = getIntent().getBooleanExtra("IS_CATALOG", true);
		int shareType = SharePro.GetShareType(mCatalogId);
		if (shareType<0&&isCatalog) {
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			builder.setMessage(R.string.choose_sharetype_title);
			builder.setPositiveButton(R.string.read_share, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					new SyncProgress(ctx, R.string.sharing,0).execute();
					
				}
			});
			builder.setNegativeButton(R.string.write_share, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					new SyncProgress(ctx, R.string.sharing,6).execute();
					
				}
			});
			builder.create().show();
		}else {
			if(shareType<0&&!isCatalog) shareType= 2;
			new SyncProgress(ctx, R.string.sharing,shareType).execute();
		}
	}
	private class SyncProgress extends DlgProgressTask{
		
		int share_type;
		public SyncProgress(Context mContext, int messageId,int share_type) {
			super(mContext, messageId);
			this.share_type = share_type;
		}
		@Override
		protected Integer doInBackground(Void... params) {
			int ireturn = 0;
			// getData returns mAddedList itself, so the size and the get(i) calls read the same
			// list.
			int isize = mAdapter.getData().size();
			ArrayList<TempShare> tsList = new ArrayList<TempShare>();
			for (int i = 0; i < isize; i++) {
				PersonContact pc = mAddedList.get(i);
				// Contacts are saved one by one, and the first nonzero code from an insert or
				// update ends the task before any share is sent.
				if (!OperPersonContact.IsExists(pc)) {
					ireturn = OperPersonContact.InsertPersonContact(pc);
					if (ireturn!=0) return ireturn;
				}else {
					// An existing record is looked up by contact and user id; only its nickname,
					// source and delete state are overwritten from the new entry.
					PersonContact oldPc = OperPersonContact.GetPersonContact(pc.contact_name, pc.user_id);
					oldPc.contact_nick_name = pc.contact_nick_name;
					oldPc.Oper_Source = Const.OPER_SOURCE.USER_OPER;
					oldPc.delete_state = Const.DELETE_STATE.NORMAL;
					ireturn = OperPersonContact.UpdatePersonContact(oldPc);
					if (ireturn !=0) return ireturn;
				}
				TempShare ts = new TempShare();
				ts.catalog_id = mCatalogId;
				ts.contact_name = pc.contact_name;
				ts.share_type = share_type;
				ts.user_id = GlobalVar.getUserinfo().user_id;
				tsList.add(ts);
			}
			// The whole list, the type and the catalog id go to SharePro in one call, with
			// mErrorMsg passed alongside them.
			ireturn = SharePro.SetTempSync(tsList,share_type,mCatalogId, mErrorMsg);
			return ireturn;
		}
		@Override
		protected void doSuccess() {
			PubFun.ShowToast(ctx, R.string.share_finish);
			// RESULT_OK here makes AddContactActivity finish as well.
			setResult(RESULT_OK);
			finish();
		}
	}
	final class ShareActionModes implements ActionMode.Callback {
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// The string id doubles as the menu item id, which onActionItemClicked matches.
			menu.add(Menu.NONE, R.string.share, Menu.NONE, R.string.share).setIcon(R.drawable.ico_menu_share_light)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM); 
			isActionStart = true;
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			final int itemId = item.getItemId();
			switch (itemId) {
			case R.string.share:
				doSyncContact();
				break;
			default:
				break;
			}
			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			isActionStart = false;
		}

	}
	private ActionMode mActioniMode;
}
