/*
 * Lets the user pick device contacts and share a catalog or note with them. A ContactListFragment
 * added in onCreate uses ContactListLoader to read local contacts and hands them to the shared
 * ContactAdapter. The adapter draws the rows, keeps the picked contacts in mSelectList and narrows
 * the rows by the query typed into the action-bar search view. Picking at least one contact opens
 * a ShareActionModes action mode whose share item calls doSyncShare, which settles a share type
 * and runs SyncProgress to store each picked contact and queue its share record. mAdapter and
 * mActionMode are activity fields used by all these inner classes, so the fragment must create the
 * adapter before search or selection is used.
 */
package com.nd.android.note.view.share;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SearchViewCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.ActionBarSherlock;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.nd.android.common.PubFun;
import com.nd.android.note.R;
import com.nd.android.note.atomoperation.OperPersonContact;
import com.nd.android.note.business.SharePro;
import com.nd.android.note.common.Const;
import com.nd.android.note.common.DlgProgressTask;
import com.nd.android.note.common.GlobalVar;
import com.nd.android.note.common.PubFunction;
import com.nd.android.note.common.contactutil.ContactFilter;
import com.nd.android.note.entity.ContactInfo;
import com.nd.android.note.entity.PersonContact;
import com.nd.android.note.entity.TempShare;
import com.nd.android.note.view.BaseSherlockActivity;

import java.util.ArrayList;
import java.util.List;

public class ImportContactActivity extends BaseSherlockActivity implements
		ActionBarSherlock.OnCreateOptionsMenuListener {
	/**
	 * Created in ContactListFragment.onActivityCreated rather than onCreate, so it stays null
	 * until the fragment's activity has been created; the search listeners and SyncProgress all
	 * read it.
	 */
	private ContactAdapter mAdapter;
	/**
	 * Non-null while the selection action mode is showing; onDestroyActionMode clears it so the
	 * next selection starts a fresh mode.
	 */
	private ActionMode mActionMode;
	/**
	 * Item id from the CATALOG_ID extra, used both for the share-type lookup and for every queued
	 * TempShare row.
	 */
	private String mCatalogId;

	/**
	 * Reads the device contacts through SharePro.getLocalContact and caches the last result in
	 * mContactList, so a restarted loader can redeliver it without reading again.
	 */
	public static class ContactListLoader extends
			AsyncTaskLoader<List<ContactInfo>> {
		ArrayList<ContactInfo> mContactList;

		public ContactListLoader(Context context) {
			super(context);
		}

		@Override
		public void deliverResult(List<ContactInfo> contactList) {
			if (isReset()) {
				// An async query came in while the loader is stopped. We
				// don't need the result.
				if (contactList != null) {
					onReleaseResources(contactList);
				}
			}
			List<ContactInfo> oldContacts = contactList;
			mContactList = (ArrayList<ContactInfo>) contactList;

			if (isStarted()) {
				// If the Loader is currently started, we can immediately
				// deliver its results.
				super.deliverResult(contactList);
			}

			// At this point we can release the resources associated with
			// 'oldContacts' if needed.
			if (oldContacts != null) {
				onReleaseResources(oldContacts);
			}
		}

		@Override
		public List<ContactInfo> loadInBackground() {
			ArrayList<ContactInfo> list = null;
			// A fresh list is made before each read so getLocalContact fills an empty list.
			ArrayList<ContactInfo> contacts = new ArrayList<ContactInfo>();
			try {
				// A status of 0 means the read worked; any other code or an exception returns
				// null, deliverResult then stores null, and the next onStartLoading loads again.
				if (SharePro.getLocalContact(getContext(), contacts) == 0) {
					list = contacts;
				}
			} catch (Exception e) {
				// a failed read yields no result
			}
			return list;
		}

		/**
		 * Handles a request to cancel a load.
		 */
		@Override
		public void onCanceled(List<ContactInfo> contactList) {
			super.onCanceled(contactList);
			// At this point we can release the resources associated with
			// 'contactList' if needed.
			onReleaseResources(contactList);
		}

		/**
		 * Helper function to take care of releasing resources associated with
		 * an actively loaded data set.
		 */
		protected void onReleaseResources(List<ContactInfo> contacts) {
			// For a simple List<> there is nothing to do. For something
			// like a Cursor,
			// we would close it here.
		}

		/**
		 * Cancels any running load and drops the cached list, so the next start reads the contacts
		 * again.
		 */
		@Override
		protected void onReset() {
			super.onReset();

			// Ensure the loader is stopped
			onStopLoading();

			// At this point we can release the resources associated with
			// 'mContactList' if needed.
			if (mContactList != null) {
				onReleaseResources(mContactList);
				mContactList = null;
			}
		}

		/**
		 * Handles a request to start the Loader.
		 */
		@Override
		protected void onStartLoading() {
			// With a cached list and no content change the loader only redelivers; with nothing
			// cached (first start or after a failed read) it forces a new load.
			if (mContactList != null) {
				// If we currently have a result available, deliver it
				// immediately.
				deliverResult(mContactList);
			}

			if (takeContentChanged() || mContactList == null) {
				// If the data has changed since the last time it was loaded
				// or is not currently available, start a load.
				forceLoad();
			}
		}

		/**
		 * Handles a request to stop the Loader.
		 */
		@Override
		protected void onStopLoading() {
			// Attempt to cancel the current load task if possible.
			cancelLoad();
		}
	}

	/**
	 * mList is what the rows show, mBakContactList is a full copy taken before filtering, and
	 * mSelectList holds the picked contacts across filter changes.
	 */
	public class ContactAdapter extends BaseAdapter {

		private final Context mContext;
		private ArrayList<ContactInfo> mList;
		private ArrayList<ContactInfo> mBakContactList;
		/**
		 * Public so SyncProgress can read the picked contacts when it writes them.
		 */
		public ArrayList<ContactInfo> mSelectList;

		public ContactAdapter(Context context) {
			mContext = context;
			mSelectList = new ArrayList<ContactInfo>();
		}

		/**
		 * Appends as given; duplicates already in the list are kept.
		 */
		public void addSelectContacts(ArrayList<ContactInfo> list) {
			mSelectList.addAll(list);
		}

		/**
		 * The backup is copied from the current mList on the first call and again whenever it is
		 * empty. An empty query shows the backup itself again; any other query clears the previous
		 * filtered list and lets ContactFilter build a new one from the backup, with
		 * setQuanpinSupported enabled.
		 */
		public void filter(String curFilter) {
			if (mBakContactList == null || mBakContactList.size() == 0) {
				mBakContactList = new ArrayList<ContactInfo>();
				if (mList != null)
					transData(mList, mBakContactList);
			}
			if (TextUtils.isEmpty(curFilter)) {
				setData(mBakContactList);
			} else {
				ContactFilter.setToBeFilteredContactInfosList(mBakContactList,
						ContactInfo.class);
				ContactFilter.setQuanpinSupported(true);
				mList = (ArrayList<ContactInfo>) ContactFilter
						.doFilter(curFilter);
				setData(mList);
			}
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

		/**
		 * The checkbox is made unclickable so taps reach the row's onCheck listener, and the
		 * position is stored as the row tag for that listener to read.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Build/inflate individual views
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.contact_item, null);
			}
			TextView tvContactvName = (TextView) convertView
					.findViewById(R.id.tvContactName);
			tvContactvName.setText(mList.get(position).name);

			TextView tvContactMethod = (TextView) convertView
					.findViewById(R.id.tvContactMethod);
			tvContactMethod.setText(mList.get(position).contactMethod);

			CheckBox cb = (CheckBox) convertView.findViewById(R.id.cbContact);
			// Checked state is found by matching name and contactMethod, so a picked contact stays
			// checked even when the row holds another instance with the same values.
			if (isSlect(mList.get(position))) {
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
		 * The new state is the opposite of the checkbox's current state, and mSelectList is
		 * changed to match. The action mode starts on the first pick, is retitled with the count
		 * after every change, and is finished when the count drops to zero.
		 */
		final private View.OnClickListener onCheck = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int position = (Integer) v.getTag();
				boolean isChecked = false;
				CheckBox cb = (CheckBox) v.findViewById(R.id.cbContact);
				CheckBox cbContact = (CheckBox) v.findViewById(R.id.cbContact);
				if (cbContact.isChecked()) {
					isChecked = false;
				} else {
					isChecked = true;
				}
				if (isChecked) {
					mSelectList.add(mList.get(position));
					cb.setChecked(true);
				} else {
					// isSlect swaps a matching entry for the displayed instance whenever the row
					// is drawn, so this removal looks for the same object the row shows.
					mSelectList.remove(mList.get(position));
					cb.setChecked(false);
				}
				if (mSelectList.size() > 0) {
					if (mActionMode == null)
						mActionMode = mSherlock
								.startActionMode(new ShareActionModes());

					// select_count is a format string that receives the count; with 3 contacts
					// picked it is formatted with 3.
					mActionMode.setTitle(String.format(
							getString(R.string.select_count),
							mSelectList.size()));
				} else {
					if (mActionMode != null)
						mActionMode.finish();
				}
			}
		};

		/**
		 * Linear scan by contactMethod and name; on a match it also overwrites that mSelectList
		 * slot with contactInfo, so the list points at the object currently shown.
		 */
		private boolean isSlect(ContactInfo contactInfo) {
			int ilen = mSelectList.size();
			boolean flag = false;
			for (int i = 0; i < ilen; i++) {
				ContactInfo temp = mSelectList.get(i);

				if (temp.contactMethod.equals(contactInfo.contactMethod)
						&& temp.name.equals(contactInfo.name)) {
					flag = true;
					mSelectList.set(i, contactInfo);
					break;
				}
			}
			return flag;
		}

		/**
		 * Accepts null from onLoaderReset or a failed load, and getCount then reports 0; a
		 * non-null list must be an ArrayList for the cast.
		 */
		public void setData(List<ContactInfo> data) {
			mList = (ArrayList<ContactInfo>) data;
			notifyDataSetChanged();
		}

		/**
		 * Shallow copy: target ends up holding the same ContactInfo references as souce.
		 */
		private void transData(ArrayList<ContactInfo> souce,
				ArrayList<ContactInfo> target) {
			target.clear();
			for (ContactInfo contactInfo : souce) {
				target.add(contactInfo);

			}
		}
	}

	/**
	 * Creates the activity's adapter, shows a progress indicator until the first result and
	 * connects to loader 0, reusing an existing loader when there is one.
	 */
	public static class ContactListFragment extends ListFragment implements
			LoaderManager.LoaderCallbacks<List<ContactInfo>> {
		String mCurFilter;
		SearchViewCompat.OnQueryTextListenerCompat mOnQueryTextListenerCompat;

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);

			setEmptyText(PubFunction
					.getResourcesString(R.string.no_person_contact));

			// Create an empty adapter we will use to display the loaded data.
			ImportContactActivity activity = (ImportContactActivity) getActivity();
			activity.mAdapter = activity.new ContactAdapter(activity);
			setListAdapter(activity.mAdapter);

			// Start out with a progress indicator.
			setListShown(false);

			// Prepare the loader. Either re-connect with an existing one,
			// or start a new one.
			getLoaderManager().initLoader(0, null, this);
		}

		public Loader<List<ContactInfo>> onCreateLoader(int id, Bundle args) {
			// This is called when a new Loader needs to be created.
			return new ContactListLoader(getActivity());
		}

		@Override
		public void onListItemClick(ListView l, View v, int position, long id) {
			Log.i("LoaderCustom", "Item clicked: " + id);
		}

		public void onLoaderReset(Loader<List<ContactInfo>> loader) {
			// Clear the data in the adapter.
			((ImportContactActivity) getActivity()).mAdapter.setData(null);
		}

		/**
		 * A null result leaves the list empty, so the no_person_contact empty text shows; the
		 * progress indicator is hidden with animation only while the fragment is resumed.
		 */
		public void onLoadFinished(Loader<List<ContactInfo>> loader,
				List<ContactInfo> data) {
			((ImportContactActivity) getActivity()).mAdapter
					.setData(data);
			if (isResumed()) {
				setListShown(true);
			} else {
				setListShownNoAnimation(true);
			}
		}
	}

	/**
	 * Action mode shown while contacts are picked; its only item is share.
	 */
	final class ShareActionModes implements ActionMode.Callback {

		@Override
		public boolean onCreateActionMode(ActionMode mode,
				com.actionbarsherlock.view.Menu menu) {
			menu.add(0, R.string.share, 0, R.string.share)
					.setIcon(R.drawable.ico_menu_share_light)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode,
				com.actionbarsherlock.view.Menu menu) {
			// Returning false tells the action mode that nothing in the menu changed.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

			switch (item.getItemId()) {
			case R.string.share:
				doSyncShare();
				break;
			default:
				break;
			}
			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			mActionMode = null;
		}

	}

	/**
	 * A catalog with no share type yet (GetShareType below 0) asks the user, the read-share button
	 * passing 0 and write-share passing 6; other cases start SyncProgress directly. IS_CATALOG
	 * defaults to true when the extra is missing.
	 */
	private void doSyncShare() {
		final boolean isCatalog = getIntent().getBooleanExtra("IS_CATALOG",
				true);
		final int shareType = SharePro.GetShareType(mCatalogId);

		if (shareType < 0 && isCatalog) {
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			builder.setMessage(R.string.choose_sharetype_title);
			builder.setPositiveButton(R.string.read_share,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							new SyncProgress(ctx, R.string.sharing, 0)
									.execute();
						}
					});

			builder.setNegativeButton(R.string.write_share,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							new SyncProgress(ctx, R.string.sharing, 6)
									.execute();
						}
					});
			builder.create().show();
		} else {
			// For example shareType -1 with isCatalog false gives 2, while an existing shareType 6
			// gives 6 either way.
			final int itemType = (shareType < 0 && !isCatalog) ? 2
					: shareType;
			new SyncProgress(ctx, R.string.sharing, itemType).execute();
		}
	}

	/**
	 * The fragment is added only when list_container is empty, so a recreated activity keeps its
	 * restored fragment instead of adding a second one.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSherlock.setContentView(R.layout.activity_import_share_contact);

		// Create the list fragment and add it as our sole content.
		FragmentManager fm = getSupportFragmentManager();
		if (fm.findFragmentById(R.id.list_container) == null) {
			ContactListFragment list = new ContactListFragment();
			fm.beginTransaction().add(R.id.list_container, list).commit();
		}
		mCatalogId = getIntent().getStringExtra("CATALOG_ID");
	}

	@Override
	protected void init() {

	}

	/**
	 * For each picked contact it inserts or updates a PersonContact owned by the current user and
	 * builds a TempShare row, then hands all rows to SharePro.SetTempSync with the chosen share
	 * type.
	 */
	private class SyncProgress extends DlgProgressTask {
		int share_type;

		public SyncProgress(Context context, int nMsgID, int share_type) {
			super(context, nMsgID);
			this.share_type = share_type;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			int isize = mAdapter.mSelectList.size();
			ArrayList<TempShare> tsList = new ArrayList<TempShare>();

			for (int i = 0; i < isize; i++) {
				// 如果联系人不存在就创建，存在就编辑
				PersonContact pc = new PersonContact();
				ContactInfo c = mAdapter.mSelectList.get(i);
				c.changeToPersonContact(pc);
				// Owner fields come from the logged-in user held by GlobalVar.
				pc.user_id = GlobalVar.getUserinfo().user_id;
				pc.uin = GlobalVar.getUserinfo().uap_userid;
				pc.user_name = GlobalVar.getUserinfo().user_name;
				pc.Oper_Source = Const.OPER_SOURCE.USER_OPER;

				int ireturn = 0;
				// An existing contact is fetched by contact_name and user_id, and only its nick
				// name and operation source are updated; its other stored fields are left alone.
				if (!OperPersonContact.IsExists(pc)) {
					ireturn = OperPersonContact.InsertPersonContact(pc);
					// A non-zero code stops the loop at once: contacts already written stay
					// written, and no TempShare rows are sent.
					if (ireturn != 0)
						return ireturn;
				} else {
					PersonContact oldPc = OperPersonContact.GetPersonContact(
							pc.contact_name, pc.user_id);
					oldPc.contact_nick_name = pc.contact_nick_name;
					oldPc.Oper_Source = Const.OPER_SOURCE.USER_OPER;
					ireturn = OperPersonContact.UpdatePersonContact(oldPc);
					if (ireturn != 0)
						return ireturn;
				}

				// 设置待分享信息
				TempShare ts = new TempShare();
				ts.catalog_id = mCatalogId;
				// The share target is the contact's contactMethod, the value shown under the name,
				// not the display name.
				ts.contact_name = mAdapter.mSelectList.get(i).contactMethod;
				ts.share_type = share_type;
				ts.user_id = GlobalVar.getUserinfo().user_id;
				tsList.add(ts);
			}

			return SharePro.SetTempSync(tsList, share_type, mCatalogId,
					mErrorMsg);
		}

		@Override
		protected void doSuccess() {
			PubFun.ShowToast(ctx, R.string.share_finish);
			setResult(RESULT_OK);
			finish();
		}
	}

	/**
	 * Hands the platform menu callback to ActionBarSherlock, which builds the menu through the
	 * Sherlock overload below.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return mSherlock.dispatchCreateOptionsMenu(menu);
	}

	/**
	 * Adds a collapsible Search item. Below API 11 the ActionBarSherlock SearchView routes both
	 * submit and text change to mAdapter.filter; from API 11 SearchViewCompat builds the view and
	 * only text changes filter. Each change filters the full backup list again.
	 */
	@Override
	public boolean onCreateOptionsMenu(
			com.actionbarsherlock.view.Menu menu) {
		MenuItem item = menu.add("Search");
		item.setIcon(R.drawable.ico_menu_search);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM
				| MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			SearchView searchView = new SearchView(this);
			if (searchView != null) {
				searchView
						.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

							@Override
							public boolean onQueryTextSubmit(String query) {
								mAdapter.filter(query);
								return true;
							}

							@Override
							public boolean onQueryTextChange(String newText) {
								mAdapter.filter(newText);
								return true;
							}

						});
				item.setActionView(searchView);
			}
		} else {
			View searchView = SearchViewCompat.newSearchView(this);
			if (searchView != null) {
				SearchViewCompat
						.setOnQueryTextListener(
								searchView,
								new SearchViewCompat.OnQueryTextListenerCompat() {
									@Override
									public boolean onQueryTextChange(
											String newText) {
										mAdapter.filter(newText);
										return true;
									}
								});
				item.setActionView(searchView);
			}
		}
		return true;

	}
}
