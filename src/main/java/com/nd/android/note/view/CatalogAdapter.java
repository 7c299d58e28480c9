/*
 * Adapter for catalog rows that makes colors appear to flow from row to row. Each row gets its
 * catalog's color drawable, a strip above it in the previous catalog's "_bottom" variant, and, on
 * the last row only, a bottom strip of its own. Icon, name and counts come from CatalogInfo. The
 * add button carries its row's catalog as a tag and forwards clicks to CataLogListener.onAddNote.
 * When forShare is true, every item must be a CatalogShareInfo.
 */
package com.nd.android.note.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nd.android.common.StrFun;
import com.nd.android.note.R;
import com.nd.android.note.common.Const;
import com.nd.android.note.entity.CatalogInfo;
import com.nd.android.note.entity.CatalogShareInfo;

import java.util.ArrayList;

@SuppressWarnings("ucd")
public class CatalogAdapter extends BaseAdapter {
	/**
	 * setData replaces this reference with the caller's list, so addItem and clearItems then
	 * change that same list.
	 */
	private ArrayList<Object> mList;
	private final Context mContext;
	private final CataLogListener mCataLogListener;
	/**
	 * Package name used to look up color and icon drawables by name.
	 */
	private final String DEFAULT_PACKAGE;
	public boolean forShare = false;// 是否分享目录，用于处理添加笔记按钮

	public CatalogAdapter(Context context, CataLogListener cataLogListener) {
		this.mList = new ArrayList<Object>();
		this.mContext = context;
		this.mCataLogListener = cataLogListener;
		this.DEFAULT_PACKAGE = mContext.getPackageName();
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
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CatalogInfo catalogInfo = (CatalogInfo) mList.get(position);
		Holder holder;
		// Views are recycled through the Holder. onAdd is attached once per inflated view, and the
		// row's catalog travels in the button tag, which is reset on every bind.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.catalog_item, null);
			holder = new Holder();
			holder.ivIcon = (ImageView) convertView.findViewById(R.id.ivIcon);
			holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
			holder.tvCount = (TextView) convertView.findViewById(R.id.tvCount);
			holder.tvTodayCount = (TextView) convertView
					.findViewById(R.id.tvTodayCount);
			holder.btnAdd = (ImageButton) convertView.findViewById(R.id.btnAdd);
			holder.btnAdd.setOnClickListener(onAdd);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		/**
		 * 增加目录颜色
		 */
		if (position > 0) {
			// The strip above each row after the first is painted with the previous catalog's
			// "_bottom" drawable; the first row hides it.
			View preColor = convertView.findViewById(R.id.preColor);
			CatalogInfo preCatalog = (CatalogInfo) mList.get(position - 1);
			preColor.setVisibility(View.VISIBLE);
			int bgId = 0;
			if (!StrFun.StringIsNullOrEmpty(preCatalog.catalog_color_file)) {
				// getIdentifier returns 0 when no drawable has this name.
				bgId = mContext
						.getResources()
						.getIdentifier(
								preCatalog.catalog_color_file + "_bottom",
								"drawable", DEFAULT_PACKAGE);
				preColor.setBackgroundResource(bgId);
			} else {
				preColor.setBackgroundDrawable(null);
			}
		} else {
			convertView.findViewById(R.id.preColor).setVisibility(View.GONE);
		}
		if (!StrFun.StringIsNullOrEmpty(catalogInfo.catalog_color_file)) {
			int bgId = mContext.getResources().getIdentifier(
					catalogInfo.catalog_color_file, "drawable",
					DEFAULT_PACKAGE);
			convertView.findViewById(R.id.currentInfo).setBackgroundResource(
					bgId);
			// Only the last row shows its own bottom strip, because for other rows the next row's
			// top strip plays that part.
			if (position == mList.size() - 1) {
				bgId = mContext
						.getResources()
						.getIdentifier(
								catalogInfo.catalog_color_file + "_bottom",
								"drawable", DEFAULT_PACKAGE);
				convertView.findViewById(R.id.currentBottom).setVisibility(
						View.VISIBLE);
				convertView.findViewById(R.id.currentBottom)
						.setBackgroundResource(bgId);
			} else {
				convertView.findViewById(R.id.currentBottom).setVisibility(
						View.GONE);
			}
		} else {
			// A row whose catalog has no color file has its recycled background cleared.
			convertView.findViewById(R.id.currentInfo).setBackgroundDrawable(
					null);
		}
		// A PC-origin catalog with a default or 0 icon always shows the unknown-pc icon, whatever
		// its icon file.
		if (catalogInfo.moblie_flag == Const.MOBILE_FLAG.PC
				&& (catalogInfo.catalog_icon == Const.CATALOG_ICON.DEFAULT || catalogInfo.catalog_icon == 0)) {
			holder.ivIcon.setImageResource(R.drawable.catalog_ico_unknown_pc);
		} else if (!StrFun.StringIsNullOrEmpty(catalogInfo.catalog_icon_file)) {
			int icoId = mContext.getResources().getIdentifier(
					catalogInfo.catalog_icon_file, "drawable",
					DEFAULT_PACKAGE);
			holder.ivIcon.setImageResource(icoId);
		} else {
			holder.ivIcon.setImageDrawable(null);
		}
		holder.tvName.setText(catalogInfo.catalog_name);
		holder.tvCount.setText(Integer.toString(catalogInfo.note_count));
		// The today count appears only when positive; otherwise it is cleared so a recycled row
		// keeps no old text.
		if (catalogInfo.today_note > 0) {
			holder.tvTodayCount.setText(mContext.getString(R.string.today)
					+ catalogInfo.today_note);
		} else {
			holder.tvTodayCount.setText(null);
		}
		// When forShare is false, the button's visibility is left as it is; when true, the cast
		// throws ClassCastException for plain CatalogInfo items, and only share_type 6 shows the
		// button.
		if (forShare) {
			CatalogShareInfo csi = (CatalogShareInfo) catalogInfo;
			if (csi.share_type == 6) {
				holder.btnAdd.setVisibility(View.VISIBLE);
			} else {
				holder.btnAdd.setVisibility(View.INVISIBLE);
			}
		}
		holder.btnAdd.setTag(catalogInfo);
		return convertView;
	}

	public void setData(ArrayList<Object> list) {
		mList = list;
	}

	private class Holder {
		ImageView ivIcon;
		TextView tvName;
		TextView tvCount;
		TextView tvTodayCount;
		ImageButton btnAdd;
	}

	private final View.OnClickListener onAdd = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			CatalogInfo catalog = (CatalogInfo) v.getTag();
			mCataLogListener.onAddNote(catalog);
		}
	};

	/**
	 * 处理目录事件的接口
	 * 
	 */
	public interface CataLogListener {
		public void onAddNote(CatalogInfo catalog);
	}

}
