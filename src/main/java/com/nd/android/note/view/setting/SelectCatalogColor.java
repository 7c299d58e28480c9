/*
 * Shows the available catalog colors as a list of single-line swatches and returns the one tapped.
 * Colors come from MainPro.GetCatalogColors, and each row's background is the drawable named by
 * the item's res_name. A tap puts the chosen ImageInfo into the launching intent under
 * "IMAGE_INFO", sets RESULT_OK and closes the screen.
 */
package com.nd.android.note.view.setting;

import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.nd.android.note.R;
import com.nd.android.note.business.MainPro;
import com.nd.android.note.entity.ImageInfo;
import com.nd.android.note.view.BaseSherlockActivity;

import java.util.ArrayList;

public class SelectCatalogColor extends BaseSherlockActivity
{
	public class CatalogColorAdapter extends BaseAdapter
	{
		/**
		 * Null until setData, which init calls before the adapter is attached to the list.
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
		
		public void setData(ArrayList<ImageInfo> list)
		{
			images = list;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			TextView tv;
			if(convertView==null)
			{
				// Rows carry no text; one line of height plus the background drawable sets each
				// swatch's size.
				tv = new TextView(SelectCatalogColor.this);
				tv.setGravity(Gravity.CENTER);
				tv.setLines(1);
			}
			else
			{
				tv = (TextView)convertView;
			}
			
			// The drawable is found by its name in this package, so res_name must match a drawable
			// resource name.
			int imgType = getResources().getIdentifier(images.get(position).res_name,"drawable", ctx.getPackageName());
			tv.setBackgroundResource(imgType);
			return tv;
		}

	}
	
	private CatalogColorAdapter mCatalogColorAdapter;
	private ListView lvCatalogColor;
	
	@Override
	protected void init() {
		// initView creates the adapter and the list, which setData then fills.
		mSherlock.setContentView(R.layout.select_catalog_color);
		initView();
		setData();
	}

	private void setData() {
		ArrayList<ImageInfo> images = MainPro.GetCatalogColors();
		
		mCatalogColorAdapter.setData(images);
		lvCatalogColor.setAdapter(mCatalogColorAdapter);
	}

	private void initView() {
		lvCatalogColor = (ListView)findViewById(R.id.lvCatalogColor);
		lvCatalogColor.setDivider(null);
		lvCatalogColor.setOnItemClickListener(onItemClick);
		
		mCatalogColorAdapter = new CatalogColorAdapter();
	}
	
	private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			ImageInfo image = (ImageInfo)mCatalogColorAdapter.getItem(position);
			// The launching intent is reused as the result, so its existing extras go back to the
			// caller along with IMAGE_INFO.
			Intent intent = getIntent();
			intent.putExtra("IMAGE_INFO",image);
			setResult(RESULT_OK, intent);
			finish();
		}
	};
}
