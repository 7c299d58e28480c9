/*
 * Binds a list of NoteInfo into note_item rows and reuses each row's views through a NoteHolder
 * stored as the row tag. getView fills in the weekday, day, star rating and title, and then picks
 * a content preview. The preview is the cached head_content, a placeholder for encrypted notes, or
 * an asynchronous read of the note's first HTML or TXT item file through FileReadAsyncHandler.
 * Every holder ever inflated stays in holders, so setItemContent's callback can find whichever row
 * now shows the note if the original TextView was recycled. setData must run before the list
 * queries the adapter, because mList is only assigned there.
 */
package com.nd.android.note.view.share;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RatingBar;
import android.widget.TextView;

import com.nd.android.common.DateTimeFun;
import com.nd.android.note.R;
import com.nd.android.note.business.MainPro;
import com.nd.android.note.common.Const;
import com.nd.android.note.common.PubFunction;
import com.nd.android.note.entity.NoteInfo;
import com.nd.android.note.view.FileReadAsyncHandler;

import java.io.File;
import java.util.ArrayList;

public class NoteShareAdapter extends BaseAdapter{
	private Context mContext;	
	private ArrayList<NoteInfo> mList;
	private FileReadAsyncHandler fileLoader;
	/**
	 * Grows by one entry per inflated row and is never cleared; getHolder scans it to redirect
	 * late file-read results.
	 */
	private ArrayList<NoteHolder> holders;

	private class NoteHolder{
		View layoutRating;
		TextView tvWeekday;
		TextView tvDay;
		RatingBar rbRatingSmall;
		
		CheckBox cbSelected;
		TextView tvTitle;
		TextView tvContent;
		Button btnAttach;
		

		View layoutSetRating;
		RatingBar rbSetRating;
		/**
		 * Id of the note this holder was last bound to, matched by getHolder.
		 */
		String note_id;
	}
	
	public NoteShareAdapter(Context context) {
		mContext=context;
		
		fileLoader = new FileReadAsyncHandler();		
		holders = new ArrayList<NoteHolder>();
	}
	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public NoteInfo getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is simply the position, so ids change when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		NoteInfo noteInfo = mList.get(position);
		
		NoteHolder holder;

		// A recycled view is reused only if its tag is a NoteHolder; any other view is discarded
		// and a fresh note_item row is inflated.
		if((convertView == null)||!(convertView.getTag() instanceof NoteHolder)){
			convertView = LayoutInflater.from(mContext).inflate(R.layout.note_item, null);
			holder=new NoteHolder();
			
			//----评分区域显示-----
			holder.tvWeekday = (TextView)convertView.findViewById(R.id.tvWeekday);
			holder.layoutRating = convertView.findViewById(R.id.layoutRating);
			holder.layoutRating.setTag(holder);
			
			holder.tvDay = (TextView)convertView.findViewById(R.id.tvDay);
			//日小评分条
			holder.rbRatingSmall = (RatingBar)convertView.findViewById(R.id.rbRatingSmall);
			// The small rating bar is display only; rows cannot change a note's stars.
			holder.rbRatingSmall.setEnabled(false);
			holder.rbRatingSmall.setFocusable(false);
			
			//----复选框显示---
			holder.cbSelected = (CheckBox)convertView.findViewById(R.id.cbSelected);
			
			//----正文显示---
			holder.tvTitle=(TextView)convertView.findViewById(R.id.tvTitle);
			holder.tvContent=(TextView)convertView.findViewById(R.id.tvContent);
			holder.btnAttach=(Button)convertView.findViewById(R.id.btnAttach);
			holder.btnAttach.setOnClickListener(null);
			
			//-----评分设置页------------
			holder.layoutSetRating = convertView.findViewById(R.id.layoutSetRating);
			holder.rbSetRating = (RatingBar)holder.layoutSetRating.findViewById(R.id.rbRating);
			holder.rbSetRating.setTag(holder);
			
			convertView.setTag(holder);
			holders.add(holder);
			
		}else{
			holder = (NoteHolder)convertView.getTag();
		}		

			holder.layoutRating.setVisibility(View.VISIBLE);
			holder.tvWeekday.setText(DateTimeFun.getWeekday(noteInfo.modify_time));
			// Takes characters 8 and 9 of modify_time, the day digits in a "yyyy-MM-dd" prefix. A
			// shorter string throws StringIndexOutOfBoundsException.
			holder.tvDay.setText(noteInfo.modify_time.substring(8, 10));
			
			//评分显示
			holder.rbRatingSmall.setRating(noteInfo.star_level);

			//复选框
			holder.cbSelected.setVisibility(View.GONE);				

			//设置内容为微创标题
			holder.tvTitle.setText(noteInfo.note_title);			

			//评分设置页
			holder.layoutSetRating.setVisibility(View.GONE);
			
			// Tagging the content view with the note id lets the async callback tell whether this
			// view still shows the same note.
			holder.tvContent.setTag(noteInfo.note_id);
			holder.note_id = noteInfo.note_id;
			if (noteInfo.encrypt_flag == 0){
				if (TextUtils.isEmpty(noteInfo.head_content)){
					holder.tvContent.setText("");
					// first_item_file caches the located file, so the disk is read at most once
					// per note. If the path lookup fails or the file is absent, the preview stays
					// empty and the lookup repeats on the next bind.
					if (noteInfo.first_item_file == null){						
						StringBuilder path = new StringBuilder();
						int ireturn = PubFunction.getItemDocPath(MainPro.GetUserName(noteInfo.user_id), noteInfo.first_item, noteInfo.file_ext,path);
						if (ireturn == 0){
							File file = new File(path.toString());
							if (file.exists()){
								noteInfo.first_item_file = file;									
								
								String filepath = noteInfo.first_item_file.getPath();
								// Only HTML and TXT item files are read for a preview; other types
								// leave it empty.
								if ((filepath.endsWith(Const.FILE_EXT.HTML))||
									(filepath.endsWith(Const.FILE_EXT.TXT))){
									setItemContent(holder.tvContent,filepath,noteInfo);
								}
							}						
						}
					}
					
				}else{
					holder.tvContent.setText(noteInfo.head_content);
				}
			}else{				
				holder.tvContent.setText(PubFunction.getResourcesString(R.string.encrypt_catalog_title));
				// Storing the placeholder in head_content makes it the note's cached preview text
				// as well.
				noteInfo.head_content = PubFunction.getResourcesString(R.string.encrypt_catalog_title);
			}			
		
		return convertView;
    }	

	//--------异步读取显示的文件内容--------
	/**
	 * 显示文件起始内容
	 * @param v
	 * @param filepath
	 * @param note
	 */
	public void setItemContent(final TextView v,String filepath, final NoteInfo note){
		// The callback writes the loaded text into note.head_content, so later binds take the
		// plain setText branch instead of reading the file again.
		fileLoader.loadFile(filepath, new FileReadAsyncHandler.FileCallBack() {
			
			@Override
			public void fileLoaded(String contentString, String FilePath) {
				note.head_content = contentString;
				if (!TextUtils.isEmpty(note.head_content)){
					// If the view's tag still equals this note's id, the view is updated directly.
					// Otherwise the row was recycled for another note, and the text goes to
					// whichever holder now carries this note_id, if any.
					if (v.getTag().equals(note.note_id)){
						v.setText(note.head_content);
					}else{
						NoteHolder holder = getHolder(note.note_id);
						if (holder != null){
							holder.tvContent.setText(note.head_content);
						}
					}						
				}
			}
		});	
		
	}
	
	/**
	 * Linear scan that returns the last holder whose note_id matches, or null when none does.
	 */
	private NoteHolder getHolder(String note_id){
		
		NoteHolder holder = null;
		
		int ilen = holders.size();
		for (int i = 0;i<ilen;i++){
			NoteHolder noteholder = holders.get(i);
			if (noteholder.note_id.equals(note_id)){
				holder = noteholder;
			}
		}
		return holder;
	}	

	public void setData(ArrayList<NoteInfo> mNoteList) {
		this.mList=mNoteList;
		// Replaces the backing list by reference and redraws the list.
		notifyDataSetChanged();
		
	}

}
