/*
 * Backs an editable list of PersonContact rows, each with a nickname field, a contact field and a
 * delete button. The list passed to the constructor is kept as is, not copied, so edits and
 * removals change the caller's own list, and getData returns that same list. Field text is written
 * back to the row's object only when a field's focus changes. Delete clicks are forwarded by
 * position to the OnDelItem given to setOnDelItem, which must be set before any delete is clicked.
 */
package com.nd.android.note.view.share;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;

import com.nd.android.note.R;
import com.nd.android.note.entity.PersonContact;

import java.util.ArrayList;

public class AddContactAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<PersonContact> mList;

	public void setOnDelItem(OnDelItem onDelItem){
		this.onDelItem = onDelItem;
	}
	public AddContactAdapter(Context context,ArrayList<PersonContact> mList){
		mContext = context;
		this.mList = mList;
	}
	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public PersonContact getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	public void addContact(){
		mList.add(new PersonContact());
		notifyDataSetChanged();
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView==null) {
			convertView=LayoutInflater.from(mContext).inflate(R.layout.contactinfo_item, null);
		}
		EditText etContactvName=(EditText) convertView.findViewById(R.id.etName);
		// Tagging each EditText with its row object lets the shared focus listeners find which
		// contact to update, even after a recycled view is bound to another position.
		etContactvName.setTag(mList.get(position));
		etContactvName.setText(mList.get(position).contact_nick_name);
		etContactvName.setOnFocusChangeListener(nameFocusListener);
		EditText etContactMethod = (EditText) convertView.findViewById(R.id.etContact);
		etContactMethod.setText(mList.get(position).contact_name);
		etContactMethod.setTag(mList.get(position));
		etContactMethod.setOnFocusChangeListener(methodFocusListener);
		ImageButton btnDel = (ImageButton) convertView.findViewById(R.id.btnDel);
		// The tag holds the position at bind time, and onDel passes it to the listener; removeItem
		// calls notifyDataSetChanged so rows are rebound with fresh positions after a removal.
		btnDel.setTag(position);
		btnDel.setOnClickListener(onDel);
		return convertView;
	}
	private View.OnFocusChangeListener nameFocusListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			EditText view = (EditText) v;
			PersonContact c = (PersonContact) view.getTag();
			c.contact_nick_name = view.getText().toString();
		}
	};
	private View.OnFocusChangeListener methodFocusListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			EditText view = (EditText) v;
			PersonContact c = (PersonContact) view.getTag();
			// Unlike the nickname, the contact value is trimmed before it is stored.
			c.contact_name = view.getText().toString().trim();
		}
	};
	public ArrayList<PersonContact> getData(){
		return mList;
	}
	public void removeItem(int position) {
		mList.remove(position);
		notifyDataSetChanged();
		
	}
	private OnDelItem onDelItem;
	private View.OnClickListener onDel = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onDelItem.onDel((Integer)v.getTag());
		}
	};
	public interface OnDelItem{  
		public void onDel(int position);
	}
}
