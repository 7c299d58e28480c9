/*
 * Each row shows the user_name of one entry in the list given to setData. All delete buttons share
 * the onDel listener, which finds its row from the position that getView tags onto the button.
 * Confirming only calls the listener's delUser; the adapter removes nothing itself, so the caller
 * must follow with removeItem or setData.
 */
package com.nd.android.note.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.nd.android.note.R;
import com.nd.android.note.entity.UserInfo;

import java.util.ArrayList;

/**
 * Adapter for the history-user dropdown: one row per saved user, whose delete button asks first
 * and then leaves the delete to the listener.
 */
public class UserAdapter extends BaseAdapter {

	/**
	 * Called only after the user confirms. idx is the row's position at the time of the click, and
	 * userId is that user's uap_userid.
	 */
	public interface OnUserListener {
		void delUser(int idx, long userId);
	}

	private Context mContext;
	/**
	 * Starts empty, so getCount is 0 before setData. setData keeps the caller's list object, so
	 * removeItem also changes the caller's list.
	 */
	private ArrayList<UserInfo> mList = new ArrayList<UserInfo>();
	private OnUserListener mListener;

	public UserAdapter(Context context, OnUserListener listener) {
		mContext = context;
		mListener = listener;
	}

	public void setData(ArrayList<UserInfo> list) {
		mList = list;
		notifyDataSetChanged();
	}

	public void removeItem(int idx) {
		// idx must be a current position, or ArrayList.remove throws IndexOutOfBoundsException.
		mList.remove(idx);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so they shift when an earlier row is removed.
		return position;
	}

	private class Holder {
		TextView tvUsername;
		ImageButton btnDel;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.nd_user_item, null);
			holder = new Holder();
			holder.tvUsername = (TextView) convertView.findViewById(R.id.tvUsername);
			holder.btnDel = (ImageButton) convertView.findViewById(R.id.btnDel);
			// Only freshly inflated rows get the listener; recycled rows keep it.
			holder.btnDel.setOnClickListener(onDel);
			// not focusable, so the row still gets item clicks
			holder.btnDel.setFocusable(false);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		// a recycled row may have shown another position
		holder.btnDel.setTag(position);
		holder.tvUsername.setText(mList.get(position).user_name);
		return convertView;
	}

	private View.OnClickListener onDel = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			final int idx = (Integer) v.getTag();
			// The user is read at click time, so the dialog names the user who is deleted on OK.
			final UserInfo user = mList.get(idx);
			AlertDialog.Builder dlg = new AlertDialog.Builder(mContext);
			dlg.setTitle(R.string.confirm_del);
			dlg.setMessage(user.user_name);
			dlg.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// the history is keyed by the account platform's user id
							mListener.delUser(idx, user.uap_userid);
						}
					});
			// Cancel only closes the dialog.
			dlg.setNegativeButton(R.string.cancel, null);
			dlg.show();
		}
	};
}
