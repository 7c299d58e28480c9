/*
 * Lists the catalogs shared with one contact and opens either a catalog's note list or a new note
 * editor for that catalog. The list is reloaded by setData on every onResume and after a note edit
 * returns RESULT_OK, each time using the contact id stored by the last setData call.
 */
package com.nd.android.note.view.share;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.nd.android.common.PubFun;
import com.nd.android.note.R;
import com.nd.android.note.business.SharePro;
import com.nd.android.note.common.RequestCode;
import com.nd.android.note.entity.CatalogInfo;
import com.nd.android.note.view.CatalogAdapter;

import java.util.ArrayList;

public class CatalogShareFragment extends Fragment {
	private View mView;
	private ListView lvCatalog;
	private AdapterView.OnItemClickListener onCatalogClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			CatalogInfo catalogInfo = (CatalogInfo) mAdapter.getItem(position);
			Intent intent = new Intent(getActivity(), ShareNoteList.class);
			intent.putExtra("CATALOG_INFO", catalogInfo);
			startActivityForResult(intent, RequestCode.NOTE_LIST);
		}
	};
	private CatalogAdapter mAdapter;
	private CatalogAdapter.CataLogListener catalogListener  =  new CatalogAdapter.CataLogListener() {
		
		@Override
		public void onAddNote(CatalogInfo catalog) {
			Intent intent = new Intent(getActivity(), ShareTxtEditNote.class);
			// New notes start with share type 6 and carry the user_id and catalog_id stored on the
			// chosen catalog.
			intent.putExtra("SHARE_TYPE", 6);
			intent.putExtra("USER_ID", catalog.user_id);
			intent.putExtra("CATALOG_ID", catalog.catalog_id);
			startActivityForResult(intent, RequestCode.EDIT_NOTE);
		}
	};
	/**
	 * Stays 0 until setData is first called, so an onResume before then loads the list for contact
	 * id 0.
	 */
	private long mContactID;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fragment_share_type, container, false);
		initView();
		return mView;
	}

	@Override
	public void onResume() {
		super.onResume();
		setData(mContactID);
	}

	private void initView() {
		lvCatalog = (ListView) mView.findViewById(R.id.lvCatalog);
		lvCatalog.setOnItemClickListener(onCatalogClick);
	}
	public void setData(long contact_id){
		mContactID = contact_id;
		ArrayList<Object> listCatalog = new ArrayList<Object>();
		// SharePro fills the list in place, and a return of 0 means success; any other code is
		// shown as a toast and leaves the current adapter contents as they were.
		int iReturn = SharePro.GetCatalogShareList(listCatalog,mContactID);
		if (iReturn==0) {
			// The adapter is created once and reused; later loads clear its items before the new
			// list is set.
			if (mAdapter==null) {
				mAdapter = new CatalogAdapter(getActivity(),catalogListener);
			}else {
				mAdapter.clearItems();
			}
			mAdapter.forShare = true;
			mAdapter.setData(listCatalog);
			lvCatalog.setAdapter(mAdapter);
		}else {
			PubFun.ShowToast(getActivity(), iReturn);
		}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case RequestCode.EDIT_NOTE:
			// Result RequestCode.NOTE_LIST from ShareNoteList is ignored here, and
			// onResume refreshes the list anyway.
			if (resultCode==Activity.RESULT_OK) {
				setData(mContactID);
			}
			break;
		default:
			break;
		}
	}
}
