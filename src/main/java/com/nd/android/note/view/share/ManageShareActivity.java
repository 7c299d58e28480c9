/*
 * Shows who a catalog or note is shared with and lets the user change that before syncing.
 * setData, run from init, reads the CATALOG_ID and IS_CATALOG extras, looks up the current share
 * type and loads the shared contacts into mList, which PersonContactAdapter shows. Tapping a row
 * flips that contact's delete_state, and the catalog switch sets mShareType to 0 or 6; both mark
 * contacts EDITED. The finish item runs SyncShareProgress to save and sync, while the add item
 * opens SetShareActivity, logging in first if needed.
 */
package com.nd.android.note.view.share;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.ActionBarSherlock;
import com.actionbarsherlock.view.MenuItem;
import com.nd.android.common.PubFun;
import com.nd.android.note.R;
import com.nd.android.note.business.LoginPro;
import com.nd.android.note.business.MainPro;
import com.nd.android.note.business.SharePro;
import com.nd.android.note.common.Const;
import com.nd.android.note.common.DlgProgressTask;
import com.nd.android.note.common.RequestCode;
import com.nd.android.note.entity.PersonContact;
import com.nd.android.note.view.BaseSherlockActivity;
import com.nd.android.note.view.customwidget.Switch;
import com.nd.rj.common.login.entity.UserInfo;

import java.util.ArrayList;
import java.util.List;

public class ManageShareActivity extends BaseSherlockActivity implements
		ActionBarSherlock.OnCreateOptionsMenuListener,
		LoginPro.OnLoginProcessListener {
	private Switch switchType;
	private ListView lvShare;
	private TextView tvType;
	/**
	 * The same list object the adapter shows; row taps and the switch edit its items in place, and
	 * SyncShareProgress saves it.
	 */
	private ArrayList<PersonContact> mList;
	private String mItemId;
	/**
	 * Starts from SharePro.GetShareType; the catalog switch overwrites it with 6 when on and 0
	 * when off.
	 */
	private int mShareType;
	/**
	 * Defaults to false when the IS_CATALOG extra is missing.
	 */
	private boolean isCatalog;
	private PersonContactAdapter mAdapter;
	private TextView tvPath;

	@Override
	protected void init() {
		mSherlock.setContentView(R.layout.activity_manage_share);
		mActionBar.setTitle(R.string.manage_share);
		initView();
		setData();

	}

	private void initView() {
		tvType = (TextView) findViewById(R.id.tvType);
		switchType = (Switch) findViewById(R.id.switchType);
		switchType.setOnCheckedChangeListener(onTypeChange);
		lvShare = (ListView) findViewById(R.id.lvShare);
		tvPath = (TextView) findViewById(R.id.tvPath);
	}

	/**
	 * Catalogs show the switch, on only when the type is 6; notes hide it and show the note
	 * share-type block instead. mList is still null while the switch is set, so onTypeChange does
	 * nothing if this fires it and no contact is marked edited on load.
	 */
	private void setData() {
		Intent intent = this.getIntent();
		mItemId = intent.getStringExtra("CATALOG_ID");
		isCatalog = intent.getBooleanExtra("IS_CATALOG", false);
		mShareType = SharePro.GetShareType(mItemId);

		if (isCatalog) {
			findViewById(R.id.rlCatalogShareType).setVisibility(View.VISIBLE);
			findViewById(R.id.llNoteShareType).setVisibility(View.GONE);
			tvPath.setText(MainPro.GetCatalogPath(mItemId));
			if (mShareType == 6) {
				tvType.setText(R.string.write_share);
				switchType.setChecked(true);
			} else {
				tvType.setText(R.string.read_only);
				switchType.setChecked(false);
			}
		} else {
			tvPath.setText(MainPro.GetNotePath(mItemId));
			findViewById(R.id.llNoteShareType).setVisibility(View.VISIBLE);
			findViewById(R.id.rlCatalogShareType).setVisibility(View.GONE);
		}
		mAdapter = new PersonContactAdapter(ctx);
		mList = new ArrayList<PersonContact>();
		int ireturn = SharePro.GetShareContacts(mList, mItemId, mShareType);
		// A non-zero code is passed to ShowToast, but the list, possibly empty, is still attached.
		if (ireturn != 0)
			PubFun.ShowToast(ctx, ireturn);
		mAdapter.setData(mList);
		lvShare.setAdapter(mAdapter);
	}

	/**
	 * Marks every contact EDITED so the new type is saved for all of them, not only for rows the
	 * user tapped.
	 */
	private CompoundButton.OnCheckedChangeListener onTypeChange = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (mList != null) {
				int isize = mList.size();
				mShareType = isChecked ? 6 : 0;
				for (int i = 0; i < isize; i++) {
					PersonContact contact = mList.get(i);
					contact.edit_state = Const.EDIT_STATE.EDITED;
				}
				tvType.setText(isChecked ? R.string.write_share
						: R.string.read_only);
			}
		}
	};

	/**
	 * A row's checkbox shows whether the contact is kept: DELETE_STATE.NORMAL is checked, any
	 * other state unchecked.
	 */
	private class PersonContactAdapter extends BaseAdapter {
		private Context mContext;
		private ArrayList<PersonContact> mList;

		public PersonContactAdapter(Context context) {
			mContext = context;
		}

		public void setData(List<PersonContact> data) {
			mList = (ArrayList<PersonContact>) data;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return (mList == null) ? 0 : mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.item_share_info, null);
			}
			PersonContact pc = mList.get(position);
			TextView tvContactvName = (TextView) convertView
					.findViewById(R.id.tvContactName);
			tvContactvName.setText(pc.contact_nick_name);

			TextView tvContactMethod = (TextView) convertView
					.findViewById(R.id.tvContactMethod);
			tvContactMethod.setText(pc.contact_name);

			CheckBox cb = (CheckBox) convertView.findViewById(R.id.cbContact);
			if (pc.delete_state == Const.DELETE_STATE.NORMAL) {
				cb.setChecked(true);
			} else {
				cb.setChecked(false);
			}
			cb.setClickable(false);
			convertView.setTag(position);
			convertView.setOnClickListener(onCheck);
			return convertView;
		}

		/**
		 * Flips between NORMAL and DELETE from the stored state rather than the checkbox, and
		 * always marks the contact EDITED; nothing is saved until the finish item runs
		 * SyncShareProgress.
		 */
		private View.OnClickListener onCheck = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int position = (Integer) v.getTag();
				CheckBox cb = (CheckBox) v.findViewById(R.id.cbContact);
				PersonContact obj = mList.get(position);
				boolean isChecked = obj.delete_state == Const.DELETE_STATE.NORMAL;

				if (isChecked) {
					obj.delete_state = Const.DELETE_STATE.DELETE;
					cb.setChecked(false);
				} else {
					obj.delete_state = Const.DELETE_STATE.NORMAL;
					cb.setChecked(true);
				}

				obj.edit_state = Const.EDIT_STATE.EDITED;
			}
		};
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return mSherlock.dispatchCreateOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(
			com.actionbarsherlock.view.Menu menu) {
		menu
				.add(0, R.string.add_share_contact, 0,
						R.string.add_share_contact)
				.setIcon(R.drawable.ico_menu_addperson)
				.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_IF_ROOM
								| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menu
				.add(0, R.string.finish, 0, R.string.finish)
				.setIcon(R.drawable.ico_menu_save)
				.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_IF_ROOM
								| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.string.finish:
			new SyncShareProgress(ctx, R.string.sharing).execute();
			break;
		case R.string.add_share_contact:
			if (!LoginPro.isLogin()) {
				// RequestCode.SHARE is the request id that onLoginFinished matches; SetShareActivity opens only
				// if the login returns a user.
				LoginPro.getInstance().loginForLastUser(ctx, RequestCode.SHARE, this);
			} else {
				switchToShare();
			}
			break;
		}
		// Both handled items still reach the superclass call, whose result is returned.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Passes on the same item id and catalog flag, then finishes this screen so the new one
	 * replaces it.
	 */
	private void switchToShare() {

		Intent intent = new Intent(this, SetShareActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("CATALOG_ID", mItemId);
		bundle.putBoolean("IS_CATALOG", isCatalog);
		intent.putExtras(bundle);
		startActivity(intent);
		finish();
	}

	/**
	 * Saves the edited list with the chosen type, then downloads shares, downloads temporary
	 * shares and uploads shares, in that order; the first non-zero code ends the chain and is
	 * returned.
	 */
	private class SyncShareProgress extends DlgProgressTask {

		public SyncShareProgress(Context context, int nMsgID) {
			super(context, nMsgID);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			super.doInBackground(params);
			int ireturn = SharePro.ManageShareInfo(mList, mShareType, mItemId);
			if (ireturn != 0)
				return ireturn;

			// 同步下载
			ireturn = SharePro.DownShare(mErrorMsg);
			if (ireturn != 0)
				return ireturn;
			ireturn = SharePro.DownTempShare(mErrorMsg);
			if (ireturn != 0)
				return ireturn;
			// 同步上传

			ireturn = SharePro.UploadShares(mErrorMsg);
			return ireturn;
		}

		@Override
		protected void doSuccess() {
			PubFun.ShowToast(ctx, R.string.share_finish);
			finish();
		}
	}

	@Override
	public void onLoginFinished(int argRequestId, UserInfo argUserInfo) {
		switch (argRequestId) {
		case RequestCode.SHARE:
			if (argUserInfo != null) {
				switchToShare();
			}

			break;

		default:
			break;
		}
	}
}
