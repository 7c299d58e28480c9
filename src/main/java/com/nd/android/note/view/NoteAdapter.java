/*
 * Backs a list view whose rows are notes, catalogs or plain strings, all kept in one item list,
 * and getView picks the row layout from the runtime type of each item. A month list is kept
 * index-aligned with the items by addItem(Object) and removeItem, and getMonth reads a section
 * label from it. Note rows reuse holders, and each created holder is also kept in a list so that
 * an asynchronous file read can find the row now showing its note. In edit mode, check boxes,
 * selectAll and reverseSelect all change one shared selection set. The rating popup writes star
 * levels through the OnNoteListener given to the constructor.
 */
package com.nd.android.note.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.nd.android.common.DateTimeFun;
import com.nd.android.common.PubFun;
import com.nd.android.common.StrFun;
import com.nd.android.note.R;
import com.nd.android.note.business.MainPro;
import com.nd.android.note.common.Const;
import com.nd.android.note.common.PubFunction;
import com.nd.android.note.entity.CatalogInfo;
import com.nd.android.note.entity.NoteInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

public class NoteAdapter extends BaseAdapter {
	public interface OnNoteListener {
		/**
		 * 设置笔记的评分
		 * @param info 笔记，star_level 已更新为新的评分
		 * @return 0 表示成功，否则为要提示的字符串资源
		 */
		int setRating(NoteInfo info);
	}
	
	/**
	 * 是否允许编辑评分
	 */
	public boolean starEditable = true;
	private class CatalogHolder {
		ImageView ivIcon;
		TextView tvName;
		TextView tvCount;
	}
	private class SimpleHolder {
		TextView tvName;
	}
	/**
	 * Views of one inflated note row; position and note_id are rewritten on every bind, so
	 * listeners that reach the holder through a view tag read the item the row shows now.
	 */
	private class NoteHolder {
		TextView tvWeekday;
		TextView tvDay;
		RatingBar rbRatingSmall;
		CheckBox cbSelected;
		TextView tvTitle;
		TextView tvContent;
		View layoutRating;
		View layoutSetRating;
		RatingBar rbSetRating;
		Button btnAttach;
		//笔记的id,因为holder为复用的所以需要给holder赋值uuid来对应
		String note_id;
		//笔记在当前list所在的位置
		int position;
	}
	private final OnNoteListener mOnNoteListener;
	private final Context mContext;
	private final HashSet<NoteInfo> mSelectedNote;
	/**
	 * 默认包名
	 */
	private final String DEFAULT_PACKAGE;
	/**
	 * False only while getNoteView restores a check box from the selection set, so onCheck ignores
	 * that change made by code.
	 */
	private boolean isFromUser;
	/**
	 * Counts the notes passed to addItem(Object); only clearItems sets it back to zero.
	 */
	private int mNoteCount;
	/**
	 * Toggles the rating popup of a row; on opening, the popup bar is first set to the note's
	 * stored star_level so it starts at the current rating.
	 */
	private final View.OnClickListener onToSetRating = new View.OnClickListener() {
		public void onClick(View v) {
			NoteHolder holder = (NoteHolder) v.getTag();
			if(holder.layoutSetRating.getVisibility() == View.VISIBLE) {
				holder.layoutSetRating.setVisibility(View.GONE);
			} else {
				float rating = ((NoteInfo)mList.get(holder.position)).star_level;
				holder.rbSetRating.setRating(rating);
				holder.layoutSetRating.setVisibility(View.VISIBLE);
			}
		}
	};
	private final RatingBar.OnRatingBarChangeListener onSetRating = new RatingBar.OnRatingBarChangeListener() {
		
		public void onRatingChanged(RatingBar ratingBar, float rating,
				boolean fromUser) {
			// setRating called by code (as in onToSetRating) also fires this listener with
			// fromUser false; without this check, opening the popup would write the rating back as
			// a change.
			if(fromUser) {
				NoteHolder holder = (NoteHolder) ratingBar.getTag();
				holder.layoutSetRating.setVisibility(View.GONE);
				NoteInfo noteInfo = (NoteInfo) mList.get(holder.position);
				// The fractional part is dropped: a bar value of 3.5 is stored as 3. The note is
				// changed before the listener is asked, and the old value is put back on failure.
				int oldLevel = noteInfo.star_level;
				noteInfo.star_level = (int) rating;
				int returnCode = mOnNoteListener.setRating(noteInfo);
				// On success the small display bar takes the new value; on failure the returned
				// code is shown as a string resource.
				if (returnCode == 0)
					holder.rbRatingSmall.setRating(rating);
				else {
					noteInfo.star_level = oldLevel;
					PubFun.ShowToast(mContext, returnCode);
				}
			}
		}
	};
	
	private final CompoundButton.OnCheckedChangeListener onCheck = new CompoundButton.OnCheckedChangeListener() {
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// The tag is the NoteInfo set in getNoteView, so the set holds note objects, not
			// positions.
			if(isFromUser) {
				NoteInfo noteInfo = (NoteInfo) buttonView.getTag();
				if (isChecked) 
					mSelectedNote.add(noteInfo);
				else
					mSelectedNote.remove(noteInfo);
			}
		}
	};
	
	public NoteAdapter(Context context, OnNoteListener listener) {
		mContext = context;
		mOnNoteListener = listener;
		mSelectedNote = new HashSet<NoteInfo>();
		isFromUser = true;
		DEFAULT_PACKAGE = mContext.getPackageName();
		this.fileLoader = new FileReadAsyncHandler();
		holders = new ArrayList<NoteHolder>();
	}
	
	/**
	 * Items of three kinds, NoteInfo, CatalogInfo or String; getView dispatches on the type at
	 * each position.
	 */
	private final ArrayList<Object> mList = new ArrayList<Object>();
	/**
	 * One entry per item: a header string as given, a year-month label for a note, or null for
	 * anything else.
	 */
	private final ArrayList<String> mMonthList = new ArrayList<String>();
	/**
	 * getMonth uses it only to tell an empty list from a non-empty one.
	 */
	private int mListSize = 0;
	
	/**
	 * Inserts into the item list only; the month list and the note count are left as they are.
	 */
	public void addItem(int index, Object object) {
		mList.add(index, object);
		mListSize++;
	}
	public void addItem(Object object) {
		mList.add(object);
		mListSize++;
		if(object instanceof String) {
			mMonthList.add(((String)object));
		}
		else if (object instanceof NoteInfo) {
			// Takes the first seven characters of modify_time as the year-month part, so a time
			// string shorter than seven characters throws.
			String month = ((NoteInfo)object).modify_time.substring(0,7);
			mMonthList.add(DateTimeFun.getCnYearMonth(month));
			mNoteCount++;
		}
		else
			mMonthList.add(null);
	}
	/**
	 * Counts non-empty entries, not distinct months: one header string followed by two notes gives
	 * 3, while catalog entries (null) count 0.
	 */
	public int getMonthListSize(){
		if(mMonthList == null)
			return 0;
		int size = 0;
		for (String month : mMonthList) {
			if(!TextUtils.isEmpty(month))
				size++;
		}
		return size;
	}
	public void clearItems() {
		mList.clear();
		mMonthList.clear();
		mListSize = 0;
		mNoteCount = 0;
	}
	public void clearSelectedNote() {
		mSelectedNote.clear();
	}
	private View getCatalogView(int position, View convertView, ViewGroup parent) {
		CatalogInfo catalogInfo = (CatalogInfo) mList.get(position);
		CatalogHolder holder;
		// Only a view tagged with a CatalogHolder is reused, since the list mixes three row
		// layouts.
		if(convertView != null && convertView.getTag() instanceof CatalogHolder)
			holder = (CatalogHolder) convertView.getTag();
		else {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.note_catalog_item, null);
			holder = new CatalogHolder();
			holder.ivIcon = (ImageView) convertView.findViewById(R.id.ivIcon);
			holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
			holder.tvCount = (TextView) convertView.findViewById(R.id.tvCount);
			convertView.setTag(holder);
		}
		
		// Rows after the first draw a strip from the previous catalog's color file plus "_bottom",
		// so the block looks continuous; the cast expects the row above to be a catalog too.
		if (position > 0) {
			convertView.setPadding(0, 0, 0, 0);
			View preColor = convertView.findViewById(R.id.preColor);
			CatalogInfo preCatalog = (CatalogInfo)mList.get(position - 1);
			preColor.setVisibility(View.VISIBLE);
			if (!StrFun.StringIsNullOrEmpty(preCatalog.catalog_color_file)) {
				String imageName = preCatalog.catalog_color_file + "_bottom";
				// getIdentifier resolves the drawable by name at runtime and gives 0 when no
				// drawable has that name.
				int bgId = mContext.getResources().getIdentifier(
						imageName, "drawable", DEFAULT_PACKAGE);
				preColor.setBackgroundResource(bgId);
			}
			else
				preColor.setBackgroundDrawable(null);
		} else {
			// Other rows take back the padding of 0 that the view was inflated with.
			convertView.setPadding(0, 5, 0, 0);
			convertView.findViewById(R.id.preColor).setVisibility(View.GONE);
		}
		
		if (!StrFun.StringIsNullOrEmpty(catalogInfo.catalog_color_file)) {
			String imageName = catalogInfo.catalog_color_file;
			int bgId = mContext.getResources().getIdentifier(
					imageName, "drawable", DEFAULT_PACKAGE);
			convertView.findViewById(R.id.currentInfo).setBackgroundResource(bgId);
			// On the last item, or when the next item is not a catalog, the bottom piece is shown
			// to close the colored block.
			if ((position == mList.size() - 1) || !(mList.get(position + 1) instanceof CatalogInfo)) {
				imageName = catalogInfo.catalog_color_file + "_bottom";
				bgId = mContext.getResources().getIdentifier(
						imageName, "drawable", DEFAULT_PACKAGE);
				convertView.findViewById(R.id.currentBottom).setVisibility(View.VISIBLE);
				convertView.findViewById(R.id.currentBottom).setBackgroundResource(bgId);
			} else {
				convertView.findViewById(R.id.currentBottom).setVisibility(View.GONE);
			}
		}
		else
			convertView.findViewById(R.id.currentInfo).setBackgroundDrawable(null);
		
		// Catalogs flagged as made on PC with the default or zero icon get the fixed unknown-PC
		// icon instead of a named one.
		if((catalogInfo.moblie_flag == Const.MOBILE_FLAG.PC) 
				&& (catalogInfo.catalog_icon == Const.CATALOG_ICON.DEFAULT || catalogInfo.catalog_icon == 0)) {
			holder.ivIcon.setImageResource(R.drawable.catalog_ico_unknown_pc);
		} else if(!StrFun.StringIsNullOrEmpty(catalogInfo.catalog_icon_file)) {
			int icoId = mContext.getResources().getIdentifier(
					catalogInfo.catalog_icon_file, "drawable", DEFAULT_PACKAGE);
			holder.ivIcon.setImageResource(icoId);
		}
		else
			holder.ivIcon.setImageDrawable(null);
		
		holder.tvName.setText(catalogInfo.catalog_name);
		holder.tvCount.setText(String.valueOf(catalogInfo.note_count));
		return convertView;
	}
	/**
	 * 文件读取线程
	 */
	private final FileReadAsyncHandler fileLoader;
	/**
	 * 每次被创建的holder都记录下来方便后面读取。
	 */
	private final ArrayList<NoteHolder> holders;
	public int getCount() {
		return mList.size();
	}
	
	/**
	 * Scans every holder ever created; if several hold the same id the last one wins, and null
	 * means no row shows that note.
	 */
	private NoteHolder getHolder(String note_id){
		NoteHolder holder = null;
		int count = holders.size();
		NoteHolder noteholder;
		for(int i = 0 ; i < count ; i++){
			noteholder = holders.get(i);
			if(noteholder.note_id.equals(note_id))
				holder = noteholder;
		}
		return holder;
	}
	
	public Object getItem(int position) {
		return mList.get(position);
	}
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	/**
	 * Pinned notes get the top-area label instead of their month; an empty adapter gives null.
	 */
	public String getMonth(int index){
		if(mListSize > 0)
			return (mList.get(index) instanceof NoteInfo 
					&& ((NoteInfo)mList.get(index)).is_top==NoteInfo.TOP)
					? mContext.getString(R.string.top_area): mMonthList.get(index);
		return null;
	}

	public int getNoteCount() {
		return mNoteCount;
	}
	private View getNoteView(int position, View convertView, ViewGroup parent) {
		NoteInfo noteInfo = (NoteInfo) mList.get(position);
		NoteHolder holder;
		// Only a view tagged with a NoteHolder is reused, like the catalog rows.
		if(convertView != null && convertView.getTag() instanceof NoteHolder)
			holder = (NoteHolder) convertView.getTag();
		else {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.note_item, null);
			holder = new NoteHolder();
			holder.tvWeekday = (TextView) convertView.findViewById(R.id.tvWeekday);
			holder.layoutRating = convertView.findViewById(R.id.layoutRating);
			holder.layoutRating.setTag(holder);
			// The popup opener is attached only when the holder is created, so a later change to
			// starEditable does not affect holders that already exist.
			if(starEditable)
			holder.layoutRating.setOnClickListener(onToSetRating);
			holder.tvDay = (TextView) convertView.findViewById(R.id.tvDay);
			holder.rbRatingSmall = (RatingBar) convertView.findViewById(R.id.rbRatingSmall);
			// The small bar only shows the rating; changes go through the popup bar.
			holder.rbRatingSmall.setEnabled(false);
			holder.rbRatingSmall.setFocusable(false);
			holder.cbSelected = (CheckBox) convertView.findViewById(R.id.cbSelected);
			holder.cbSelected.setOnCheckedChangeListener(onCheck);
			holder.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
			holder.tvContent = (TextView) convertView.findViewById(R.id.tvContent);
			holder.btnAttach = (Button) convertView.findViewById(R.id.btnAttach);
			holder.btnAttach.setOnClickListener(null);
			holder.layoutSetRating = convertView.findViewById(R.id.layoutSetRating);
			holder.rbSetRating = (RatingBar) holder.layoutSetRating.findViewById(R.id.rbRating);
			holder.rbSetRating.setTag(holder);
			holder.rbSetRating.setOnRatingBarChangeListener(onSetRating);
			convertView.setTag(holder);
			holders.add(holder);
		}
		
		holder.position = position;
		
		// Outside edit mode the row shows date and rating; pinned notes show the year and month
		// with '-' turned into '.' instead of a weekday, and the day is characters 8 to 10 of
		// modify_time.
		if(!editable) {
			holder.layoutRating.setVisibility(View.VISIBLE);
			if(noteInfo.is_top == NoteInfo.TOP)
			holder.tvWeekday.setText(noteInfo.modify_time.substring(0,7).replace("-","."));
			else
			holder.tvWeekday.setText(DateTimeFun.getWeekday(noteInfo.modify_time));
			holder.tvDay.setText(noteInfo.modify_time.substring(8, 10));
			holder.rbRatingSmall.setRating(noteInfo.star_level);
			holder.cbSelected.setVisibility(View.GONE);
		} else {
			holder.cbSelected.setVisibility(View.VISIBLE);
			// The tag is set before setChecked, so the check box always points at the note now
			// bound.
			holder.cbSelected.setTag(noteInfo);
			isFromUser = false;
			holder.cbSelected.setChecked(mSelectedNote.contains(noteInfo));
			isFromUser = true;
			holder.tvWeekday.setText(null);
			holder.layoutRating.setVisibility(View.GONE);
		}
		
		holder.tvTitle.setText(noteInfo.note_title);
		// The popup is closed on every bind so a recycled row does not keep a popup opened for
		// another note.
		holder.layoutSetRating.setVisibility(View.GONE);
		// setItemContent compares this tag with the note id to see whether the view still shows
		// the note when its file has been read.
		holder.tvContent.setTag(noteInfo.note_id);
		holder.note_id = noteInfo.note_id;
		// In recent mode, a note in an encrypted catalog shows a placeholder while a catalog
		// password is set, and the placeholder is also stored as head_content.
		if(isRecent && MainPro.GetCatalogEncrypt(noteInfo) 
				&& (!TextUtils.isEmpty(MainPro.GetCatalogPassWord()))){
			holder.tvContent
					.setText(PubFunction.getResourcesString(R.string.encrypt_catalog_title));
			noteInfo.head_content = PubFunction.getResourcesString(R.string.encrypt_catalog_title);
		}else{
			if(noteInfo.encrypt_flag == 0){
				// With no cached head_content the text is cleared first, so a recycled row does
				// not show another note's content until the read finishes.
				if(TextUtils.isEmpty(noteInfo.head_content)){
					//没有主题，先设置成空串，等读取到了主题后显示。
					holder.tvContent.setText("");
					// first_item_file stays null when the path lookup fails or the file is
					// missing, so the lookup is tried again on the next bind; only HTML and TXT
					// files are read.
					if(noteInfo.first_item_file == null){
						StringBuilder firstPath = new StringBuilder();
						int returnCode = PubFunction.getItemDocPath(
								MainPro.GetUserName(noteInfo.user_id),
								noteInfo.first_item, noteInfo.file_ext,
								firstPath);
						if (returnCode == 0) {
							File file = new File(firstPath.toString());
							if (file.exists()) {
								noteInfo.first_item_file = file;
								String path = noteInfo.first_item_file.getPath();
								if (path.endsWith(Const.FILE_EXT.HTML)
										|| path.endsWith(Const.FILE_EXT.TXT))
									setItemContent(holder.tvContent, path, noteInfo);
							}
						}
					}
				}else{
					holder.tvContent
							.setText(noteInfo.head_content);
				}
			}else{
				// Encrypted notes never have their file read; a placeholder is shown and cached
				// instead.
				holder.tvContent
						.setText(PubFunction.getResourcesString(R.string.encrypt_psw_title));
				noteInfo.head_content = PubFunction.getResourcesString(R.string.encrypt_psw_title);
			}
		}
		
		return convertView;
	}
	public HashSet<NoteInfo> getSelectedNote() {
		// Returns the set itself, so changes made by the caller change the adapter's selection.
		return mSelectedNote;
	}
	private View getSimpleView(int position, View convertView, ViewGroup parent) {
		String name = (String) mList.get(position);
		SimpleHolder holder;
		if(convertView != null && convertView.getTag() instanceof SimpleHolder)
			holder = (SimpleHolder) convertView.getTag();
		else {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.simple_item, null);
			holder = new SimpleHolder();
			holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
			convertView.setTag(holder);
		}
		holder.tvName.setText(name);
		
		return convertView;
	}
	public View getView(int position, View convertView, ViewGroup parent) {
		Object object = mList.get(position);
		if(object instanceof NoteInfo)
			return getNoteView(position, convertView, parent);
		else if(object instanceof CatalogInfo)
			return getCatalogView(position, convertView, parent);
		else
			return getSimpleView(position, convertView, parent);
	}
	private boolean editable;
	public void removeItem(int index, boolean refresh) {
		// An index past the end is ignored; both lists drop the same index to stay aligned.
		if(index < mList.size()) { 
			mList.remove(index);
			mMonthList.remove(index);
			mListSize --;
			if(refresh)
				notifyDataSetChanged();
		}
	}
	
	public void reverseSelect() {
		Iterator<Object> it = mList.iterator();
		Object object;
		while(it.hasNext()) {
			object = it.next();
			if(object instanceof NoteInfo) {
				// Flips the selection of every note item; catalogs and strings are skipped.
				if(mSelectedNote.contains(object))
					mSelectedNote.remove(object);
				else
					mSelectedNote.add((NoteInfo) object);
			}
				
		}
		notifyDataSetChanged();
	}
	public void selectAll() {
		Iterator<Object> it = mList.iterator();
		Object object;
		while(it.hasNext()) {
			object = it.next();
			if(object instanceof NoteInfo) 
				mSelectedNote.add((NoteInfo) object);
				
		}
		notifyDataSetChanged();
	}
	public void setEditable(boolean editable) {
		this.editable = editable;
		notifyDataSetChanged();
	}
	public void setItem(int index, Object object, boolean refresh) {
		// Replaces the item only; the month list entry and the note count stay as before.
		if(index < mList.size()) {
			mList.set(index, object);
			if(refresh)
				notifyDataSetChanged();
		}
	}
	
	/**
	 * 捕捉到文件读取完毕的回调函数去修改内容
	 * @param v 显示内容的控件，tag 为笔记 id
	 * @param path 要读取的文件路径
	 * @param note 对应的笔记
	 */
	public void setItemContent(final TextView v, String path, final NoteInfo note){
		fileLoader.loadFile(path, new FileReadAsyncHandler.FileCallBack() {
			public void fileLoaded(String content, String filePath) {
				// The content is cached in head_content so later binds show it without reading the
				// file again.
				note.head_content = content;
				if (!TextUtils.isEmpty(note.head_content)) {
					// If the view has been recycled for another note, the holder now showing this
					// note is looked up; nothing is updated when no row shows it.
					if(v.getTag().equals(note.note_id)){
						v.setText(note.head_content);
					}else{
						NoteHolder holder = getHolder(note.note_id);
						if(holder != null){
							holder.tvContent.setText(note.head_content);
						}
					}
				}
					
			}
		});
	}
	private boolean isRecent;
	/**
	 * When true, getNoteView hides content of notes in encrypted catalogs while a catalog password
	 * is set.
	 */
	public void setRecent(boolean value) {
		isRecent = value;
	}
}
