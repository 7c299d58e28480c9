/*
 * Binds a list of catalogs to rows that show a colored band, an icon, the name, the note count and
 * today's count, plus edit and delete buttons. The band is built across rows: each row paints the
 * previous catalog's bottom strip above its own body, and the last row also paints its own bottom
 * strip. Edit and delete clicks go through two shared listeners. These read the row position from
 * the button tag and pass it to the OnCatalogOperator given at construction. Items come in through
 * addItem or setData and leave through removeItem or clearItems.
 */
package com.nd.android.note.view.setting;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nd.android.common.StrFun;
import com.nd.android.note.R;
import com.nd.android.note.common.Const;
import com.nd.android.note.entity.CatalogInfo;

import java.util.ArrayList;

public class CatalogManagerAdapter extends BaseAdapter
{	
	/**
	 * Caches a row's six child views in the row tag, so recycled rows skip the findViewById
	 * lookups.
	 */
	private class Holder
	{
		ImageView ivIcon;
		TextView tvName;
		TextView tvCount;
		TextView tvTodayCount;
		Button btnDel;
		Button btnEdit;
	}
	
	/**
	 * Callback for the row buttons; positions are indices into the list as it stood at the last
	 * bind.
	 */
	public interface OnCatalogOperator
	{
		void onEdit(int position);
		void onDelete(int position);
	}
	
	
	/**
	 * Holds CatalogInfo objects only, because getView casts every element to CatalogInfo.
	 */
	private ArrayList<Object> mList = new ArrayList<Object>();
	private final Context mContext;
	/**
	 * Package name used to look up drawables by name at bind time.
	 */
	private final String DEFAULT_PACKAGE;
	private final OnCatalogOperator mCatalogOperator;
	
	
	public CatalogManagerAdapter(Context context,
			OnCatalogOperator onCatalogOperator) {
		this.mContext = context;
		DEFAULT_PACKAGE = mContext.getPackageName();
		mCatalogOperator = onCatalogOperator;
	}
	
	/**
	 * Does not notify observers, so the list shows the new item only after the next data-change
	 * notification.
	 */
	public void addItem(CatalogInfo cat)
	{
		mList.add(cat);		
	}
	
	public void clearItems()
	{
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
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		Holder holder;
		final CatalogInfo cat =(CatalogInfo)mList.get(position);

		// Listeners are attached once, at inflation; the per-bind tags set at the end of this
		// method keep a recycled row pointing at its current position.
		if (convertView == null)
		{
			rowView = LayoutInflater.from(mContext).inflate(R.layout.catalog_manager_item, null);
			holder = new Holder();
			holder.btnDel = (Button)rowView.findViewById(R.id.btnDel);
			holder.btnDel.setOnClickListener(onDel);
			holder.ivIcon = (ImageView)rowView.findViewById(R.id.ivIcon);
			holder.tvName = (TextView)rowView.findViewById(R.id.tvName);
			holder.tvCount = (TextView)rowView.findViewById(R.id.tvCount);
			holder.tvTodayCount = (TextView)rowView.findViewById(R.id.tvTodayCount);
			holder.btnEdit = (Button)rowView.findViewById(R.id.btnEdit);
			holder.btnEdit.setOnClickListener(onEdit);
			
			
			rowView.setTag(holder);
		}
		else
			holder = (Holder) rowView.getTag();

		// The previous catalog's bottom strip is drawn above this row
		if(position>0){
			View preColor = rowView.findViewById(R.id.preColor);
			final CatalogInfo preCatalog = (CatalogInfo)mList.get(position-1);
			preColor.setVisibility(View.VISIBLE);
			if ((!StrFun.StringIsNullOrEmpty(preCatalog.catalog_color_file)))
			{
				// For catalogs A, B, C, row 1 shows A's "_bottom" drawable here and row 2 shows
				// B's, so each band appears to carry on into the next row.
				int resId = mContext.getResources().getIdentifier(preCatalog.catalog_color_file+"_bottom", "drawable", DEFAULT_PACKAGE);
				preColor.setBackgroundResource(resId);
			}else{
				preColor.setBackgroundDrawable(null);
			}
		}else{
			// The first row has no predecessor, so the strip is taken out of the layout rather
			// than just hidden.
			rowView.findViewById(R.id.preColor).setVisibility(View.GONE);
		}
		
		
		if ((!StrFun.StringIsNullOrEmpty(cat.catalog_color_file)))
		{
			int resId = mContext.getResources().getIdentifier(cat.catalog_color_file, "drawable", DEFAULT_PACKAGE);
			rowView.findViewById(R.id.currentInfo).setBackgroundResource(resId);
			// Only the last row closes its own band; in the A, B, C example, row 2 also gets C's
			// "_bottom" strip below it.
			if(position == mList.size()-1){
				resId = mContext.getResources().getIdentifier(cat.catalog_color_file+"_bottom", "drawable", DEFAULT_PACKAGE);
				rowView.findViewById(R.id.currentBottom).setVisibility(View.VISIBLE);
				rowView.findViewById(R.id.currentBottom).setBackgroundResource(resId);
			}else{
				rowView.findViewById(R.id.currentBottom).setVisibility(View.GONE);
			}
				
		}
		else
		{
			rowView.findViewById(R.id.currentInfo).setBackgroundDrawable(null);
		}
		
		// INVISIBLE keeps the button's space, so names line up across rows with and without a
		// delete button.
		if(cat.moblie_flag==Const.MOBILE_FLAG.MOBILE_UNKOWN)
			holder.btnDel.setVisibility(View.INVISIBLE);
		else
			holder.btnDel.setVisibility(View.VISIBLE);
		
		// PC catalogs whose icon is the default or zero get a fixed unknown-PC icon instead of a
		// lookup by name.
		if((cat.moblie_flag==Const.MOBILE_FLAG.PC)&&((cat.catalog_icon==Const.CATALOG_ICON.DEFAULT)||(cat.catalog_icon==0)))
		{
			holder.ivIcon.setImageResource(R.drawable.catalog_ico_unknown_pc);
		}
		else
		{
			if (!StrFun.StringIsNullOrEmpty(cat.catalog_icon_file))
			{
				int resId = mContext.getResources().getIdentifier(cat.catalog_icon_file, "drawable", DEFAULT_PACKAGE);
				
				holder.ivIcon.setImageResource(resId);
			}
			else
			{
				holder.ivIcon.setImageDrawable(null);
			}
		}
		holder.tvName.setText(cat.catalog_name);		
		holder.tvCount.setText(Integer.toString(cat.note_count));
		// The text is cleared when the count is zero or less, so a recycled row does not keep a
		// previous catalog's count.
		if (cat.today_note>0)
			holder.tvTodayCount.setText(mContext.getString(R.string.today)+Integer.toString(cat.today_note));
		else
			holder.tvTodayCount.setText(null);
		
		// Refreshed on every bind because the shared listeners read the position from these tags
		// at click time.
		holder.btnDel.setTag(position);
		holder.btnEdit.setTag(position);
		return rowView;
	}
	
	/**
	 * Removing an item changes which catalog sits above each later row and which row is last, so
	 * observers are told right away that the data set is invalidated.
	 */
	public void removeItem(int position)
	{
		mList.remove(position);
		notifyDataSetInvalidated();
	}

	/**
	 * Keeps the caller's list object itself, so later changes the caller makes to it show up here;
	 * no observers are notified.
	 */
	public void setData(ArrayList<Object> list) {
		mList = list;
	}
	
	private final View.OnClickListener onEdit = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The tag holds the position that getView boxed as an Integer.
			int i = (Integer)v.getTag();
			
			mCatalogOperator.onEdit(i);
		}
	};
	
	
	private final View.OnClickListener onDel = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int i = (Integer)v.getTag();
			
			mCatalogOperator.onDelete(i);
		}
	};
	
	
}
