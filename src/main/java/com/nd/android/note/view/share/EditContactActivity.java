/*
 * Shows the user's stored person contacts in a list and lets them rename a contact's nickname or
 * delete a selection of contacts. A static ListFragment gets the contacts from a loader and hands
 * them to an inner adapter that the fragment creates and stores in the activity's mEditAdapter
 * field. Checking rows fills the adapter's selection list and opens an action mode whose delete
 * item saves each selected contact as deleted and then reloads the list. The edit button records
 * the row in mPosition and opens a dialog whose OK handler saves the new nickname. Each successful
 * change sets RESULT_OK for the caller.
 */
package com.nd.android.note.view.share;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.InputType;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.nd.android.common.DateTimeFun;
import com.nd.android.common.PubFun;
import com.nd.android.note.R;
import com.nd.android.note.business.SharePro;
import com.nd.android.note.common.Const;
import com.nd.android.note.common.PubFunction;
import com.nd.android.note.entity.PersonContact;
import com.nd.android.note.view.BaseSherlockActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 修改联系人
 *
 */

public class EditContactActivity extends BaseSherlockActivity {
	// This is the Adapter being used to display the list's data.
    private EditPersonContactAdapter mEditAdapter;
	 /**
	  * Found or created in init. The delete action uses it to restart the loader.
	  */
	 private EditPersonContactListFragment mEditListFragment;
	 /**
	  * Null while no action mode is open. The checkbox listener sets it, and onDestroyActionMode
	  * clears it.
	  */
	 private ActionMode mActionMode;
	 /**
	  * Row of the last clicked edit button. The dialog's OK handler reads it when it runs, not
	  * when the dialog is built.
	  */
	 private int mPosition;
    

    /**
     * The fragment is looked up by container id first, so a fragment the FragmentManager restores
     * after recreation is reused rather than a second one being added.
     */
    @Override
    protected void init() {
    	mSherlock.setContentView(R.layout.activity_set_share);
    	FragmentManager fm = getSupportFragmentManager();
    	// Create the list fragment and add it as our sole content.
		mEditListFragment = (EditPersonContactListFragment) fm.findFragmentById(R.id.list_container);
		if (mEditListFragment == null) {
			mEditListFragment = new EditPersonContactListFragment();
			fm.beginTransaction().add(R.id.list_container, mEditListFragment).commit();
		}
    }
    
	final class ContactActionModes implements ActionMode.Callback {
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// The string resource id doubles as the menu item id, and onActionItemClicked matches
			// on it.
			menu.add(Menu.NONE, R.string.del, Menu.NONE,R.string.del).setIcon(R.drawable.ico_menu_delete_light)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
			case R.string.del:
				// This is the adapter's own selection list, not a copy, so the clear below empties
				// it.
				ArrayList<PersonContact> delList = mEditAdapter.mSelectList;
				int isize = delList.size();
				int ireturn = 0;
				// The loop stops at the first failing call and the error code is shown. Contacts
				// processed before it stay deleted, and the list is still reloaded below so it
				// matches the stored contacts.
				for (int i = 0; i < isize; i++) {
					PersonContact pc = delList.get(i);
					// Deletion is stored as a state change saved through SaveContacts. After that,
					// the share records for the contact are removed.
					pc.delete_state = Const.DELETE_STATE.DELETE;
					ireturn = SharePro.SaveContacts(pc);
					if (ireturn != 0) {
						PubFun.ShowToast(ctx, ireturn);
						break;
					}
					ireturn = SharePro.DelShareInfoByContact(pc);
					if (ireturn != 0) {
						PubFun.ShowToast(ctx, ireturn);
						break;
					}
				}
				// The selection is emptied before finish(). finish() triggers onDestroyActionMode,
				// which nulls mActionMode, so the next checked row opens a new mode.
				mEditAdapter.mSelectList.clear();
				mActionMode.finish();
				mEditListFragment.getLoaderManager().restartLoader(0, null, mEditListFragment);
				setResult(RESULT_OK);
				break;
			default:
				break;
			}

			// Returns false whatever item was clicked.
			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			mActionMode = null;
		}
	}
	 
	 
	 
	 private class EditPersonContactAdapter extends BaseAdapter {
		 private Context mContext;

			private ArrayList<PersonContact> mList;

			public EditPersonContactAdapter(Context context) {
				super();
				mContext = context;
				// The selection list is created once here and kept across setData calls. It holds
				// PersonContact objects, not positions.
				mSelectList = new ArrayList<PersonContact>();

			}

			public void setData(List<PersonContact> list) {
				// The cast needs the loader to deliver an ArrayList or null.
				mList = (ArrayList<PersonContact>) list;
				notifyDataSetChanged();
			}

			public int getCount() {
				// mList 在数据加载完成前为 null
				return mList == null ? 0 : mList.size();
			}

			public Object getItem(int position) {
				return mList.get(position);
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				View v = convertView;
				if (v == null) {
					LayoutInflater li = LayoutInflater.from(mContext);
					v = li.inflate(R.layout.edit_contact_item, null);
				}
				PersonContact pc = mList.get(position);

				TextView tvContactvName = (TextView) v.findViewById(R.id.tvContactName);
				tvContactvName.setText(pc.contact_nick_name);

				TextView tvContactMethod = (TextView) v.findViewById(R.id.tvContactMethod);
				tvContactMethod.setText(pc.contact_name);

				ImageButton btnEdit = (ImageButton) v.findViewById(R.id.btnEdit);
				// The row position is stored in the tag. onEdit and onCheck read it back, because
				// rows are reused for other positions.
				btnEdit.setTag(position);
				btnEdit.setOnClickListener(onEdit);

				CheckBox cb = (CheckBox) v.findViewById(R.id.cbContact);
				// 复用的视图仍带着旧位置的监听，先移除以免误改选择列表
				cb.setOnCheckedChangeListener(null);
				// Selection is matched by name and nickname, not identity, so a checked contact
				// stays checked after the list is reloaded.
				if (isSlect(mList.get(position))) {
					cb.setChecked(true);
				} else {
					cb.setChecked(false);
				}

				cb.setTag(position);
				cb.setOnCheckedChangeListener(onCheck);

				v.setTag(position);
				return v;
			}

			private CompoundButton.OnCheckedChangeListener onCheck = new CompoundButton.OnCheckedChangeListener() {

				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					int position = (Integer) buttonView.getTag();
					CheckBox cb = (CheckBox) buttonView;

					if (isChecked) {
						// The bound check skips tags that point past the end of the current list.
						if (position < mList.size()) {
							mSelectList.add(mList.get(position));
							// The box is already in this state, so setChecked does not call the
							// listener again.
							cb.setChecked(true);
						}
					} else {
						if (position < mList.size()) {
							mSelectList.remove(mList.get(position));
							cb.setChecked(false);
						}
					}
					// For example, checking two rows formats the title with 2. Unchecking both
					// brings the count to 0 and finishes the mode.
					if (mSelectList.size() > 0) {
						if (mActionMode == null) {
							mActionMode = mSherlock.startActionMode(new ContactActionModes());
						}
						mActionMode.setTitle(String.format(getString(R.string.select_count), mSelectList.size()));
					} else {
						if (mActionMode != null)
							mActionMode.finish();
					}
				}

			};

			private View.OnClickListener onEdit = new View.OnClickListener() {

				public void onClick(View v) {
					// The position goes into the activity-wide field that the OK handler reads.
					mPosition = (Integer) v.getTag();
					AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(ctx, R.style.Note_AlertDialog));

					alert.setTitle(R.string.edit_contact);

					// The password-dialog layout is reused here. Its text field gets a nickname
					// hint and plain-text input.
					View contentDlg = LayoutInflater.from(new ContextThemeWrapper(ctx, R.style.Note_AlertDialog)).inflate(R.layout.decrypt_psw_dlg,
							null);
					final EditText etContactvName = (EditText) contentDlg.findViewById(R.id.etDecryptPsw);
					etContactvName.setHint(R.string.please_input_nick_name);
					etContactvName.setInputType(InputType.TYPE_CLASS_TEXT);
					alert.setView(contentDlg);

					alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							String nickName = etContactvName.getText().toString();
							// The contact is changed in place, so a failed save below must restore
							// the old nickname.
							PersonContact pc = mList.get(mPosition);
							String oldNickName = pc.contact_nick_name;
							pc.contact_nick_name = nickName;
							// A modification time is stamped before saving.
							pc.modify_time = DateTimeFun.getDateTime(Const.DATETIME_FORMAT.YYYYMMDDhhmmss);
							int ireturn = SharePro.SaveContacts(pc);
							if (ireturn != 0) {
								pc.contact_nick_name = oldNickName;
								PubFun.ShowToast(mContext, ireturn);
							} else {
								// The list is refreshed and RESULT_OK is set only when the save
								// returns 0. On failure the previous nickname is put back on the
								// object.
								notifyDataSetChanged();
								setResult(RESULT_OK);
							}

						}
					});
					// A null listener just dismisses the dialog.
					alert.setNegativeButton(R.string.cancel, null);

					alert.show();

				}
			};

			/**
			 * Public so the activity's action mode can read and clear it.
			 */
			public ArrayList<PersonContact> mSelectList;

			/**
			 * 判断当前联系人是否是被选择的联系人
			 * 
			 * @param contact
			 * 
			 * @return
			 */
			private boolean isSlect(PersonContact contact) {

				// Linear scan over the selection. On a match, the stored entry is replaced by the
				// current list's object, so later delete or uncheck calls work on the instance now
				// shown. For example, after a reload, a new object with the same name and nickname
				// takes the old one's slot.
				int ilen = mSelectList.size();
				for (int i = 0; i < ilen; i++) {
					PersonContact c = mSelectList.get(i);
					if (c.contact_name.equals(contact.contact_name) && c.contact_nick_name.equals(contact.contact_nick_name)) {
						mSelectList.set(i, contact);
						return true;
					}
				}
				return false;
			}
	 }
	 

	/**
	 * Static, so it reaches the activity and its adapter only through getActivity().
	 */
	public static class EditPersonContactListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<List<PersonContact>> {

			@Override
			public void onViewCreated(View view, Bundle savedInstanceState) {
				super.onViewCreated(view, savedInstanceState);

				// Give some text to display if there is no data.
				setEmptyText(PubFunction.getResourcesString(R.string.no_personcontact_data));

				// Create an empty adapter we will use to display the loaded data.
				EditContactActivity activity = (EditContactActivity) getActivity();
				// The adapter is an inner class and needs an activity instance. It must be stored
				// before initLoader, because onLoadFinished writes through activity.mEditAdapter.
				activity.mEditAdapter = activity.new EditPersonContactAdapter(activity);
				setListAdapter(activity.mEditAdapter);

				// Start out with a progress indicator.
				setListShown(false);

				// Prepare the loader. Either re-connect with an existing one,
				// or start a new one.
				getLoaderManager().initLoader(0, null, this);
			}

			@Override
			public void onListItemClick(ListView l, View v, int position, long id) {
				// Clicking a row only logs the id. Editing and selection go through the row's own
				// button and checkbox.
				Log.i("LoaderCustom", "Item clicked: " + id);
			}

			@Override
			public Loader<List<PersonContact>> onCreateLoader(int id, Bundle args) {
				// Both initLoader and restartLoader use id 0, so this one loader serves every
				// reload.
				return new PersonContactListLoader(getActivity());
			}

			@Override
			public void onLoadFinished(Loader<List<PersonContact>> loader, List<PersonContact> data) {
				((EditContactActivity) getActivity()).mEditAdapter.setData(data);

				// The list should now be shown.
				if (isResumed()) {
					// Shows the list with animation only while resumed, and without animation
					// otherwise.
					setListShown(true);
				} else {
					setListShownNoAnimation(true);
				}
			}

			@Override
			public void onLoaderReset(Loader<List<PersonContact>> loader) {
				((EditContactActivity) getActivity()).mEditAdapter.setData(null);
			}

		}        
}
