/*
 * Supplies the rows of a notebook (catalog) list, each showing an icon, a name and a note count
 * taken from CatalogInfo items. Callers fill the list with addItem or replace it with setData, and
 * the list view then calls getView for each row. Each row's colour strips depend on its
 * neighbours: the strip above a row uses the previous item's colour, and only the last row draws a
 * closing bottom strip. Drawables are looked up by name at runtime in the app's own package.
 */
package com.nd.android.note.view.edit;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nd.android.common.StrFun;
import com.nd.android.note.R;
import com.nd.android.note.common.Const;
import com.nd.android.note.entity.CatalogInfo;

import java.util.ArrayList;

public class SelectCatalogAdapter extends BaseAdapter {

	public interface CataLogListener {

		public void onAddNote(String sNoteId);

	};

	private class Holder {

		ImageView ivIcon; // 图标
		TextView tvName; // 笔记本名称
		TextView tvCount; // 笔记数目

	}

    private final Context mContext;

	/**
	 * Typed as Object so setData can take a raw list, but getView casts every element to
	 * CatalogInfo, so only CatalogInfo items may be stored here.
	 */
	private ArrayList<Object> mList = new ArrayList<Object>();
	
	/**
	 * Package name read once in the constructor and used for every getIdentifier lookup below.
	 */
	private final String DEFAULT_PACKAGE;

	public SelectCatalogAdapter(Context context) {
		mContext = context;
		DEFAULT_PACKAGE = mContext.getPackageName();
	}

	public void addItem(CatalogInfo catalogInfo) {
		mList.add(catalogInfo);
	}

	public void clearItems() {
		mList.clear();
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
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		CatalogInfo catalogInfo = (CatalogInfo) mList
				.get(position);
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.select_catalog_item, null);
			holder = new Holder();
			holder.ivIcon = (ImageView) convertView.findViewById(R.id.ivIcon);

			holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
			holder.tvCount = (TextView) convertView.findViewById(R.id.tvCount);

			// The holder is kept on the view so a recycled row skips the lookups of its three
			// fixed children; the strip views are still found on each call.
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		// The strip above a row carries the colour of the row before it; for example, at position
		// 3, if item 2 has colour file "x", the strip uses drawable "x_bottom". Row 0 has no
		// predecessor, so its strip is hidden.
		if (position>0){
			View preColor = convertView.findViewById(R.id.preColor);
			CatalogInfo preCatalog = (CatalogInfo) mList
					.get(position-1);
			
			preColor.setVisibility(View.VISIBLE);
			if (!StrFun.StringIsNullOrEmpty(preCatalog.catalog_color_file)){
				// getIdentifier returns 0 when no drawable has that name.
				int bgId = this.mContext.getResources().getIdentifier(
						preCatalog.catalog_color_file + "_bottom",
						"drawable", DEFAULT_PACKAGE);
				preColor.setBackgroundResource(bgId);
			}
			else
				preColor.setBackgroundDrawable(null);
			
		}
		else
			convertView.findViewById(R.id.preColor).setVisibility(View.GONE);
		
		
		// The row body uses the colour name as is, while only the last row also shows the
		// "_bottom" variant to close off the stack of colours.
		if (!StrFun.StringIsNullOrEmpty(catalogInfo.catalog_color_file)){
			int bgId = this.mContext.getResources().getIdentifier(
					catalogInfo.catalog_color_file,
					"drawable", DEFAULT_PACKAGE);
			
			convertView.findViewById(R.id.currentInfo).setBackgroundResource(bgId);
			
			// With 5 items only position 4 shows currentBottom; recycled views must be hidden
			// again explicitly, hence the else branch.
			if (position==this.mList.size()-1){
				bgId = this.mContext.getResources().getIdentifier(
						catalogInfo.catalog_color_file +"_bottom",
						"drawable", DEFAULT_PACKAGE);
				convertView.findViewById(R.id.currentBottom).setVisibility(View.VISIBLE);
				convertView.findViewById(R.id.currentBottom).setBackgroundResource(bgId);
			}
			else
				convertView.findViewById(R.id.currentBottom).setVisibility(View.GONE);
		}
		else
			convertView.findViewById(R.id.currentInfo).setBackgroundDrawable(null);
		
		// A notebook from the PC side whose icon is the default or unset (0) always gets the fixed
		// unknown-PC icon, and catalog_icon_file is ignored.
		if (catalogInfo.moblie_flag==Const.MOBILE_FLAG.PC 
				&& (catalogInfo.catalog_icon==Const.CATALOG_ICON.DEFAULT 
				    ||  catalogInfo.catalog_icon==0)){
			holder.ivIcon
			.setImageResource(R.drawable.catalog_ico_unknown_pc);
		}
		else{
			if (!StrFun.StringIsNullOrEmpty(catalogInfo.catalog_icon_file)) {
				int icoId = this.mContext.getResources().getIdentifier(
						catalogInfo.catalog_icon_file, "drawable",
						DEFAULT_PACKAGE);
				holder.ivIcon.setImageResource(icoId);
			}
			else{
					holder.ivIcon
						.setImageDrawable(null);
			}			
		}
		

		holder.tvName.setText(catalogInfo.catalog_name);
		// The count is turned into a String so that setText shows the number instead of treating
		// the int as a resource id.
		holder.tvCount.setText(Integer.toString(catalogInfo.note_count));
		return convertView;
	}

	public void setData(ArrayList<Object> data) {
		// Keeps the caller's list itself, not a copy, so later changes the caller makes to it show
		// through this adapter.
		mList = data;
	}
}
