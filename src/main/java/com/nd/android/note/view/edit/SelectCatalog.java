package com.nd.android.note.view.edit;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.nd.android.common.PubFun;
import com.nd.android.note.business.MainPro;
import com.nd.android.note.entity.CatalogInfo;
import com.nd.android.note.view.BaseSherlockActivity;

import java.util.ArrayList;

/**
 * 选择笔记目录: lists the notebooks a note can be moved to, all but the current one (extra
 * "CATALOG_ID"), and returns the chosen one's id in "CATALOG_ID" with RESULT_OK.
 */
public class SelectCatalog extends BaseSherlockActivity {
	private SelectCatalogAdapter mAdapter;

	@Override
	protected void init() {
		// No layout exists for this screen, so the list is made here.
		ListView lvCatalog = new ListView(this);
		lvCatalog.setDivider(null);
		lvCatalog.setOnItemClickListener(onItemClick);
		mSherlock.setContentView(lvCatalog);

		ArrayList<Object> list = new ArrayList<Object>();
		int iReturn = MainPro.GetCatalogList(list, getIntent().getStringExtra("CATALOG_ID"));
		if (iReturn != 0)
			PubFun.ShowToast(ctx, iReturn);
		mAdapter = new SelectCatalogAdapter(this);
		mAdapter.setData(list);
		lvCatalog.setAdapter(mAdapter);
	}

	private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			CatalogInfo catalog = (CatalogInfo) mAdapter.getItem(position);
			Intent intent = getIntent();
			intent.putExtra("CATALOG_ID", catalog.catalog_id);
			setResult(RESULT_OK, intent);
			finish();
		}
	};
}
