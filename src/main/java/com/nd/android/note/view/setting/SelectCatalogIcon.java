/*
 * Shows the available catalog icons in a grid and returns the one tapped. Icons come from
 * MainPro.GetCatalogIcons. Each cell is an empty single-line TextView with the icon, found by
 * res_name, drawn above its text. Tapping a cell stores the chosen ImageInfo in the launching
 * intent as "IMAGE_INFO", sets RESULT_OK and closes the screen.
 */
package com.nd.android.note.view.setting;

import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.nd.android.note.R;
import com.nd.android.note.business.MainPro;
import com.nd.android.note.entity.ImageInfo;
import com.nd.android.note.view.BaseSherlockActivity;

import java.util.ArrayList;

public class SelectCatalogIcon extends BaseSherlockActivity
{
	
	private CatalogIconAdapter mCatalogIconAdapter;
	private GridView gvCatalogIcon;

	@Override
	protected void init() {
		// initView must run first, because setData uses the adapter and the grid it creates.
		mSherlock.setContentView(R.layout.select_catalog_icon);
		initView();
		setData();
	}
	
	private void setData() {
		ArrayList<ImageInfo> images = MainPro.GetCatalogIcons();
		mCatalogIconAdapter.setData(images);
		gvCatalogIcon.setAdapter(mCatalogIconAdapter);
	}
	
	private void initView() {
		gvCatalogIcon = (GridView)findViewById(R.id.gvCatalogIcon);
		gvCatalogIcon.setOnItemClickListener(onItemClick);
		mCatalogIconAdapter = new CatalogIconAdapter();
	}
	
	private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			ImageInfo image = (ImageInfo)mCatalogIconAdapter.getItem(position);
			// Reusing the launching intent sends its existing extras back together with the chosen
			// icon.
			Intent intent = getIntent();
			intent.putExtra("IMAGE_INFO",image);
			setResult(RESULT_OK, intent);
			finish();
		}
	};

	public class CatalogIconAdapter extends BaseAdapter
	{
		/**
		 * Null until setData, which init calls before the grid gets this adapter.
		 */
		public ArrayList<ImageInfo> images = null;
		@Override
		public int getCount()
		{
			return images.size();
		}

		@Override
		public Object getItem(int position)
		{
			return images.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}
		
		public void clearItems()
		{
			images.clear();
		}

		public void setData(ArrayList<ImageInfo> list) {
			images = list;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			TextView tv;
			if(convertView==null)
			{
				tv = new TextView(SelectCatalogIcon.this);
				tv.setGravity(Gravity.CENTER);
				tv.setLines(1);
			}
			else
			{
				tv = (TextView)convertView;
			}
			
			int imgType = getResources().getIdentifier(images.get(position).res_name,"drawable", ctx.getPackageName());
			// The icon is set as the top compound drawable instead of the background, so it keeps
			// its intrinsic size.
			tv.setCompoundDrawablesWithIntrinsicBounds(0, imgType, 0, 0);
			return tv;
		}
	
	}
}
