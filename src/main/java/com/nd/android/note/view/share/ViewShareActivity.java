/*
 * Lists shared items in two action-bar tabs, catalogs and single notes, each backed by its own
 * fragment, and lets the user filter by contact through a spinner in the action bar. Picking a
 * contact ends in setData, which passes mSelectPersonId to the fragment of the selected tab. The
 * sync menu item runs a full contact and share sync under the shared background lock, logs in
 * first when needed, and refreshes the current fragment after success.
 */
package com.nd.android.note.view.share;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.ActionBarSherlock;
import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.internal.widget.IcsAdapterView;
import com.actionbarsherlock.internal.widget.IcsSpinner;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.nd.android.common.PubFun;
import com.nd.android.note.R;
import com.nd.android.note.business.LoginPro;
import com.nd.android.note.business.SharePro;
import com.nd.android.note.common.DlgProgressTask;
import com.nd.android.note.common.PubFunction;
import com.nd.android.note.common.RequestCode;
import com.nd.android.note.common.backtask.BackTaskCommon;
import com.nd.android.note.entity.PersonContact;
import com.nd.android.note.view.BaseActivity;
import com.nd.rj.common.login.entity.UserInfo;

import java.util.ArrayList;
import java.util.List;

public class ViewShareActivity extends BaseActivity implements ActionBarSherlock.OnCreateOptionsMenuListener, ActionBar.OnNavigationListener, IcsAdapterView.OnItemSelectedListener,
		LoginPro.OnLoginProcessListener
{
	/**
	 * Backs the contact spinner: getView draws the collapsed label and getDropDownView draws the
	 * rows of the open list, and both read the same list the activity holds.
	 */
	private class PersonContactAdapter extends BaseAdapter
	{
		private ArrayList<PersonContact> mList;

		private final Context mContext;

		private final int mWidth;

		public PersonContactAdapter(Context mContext)
		{
			this.mContext = mContext;
			mWidth = PubFun.getScreenSize(mContext)[0];
		}

		@Override
		public int getCount()
		{
			// Before setData is called there is no list, so the spinner shows no items.
			return mList == null ? 0 : mList.size();
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent)
		{
			if(convertView == null)
			{
				// The row is inflated only when no recycled view is passed in; a reused row only
				// has its texts reset.
				convertView = LayoutInflater.from(mContext).inflate(R.layout.contact_item, null);
				convertView.setBackgroundColor(PubFunction.getResourcesColor(R.color.light_orange));
				android.widget.AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
				convertView.setLayoutParams(lp);
			}
			TextView tvContactvName = (TextView) convertView.findViewById(R.id.tvContactName);
			tvContactvName.setText(mList.get(position).contact_nick_name);
			TextView tvContactMethod = (TextView) convertView.findViewById(R.id.tvContactMethod);
			tvContactMethod.setText(mList.get(position).contact_name);
			CheckBox cb = (CheckBox) convertView.findViewById(R.id.cbContact);
			// The layout's checkbox is hidden, so a row shows only the nickname and contact name.
			cb.setVisibility(View.GONE);
			return convertView;
		}

		@Override
		public Object getItem(int position)
		{
			return mList.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A new TextView is built on every call and convertView is ignored; the length filter
			// cuts the shown nickname to 10 characters.
			TextView tv = new TextView(ViewShareActivity.this.ctx);
			tv.setTextSize(18);
			tv.setSingleLine(true);
			tv.setEllipsize(TextUtils.TruncateAt.MARQUEE);
			InputFilter[] filters = new InputFilter[1];
			filters[0] = new InputFilter.LengthFilter(10);
			tv.setFilters(filters);
			tv.setTextColor(PubFunction.getResourcesColor(R.color.light_orange));
			tv.setText(mList.get(position).contact_nick_name);
			return tv;
		}

		public void setData(List<PersonContact> list)
		{
			// The caller's list is kept by reference, so spinner positions match pcList in the
			// activity; the argument must be an ArrayList for this cast to succeed.
			mList = (ArrayList<PersonContact>) list;
			this.notifyDataSetChanged();
		}

	}

	private class ShareSyncProgress extends DlgProgressTask
	{

		public ShareSyncProgress(Context mContext, int nMsg)
		{
			super(mContext, nMsg);
		}

		@Override
		protected Integer doInBackground(Void... params)
		{
			super.doInBackground(params);
			int result = 0;
			// Holding BackTaskCommon.SyncLock keeps this sequence from overlapping other work that
			// takes the same lock. Contacts are downloaded, uploaded and downloaded again, then
			// temp shares, shares, share uploads and UploadCoprojectItem follow; the first
			// non-zero result stops the sequence and is returned.
			synchronized (BackTaskCommon.SyncLock)
			{
				result = SharePro.DownContacts(mErrorMsg);
				if(result != 0)
					return result;
				result = SharePro.UploadContacts(mErrorMsg);
				if(result != 0)
					return result;
				result = SharePro.DownContacts(mErrorMsg);
				if(result != 0)
					return result;
				result = SharePro.DownTempShare(mErrorMsg);
				if(result != 0)
					return result;
				result = SharePro.DownShare(true, mErrorMsg);
				if(result != 0)
					return result;
				result = SharePro.UploadShares(mErrorMsg);
				if(result != 0)
					return result;
				result = SharePro.UploadCoprojectItem(mErrorMsg);
			}
			return result;
		}

		@Override
		protected void doSuccess()
		{
			// After success, only the fragment of the currently selected tab is refreshed.
			ViewShareActivity.this.setData();
			PubFun.ShowToast(ViewShareActivity.this.ctx, R.string.sync_finish);
		}
	}

	class ShareTypeTabsListener implements ActionBar.TabListener
	{
		public Fragment fragment;

		public ShareTypeTabsListener(Fragment fragment)
		{
			this.fragment = fragment;
		}

		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft)
		{
		}

		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft)
		{
			// Selecting a tab swaps its fragment into the container and unselecting removes it, so
			// only the selected tab's fragment is attached.
			ViewShareActivity.this.getSupportFragmentManager()
					.beginTransaction()
					.replace(R.id.fragment_container, fragment)
					.commit();
		}

		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft)
		{
			ViewShareActivity.this.getSupportFragmentManager()
					.beginTransaction()
					.remove(fragment)
					.commit();
		}
	}

	CatalogShareFragment mCatalogFragment;

	NoteShareFragment mNoteFragment;

	/**
	 * Contacts for the spinner; when it has any, init puts the show-all entry with id -1 at
	 * position 0, so spinner positions index straight into this list.
	 */
	private final ArrayList<PersonContact> pcList = new ArrayList<PersonContact>();

	/**
	 * -1 after the show-all entry is picked, 0 before any choice or when nothing is selected,
	 * otherwise the chosen contact's id.
	 */
	private long mSelectPersonId;

	@Override
	protected void init()
	{
		mActionBar = mSherlock.getActionBar();
		// The catalog tab is added first, so setData treats navigation index 0 as the catalog
		// fragment.
		mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		ActionBar.Tab catalogTab = mActionBar.newTab().setText(R.string.catalog);
		ActionBar.Tab NoteTab = mActionBar.newTab().setText(R.string.single_note);
		mCatalogFragment = new CatalogShareFragment();
		mNoteFragment = new NoteShareFragment();

		catalogTab.setTabListener(new ShareTypeTabsListener(mCatalogFragment));
		NoteTab.setTabListener(new ShareTypeTabsListener(mNoteFragment));

		mActionBar.addTab(catalogTab);
		mActionBar.addTab(NoteTab);

		mActionBar.setDisplayHomeAsUpEnabled(true);

		mSherlock.setContentView(R.layout.activity_view_share);

		// On failure a toast is shown, but init carries on with whatever the list holds.
		int result = SharePro.GetSharedContacts(pcList);
		if(result != 0){
			PubFun.ShowToast(ctx, result);
		}
		if(pcList.size() > 0)
		{
			PersonContactAdapter adapter = new PersonContactAdapter(ctx);
			IcsSpinner spinner = new IcsSpinner(ctx, null, R.attr.actionDropDownStyle);
			spinner.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT));
			spinner.setAdapter(adapter);
			mActionBar.setCustomView(spinner);
			mActionBar.setDisplayShowCustomEnabled(true);
			mActionBar.setDisplayShowTitleEnabled(false);
			// first entry shows the shares of all contacts
			PersonContact pcShowAll = new PersonContact();
			pcShowAll.contact_id = -1;
			pcShowAll.contact_nick_name = PubFunction.getResourcesString(R.string.all_share);
			// Inserted at 0 before setData, so the adapter and onItemSelected both see show-all at
			// position 0.
			pcList.add(0, pcShowAll);
			adapter.setData(pcList);
			spinner.setOnItemSelectedListener(this);
		}
		else
		{
			mSherlock.setTitle(R.string.no_share_data);
			mActionBar.setDisplayShowTitleEnabled(true);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(0, R.string.sync, 0, R.string.sync).setIcon(R.drawable.ico_menu_sync).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu)
	{
		return mSherlock.dispatchCreateOptionsMenu(menu);
	}
	
	@Override
	public void onItemSelected(IcsAdapterView<?> parent, View view, int position, long id)
	{
		// The position maps straight into pcList because the adapter holds this same list.
		mSelectPersonId = pcList.get(position).contact_id;
		setData();
	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId)
	{
		return false;
	}

	@Override
	public void onNothingSelected(IcsAdapterView<?> parent)
	{
		mSelectPersonId = 0;
		setData();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.string.sync:
				// Sync needs a logged-in user; otherwise login runs with request RequestCode.SYNC, and
				// onLoginFinished starts the sync.
				if(LoginPro.isLogin())
					new ShareSyncProgress(ctx, R.string.doing_sync).execute();
				else
					LoginPro.getInstance().loginForLastUser(ctx, RequestCode.SYNC, this);
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void setData()
	{
		// Any index other than 0 is taken as the single-note tab.
		if(mActionBar.getSelectedNavigationIndex() == 0)
			mCatalogFragment.setData(mSelectPersonId);
		else
			mNoteFragment.setData(mSelectPersonId);
	}

	@Override
	public void onLoginFinished(int request, UserInfo userInfo)
	{
		// A null userInfo (login not completed) starts no sync.
		if(userInfo != null)
			switch (request)
			{
				case RequestCode.SYNC:
					new ShareSyncProgress(ctx, R.string.doing_sync).execute();
					break;
			}
	}
}
