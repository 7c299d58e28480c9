/*
 * A drop-down view holding a sort state: a column name in sort_by and a direction in order,
 * starting as modify_time and desc. Each field row sets the column and each direction button sets
 * the order. Every change at once reports both current values to the OnSortClick listener.
 * checkSelected later redraws the highlight from this state. setOnSortListener must be called
 * before the user touches the view, because the handlers call the listener without a null check.
 */
package com.nd.android.note.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.nd.android.note.R;
import com.nd.android.note.common.PubFunction;

public class SortDropdown extends LinearLayout {
    
    private RelativeLayout[] mSortBy;
    private ImageView  mAscSort, mDescSort;
    private String sort_by,order;
    private OnSortClick onSortListener;
    
    /**
     * These constants index the seven-slot mSortBy array: slots 0 to 4 are field rows, and 5 and 6
     * are the rows holding the direction buttons.
     */
    private static final int CREATE_TIME = 0;
    private static final int TIME = 1;
    private static final int NAME = 2;
    private static final int SIZE = 3;
    private static final int STAR = 4;
    private static final int ASC = 5;
    private static final int DESC = 6;
    
    public void setOnSortListener(OnSortClick onSortClick) {
        this.onSortListener = onSortClick;
    }

    public SortDropdown(Context context) {
        super(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.sort_popup, this);
        initView();
    }

    protected void initView() {
        
        sort_by="modify_time";
        order="desc";
        
        mSortBy = new RelativeLayout[7];
        mSortBy[CREATE_TIME] = (RelativeLayout) findViewById(R.id.sort_create_layout);
        mSortBy[TIME] = (RelativeLayout) findViewById(R.id.sort_time_layout);
        mSortBy[NAME] = (RelativeLayout) findViewById(R.id.sort_name_layout);
        mSortBy[SIZE] = (RelativeLayout) findViewById(R.id.sort_size_layout);
        mSortBy[STAR] = (RelativeLayout) findViewById(R.id.sort_star_layout);
        mSortBy[ASC] = (RelativeLayout) findViewById(R.id.sort_asc);
        mSortBy[DESC] = (RelativeLayout) findViewById(R.id.sort_desc);
        mAscSort = (ImageView) findViewById(R.id.sort_asc_btn);
        mDescSort = (ImageView) findViewById(R.id.sort_desc_btn);

        mSortBy[CREATE_TIME].setOnTouchListener(new OnTouchListener() {
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Unlike the other rows, this fires on every touch event it receives, not on a
                // click. It returns false, so the event is not consumed.
                sort_by="create_time";
                onSortListener.onSort(sort_by, order);
                return false;
            }
        });
        mSortBy[TIME].setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                sort_by="modify_time";
                onSortListener.onSort(sort_by, order);
            }
        });
        mSortBy[NAME].setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                sort_by="note_title";
                onSortListener.onSort(sort_by, order);
            }
        });
        mSortBy[SIZE].setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                sort_by="note_size";
                onSortListener.onSort(sort_by, order);
            }
        });
        mSortBy[STAR].setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                sort_by="star_level";
                onSortListener.onSort(sort_by, order);
            }
        });
        mSortBy[ASC].setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping anywhere on the direction row goes to the image button's own click
                // handler, so the order logic exists in one place only.
                mAscSort.performClick();
            }
        });
        mSortBy[DESC].setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mDescSort.performClick();
            }
        });
        mAscSort.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                order="asc";
                onSortListener.onSort(sort_by, order);
            }
        });
        mDescSort.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                order="desc";
                onSortListener.onSort(sort_by, order);
            }
        });
    }
    
    public void checkSelected() {
        
        // Every row background is cleared first, including the two direction rows, so only the
        // current column stays highlighted.
        for(RelativeLayout rl:mSortBy){
            rl.setBackgroundDrawable(null);
        }
        
       // A sort_by value not matched here leaves no field row highlighted.
       if(sort_by.equals("modify_time")){
           setSelectied(TIME);
       }
       else if(sort_by.equals("note_size")){
           setSelectied(SIZE);
       }
       else if(sort_by.equals("star_level")){
           setSelectied(STAR);
       }
       else if(sort_by.equals("note_title")){
           setSelectied(NAME);
       }
       else if(sort_by.equals("create_time")){
           setSelectied(CREATE_TIME);
       }
       // Any order other than "asc" is treated as descending, and exactly one direction button
       // ends up selected.
       if(order.equals("asc")){
           mAscSort.setSelected(true);
           mDescSort.setSelected(false);
       }
       else{
           mDescSort.setSelected(true);
           mAscSort.setSelected(false);
       }
    }
    
    private void setSelectied(int i){
        mSortBy[i].setBackgroundDrawable(PubFunction.getResourcesDrawble(R.drawable.sort_popup_item_selected));
    }
    
    /**
     * Gets the column name and the direction text ("asc" or "desc") after every change.
     */
    public static interface OnSortClick{
        public void onSort(String sort_by,String order);
    }

}
